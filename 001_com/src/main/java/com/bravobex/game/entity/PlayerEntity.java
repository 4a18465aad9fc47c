/*
 * The local player's body. The room server uses its fall-damage rule, so host and client judge a
 * landing the same way.
 */
package com.bravobex.game.entity;

/** Corpo do jogador local. */
public class PlayerEntity {
    /** Quedas ate esta altura (m) nao machucam. */
    public static final float SAFE_FALL = 4f;
    /** Dano por metro acima da altura segura. */
    public static final float FALL_DAMAGE_PER_METER = 12f;

    /** Dano de uma queda da altura dada. */
    public static float fallDamage(float height) {
        return height <= SAFE_FALL ? 0f : (height - SAFE_FALL) * FALL_DAMAGE_PER_METER;
    }
}

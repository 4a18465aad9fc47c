/*
 * Fixed placements on a character's rig.
 */
package com.bravobex.game.entity;

import com.badlogic.gdx.math.Matrix4;

/** Posicoes fixas no esqueleto do personagem. */
public final class PlayerRig {
    /**
     * From the Spine3 bone to the backpack, for rigs without a pos_backbag node: 15 cm behind
     * the spine (model units are centimetres) and turned to face backwards.
     */
    public static final Matrix4 spineToBackpack = new Matrix4().translate(0f, 0f, -15f).rotate(0f, 1f, 0f, 180f);

    private PlayerRig() {
    }
}

/*
 * The rhythm of a walker's steps: one step sound every STEP seconds while walking.
 */
package com.bravobex.game.world;

import com.badlogic.gdx.math.MathUtils;

/** Passos de quem anda. */
public class Footsteps {
    public static final float STEP = 0.38f;
    private float timer;

    /** true no quadro em que um passo soa. */
    public boolean tick(float dt, boolean walking) {
        if (!walking) {
            timer = 0f;
            return false;
        }
        timer += dt;
        if (timer < STEP) return false;
        timer -= STEP;
        return true;
    }

    /** Um dos quatro sons de passo, ao acaso. */
    public static String stepSound() {
        return "sfx_footstep_0" + MathUtils.random(1, 4);
    }
}

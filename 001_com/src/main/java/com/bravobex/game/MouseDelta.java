/*
 * Supplies the mouse movement for the current frame: MainGame.render calls update() once per
 * frame, and the getters return that frame's values. With cursorCaptured false, update copies
 * Gdx.input deltas. Otherwise it drains the totals fed through accumulate, and reports zero while
 * the cursor is not caught.
 */
package com.bravobex.game;

import com.badlogic.gdx.Gdx;

public final class MouseDelta {

    public static boolean cursorCaptured;

    private static double accumulatedDx;
    private static double accumulatedDy;

    private static float deltaX;
    private static float deltaY;

    private MouseDelta() {
    }

    public static void accumulate(double dx, double dy) {
        accumulatedDx += dx;
        accumulatedDy += dy;
    }

    public static void update() {
        if (!cursorCaptured) {
            deltaX = Gdx.input.getDeltaX();
            deltaY = Gdx.input.getDeltaY();
            return;
        }
        boolean captured = Gdx.input.isCursorCatched();
        deltaX = captured ? (float) accumulatedDx : 0f;
        deltaY = captured ? (float) accumulatedDy : 0f;
        accumulatedDx = 0;
        accumulatedDy = 0;
    }

    public static float getDeltaX() {
        return deltaX;
    }

    public static float getDeltaY() {
        return deltaY;
    }
}

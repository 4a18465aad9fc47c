/*
 * Implements the platform window hooks for the LWJGL3 desktop backend. It casts Gdx.graphics to
 * Lwjgl3Graphics and works on that window: it shows and hides it, moves it, and reads its position
 * through GLFW. The cast fails with ClassCastException under any other backend. GLFW expects these
 * window calls on the main thread.
 */
package com.belsanix.creepycraftlauncher.lwjgl3;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Graphics;
import com.belsanix.creepycraftlauncher.PlatformServices;

import org.lwjgl.glfw.GLFW;

public class Lwjgl3PlatformServices implements PlatformServices {
    @Override
    public void showWindow() {
        ((Lwjgl3Graphics) Gdx.graphics).getWindow().setVisible(true);
    }

    @Override
    public void hideWindow() {
        ((Lwjgl3Graphics) Gdx.graphics).getWindow().setVisible(false);
    }

    @Override
    public int getWindowX() {
        long windowHandle = ((Lwjgl3Graphics) Gdx.graphics).getWindow().getWindowHandle();
        int[] x = new int[1];
        int[] y = new int[1];
        // GLFW writes the window's screen-coordinate position into the one-element arrays; only x
        // is returned and y is discarded.
        GLFW.glfwGetWindowPos(windowHandle, x, y);
        return x[0];
    }

    @Override
    public int getWindowY() {
        long windowHandle = ((Lwjgl3Graphics) Gdx.graphics).getWindow().getWindowHandle();
        int[] x = new int[1];
        int[] y = new int[1];
        // Same query as getWindowX, but here x is discarded and y is returned.
        GLFW.glfwGetWindowPos(windowHandle, x, y);
        return y[0];
    }

    @Override
    public void setWindowPosition(int x, int y) {
        ((Lwjgl3Graphics) Gdx.graphics).getWindow().setPosition(x, y);
    }
}

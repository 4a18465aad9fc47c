/*
 * Desktop entry point: sets up a fixed-size, borderless window with vsync and a 60-frame cap, then
 * starts the launcher with the desktop platform services.
 */
package com.belsanix.creepycraftlauncher.lwjgl3;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.belsanix.creepycraftlauncher.CreepyCraftLauncher;

/** Desktop start: an undecorated, fixed 900x700 window. */
public class Lwjgl3Launcher {
    public static void main(String[] args) {
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("CreepyCraft Launcher");
        config.setWindowedMode(900, 700);
        config.setDecorated(false);
        config.setResizable(false);
        config.useVsync(true);
        config.setForegroundFPS(60);
        // The Lwjgl3Application constructor runs the render loop and returns only when the window
        // closes.
        new Lwjgl3Application(new CreepyCraftLauncher(new Lwjgl3PlatformServices()), config);
    }
}

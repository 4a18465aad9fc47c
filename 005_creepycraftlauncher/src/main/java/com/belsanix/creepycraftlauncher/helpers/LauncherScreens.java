/*
 * Keeps one instance of each launcher screen under a string name and switches the game to them by
 * that name; register must run before a switch can find any screen.
 */
package com.belsanix.creepycraftlauncher.helpers;

import com.badlogic.gdx.Screen;
import com.belsanix.creepycraftlauncher.AbstractBaseScreen;
import com.belsanix.creepycraftlauncher.CreepyCraftLauncher;
import com.belsanix.creepycraftlauncher.helpers.logger.LauncherLogger;
import com.belsanix.creepycraftlauncher.screens.DownloadScreen;
import com.belsanix.creepycraftlauncher.screens.LauncherUpdateScreen;
import com.belsanix.creepycraftlauncher.screens.LoginScreen;
import com.belsanix.creepycraftlauncher.screens.MainMenuScreen;
import com.belsanix.creepycraftlauncher.screens.SettingsScreen;

import java.util.HashMap;
import java.util.Map;

public class LauncherScreens {
    protected final CreepyCraftLauncher launcher;
    private final Map<String, AbstractBaseScreen> screens = new HashMap<>();

    public LauncherScreens(CreepyCraftLauncher launcher) {
        this.launcher = launcher;
    }
    /**
     * An unknown or unregistered name logs a warning and leaves the current screen in place.
     */
    public void switchScreen(String name) {
        Screen screen = screens.get(name);
        if(screen != null) {
            launcher.setScreen(screen);
        } else {
            LauncherLogger.warnL("LAUNCHER_SCREENS", "Screen is broken or don't created! meow");
        }
    }
    /**
     * Each screen is created once here, so switching back to a name reuses the same instance and
     * keeps its state.
     */
    public void register() {
        screens.put("main_menu", new MainMenuScreen(launcher));
        screens.put("login_screen", new LoginScreen(launcher));
        screens.put("settings_screen", new SettingsScreen(launcher));
        screens.put("download_screen", new DownloadScreen(launcher));
        screens.put("launcher_update", new LauncherUpdateScreen(launcher));
    }
    /**
     * Returns null for a name that was never registered.
     */
    public Screen getScreen(String name) {return screens.get(name);}
}

package com.ralmelor.tov.desktop;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.ralmelor.tov.SevenSages;

public class DesktopLauncher {

	public static void main (String[] arg) {
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("Seven Sages");
		config.useVsync(true);
		//// Limits FPS to the refresh rate of the currently active monitor.
		config.setWindowPosition(50, 50);

		// Runs the game loop and returns after the window closes.
		new Lwjgl3Application(new SevenSages(), config);
	}
}

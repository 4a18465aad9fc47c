/*
 * Starts BabyGraphMain on the LWJGL3 desktop backend with a title and a 480x800 window;
 * constructing the application opens the window and runs the game.
 */
package com.badlogic.gdx.baby.desktop;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.baby.BabyGraphMain;

/** Desktop start of BabyGraph in a 480x800 portrait window. */
public class DesktopLauncher {

	public static void main(String[] args) {
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("BabyGraph");
		config.setWindowedMode(480, 800);
		new Lwjgl3Application(new BabyGraphMain(), config);
	}
}

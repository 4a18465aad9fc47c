/*
 * Starts MokumokurenGame on the LWJGL3 backend in an 800 by 480 window that cannot be resized.
 * WorldRenderer reads the window size only once.
 */
package com.elrabex.mokumokuren.desktop;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.elrabex.mokumokuren.MokumokurenGame;

public class DesktopLauncher {
	public static void main(String[] args) {
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("Stop Mokumokuren");
		config.setWindowedMode(800, 480);
		config.setResizable(false);
		new Lwjgl3Application(new MokumokurenGame(), config);
	}
}

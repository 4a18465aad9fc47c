package com.zaldetec.caveexplorer.desktop;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.zaldetec.caveexplorer.Game;

/** Desktop start: an 800x600 window at 60 frames per second. */
public class DesktopLauncher
{
	public static void main(String[] args)
	{
		Lwjgl3ApplicationConfiguration cfg = new Lwjgl3ApplicationConfiguration();
		cfg.setTitle("Terry the Cave Explorer");
		cfg.setWindowedMode(800, 600);
		// Movement is per frame, so frames are capped at 60 where vsync does not hold them.
		cfg.setForegroundFPS(60);
		new Lwjgl3Application(new Game(), cfg);
	}
}

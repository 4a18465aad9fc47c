/*
 * Opens SnakeGame in a fixed LWJGL3 window sized from GameScreen's grid, 20×32 by 15×32 = 640×480,
 * so the cells fill it exactly.
 */
package com.jalnetor.game.desktop;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.jalnetor.game.GameScreen;
import com.jalnetor.game.SnakeGame;

public class DesktopLauncher {
	public static void main(String[] args) {
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("Snake");
		config.setWindowedMode(GameScreen.COLS * GameScreen.CELL, GameScreen.ROWS * GameScreen.CELL);
		config.setResizable(false);
		new Lwjgl3Application(new SnakeGame(), config);
	}
}

/*
 * Starts the game by showing the splash screen as its first screen.
 */
package com.elrabex.mokumokuren;

import com.badlogic.gdx.Game;
import com.elrabex.mokumokuren.screens.SplashScreen;

public class MokumokurenGame extends Game {

	@Override
	public void create() {
		setScreen(new SplashScreen(this));
	}
}

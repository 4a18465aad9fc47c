package com.elrabex.mokumokuren.screens;

import com.elrabex.mokumokuren.MokumokurenGame;

/** Shows the score of the game that ended; a click starts a new game. */
public class EndScreen extends SplashScreen {
	public EndScreen(int score, MokumokurenGame game) {
		super(game, "Game over - score " + score, "Click for a new game");
	}
}

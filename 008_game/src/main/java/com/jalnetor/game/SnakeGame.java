package com.jalnetor.game;

import com.badlogic.gdx.Game;

public class SnakeGame extends Game {

	/**
	 * Runs once at startup; without a screen set, nothing renders.
	 */
	@Override
	public void create() {
		/**
		 * Criamos uma nova tela do tipo GameScreen
		 */
		this.setScreen(new GameScreen());
	}


}

package com.badlogic.gdx.baby;

import com.badlogic.gdx.baby.game.BabyGraphPanel;

/**
 * One screen of the game (menu, game, editor, ...). The panel shows one model at a time and hands
 * it the queued input in think().
 */
public abstract class ScreenModel {

	private final BabyGraphPanel game;

	public ScreenModel(BabyGraphPanel game) {
		this.game = game;
	}

	public BabyGraphPanel getGame() {
		return game;
	}

	public abstract void init();

	public abstract void think(int delta);

	public abstract void render();

	public abstract void keyPressed(int keyCode, char keyCharacter);

	public abstract void keyButtonReleased(int keyCode, char keyCharacter);

	public abstract void mouseButtonFunction(String function);

	public abstract void mouseButtonReleased(int x, int y, boolean bRight);

	public abstract boolean mousePressed(int x, int y, boolean bRight);

	public abstract boolean mouseMoved(int x, int y);

	public boolean mouseDragged(int x, int y, boolean bRight) {
		return false;
	}

	public void mouseWheelChanged(int amount) {
	}

	public void drawOverlay() {
	}

	public void close() {
	}
}

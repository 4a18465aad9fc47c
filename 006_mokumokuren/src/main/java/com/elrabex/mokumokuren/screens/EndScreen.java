package com.elrabex.mokumokuren.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.ScreenUtils;
import com.elrabex.mokumokuren.MokumokurenGame;

/** Shows the score of the game that ended; a click starts a new game. */
public class EndScreen extends ScreenAdapter {
	private final int score;
	private final MokumokurenGame game;
	private SpriteBatch batch;
	private BitmapFont font;

	public EndScreen(int score, MokumokurenGame game) {
		this.score = score;
		this.game = game;
	}

	@Override
	public void show() {
		batch = new SpriteBatch();
		font = new BitmapFont();
	}

	@Override
	public void render(float delta) {
		ScreenUtils.clear(0.1f, 0.1f, 0.2f, 1);
		batch.begin();
		font.setColor(Color.WHITE);
		font.draw(batch, "Game over - score " + score, Gdx.graphics.getWidth() / 2f - 60, Gdx.graphics.getHeight() / 2f + 20);
		font.draw(batch, "Click for a new game", Gdx.graphics.getWidth() / 2f - 65, Gdx.graphics.getHeight() / 2f - 20);
		batch.end();
		if (Gdx.input.justTouched()) game.setScreen(new GameScreen(game));
	}

	@Override
	public void hide() {
		batch.dispose();
		font.dispose();
	}
}

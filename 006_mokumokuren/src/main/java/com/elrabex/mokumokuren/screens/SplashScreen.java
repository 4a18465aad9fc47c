/*
 * Draws a title line and a hint line on a screen cleared to dark red, and on a click hands over to
 * a new GameScreen. Subclasses such as EndScreen pass their own text through the protected
 * constructor. The batch and font exist only from show until hide, so render works only between
 * the two.
 */
package com.elrabex.mokumokuren.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.ScreenUtils;
import com.elrabex.mokumokuren.MokumokurenGame;

/** The title; a click starts the game. */
public class SplashScreen extends ScreenAdapter {
	private final MokumokurenGame game;
	private final String title, hint;
	private SpriteBatch batch;
	private BitmapFont font;

	public SplashScreen(MokumokurenGame game) {
		this(game, "Stop Mokumokuren", "Click the eyes before they vanish. Click to start.");
	}

	protected SplashScreen(MokumokurenGame game, String title, String hint) {
		this.game = game;
		this.title = title;
		this.hint = hint;
	}

	@Override
	public void show() {
		batch = new SpriteBatch();
		font = new BitmapFont();
	}

	@Override
	public void render(float delta) {
		ScreenUtils.clear(0.2f, 0.1f, 0.1f, 1);
		batch.begin();
		font.setColor(Color.WHITE);
		// Each line is centred across the full window width, 20 pixels above or below the middle,
		// with wrapping off.
		font.draw(batch, title, 0, Gdx.graphics.getHeight() / 2f + 20, Gdx.graphics.getWidth(), Align.center, false);
		font.draw(batch, hint, 0, Gdx.graphics.getHeight() / 2f - 20, Gdx.graphics.getWidth(), Align.center, false);
		batch.end();
		// This check comes after batch.end, because setScreen runs hide, which disposes the batch
		// and font. justTouched holds only in the frame a press begins.
		if (Gdx.input.justTouched()) game.setScreen(new GameScreen(game));
	}

	@Override
	public void hide() {
		batch.dispose();
		font.dispose();
	}
}

/*
 * Sets up the game's shared drawing resources, applies saved settings, and then hands control to
 * the loading screen. When created, it loads several bitmap fonts and one blending SpriteBatch
 * into public fields that screens read through the game reference, and it applies display
 * settings. It then switches to LoadScreen. Rendering is passed on to Game, which draws the active
 * screen, and dispose releases every font, the batch and Assets.
 */
package com.ralmelor.tov;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public class SevenSages extends Game {

	public SpriteBatch batch;
	public Settings settings;

	public BitmapFont font1;
	public BitmapFont bigfont1;
	public BitmapFont font2;
	public BitmapFont font2grey;
	public BitmapFont font2red;
	public BitmapFont font2darkgrey;
	public BitmapFont font2white;
	public BitmapFont font2fourwhite;
	public BitmapFont glyph1;
	public BitmapFont writing1;
	public BitmapFont writingbig;

	@Override
	public void create () {

		font1 = new BitmapFont(Gdx.files.internal("fonts/snesFont-export.fnt"));
		font1.setColor(Color.WHITE);
		glyph1 = new BitmapFont(Gdx.files.internal("fonts/glyph1-export.fnt"));
		glyph1.setColor(new Color (55.0f/255, 50.0f/255, 42.0f/255, 1));
		writing1 = new BitmapFont(Gdx.files.internal("fonts/writingfont-export.fnt"));
		writing1.setColor(Color.WHITE);
		writingbig = new BitmapFont(Gdx.files.internal("fonts/writingbig-export.fnt"));
		writingbig.setColor(Color.WHITE);

		font2 = new BitmapFont(Gdx.files.internal("fonts/pixfont-export.fnt"));
		font2.setColor(new Color(0.85f, 0.85f, 0.85f, 1));

		// The same font file is loaded into separate instances because each BitmapFont keeps its
		// own color and scale. For example, changing font2red's scale to 3 leaves font2 unchanged.
		font2grey = new BitmapFont(Gdx.files.internal("fonts/pixfont-export.fnt"));
		font2grey.setColor(Color.GRAY);

		font2red = new BitmapFont(Gdx.files.internal("fonts/pixfont-export.fnt"));
		font2red.setColor(Color.RED);
		font2red.getData().setScale(3);

		font2darkgrey = new BitmapFont(Gdx.files.internal("fonts/pixfont-export.fnt"));
		font2darkgrey.setColor(Color.DARK_GRAY);

		font2white = new BitmapFont(Gdx.files.internal("fonts/pixfont-export.fnt"));
		font2white.setColor(Color.WHITE);

		font2fourwhite = new BitmapFont(Gdx.files.internal("fonts/pixfont-export.fnt"));
		font2fourwhite.setColor(Color.WHITE);

		batch = new SpriteBatch();
		batch.enableBlending();
		// With standard alpha blending, a pixel with alpha 0.5 is drawn as half the sprite color
		// plus half of what lay beneath it.
		batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

		settings = new Settings();
		// Stored values are read only when the preference store already exists; otherwise the
		// fresh Settings object is used as is.
		if(settings.pref.exists()) {
			settings.getSettings();}
		settings.setFullScreen();
		if (settings.fullscreen){
			Gdx.input.setCursorCatched(true);
		} else {
			Gdx.input.setCursorCatched(false);
		}
		// The screen switch comes last, so the loading screen sees every field already set up.
		this.setScreen(new LoadScreen(this));
	}

	@Override
	public void render () {
		super.render();
	}
	
	@Override
	public void dispose () {
		batch.dispose();
		font1.dispose();
		glyph1.dispose();
		writing1.dispose();
		writingbig.dispose();
		font2.dispose();
		font2grey.dispose();
		font2red.dispose();
		font2darkgrey.dispose();
		font2white.dispose();
		font2fourwhite.dispose();
		Assets.dispose();
	}
}

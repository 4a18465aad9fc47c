/*
 * Runs the options screen. Key and mouse input toggle the music, sound and language buttons held
 * by the game panel. render draws a background panel, a title strip and right-aligned labels
 * beside those buttons. Button slots 66 and 67 act as a pair for English and German, 68 is music
 * and 69 is sound. Each toggle is saved through saveProperties, and leaving goes back through
 * setMenu, from either the quit button function or escape/back.
 */
package com.badlogic.gdx.baby.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.baby.AssetLoader;
import com.badlogic.gdx.baby.BabyGraphConstants;
import com.badlogic.gdx.baby.GameScreen;
import com.badlogic.gdx.baby.ScreenModel;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;

public class BabyGraphOptions extends ScreenModel {
	/**
	 * Reused to measure each label's width so the label can be right-aligned against its button.
	 */
	private GlyphLayout glyphLayout = new GlyphLayout();
	/**
	 * Opaque black as RGBA, shared by every text draw on this screen.
	 */
	private final float[] color = new float[] { 0f, 0f, 0f, 1 };
	public final static String QUIT = "menu";
	public final static String LANGUAGE_GERMAN = "language_german";
	public final static String LANGUAGE_ENGLISH = "language_english";
	public final static String SOUND = "sound";
	public final static String MUSIC = "music";

	public BabyGraphOptions(BabyGraphPanel game) {
		super(game);
	}

	public void init() {
		// The level is reset and functionYValues emptied before newFunction is called, so values
		// from the previous function are gone when the new one is set up.
		getGame().level.init();
		getGame().functionYValues.clear();
		getGame().newFunction(true, true, true);

	}

	@Override
	public void keyPressed(int keycode, char keychar) {

	}

	@Override
	public void keyButtonReleased(int keycode, char keychar) {
		// 27: escape key code
		if (keycode == 27 || keycode == Keys.BACK) {
			// The click plays only while the sound button (slot 69) is selected; the return to the
			// menu happens either way.
			if (getGame().getButtons()[69].isBSelect()) {
				AssetLoader.click.play();
			}
			getGame().setMenu();
		}
	}

	@Override
	public boolean mouseMoved(int x, int y) {
		return false;
	}

	@Override
	public boolean mousePressed(int x, int y, boolean isRightButton) {
		return false;
	}

	@Override
	public void mouseButtonFunction(String function) {
		// function must not be null, since equals is called on it; an unknown name falls through
		// every branch and changes nothing.
		if (function.equals(QUIT)) {
			getGame().setMenu();
		} else if (function.equals(MUSIC)) {
			// Music and sound each flip their own button and save at once, so the stored setting
			// follows the button after every click.
			getGame().getButtons()[68]
					.setBSelect(!getGame().getButtons()[68]
							.isBSelect());
			getGame().saveProperties();
		} else if (function.equals(SOUND)) {
			getGame().getButtons()[69]
					.setBSelect(!getGame().getButtons()[69]
							.isBSelect());
			getGame().saveProperties();
		} else if (function.equals(LANGUAGE_ENGLISH)) {
			// Nothing changes when English is already selected. Otherwise slots 66 and 67 are both
			// flipped: with German selected before, 66 becomes true and 67 false, so the pair
			// keeps exactly one choice.
			if (!getGame().getButtons()[66]
					.isBSelect()) {
				getGame().getButtons()[66]
						.setBSelect(!getGame().getButtons()[66]
								.isBSelect());
				getGame().getButtons()[67]
						.setBSelect(!getGame().getButtons()[67]
								.isBSelect());
				// REGION is assigned first and then passed to setLanguage, so the stored field and
				// the active language agree.
				BabyGraphConstants.REGION = "en";
				BabyGraphConstants.setLanguage(BabyGraphConstants.REGION);
				getGame().saveProperties();
			}
		} else if (function.equals(LANGUAGE_GERMAN)) {
			// Mirror of the English branch, guarded on slot 67 instead of 66.
			if (!getGame().getButtons()[67]
					.isBSelect()) {
				getGame().getButtons()[66]
						.setBSelect(!getGame().getButtons()[66]
								.isBSelect());
				getGame().getButtons()[67]
						.setBSelect(!getGame().getButtons()[67]
								.isBSelect());
				BabyGraphConstants.REGION = "de";
				BabyGraphConstants.setLanguage(BabyGraphConstants.REGION);
				getGame().saveProperties();
			}
		}
	}

	@Override
	public void mouseButtonReleased(int x, int y, boolean isRightButton) {
	}

	@Override
	public void think(int delta) {
	}

	@Override
	public void render() {

		getGame().renderBackgroundWithFunction();

		getGame().getRenderer().begin(ShapeType.Filled);
		getGame().getRenderer().setColor(1f, 1f, 1f, 1f);
		// White strip across the 480-unit width, covering y 769 to 800.
		getGame().getRenderer().rect(
				0,
				769f,
				480f, 31f);
		getGame().getRenderer().end();
		// top title
		String title = "=== Options ===";
		getGame().drawString(
				title,
				240,
				10f,
				color, 1.0f, GameScreen.FONT_LEVELCHOOSER, true);

		// background
		getGame().getRenderer().begin(ShapeType.Filled);
		// Blending is on only around the filled panel, so its alpha of 0.7 lets what is behind it
		// show through; it is switched off again so later drawing is not blended.
		Gdx.gl.glEnable(GL20.GL_BLEND);
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		getGame().getRenderer().setColor(1, 1, 1, 0.7f);
		// The panel spans x 60 to 420, centred in the 480-unit width, and starts at 10 less than
		// the English button's y; the outline drawn next uses the same rectangle.
		getGame().getRenderer().rect(
				60f,
				getGame().getButtons()[66]
						.getY() - 10f,
				360f,
				305f);
		getGame().getRenderer().end();
		Gdx.gl.glDisable(GL20.GL_BLEND);

		getGame().getRenderer().begin(ShapeType.Line);
		getGame().getRenderer().setColor(0, 0, 0, 1);
		getGame().getRenderer().rect(
				60f,
				getGame().getButtons()[66]
						.getY() - 10f,
				360f,
				305f);
		getGame().getRenderer().end();

		// The heading sits at x 65, on the English button's row, at y 10 more than that button's.
		getGame().drawString(BabyGraphConstants.OPTIONS_STRING[0], 65f,
				getGame().getButtons()[66].getY()
						+ 10f, color, 1.0f,
				GameScreen.FONT_LEVELCHOOSER_DIFFICULTY, false);

		// Each label ends 5 units left of its button: x = button x − 5 − text width, so a button
		// at 300 and an 80-wide label give 215.
		glyphLayout.setText(GameScreen.FONT_LEVELCHOOSER_DIFFICULTY,
				BabyGraphConstants.OPTIONS_STRING[1]);
		getGame().drawString(BabyGraphConstants.OPTIONS_STRING[1],
				getGame().getButtons()[66].getX()
						- 5f - glyphLayout.width,
				getGame().getButtons()[66].getY()
						+ 10f, color, 1.0f,
				GameScreen.FONT_LEVELCHOOSER_DIFFICULTY, false);

		glyphLayout.setText(GameScreen.FONT_LEVELCHOOSER_DIFFICULTY,
				BabyGraphConstants.OPTIONS_STRING[2]);
		getGame().drawString(BabyGraphConstants.OPTIONS_STRING[2],
				getGame().getButtons()[67].getX()
						- 5f - glyphLayout.width,
				getGame().getButtons()[67].getY()
						+ 10f, color, 1.0f,
				GameScreen.FONT_LEVELCHOOSER_DIFFICULTY, false);

		glyphLayout.setText(GameScreen.FONT_LEVELCHOOSER_DIFFICULTY,
				BabyGraphConstants.OPTIONS_STRING[3]);
		getGame().drawString(BabyGraphConstants.OPTIONS_STRING[3],
				getGame().getButtons()[68].getX()
						- 5f - glyphLayout.width,
				getGame().getButtons()[68].getY()
						+ 10f, color, 1.0f,
				GameScreen.FONT_LEVELCHOOSER_DIFFICULTY, false);

		glyphLayout.setText(GameScreen.FONT_LEVELCHOOSER_DIFFICULTY,
				BabyGraphConstants.OPTIONS_STRING[4]);
		getGame().drawString(BabyGraphConstants.OPTIONS_STRING[4],
				getGame().getButtons()[69].getX()
						- 5f - glyphLayout.width,
				getGame().getButtons()[69].getY()
						+ 10f, color, 1.0f,
				GameScreen.FONT_LEVELCHOOSER_DIFFICULTY, false);
	}
}

/*
 * The achievements screen. It draws one box per ACHIEVEMENT_STRING entry down the screen, filled
 * with the solution colour when the entity is selected and white otherwise, with the name and
 * detail text on top. The entities are created here and handed out through getAchievements; their
 * selected flags are set elsewhere. Key code 27 or the back key returns to the menu with a click
 * when sound is on. The "menu" button function also returns, but without sound. Mouse presses,
 * moves and think do nothing on this screen.
 */
package com.badlogic.gdx.baby.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.baby.AssetLoader;
import com.badlogic.gdx.baby.BabyGraphConstants;
import com.badlogic.gdx.baby.GameScreen;
import com.badlogic.gdx.baby.ScreenModel;
import com.badlogic.gdx.baby.entity.ApoEntity;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;

/**
 * Achievements screen: the 12 achievements with their details; unlocked ones (selected entities)
 * are green. "menu", Escape or back return to the menu.
 */
public class BabyGraphAchievements extends ScreenModel {

	/**
	 * Button function name that returns to the menu.
	 */
	public static final String QUIT = "menu";

	private final ApoEntity[] achievements = new ApoEntity[BabyGraphConstants.ACHIEVEMENT_STRING.length];

	public BabyGraphAchievements(BabyGraphPanel game) {
		super(game);
		for (int i = 0; i < achievements.length; i++) {
			// Boxes are 52 high and start every 57 pixels from y 55; the entry at index 11 starts
			// at 55 + 11*57 = 682.
			achievements[i] = new ApoEntity(null, 45, 55 + i * 57, 390, 52);
		}
	}

	public ApoEntity[] getAchievements() {
		return achievements;
	}

	@Override
	public void init() {
		// Resets the level and empties functionYValues before newFunction runs; render then draws
		// that function as the background.
		getGame().level.init();
		getGame().functionYValues.clear();
		getGame().newFunction(true, true, true);
	}

	@Override
	public void keyPressed(int keyCode, char keyCharacter) {
	}

	@Override
	public void keyButtonReleased(int keyCode, char keyCharacter) {
		if (keyCode == 27 || keyCode == Keys.BACK) {
			// Button 69 is the sound option; selected means on.
			if (getGame().getButtons()[69].isBSelect()) {
				AssetLoader.click.play();
			}
			getGame().setMenu();
		}
	}

	@Override
	public void mouseButtonFunction(String function) {
		if (function.equals(QUIT)) {
			getGame().setMenu();
		}
	}

	@Override
	public void mouseButtonReleased(int x, int y, boolean bRight) {
	}

	@Override
	public boolean mousePressed(int x, int y, boolean bRight) {
		return false;
	}

	@Override
	public boolean mouseMoved(int x, int y) {
		return false;
	}

	@Override
	public void think(int delta) {
	}

	@Override
	public void render() {
		getGame().renderBackgroundWithFunction();

		getGame().getRenderer().begin(ShapeRenderer.ShapeType.Filled);
		// Blending is on so that the 0.8 alpha of the boxes lets the background curve show
		// through; it is switched off after end.
		Gdx.gl.glEnable(GL20.GL_BLEND);
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		getGame().getRenderer().setColor(1, 1, 1, 1);
		// A white strip 31 pixels high at y 769.
		getGame().getRenderer().rect(0, 769, 480, 31);
		for (ApoEntity a : achievements) {
			float[] c = a.isBSelect() ? BabyGraphConstants.COLOR_SOLUTION : BabyGraphConstants.COLOR_WHITE;
			getGame().getRenderer().setColor(c[0], c[1], c[2], 0.8f);
			getGame().getRenderer().rect(a.getX(), a.getY(), a.getWidth(), a.getHeight());
		}
		getGame().getRenderer().end();
		Gdx.gl.glDisable(GL20.GL_BLEND);

		getGame().getRenderer().begin(ShapeRenderer.ShapeType.Line);
		getGame().getRenderer().setColor(0, 0, 0, 1);
		// A second pass outlines every box in black, because each begin takes one shape type.
		for (ApoEntity a : achievements) {
			getGame().getRenderer().rect(a.getX(), a.getY(), a.getWidth(), a.getHeight());
		}
		getGame().getRenderer().end();

		getGame().drawString(BabyGraphConstants.ACHIEVEMENTS_NAME, 240, 10, BabyGraphConstants.COLOR_BLACK, 1,
				GameScreen.FONT_LEVELCHOOSER, true);
		for (int i = 0; i < achievements.length; i++) {
			ApoEntity a = achievements[i];
			// The name is drawn in the solution text colour when unlocked; the detail sits 23
			// pixels lower in the very small font.
			float[] c = a.isBSelect() ? BabyGraphConstants.COLOR_SOLUTION_TEXT : BabyGraphConstants.COLOR_BLACK;
			getGame().drawString(BabyGraphConstants.ACHIEVEMENT_STRING[i], a.getX() + 8, a.getY() + 5, c, 1,
					GameScreen.FONT_STATISTICS, false);
			getGame().drawString(BabyGraphConstants.ACHIEVEMENT_DETAIL_STRING[i], a.getX() + 8, a.getY() + 28,
					BabyGraphConstants.COLOR_BLACK, 1, GameScreen.fontVerySmall, false);
		}
	}
}

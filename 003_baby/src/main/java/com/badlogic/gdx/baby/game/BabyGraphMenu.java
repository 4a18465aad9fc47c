/*
 * Draws the main menu over the function background and routes the menu's button commands to game
 * state changes. init makes sure a background level and function exist, building one from the
 * first menu level if not, and then restarts it. render sizes a translucent panel to the widest
 * entry of BabyGraphConstants.MENU and lists the entries inside it. drawOverlay paints two diagram
 * images inside global buttons 1, 2 and 3 when they are visible. Escape, the back key or the quit
 * command save the properties and end the process.
 */
package com.badlogic.gdx.baby.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.baby.AssetLoader;
import com.badlogic.gdx.baby.BabyGraphConstants;
import com.badlogic.gdx.baby.GameScreen;
import com.badlogic.gdx.baby.ScreenModel;
import com.badlogic.gdx.baby.level.BabyLevel;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;

public class BabyGraphMenu extends ScreenModel {
	
	private final float[]	color			= { 0.0f, 0.0f, 0.0f, 1.0f };
	
	public final static String	QUIT			= "X";
	public final static String	GAME			= "Play";
	public final static String	USERLEVELS		= "Userlevels";
	public final static String	EDITOR			= "Editor";
	public final static String CREDITS = "C";
	public final static String OPTIONS = "options";
	public final static String ACHIEVEMENTS = "achievements";
	
	public BabyGraphMenu(BabyGraphPanel panel) {
		super(panel);
	}
	
	@Override
	public void init() {
		// A level is built only when there is no function text or no level, so returning to the
		// menu keeps the current background; the init, y-value clear and newFunction below run
		// every time.
		if (getGame().function == null 
				|| getGame().function.length() <= 0
				|| getGame().level == null) {
			// init func
			String level = BabyLevel.MENU_LEVELS[0];
			getGame().level = new BabyGraphLevel(	this,
													level );
			getGame().function = getGame().level.getStartLevel();
		}
		
		getGame().level.init();
		getGame().functionYValues.clear();
		getGame().newFunction(true, true, true);
	}
	
	@Override
	public void keyPressed(int keyCode, char keyCharacter) {
	}
	
	@Override
	public void keyButtonReleased(int button, char character) {
		// 27 = escape, 4 = Android back key
		if (button == 27 || button == Keys.BACK) {
			if (getGame().getButtons()[69].isBSelect()) {
				AssetLoader.click.play();
			}
			quitGame();
		}
	}
	
	@Override
	public void mouseButtonFunction(String string) {
		// Each command is tested separately; only one can match because the strings differ.
		if (string.equals(QUIT)) {
			quitGame();
		}
		if (string.equals(GAME)) {
			getGame().setGameMode();
		}
		if (string.equals(CREDITS)) {
			getGame().setCredits();
		}
		if (string.equals(USERLEVELS)) {
			getGame().setLevelchooserUserlevels();
		}
		if (string.equals(EDITOR)) {
			getGame().setEditor(null);
		}
		if (string.equals(OPTIONS)) {
			getGame().setOptions();
		}
		if (string.equals(ACHIEVEMENTS)) {
			getGame().setAchievements();
		}
	}
	
	private void quitGame() {
		// Properties are saved first because System.exit(0) ends the JVM and never returns here.
		getGame().saveProperties();
		
		System.exit(0);
	}
	
	/**
	 * Input handlers are empty; menu clicks arrive as commands through mouseButtonFunction.
	 */
	@Override
	public void mouseButtonReleased(int x, int y, boolean bRight) {
	}
	
	@Override
	public boolean mouseMoved(int iX, int iY) {
		return false;
	}
	
	@Override
	public boolean mousePressed(int x, int y, boolean bRight) {
		return false;
	}	
	
	@Override
	public void think(int elapsedTime) {
	}
	
	@Override
	public void render() {
		getGame().renderBackgroundWithFunction();
		
		getGame().getRenderer().begin(ShapeRenderer.ShapeType.Filled);
		getGame().getRenderer().setColor(1.0f, 1.0f, 1.0f, 1.0f);
		getGame().getRenderer().rect(0.0f, 769, 480.0f, 31);
		getGame().getRenderer().end();
		
		String s;
		s = "=== BabyGraph ===";
		getGame().drawString(s, 240, 10, color, 1.0f, GameScreen.FONT_LEVELCHOOSER, true);
		
		// Every menu entry is measured in the statistics font to find the widest one, which sets
		// the panel width.
		float maxW = 0;
		for (int i = 0; i < BabyGraphConstants.MENU.length; i++) {
			String string = BabyGraphConstants.MENU[i];
			BabyGraphConstants.glyphLayout.setText(GameScreen.FONT_STATISTICS, string);
			if (BabyGraphConstants.glyphLayout.width > maxW) {
				maxW = BabyGraphConstants.glyphLayout.width;
			}
		}
		
		getGame().getRenderer().begin(ShapeRenderer.ShapeType.Filled);
		Gdx.gl.glEnable(GL20.GL_BLEND);
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		getGame().getRenderer().setColor(1, 1, 1, 0.5f);
		
		// The panel is centred on x 240 with 5 px padding on each side and is 30 px tall per entry
		// plus 10. Example: a widest entry of 200 px and 6 entries give a box from x 135 that is
		// 210 wide and 190 tall.
		getGame().getRenderer().rect(240 - (maxW / 2) - 5, 50, maxW + 10, (30 * BabyGraphConstants.MENU.length) + 10);
		
		getGame().getRenderer().end();
		
		Gdx.gl.glDisable(GL20.GL_BLEND);
		
		getGame().getRenderer().begin(ShapeRenderer.ShapeType.Line);
		getGame().getRenderer().setColor(0.0f, 0.0f, 0.0f, 1.0f);
		getGame().getRenderer().rect(240 - (maxW / 2) - 5, 50, maxW + 10, (30 * BabyGraphConstants.MENU.length) + 10);
		getGame().getRenderer().end();
		
		for (int i = 0; i < BabyGraphConstants.MENU.length; i++) {
			String string = BabyGraphConstants.MENU[i];
			s = string;
			// Entries start 10 px below the panel top at 50 and step down 30 px each, which
			// matches the panel height.
			getGame().drawString(s, 240, 60 + (30 * i), color, 1.0f, GameScreen.FONT_STATISTICS, true);
		}
	}
	
	@Override
	public void drawOverlay() {
		getGame().spriteBatch.begin();
		
		getGame().spriteBatch.enableBlending();
		if (getGame().getButtons()[1].isBVisible()) {
			// The left image sits 5 px inside the button's left edge and the right image 5 px
			// inside its right edge, both centred vertically; buttons 2 and 3 follow the same
			// pattern.
			getGame().spriteBatch.draw(	AssetLoader.diagramOne,
										getGame().getButtons()[1].getX() + 5,
										getGame().getButtons()[1].getY() + getGame().getButtons()[1].getHeight() / 2
												- AssetLoader.diagramOne.getRegionHeight() / 2 );
			getGame().spriteBatch
					.draw(	AssetLoader.diagramTwo,
							getGame().getButtons()[1].getX()
									+ getGame().getButtons()[1].getWidth()
									- 5
									- AssetLoader.diagramTwo.getRegionWidth(),
							getGame().getButtons()[1].getY()
									+ getGame().getButtons()[1].getHeight()
									/ 2
									- AssetLoader.diagramTwo.getRegionHeight() / 2 );
		}
		if (getGame().getButtons()[2].isBVisible()) {
			getGame().spriteBatch.draw(	AssetLoader.diagramThree,
										getGame().getButtons()[2].getX() + 5,
										getGame().getButtons()[2].getY() + getGame().getButtons()[2].getHeight() / 2
												- AssetLoader.diagramThree.getRegionHeight() / 2 );
			getGame().spriteBatch
					.draw(	AssetLoader.diagramFour,
							getGame().getButtons()[2].getX()
									+ getGame().getButtons()[2].getWidth()
									- 5
									- AssetLoader.diagramFour.getRegionWidth(),
							getGame().getButtons()[2].getY()
									+ getGame().getButtons()[2].getHeight()
									/ 2
									- AssetLoader.diagramFour.getRegionHeight() / 2 );
		}
		if (getGame().getButtons()[3].isBVisible()) {
			getGame().spriteBatch
					.draw(	AssetLoader.diagramFive,
							getGame().getButtons()[3].getX() + 5,
							getGame().getButtons()[3].getY()
									+ getGame().getButtons()[3].getHeight()
									/ 2
									- AssetLoader.diagramFive.getRegionHeight() / 2 );
			getGame().spriteBatch
					.draw(	AssetLoader.diagramSix,
							getGame().getButtons()[3].getX()
									+ getGame().getButtons()[3].getWidth()
									- 5
									- AssetLoader.diagramSix.getRegionWidth(),
							getGame().getButtons()[3].getY()
									+ getGame().getButtons()[3].getHeight()
									/ 2
									- AssetLoader.diagramSix.getRegionHeight() / 2 );
		}
		getGame().spriteBatch.end();
	}
}

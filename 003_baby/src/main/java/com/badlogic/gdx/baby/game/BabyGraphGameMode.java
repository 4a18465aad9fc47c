/*
 * Shows the game-mode selection screen, which leads to one of two level choosers. render draws the
 * panel's function background, a white top strip, the title, and two translucent outlined panels
 * holding each mode's description lines. drawOverlay writes the labels of buttons 73 and 74 and
 * draws two baby images beside button 73. Button actions arrive as strings in mouseButtonFunction
 * and the back keys call quitToMenu; init resets the panel's level and function data the same way
 * the credits screen does.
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

public class BabyGraphGameMode extends ScreenModel{

	private final GlyphLayout glyphLayout = new GlyphLayout();
	private final float[] color = new float[]{0,0,0,1};
	
	public static final String QUIT = "menu";
	public static final String BABYGRAPH = "Baby";
	public static final String FINDTHEFUNCTION = "findthefunction";
	
	public BabyGraphGameMode(BabyGraphPanel game) {
		super(game);
	}
	
	@Override
	public void init() {
		getGame().level.init();
		getGame().functionYValues.clear();
		getGame().newFunction(true, true, true);
	}
	
	@Override
	public void keyPressed(int keyCode, char keyCharacter) {
		
	}
	
	@Override
	public void keyButtonReleased(int keyCode, char keyCharacter) {
		// Key code 27 or Back returns to the menu, with a click only when button 69 is selected.
		if (keyCode == 27 || keyCode == Keys.BACK) {
			if(getGame().getButtons()[69].isBSelect())AssetLoader.click.play();
			quitToMenu();
		}
		
	}

	@Override
	public void mouseButtonFunction(String function) {
		if(function.equals(QUIT)){
			quitToMenu();
		}else if(function.equals(BABYGRAPH)){
			// The -1 is passed unchanged to setLevelchooser; the FINDTHEFUNCTION action opens the
			// find-the-solution chooser instead.
			getGame().setLevelchooser(-1);
		}else if(function.equals(FINDTHEFUNCTION)){
			getGame().setLevelchooserFindTheSolutions();
		}
		
	}
	
	private void quitToMenu() {
		getGame().setMenu();
	}
	
	@Override
	public void mouseButtonReleased(int x, int y, boolean bRight) {
		
	}

	@Override
	public boolean mouseMoved(int x, int y) {
		
		
		return false;
	}

	@Override
	public boolean mousePressed(int x, int y, boolean bRight) {
		
		
		return false;
	}

	@Override
	public void think(int delta) {
		
	}

	@Override
	public void render() {
		
		getGame().renderBackgroundWithFunction();
		
		//WEISSE OBERE LEISTE
		getGame().getRenderer().begin(ShapeRenderer.ShapeType.Filled);
		getGame().getRenderer().setColor(1,1,1, 1f);
		getGame().getRenderer().rect(0, 769, 480, 31);
		getGame().getRenderer().end();

		String s = "=== GameMode ===";
		getGame().drawString(s, 240, 10, color, 1, GameScreen.FONT_LEVELCHOOSER, true);
		
		getGame().getRenderer().begin(ShapeRenderer.ShapeType.Filled);
		Gdx.gl.glEnable(GL20.GL_BLEND);
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		
		getGame().getRenderer().setColor(1,1,1,0.5f);
		// Both panels span x 45 to 435, centred on 240; the first covers y 60 to 380 and the
		// second 410 to 730, leaving a 30 pixel gap.
		getGame().getRenderer().rect(45, 60,390,320);
		getGame().getRenderer().rect(45, 410,390,320);
		// Blending is enabled before end() flushes the shapes, so the half-transparent white lets
		// the background show; it is disabled afterwards for later drawing.
		getGame().getRenderer().end();
		Gdx.gl.glDisable(GL20.GL_BLEND);
		
		getGame().getRenderer().begin(ShapeRenderer.ShapeType.Line);
		getGame().getRenderer().setColor(0,0,0,1f);
		getGame().getRenderer().rect(45, 60,390,320);
		getGame().getRenderer().rect(45, 410,390,320);
		getGame().getRenderer().end();
		
		for (int i = 0; i < BabyGraphConstants.GAMEMODE_BABY.length; i++) {
			 s = BabyGraphConstants.GAMEMODE_BABY[i];
			 // Description lines start 35 below the top of the first panel and sit 30 apart; the
			 // find lines starting at 445 keep the same offset inside the second panel.
			 getGame().drawString(s, 240, 95+30*i, color, 1, GameScreen.FONT_STATISTICS, true);
		}
		for (int i = 0; i < BabyGraphConstants.GAMEMODE_FIND.length; i++) {
			 s = BabyGraphConstants.GAMEMODE_FIND[i];
			 getGame().drawString(s, 240, 445+30*i, color, 1, GameScreen.FONT_STATISTICS, true);
		}
		
	}
	
	@Override
	public void drawOverlay() {
		String s = BabyGraphConstants.GAMEMODE_BABY_BUTTON;
		glyphLayout.setText(GameScreen.FONT_LEVELCHOOSER, s);
		// Centres the label vertically on button 73: a y of 300, height 60 and text height 20 give
		// 320.
		getGame().drawString(s, 240, getGame().getButtons()[73].getY()+getGame().getButtons()[73].getHeight()/2-glyphLayout.height/2, color, 1,GameScreen.FONT_LEVELCHOOSER, true);
		
		s = BabyGraphConstants.GAMEMODE_FIND_BUTTON;
		glyphLayout.setText(GameScreen.FONT_LEVELCHOOSER, s);
		getGame().drawString(s, 240, getGame().getButtons()[74].getY()+getGame().getButtons()[74].getHeight()/2-glyphLayout.height/2, color, 1,GameScreen.FONT_LEVELCHOOSER, true);
	
		//Kleines Baby-Bild über Button rendern
		getGame().spriteBatch.begin();
		getGame().spriteBatch.enableBlending();
		// flip toggles the shared region, so this first image is drawn mirrored, and the second
		// flip below returns babyOne to the state it had before drawOverlay.
		AssetLoader.babyOne.flip(true, false);
		// Placed 17 pixels in from the left edge of button 73 and centred vertically using the
		// height of AssetLoader.baby's region.
		getGame().spriteBatch.draw(AssetLoader.babyOne,getGame().getButtons()[73].getX()+17, getGame().getButtons()[73].getY()+getGame().getButtons()[73].getHeight()/2-AssetLoader.baby.getRegionHeight()/2);
		getGame().spriteBatch.end();
		
		//Kleines Baby-Bild über Button rendern
		AssetLoader.babyOne.flip(true, false);
		getGame().spriteBatch.begin();
		getGame().spriteBatch.enableBlending();
		// The right-hand image also sits beside button 73, 17 pixels in from its right edge: x 50,
		// width 380 and a 40-wide region give 373.
		getGame().spriteBatch.draw(AssetLoader.babyOne,getGame().getButtons()[73].getX()+getGame().getButtons()[73].getWidth()-17-AssetLoader.baby.getRegionWidth(), getGame().getButtons()[73].getY()+getGame().getButtons()[73].getHeight()/2-AssetLoader.baby.getRegionHeight()/2);
		getGame().spriteBatch.end();
	
	}
}

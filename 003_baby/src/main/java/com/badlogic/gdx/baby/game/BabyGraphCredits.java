/*
 * Shows the credits screen. init resets the panel's level and clears its stored y-values before
 * asking it for a new function. Each render draws the panel's function background, a white strip,
 * a translucent box sized to the widest credit line, and the centred title and credit lines.
 * Leaving returns to the menu, either through the key handler or through the button action named
 * QUIT; the other input hooks and think do nothing.
 */
package com.badlogic.gdx.baby.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.baby.AssetLoader;
import com.badlogic.gdx.baby.BabyGraphConstants;
import com.badlogic.gdx.baby.GameScreen;
import com.badlogic.gdx.baby.ScreenModel;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;

public class BabyGraphCredits extends ScreenModel{

	private final float[] color = new float[]{0,0,0,1};
	
	public static final String QUIT = "menu";
	
	public BabyGraphCredits(BabyGraphPanel game) {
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
		// Key code 27 or the Back key both leave this screen; the click plays only when button 69
		// reports itself selected.
		if (keyCode == 27 || keyCode == Keys.BACK) {
			if(getGame().getButtons()[69].isBSelect())AssetLoader.click.play();
			getGame().setMenu();
		}
		
	}
	
	@Override
	public void mouseButtonFunction(String function) {
		// function must be non-null because equals is called on it; any other action name is
		// ignored.
		if(function.equals(QUIT)){
			getGame().setMenu();
		}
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
		
		//Größe ermitteln
		float maxW = 0;
		// Measures every credit line in the same font used to draw it, so the box fits the widest
		// one; with no lines maxW stays 0 and the box shrinks to 10 by 10.
		for (int i = 0; i < BabyGraphConstants.CREDITS.length; i++) {
			String s = BabyGraphConstants.CREDITS[i];
			BabyGraphConstants.glyphLayout.setText(GameScreen.FONT_STATISTICS, s);
			if(BabyGraphConstants.glyphLayout.width>maxW){
				maxW = BabyGraphConstants.glyphLayout.width;
			}
		}
		getGame().getRenderer().begin(ShapeRenderer.ShapeType.Filled);
		// Blending must be on when end() flushes the filled shapes so the 0.5 alpha white lets the
		// background show through; it is switched off right after so later drawing is opaque
		// again.
		Gdx.gl.glEnable(GL20.GL_BLEND);
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		getGame().getRenderer().setColor(1,1,1,0.5f);
		// The box is centred on x 240 with a 5 pixel margin on each side and starts 10 above the
		// first line at 60; for example, 4 lines and maxW 200 give x 135, width 210 and height
		// 130.
		getGame().getRenderer().rect(240-maxW/2-5, 50, maxW+10, BabyGraphConstants.CREDITS.length*30+10);
		getGame().getRenderer().end();
		Gdx.gl.glDisable(GL20.GL_BLEND);
		
		getGame().getRenderer().begin(ShapeRenderer.ShapeType.Line);
		getGame().getRenderer().setColor(0,0,0,1f);
		getGame().getRenderer().rect(240-maxW/2-5, 50, maxW+10, BabyGraphConstants.CREDITS.length*30+10);
		getGame().getRenderer().end();

		
		String s = "=== Credits ===";
		getGame().drawString(s, 240, 10, color, 1, GameScreen.FONT_LEVELCHOOSER, true);
		
		for (int i = 0; i < BabyGraphConstants.CREDITS.length; i++) {
			s = BabyGraphConstants.CREDITS[i];
			// Lines are 30 apart, matching the 30 per line used for the box height.
			getGame().drawString(s, 240, 60+30*i, color, 1, GameScreen.FONT_STATISTICS, true);
		}
		
	}

}

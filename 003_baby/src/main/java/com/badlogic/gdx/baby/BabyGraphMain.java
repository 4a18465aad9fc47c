package com.badlogic.gdx.baby;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.baby.game.BabyGraphPanel;

import sec.ExpressionCompiler;

/**
 * The start: loads the assets, creates the panel with its expression compiler and drives its
 * think() at the fixed step Constants.THINK_TIME.
 */
public class BabyGraphMain extends Game {

	private BabyGraphPanel panel;
	private float thinkTime;

	@Override
	public void create() {
		AssetLoader.load();
		panel = new BabyGraphPanel();
		panel.ec = new ExpressionCompiler();
		// the menu curve was compiled before the panel had its compiler
		panel.setMenu();
		setScreen(panel);
	}

	@Override
	public void render() {
		thinkTime += Math.min(Gdx.graphics.getDeltaTime(), 0.25f) * 1000;
		while (thinkTime >= Constants.THINK_TIME) {
			panel.think(Constants.THINK_TIME);
			thinkTime -= Constants.THINK_TIME;
		}
		super.render();
	}

	@Override
	public void dispose() {
		panel.dispose();
		AssetLoader.dispose();
	}
}

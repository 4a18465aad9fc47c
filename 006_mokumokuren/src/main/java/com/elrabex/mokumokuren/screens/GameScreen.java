package com.elrabex.mokumokuren.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.elrabex.mokumokuren.MokumokurenGame;
import com.elrabex.mokumokuren.views.World;
import com.elrabex.mokumokuren.views.WorldRenderer;

/** Runs one game: updates the world and draws it each frame. */
public class GameScreen extends ScreenAdapter {
	private final MokumokurenGame game;
	private World world;

	public GameScreen(MokumokurenGame game) {
		this.game = game;
	}

	@Override
	public void show() {
		world = new World(game);
		world.setRenderer(new WorldRenderer(world));
	}

	@Override
	public void render(float delta) {
		world.update(delta);
		// The world may have ended the game and moved on to the end screen.
		if (game.getScreen() == this) world.getRenderer().render();
	}

	@Override
	public void hide() {
		Gdx.input.setInputProcessor(null);
		world.getRenderer().dispose();
		world.dispose();
	}
}

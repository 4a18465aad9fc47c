/*
 * Base for drawing a game screen. The constructor copies the screen's world and asset manager.
 * Then render paints the background, the world and the hero in that order, so each later layer
 * covers the earlier ones.
 */
package com.norlenex.borstal.renderers;

import com.badlogic.gdx.assets.AssetManager;
import com.norlenex.borstal.screens.GameScreen;
import com.norlenex.borstal.world.World;

public abstract class Renderer {
	AssetManager am;
	GameScreen main;
	World world;


	/**
	 * The world is read once here, so if the screen's world field is set later, this renderer does
	 * not see it.
	 */
	public Renderer(GameScreen main){
		this.main = main;
		this.world = main.world;
		this.am = main.am;
	}

	public void render(float deltaTime) {
		renderBackground(deltaTime);
		renderWorld(deltaTime);
		renderHero(deltaTime);
	}

	public abstract void renderHero(float deltaTime);

	public abstract void renderWorld(float deltaTime);

	public abstract void renderBackground(float deltaTime);

	public abstract void resize(int width, int height);


}

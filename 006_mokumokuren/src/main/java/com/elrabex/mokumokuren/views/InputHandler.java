package com.elrabex.mokumokuren.views;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

/** Hands a touch or click on to the world, in world coordinates. */
public class InputHandler extends InputAdapter {
	private final World world;

	public InputHandler(World world) {
		this.world = world;
	}

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		Vector3 touch = world.getRenderer().getCamera().unproject(new Vector3(screenX, screenY, 0));
		world.setTouchedArea(new Vector2(touch.x, touch.y));
		return true;
	}

	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		// Back to the world's first point, where no eye spawns, so only a press scores; after this
		// frame, so a click pressed and released within one frame is still tested once.
		Gdx.app.postRunnable(() -> world.setTouchedArea(new Vector2()));
		return true;
	}
}

package com.elrabex.mokumokuren.views;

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
}

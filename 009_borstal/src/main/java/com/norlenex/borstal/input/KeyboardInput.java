/*
 * Turns keys and taps into one-tile player moves, and typed characters into game and debug actions
 * on the shared GameScreen. Every handler returns false, so the event is not marked as handled and
 * later input processors still receive it.
 */
package com.norlenex.borstal.input;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.math.Vector3;
import com.norlenex.borstal.screens.GameScreen;

/**
 * Listens to keyboard/touch events
 */
public class KeyboardInput extends InputAdapter {

	public GameScreen main;
	
	public KeyboardInput(GameScreen main) {
		this.main = main;
		clicked = new Vector3(0, 0, 0);
	}
	
	/**
	 * Reused on every touch release to unproject screen coordinates without a new allocation.
	 */
	public Vector3 clicked;
	
	public void update(float delta) {
	}

	/**
	 * Arrow keys and WASD each move the player one tile in that direction.
	 */
	@Override
	public boolean keyDown(int keycode) {
		
		switch (keycode) {
		
			// ASWD
		
			case Input.Keys.W:
			case Input.Keys.UP:
				main.player.move(0, 1);
				break;
			case Input.Keys.S:
			case Input.Keys.DOWN:
				main.player.move(0, -1);
				break;
			case Input.Keys.A:
			case Input.Keys.LEFT:
				main.player.move(-1, 0);
				break;
			case Input.Keys.D:
			case Input.Keys.RIGHT:
				main.player.move(1, 0);
				break;
				
		}
		return false;
	}

	@Override
	public boolean keyUp(int keycode) {
		return false;
	}

	@Override
	public boolean keyTyped(char character) {
		
		switch (character) {
			// Game
			case 'e':
				main.campaign.explore();
				break;
			case 't':
				main.world.advanceTime(1);
				break;
			case 'r':
				main.campaign.rest();
				break;
			
			// Rain
			case ']':
				// Each press shifts the rain by a fixed step of 0.01 in either direction.
				main.renderer.scrollRain(0.01f);
				break;
			case '[':
				main.renderer.scrollRain(-0.01f);
				break;
			
			// DEBUG
			case 'g':
				// Regenerates the map first, then clears the fog and recomputes the player's start
				// point on the new map.
				main.world.generate();
				main.fog.reset();
				main.player.calcStartPoint();
				break;
			case 'm':
				main.renderer.sm.reload();
				break;
			case 'f':
				main.renderer.renderFog = !main.renderer.renderFog;
				break;
				
		}
		
		return false;
	}

	@Override
	public boolean touchDown(int x, int y, int pointer, int button) {
		return false;
	}

	/**
	 * After unprojecting, the code adds half the viewport to the click and subtracts the player
	 * position to get the offset. Example: an offset of x 3 and y -5 moves the player down,
	 * because the vertical distance is larger; equal distances also choose vertical movement.
	 */
	@Override
	public boolean touchUp(int x, int y, int pointer, int button) {
		clicked.set(x, y, 0);
		main.getCamera().unproject(clicked);
		
		// offset of the clicked point from the player
		float xx = clicked.x + main.getCamera().viewportWidth / 2 - main.player.pos.x;
		float yy = clicked.y + main.getCamera().viewportHeight / 2 - main.player.pos.y;
		
		// preventing diagonal behaviour
		// it gets the direction based on which distance is bigger
		if (Math.abs(xx) > Math.abs(yy)) {
			if (xx > 0) main.player.move(1, 0);
			else main.player.move(-1, 0);
		} else {
			if (yy > 0) main.player.move(0, 1);
			else main.player.move(0, -1);
		}
		return false;
	}

	@Override
	public boolean touchDragged(int x, int y, int pointer) {
		return false;
	}

	@Override
	public boolean scrolled(int amount) {
		return false;
	}

}

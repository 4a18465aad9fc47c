/*
 * Turns keyboard and mouse events into the shared MyInput state that game code polls by index.
 * keyDown and keyUp use the same key-to-index table, one setting the flag and the other clearing
 * it. A left-button press inside the bounds sets a touch flag, and any release clears it. The
 * other pointer handlers do nothing, and every handler returns true, which consumes the event.
 */
package com.zaldetec.caveexplorer.managers;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.zaldetec.caveexplorer.Game;

public class MyInputProcessor extends InputAdapter {
	
	public boolean keyDown(int k) {
        // Arrows and WASD share indices 0 to 3 as up, down, left and right. Escape is 4, Space 5,
        // Enter 6, either Alt 7, F9 8, F2 9, X 10, Delete 11 and Z 12.
        if(k == Input.Keys.UP || k == Input.Keys.W)
			MyInput.setKey(0, true);
		if(k == Input.Keys.DOWN || k == Input.Keys.S)
			MyInput.setKey(1, true);
		if(k == Input.Keys.LEFT || k == Input.Keys.A)
			MyInput.setKey(2, true);
		if(k == Input.Keys.RIGHT || k == Input.Keys.D)
			MyInput.setKey(3, true);
		if(k == Input.Keys.SPACE)
			MyInput.setKey(5, true);
		if(k == Input.Keys.ESCAPE)
			MyInput.setKey(4, true);
		if(k == Input.Keys.ENTER)
			MyInput.setKey(6, true);
		if(k == Input.Keys.ALT_LEFT || k == Input.Keys.ALT_RIGHT)
			MyInput.setKey(7, true);
		if(k == Input.Keys.F9)
			MyInput.setKey(8, true);
		if(k == Input.Keys.F2)
			MyInput.setKey(9, true);
        if(k == Input.Keys.X)
            MyInput.setKey(10, true);
        if(k == Input.Keys.Z)
            MyInput.setKey(12, true);
        if(k == Input.Keys.DEL)
            MyInput.setKey(11, true);
        // F1 and F11 both map to index 13, which GameStateManager reads as the screenshot request.
        // Releasing either key clears it even if the other is still held, and the same holds for
        // the paired arrow and letter keys.
        if(k == Input.Keys.F1)
            MyInput.setKey(13, true);
        if(k == Input.Keys.F11)
            MyInput.setKey(13, true);
        return true;
	}
	
	public boolean keyUp(int k) {
        if(k == Input.Keys.UP || k == Input.Keys.W)
			MyInput.setKey(0, false);
		if(k == Input.Keys.DOWN || k == Input.Keys.S)
			MyInput.setKey(1, false);
		if(k == Input.Keys.LEFT || k == Input.Keys.A)
			MyInput.setKey(2, false);
		if(k == Input.Keys.RIGHT || k == Input.Keys.D)
			MyInput.setKey(3, false);
		if(k == Input.Keys.SPACE)
			MyInput.setKey(5, false);
		if(k == Input.Keys.ESCAPE)
			MyInput.setKey(4, false);
		if(k == Input.Keys.ENTER)
			MyInput.setKey(6, false);
		if(k == Input.Keys.ALT_LEFT || k == Input.Keys.ALT_RIGHT)
			MyInput.setKey(7, false);
		if(k == Input.Keys.F9)
			MyInput.setKey(8, false);
		if(k == Input.Keys.F2)
			MyInput.setKey(9, false);
        if(k == Input.Keys.X)
            MyInput.setKey(10, false);
        if(k == Input.Keys.Z)
            MyInput.setKey(12, false);
        if(k == Input.Keys.DEL)
            MyInput.setKey(11, false);
        if(k == Input.Keys.F1)
            MyInput.setKey(13, false);
        if(k == Input.Keys.F11)
            MyInput.setKey(13, false);
		return true;
	}
	
	public boolean touchDown(int mx, int my, int pointer, int button) {
		// The y test reduces to my > 0, so a press on the top row is ignored. x must be below
		// Game.SIZE.x, and only the left button with a pointer index under 20 counts.
		if(mx < Game.SIZE.x && Game.SIZE.y - my < Game.SIZE.y && pointer < 20 && button == Input.Buttons.LEFT)
			MyInput.setTouch(true);
		return true;
	}
	
	public boolean touchUp(int mx, int my, int pointer, int button) {
		// Any release clears the flag, wherever it happened and whichever button or pointer it
		// was.
		MyInput.setTouch(false);
		return true;
	}
	
	public boolean touchDragged(int mx, int my, int pointer) {
		return true;
	}
	
	public boolean mouseMoved(int mx, int my) {
		return true;
	}
	
	public boolean scrolled(float amountX, float amountY) {
		return true;
	}

}

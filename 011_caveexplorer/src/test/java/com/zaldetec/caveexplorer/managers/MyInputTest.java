/*
 * Drives MyInput through a MyInputProcessor the way the game would: isPressed stays true only
 * until the next MyInput.update, while isDown follows keyDown and keyUp at once. The test expects
 * Z at index 12 and F11 at index 13.
 */
package com.zaldetec.caveexplorer.managers;

import static org.junit.jupiter.api.Assertions.*;

import com.badlogic.gdx.Input.Keys;
import org.junit.jupiter.api.Test;

class MyInputTest {
	@Test
	void keyCountsAsPressedOnlyOnTheFrameItWentDown() {
		MyInputProcessor in = new MyInputProcessor();
		MyInput.update();
		assertFalse(MyInput.anyKeyDown());

		in.keyDown(Keys.Z);
		assertTrue(MyInput.isPressed(12));
		assertTrue(MyInput.isDown(12));
		assertTrue(MyInput.anyKeyDown());
		MyInput.update();
		assertFalse(MyInput.isPressed(12), "held key is not pressed again next frame");
		assertTrue(MyInput.isDown(12));
		in.keyUp(Keys.Z);
		assertFalse(MyInput.anyKeyDown());

		// A tap released before the frame ends still counts once.
		in.keyDown(Keys.F11);
		in.keyUp(Keys.F11);
		assertTrue(MyInput.isPressed(13));
		assertFalse(MyInput.isDown(13));
		MyInput.update();
		assertFalse(MyInput.isPressed(13));
	}
}

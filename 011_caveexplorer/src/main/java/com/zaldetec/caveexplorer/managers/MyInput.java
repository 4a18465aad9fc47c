package com.zaldetec.caveexplorer.managers;

/**
 * Keyboard state by slot (see MyInputProcessor for the slot map). A key counts as pressed on the
 * frame it went down, even if it was released again before that frame was updated.
 */
public class MyInput {
	
	public static final int NUM_KEYS = 14;
	
	private static final boolean[] keys = new boolean[NUM_KEYS];
	private static final boolean[] pressed = new boolean[NUM_KEYS];
	private static boolean touch;
	
	/** Called once at the end of every frame. */
	public static void update() {
		for(int i = 0; i < NUM_KEYS; i++)
			pressed[i] = false;
	}
	
	public static void setKey(int i, boolean b) {
		if(b && !keys[i])
			pressed[i] = true;
		keys[i] = b;
	}
	
	public static void setTouch(boolean b) {
		touch = b;
	}
	
	public static boolean isDown(int i) {
		return keys[i];
	}
	
	public static boolean isPressed(int i) {
		return pressed[i];
	}
	
	public static boolean anyKeyDown() {
		for(int i = 0; i < NUM_KEYS; i++)
			if(keys[i] || pressed[i]) return true;
		return touch;
	}
}

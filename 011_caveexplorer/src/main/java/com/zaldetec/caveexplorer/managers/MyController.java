package com.zaldetec.caveexplorer.managers;

import com.badlogic.gdx.controllers.PovDirection;

/**
 * Gamepad state: buttons 0 to 9, the hat (D-pad) and the two triggers on axis 4. Like MyInput, a
 * button or hat direction counts as pressed on the frame it went down.
 */
public class MyController {
	
	public static final int NUM_BUTTONS = 10;
	
	private static final boolean[] buttons = new boolean[NUM_BUTTONS];
	private static final boolean[] pressed = new boolean[NUM_BUTTONS];
	private static final boolean[] triggers = new boolean[2];
	
	private static PovDirection dpad = PovDirection.center;
	private static PovDirection dpadPressed;
	
	/** Called once at the end of every frame. */
	public static void update() {
		for(int i = 0; i < NUM_BUTTONS; i++)
			pressed[i] = false;
		dpadPressed = null;
	}
	
	public static void setKey(int i, boolean b) {
		if(b && !buttons[i])
			pressed[i] = true;
		buttons[i] = b;
	}
	
	public static boolean isDown(int i) {
		return buttons[i];
	}
	
	public static boolean isPressed(int i) {
		return pressed[i];
	}
	
	public static boolean anyButtonDown() {
		for(int i = 0; i < NUM_BUTTONS; i++)
			if(buttons[i] || pressed[i]) return true;
		return false;
	}
	
	public static void setDPAD(PovDirection d) {
		if(d != dpad)
			dpadPressed = d;
		dpad = d;
	}
	
	public static PovDirection getDPAD() {
		return dpad;
	}
	
	public static boolean povPressed(PovDirection d) {
		return dpadPressed == d;
	}
	
	/** Trigger 0 is axis 4 positive, trigger 1 axis 4 negative. */
	public static void setTrigger(int i, boolean b) {
		triggers[i] = b;
	}
}

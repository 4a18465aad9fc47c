package com.norlenex.borstal.input;

/**
 * Key codes of controller buttons
 */
public class XPlayKeys {
	
	/**
	 * Raw key codes, meant to be compared with the keycode passed to keyDown.
	 */
	public static final int 
			TRIANGLE = 100,
			SQUARE = 99,
			CROSS = 23,
			CIRCLE = 255,
			SELECT = 109,
			START = 108,
			MENU = 82,
			L = 102,
			R = 103;
	
}

/*
 * Runs the same Borstal listener inside an LWJGL applet instead of a desktop window.
 */
package com.norlenex.borstal;

import com.badlogic.gdx.backends.lwjgl.LwjglApplet;

public class BorstalApplet extends LwjglApplet {
	private static final long serialVersionUID = 1L;

	public BorstalApplet() {
		super(new Borstal(), true);
	}
}

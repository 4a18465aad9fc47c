/*
 * Desktop entry point: opens a 960 by 640 window titled Borstal with GL20 enabled and hands
 * control to the Borstal listener.
 */
package com.norlenex.borstal;

import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;

public class BorstalDesktop {
	public static void main (String[] argv) {
		LwjglApplicationConfiguration cfg = new LwjglApplicationConfiguration ();
		cfg.title = "Borstal";
		cfg.useGL20 = true;
		cfg.width = 960;
		cfg.height = 640;

		new LwjglApplication (new Borstal (), cfg);
	}
}

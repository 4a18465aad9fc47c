/*
 * The one font that exists before the UI does: libGDX's built-in font, used by the screen that tells
 * the player the game files are missing (the UI fonts are in those files).
 */
package com.bravobex.game.resources;

import com.badlogic.gdx.graphics.g2d.BitmapFont;

/** Fonte de reserva, antes da UI existir. */
public final class Fonts {
	public static BitmapFont fallback;

	private Fonts () {
	}

	public static void load () {
		if (fallback == null) fallback = new BitmapFont();
	}
}

/*
 * The game's stored preferences (libGDX Preferences named "gwm"), the locale chosen at the start,
 * and the flush that writes them out when the game closes.
 */
package com.bravobex.game.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;

import java.util.Locale;

/** Preferencias gravadas do jogo. */
public final class Prefs {
	public static final String NAME = "gwm";
	private static Preferences preferences;

	private Prefs () {
	}

	public static Preferences get () {
		if (preferences == null) preferences = Gdx.app.getPreferences(NAME);
		return preferences;
	}

	/** A language tag such as "pt-BR" becomes the default locale. */
	public static void applyLocale (String tag) {
		Locale.setDefault(Locale.forLanguageTag(tag.replace('_', '-')));
	}

	public static void flush () {
		if (preferences != null) preferences.flush();
	}
}

/*
 * Returns the Portuguese string when GameSettings.language is exactly "pt", and the English one
 * for any other value, including null.
 */
package com.bravobex.game.ui;

import com.bravobex.game.GameSettings;

/** Picks between Portuguese and English text by the selected language. */
public final class Language {
	private Language () {
	}

	/** Portuguese when the language is "pt", English otherwise; checked on every call. */
	public static String localize (String portuguese, String english) {
		return "pt".equals(GameSettings.language) ? portuguese : english;
	}

	/** The match screen's name for localize. */
	public static String choose (String portuguese, String english) {
		return localize(portuguese, english);
	}
}

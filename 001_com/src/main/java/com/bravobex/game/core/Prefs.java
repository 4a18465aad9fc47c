/*
 * The game's stored preferences: one libGDX Preferences file that settings are written into every
 * frame (in memory) and that flush writes to disk when the game closes.
 */
package com.bravobex.game.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;

import java.util.Locale;

/** Preferencias gravadas do jogo. */
public final class Prefs {
    public static final String NAME = "gwm-settings";
    private static Preferences preferences;

    private Prefs() {
    }

    public static synchronized Preferences get() {
        if (preferences == null) preferences = Gdx.app.getPreferences(NAME);
        return preferences;
    }

    /** Local pedido na linha de comando (ex.: "pt-BR") vira o local padrao da JVM. */
    public static void applyLocale(String tag) {
        Locale.setDefault(Locale.forLanguageTag(tag));
    }

    public static synchronized void flush() {
        if (preferences != null) preferences.flush();
    }
}

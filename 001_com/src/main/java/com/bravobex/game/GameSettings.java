/*
 * The player's settings, kept in static fields that the game reads anywhere.
 */
package com.bravobex.game;

/** Configuracoes do jogador. */
public final class GameSettings {
    /** Idioma escolhido: "pt" ou "en". */
    public static String language = "en";

    private GameSettings() {
    }
}

/*
 * The player's settings, kept in static fields that the game reads anywhere.
 */
package com.bravobex.game;

/** Configuracoes do jogador. */
public final class GameSettings {
    /** Idioma escolhido: "pt" ou "en". */
    public static String language = "en";
    /** Campo de visao (graus), sensibilidade do mouse e eixo vertical invertido. */
    public static float fieldOfView = 70f, sensitivity = 1f;
    public static boolean invertY;

    private GameSettings() {
    }
}

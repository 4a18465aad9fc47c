/*
 * The player's settings, kept in static fields that the game reads anywhere.
 */
package com.bravobex.game;

/** Configuracoes do jogador. */
public final class GameSettings {
    /** Idioma escolhido: "pt" ou "en". */
    public static String language = "en";

    /** Mira: forma, cor (indice), tamanho, espessura, abertura, opacidade e opcoes. */
    public static int crosshairShape, crosshairColor;
    public static float crosshairSize = 1f, crosshairThickness = 1.5f, crosshairSpread = 1f, crosshairOpacity = 1f;
    public static boolean crosshairDot = true, crosshairShadow, crosshairEffects = true;

    private GameSettings() {
    }
}

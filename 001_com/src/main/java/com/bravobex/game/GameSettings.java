/*
 * The player's settings, kept in static fields that the game reads anywhere; load reads them from
 * Prefs and save writes them back (in memory, flushed to disk by Prefs.flush).
 */
package com.bravobex.game;

import com.badlogic.gdx.Preferences;
import com.bravobex.game.core.Prefs;

/** Configuracoes do jogador. */
public final class GameSettings {
    /** Idioma escolhido: "pt" ou "en". */
    public static String language = "en";

    /** Mira: forma, cor (indice), tamanho, espessura, abertura, opacidade e opcoes. */
    public static int crosshairShape, crosshairColor;
    public static float crosshairSize = 1f, crosshairThickness = 1.5f, crosshairSpread = 1f, crosshairOpacity = 1f;
    public static boolean crosshairDot = true, crosshairShadow, crosshairEffects = true;

    public static float sfxVolume = 1f, musicVolume = 0.6f;
    public static float fieldOfView = 67f, sensitivity = 1f;
    public static boolean invertY, autoShoot, dynamicControls = true, shootpadLarge, dpadLarge;
    /** Quadros por segundo no celular, qualidade grafica, velocidade e escala da UI. */
    public static int fpsLimit = 60, quality = 1;
    public static float speed = 1f, uiScale = 1f;
    /** Sala e servidor escolhidos por ultimo, e se a escolha vale. */
    public static int roomIndex, serverIndex;
    public static boolean enabled;

    private GameSettings() {
    }

    public static void load() {
        Preferences p = Prefs.get();
        language = p.getString("language", language);
        sfxVolume = p.getFloat("sfxVolume", sfxVolume);
        musicVolume = p.getFloat("musicVolume", musicVolume);
        fieldOfView = p.getFloat("fieldOfView", fieldOfView);
        sensitivity = p.getFloat("sensitivity", sensitivity);
        invertY = p.getBoolean("invertY", invertY);
        autoShoot = p.getBoolean("autoShoot", autoShoot);
        dynamicControls = p.getBoolean("dynamicControls", dynamicControls);
        shootpadLarge = p.getBoolean("shootpadLarge", shootpadLarge);
        dpadLarge = p.getBoolean("dpadLarge", dpadLarge);
        fpsLimit = p.getInteger("fpsLimit", fpsLimit);
        quality = p.getInteger("quality", quality);
        speed = p.getFloat("speed", speed);
        uiScale = p.getFloat("uiScale", uiScale);
        roomIndex = p.getInteger("roomIndex", roomIndex);
        serverIndex = p.getInteger("serverIndex", serverIndex);
        enabled = p.getBoolean("enabled", enabled);
        crosshairShape = p.getInteger("crosshairShape", crosshairShape);
        crosshairColor = p.getInteger("crosshairColor", crosshairColor);
        crosshairSize = p.getFloat("crosshairSize", crosshairSize);
        crosshairThickness = p.getFloat("crosshairThickness", crosshairThickness);
        crosshairSpread = p.getFloat("crosshairSpread", crosshairSpread);
        crosshairOpacity = p.getFloat("crosshairOpacity", crosshairOpacity);
        crosshairDot = p.getBoolean("crosshairDot", crosshairDot);
        crosshairShadow = p.getBoolean("crosshairShadow", crosshairShadow);
        crosshairEffects = p.getBoolean("crosshairEffects", crosshairEffects);
    }

    /** Grava na memoria das preferencias; Prefs.flush leva ao disco. */
    public static void save() {
        Preferences p = Prefs.get();
        p.putString("language", language);
        p.putFloat("sfxVolume", sfxVolume);
        p.putFloat("musicVolume", musicVolume);
        p.putFloat("fieldOfView", fieldOfView);
        p.putFloat("sensitivity", sensitivity);
        p.putBoolean("invertY", invertY);
        p.putBoolean("autoShoot", autoShoot);
        p.putBoolean("dynamicControls", dynamicControls);
        p.putBoolean("shootpadLarge", shootpadLarge);
        p.putBoolean("dpadLarge", dpadLarge);
        p.putInteger("fpsLimit", fpsLimit);
        p.putInteger("quality", quality);
        p.putFloat("speed", speed);
        p.putFloat("uiScale", uiScale);
        p.putInteger("roomIndex", roomIndex);
        p.putInteger("serverIndex", serverIndex);
        p.putBoolean("enabled", enabled);
        p.putInteger("crosshairShape", crosshairShape);
        p.putInteger("crosshairColor", crosshairColor);
        p.putFloat("crosshairSize", crosshairSize);
        p.putFloat("crosshairThickness", crosshairThickness);
        p.putFloat("crosshairSpread", crosshairSpread);
        p.putFloat("crosshairOpacity", crosshairOpacity);
        p.putBoolean("crosshairDot", crosshairDot);
        p.putBoolean("crosshairShadow", crosshairShadow);
        p.putBoolean("crosshairEffects", crosshairEffects);
    }
}

/*
 * Checks that the game's files are installed: the UI templates and texts, the sprite sheets and
 * fonts the UI loads, and the splash images the loading screen opens.
 */
package com.bravobex.game.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Array;
import com.bravobex.game.ui.widget.UiContext;

/** Confere se os arquivos do jogo estao presentes. */
public final class AssetCheck {
    private static final String[] REQUIRED = {
            "gwm/Config/UI.xml", "gwm/Texts/Texts.xml",
            "gwm/2D/Sprite/SkylichtLogoH.png", "gwm/2D/Screen/Flashscreen_1_16_9_H.png"};

    private AssetCheck() {
    }

    /** Os arquivos exigidos que faltam. */
    public static Array<String> missing() {
        Array<String> out = new Array<>();
        for (String path : REQUIRED) if (!Gdx.files.internal(path).exists()) out.add(path);
        for (String path : UiContext.getAssetPaths()) if (!Gdx.files.internal(path).exists()) out.add(path);
        return out;
    }

    public static boolean isComplete() {
        return missing().isEmpty();
    }
}

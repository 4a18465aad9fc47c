package com.belsanix.creepycraftlauncher.helpers;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;

/** The shared skin: the launcher's fonts (Latin, Cyrillic and '●') under the names screens ask for. */
public class SkinManager {
    private static Skin skin;

    public static void init() {
        skin = new Skin();
        for (String name : new String[]{"small_high", "high", "mid_medium"}) {
            skin.add(name, new BitmapFont(Gdx.files.internal("fonts/" + name + ".fnt")), BitmapFont.class);
        }
    }

    public static Skin getSkin() {
        return skin;
    }
}

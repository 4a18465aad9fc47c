/*
 * Builds the scene2d skin the game keeps: the libGDX default font and a white pixel, under the
 * "default" names.
 */
package com.bravobex.game.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;

/** Skin padrao do scene2d. */
public final class SkinFactory {
    private SkinFactory() {
    }

    public static Skin createSkin() {
        Skin skin = new Skin();
        Pixmap pixel = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixel.setColor(Color.WHITE);
        pixel.fill();
        skin.add("white", new Texture(pixel));
        pixel.dispose();
        skin.add("default", new BitmapFont());
        return skin;
    }
}

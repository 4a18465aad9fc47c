/*
 * Loads a texture whose transparency is kept in a second, grey picture: the colour file's RGB
 * and the alpha file's red channel make one RGBA texture.
 */
package com.bravobex.game.data;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

/** Textura de cor mais alfa em arquivos separados. */
public final class TextureLoader {
    private TextureLoader() {
    }

    public static Texture loadWithAlpha(FileHandle rgb, FileHandle alpha, boolean mipMaps) {
        Pixmap color = new Pixmap(rgb);
        Pixmap mask = new Pixmap(alpha);
        Pixmap out = new Pixmap(color.getWidth(), color.getHeight(), Pixmap.Format.RGBA8888);
        for (int y = 0; y < out.getHeight(); y++)
            for (int x = 0; x < out.getWidth(); x++) {
                int a = mask.getPixel(x * mask.getWidth() / out.getWidth(), y * mask.getHeight() / out.getHeight()) >>> 24;
                out.drawPixel(x, y, color.getPixel(x, y) & 0xFFFFFF00 | a);
            }
        Texture texture = new Texture(out, mipMaps);
        color.dispose();
        mask.dispose();
        out.dispose();
        return texture;
    }
}

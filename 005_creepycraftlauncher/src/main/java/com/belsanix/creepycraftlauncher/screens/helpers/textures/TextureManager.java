/*
 * Lazily created singleton that caches one drawable per texture type. The first request for a type
 * loads its file, and later requests return that same drawable, so all widgets share one Texture.
 */
package com.belsanix.creepycraftlauncher.screens.helpers.textures;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import java.util.EnumMap;
import java.util.Map;

/** Loads each texture of TextureAssets once and hands out one drawable per texture. */
public class TextureManager {
    private static TextureManager instance;
    private final Map<TextureAssets.TextureType, TextureRegionDrawable> drawables = new EnumMap<>(TextureAssets.TextureType.class);

    public static TextureManager getInstance() {
        if (instance == null) instance = new TextureManager();
        return instance;
    }

    public TextureRegionDrawable getDrawable(TextureAssets.TextureType type) {
        return drawables.computeIfAbsent(type, t -> {
            Texture texture = new Texture(Gdx.files.internal(t.getFileName()));
            // Linear filtering smooths the texture when it is drawn scaled.
            texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            return new TextureRegionDrawable(texture);
        });
    }
}

/*
 * Reads the game's data tables: JSON files under gwm/Config whose records are the public fields
 * of the class that holds them.
 */
package com.bravobex.game.data;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;

final class Tables {
    private Tables() {
    }

    @SuppressWarnings("unchecked")
    static <T> Array<T> load(String path, Class<T> type, Json json) {
        json.setIgnoreUnknownFields(true);
        return json.fromJson(Array.class, type, Gdx.files.internal(path));
    }

    static <T> Array<T> load(String path, Class<T> type) {
        return load(path, type, new Json());
    }
}

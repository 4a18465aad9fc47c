/*
 * Loads the glTF models (.glb) once and shares them: load hands out the cached SceneAsset, counting
 * its users, release drops one user and frees the model when none is left, preload fills the cache
 * ahead of use and disposeAll frees everything when the game closes.
 */
package com.bravobex.game.assets;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.ObjectIntMap;
import com.badlogic.gdx.utils.ObjectMap;
import net.melraro.gltf.loaders.GLTFLoader;
import net.melraro.gltf.scene3d.scene.SceneAsset;

/** Cache dos modelos glTF. */
public final class AssetLoader {
	private static GLTFLoader loader;
	private static final ObjectMap<String, SceneAsset> cache = new ObjectMap<>();
	private static final ObjectIntMap<String> users = new ObjectIntMap<>();

	private AssetLoader () {
	}

	public static void init () {
		if (loader == null) loader = new GLTFLoader();
	}

	private static SceneAsset get (String path) {
		if (path == null) return null;
		SceneAsset asset = cache.get(path);
		if (asset != null) return asset;
		FileHandle file = Gdx.files.internal(path);
		if (!file.exists()) return null;
		init();
		asset = loader.load(file);
		cache.put(path, asset);
		return asset;
	}

	/** The model, or null when the file is missing; every load is matched by a release. */
	public static SceneAsset load (String path) {
		SceneAsset asset = get(path);
		if (asset != null) users.getAndIncrement(path, 0, 1);
		return asset;
	}

	/** Loads the model into the cache without taking it. */
	public static void preload (String path) {
		get(path);
	}

	public static void release (String path) {
		if (path == null || !cache.containsKey(path)) return;
		int left = users.getAndIncrement(path, 0, -1) - 1;
		if (left <= 0) {
			users.remove(path, 0);
			cache.remove(path).dispose();
		}
	}

	public static void disposeAll () {
		for (SceneAsset asset : cache.values()) asset.dispose();
		cache.clear();
		users.clear();
	}
}

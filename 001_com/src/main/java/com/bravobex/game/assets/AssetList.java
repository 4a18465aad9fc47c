/*
 * The models the game loads ahead of time: the characters' models at the start (LoadingScreen) and a
 * map's model while its room waits in the lobby.
 */
package com.bravobex.game.assets;

import com.badlogic.gdx.utils.Array;
import com.bravobex.game.data.CharacterDef;
import com.bravobex.game.data.MapData;

/** Lista dos modelos pre-carregados. */
public final class AssetList {
	private AssetList () {
	}

	/** Model files to preload at the start. */
	public static Array<String> names () {
		Array<String> names = new Array<>();
		for (CharacterDef character : CharacterDef.all())
			if (character.modelPath != null && !names.contains(character.modelPath, false)) names.add(character.modelPath);
		return names;
	}

	/** Loads the map's model (gwm/Maps/<map>.glb), when there is one. */
	public static void preloadMap (String map) {
		if (map != null) AssetLoader.preload(MapData.FOLDER + map + ".glb");
	}
}

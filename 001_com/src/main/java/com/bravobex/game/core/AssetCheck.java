/*
 * Tells whether the game's data and art are present before anything loads them: the UI templates,
 * the texts table, every sprite sheet and font the UI names, the splash and the menu background.
 */
package com.bravobex.game.core;

import com.badlogic.gdx.Gdx;
import com.bravobex.game.ui.widget.UiContext;

import java.util.ArrayList;
import java.util.List;

/** Verifica se os arquivos do jogo (gwm/) estao presentes. */
public final class AssetCheck {
	private AssetCheck () {
	}

	/** The files the start needs. */
	public static List<String> requiredFiles () {
		List<String> files = new ArrayList<>(UiContext.getAssetPaths());
		files.add("gwm/Config/UI.xml");
		files.add("gwm/Texts/Texts.xml");
		files.add("gwm/2D/Sprite/SkylichtLogoH.png");
		files.add("gwm/2D/Screen/Flashscreen_1_16_9_H.png");
		files.add("gwm/2D/Background/MenuNewBG_16_9.png");
		return files;
	}

	/** The first required file that is missing, or null. */
	public static String firstMissing () {
		for (String path : requiredFiles())
			if (!Gdx.files.internal(path).exists()) return path;
		return null;
	}

	public static boolean isComplete () {
		return firstMissing() == null;
	}
}

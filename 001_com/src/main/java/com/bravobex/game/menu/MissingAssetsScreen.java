/*
 * Opens when the game's files are missing (AssetCheck): a plain screen, drawn with its own batch and
 * libGDX's built-in font (Fonts.fallback) because the UI fonts are among the missing files, that names the first
 * missing file and where the game looks for them.
 */
package com.bravobex.game.menu;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.ScreenUtils;
import com.bravobex.game.core.AssetCheck;
import com.bravobex.game.resources.Fonts;
import com.bravobex.game.ui.Language;

/** Tela de arquivos ausentes. */
public class MissingAssetsScreen extends ScreenAdapter {
	private final SpriteBatch batch = new SpriteBatch();
	private final BitmapFont font;
	private final String message;

	public MissingAssetsScreen () {
		Fonts.load();
		font = Fonts.fallback;
		String missing = AssetCheck.firstMissing();
		message = Language.localize("Arquivos do jogo ausentes.", "Game files are missing.") + "\n\n"
			+ (missing == null ? "" : missing + "\n\n")
			+ Language.localize("Os arquivos ficam na pasta gwm/ (no classpath ou na pasta de trabalho).",
				"The files belong in the gwm/ folder (on the classpath or in the working folder).");
	}

	@Override
	public void render (float delta) {
		ScreenUtils.clear(0.08f, 0.08f, 0.1f, 1);
		float width = Gdx.graphics.getWidth(), height = Gdx.graphics.getHeight();
		batch.getProjectionMatrix().setToOrtho2D(0, 0, width, height);
		batch.begin();
		font.draw(batch, message, 40, height / 2 + 60, width - 80, Align.center, true);
		batch.end();
	}

	@Override
	public void dispose () {
		batch.dispose();
	}
}

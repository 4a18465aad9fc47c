/*
 * The screen shown when the game's files are not installed. It opens before the UI context exists,
 * so it draws with its own batch and the libGDX default font: a message and the missing files.
 */
package com.bravobex.game.menu;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ScreenUtils;
import com.bravobex.game.core.AssetCheck;
import com.bravobex.game.ui.Language;

/** Tela de arquivos do jogo faltando. */
public class MissingAssetsScreen extends ScreenAdapter {
    private final SpriteBatch batch = new SpriteBatch();
    private final BitmapFont font = new BitmapFont();
    private final Array<String> missing = AssetCheck.missing();

    @Override
    public void render(float delta) {
        ScreenUtils.clear(0.08f, 0.08f, 0.1f, 1f);
        batch.getProjectionMatrix().setToOrtho2D(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        batch.begin();
        float y = Gdx.graphics.getHeight() - 40f;
        font.draw(batch, Language.localize("Arquivos do jogo faltando. Reinstale o jogo.",
                "Game files are missing. Please reinstall the game."), 40f, y);
        for (int i = 0; i < missing.size && y > 60f; i++) {
            y -= 22f;
            font.draw(batch, missing.get(i), 60f, y);
        }
        batch.end();
    }

    @Override
    public void dispose() {
        batch.dispose();
        font.dispose();
    }
}

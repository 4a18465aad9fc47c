/*
 * A scene2d Skin for the game's few scene2d needs: the built-in font and plain label, button and
 * text field styles over a white pixel.
 */
package com.bravobex.game.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

/** Cria o Skin padrao. */
public final class SkinFactory {
	private SkinFactory () {
	}

	public static Skin createSkin () {
		Skin skin = new Skin();
		Pixmap pixel = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
		pixel.setColor(Color.WHITE);
		pixel.fill();
		skin.add("white", new Texture(pixel));
		pixel.dispose();
		BitmapFont font = new BitmapFont();
		skin.add("default", font);
		skin.add("default", new Label.LabelStyle(font, Color.WHITE));
		TextButton.TextButtonStyle button = new TextButton.TextButtonStyle();
		button.font = font;
		button.up = skin.newDrawable("white", Color.DARK_GRAY);
		button.down = skin.newDrawable("white", Color.GRAY);
		skin.add("default", button);
		return skin;
	}
}

/*
 * Keeps every image region and sound in static fields that game code reads directly; load() must
 * run before any of them is used, and dispose() frees them. Each region wraps its own texture,
 * read from images/<name>.png, and every texture is also kept in a list so dispose() can free all
 * of them; the four sounds are freed one by one.
 */
package com.badlogic.gdx.baby;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Array;

/**
 * Loads the images and sounds once, before the panel is created. Regions are flipped for the
 * y-down camera.
 */
public class AssetLoader {

	public static TextureRegion baby, babyOne, quadOne, quadTwo, roundOne, roundTwo;
	public static TextureRegion iconMenu, iconPlay, iconPlayLittle, iconBack;
	public static TextureRegion diagramOne, diagramTwo, diagramThree, diagramFour, diagramFive, diagramSix;
	public static TextureRegion achievement_unlocked;

	public static Sound click, win, lose, achievement;

	private static final Array<Texture> textures = new Array<Texture>();

	public static void load() {
		baby = region("baby");
		babyOne = region("babyOne");
		quadOne = region("quadOne");
		quadTwo = region("quadTwo");
		roundOne = region("roundOne");
		roundTwo = region("roundTwo");
		iconMenu = region("iconMenu");
		iconPlay = region("iconPlay");
		iconPlayLittle = region("iconPlayLittle");
		iconBack = region("iconBack");
		diagramOne = region("diagramOne");
		diagramTwo = region("diagramTwo");
		diagramThree = region("diagramThree");
		diagramFour = region("diagramFour");
		diagramFive = region("diagramFive");
		diagramSix = region("diagramSix");
		achievement_unlocked = region("achievement_unlocked");

		click = Gdx.audio.newSound(Gdx.files.internal("sounds/click.wav"));
		win = Gdx.audio.newSound(Gdx.files.internal("sounds/win.wav"));
		lose = Gdx.audio.newSound(Gdx.files.internal("sounds/lose.wav"));
		achievement = Gdx.audio.newSound(Gdx.files.internal("sounds/achievement.wav"));
	}

	private static TextureRegion region(String name) {
		Texture texture = new Texture(Gdx.files.internal("images/" + name + ".png"));
		// A TextureRegion has no dispose of its own, so the texture is kept here to be freed
		// later.
		textures.add(texture);
		TextureRegion region = new TextureRegion(texture);
		// Flipping on y stores the image upside down in the region, so it draws upright under a
		// camera whose y axis points down.
		region.flip(false, true);
		return region;
	}

	public static void dispose() {
		for (Texture texture : textures) {
			texture.dispose();
		}
		// Emptying the list means a later load() followed by dispose() frees only the new
		// textures, never the old ones a second time.
		textures.clear();
		click.dispose();
		win.dispose();
		lose.dispose();
		achievement.dispose();
	}
}

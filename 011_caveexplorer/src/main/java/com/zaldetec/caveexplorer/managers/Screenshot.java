package com.zaldetec.caveexplorer.managers;

import java.util.zip.Deflater;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.ScreenUtils;
import com.zaldetec.caveexplorer.Game;

/**
 * Writes the current frame to screenshots/screenshot-<time>.png in the working directory.
 */
public class Screenshot {
	
	public static void saveScreenshot() {
		int w = Gdx.graphics.getBackBufferWidth();
		int h = Gdx.graphics.getBackBufferHeight();
		byte[] pixels = ScreenUtils.getFrameBufferPixels(0, 0, w, h, true);
		// The frame buffer's alpha is not meant to be seen, so every pixel is made opaque.
		for(int i = 3; i < pixels.length; i += 4)
			pixels[i] = (byte)255;
		Pixmap pixmap = new Pixmap(w, h, Pixmap.Format.RGBA8888);
		BufferUtils.copy(pixels, 0, pixmap.getPixels(), pixels.length);
		FileHandle file = Gdx.files.local("screenshots/screenshot-" + System.currentTimeMillis() + ".png");
		PixmapIO.writePNG(file, pixmap, Deflater.DEFAULT_COMPRESSION, false);
		pixmap.dispose();
		Game.log("Screenshot saved: " + file.path());
	}
}

/*
 * Build-time tool that packs the images in ../gfx/ui_mine_pack into a uiskin atlas in the Android
 * assets ui folder, with pages up to 1024 by 1024 that need not be power-of-two sizes.
 */
package com.norlenex.borstal;

import com.badlogic.gdx.tools.imagepacker.TexturePacker2;

public class PackTextures {
	public static void main(String[] args) throws Exception {
        TexturePacker2.Settings settings = new TexturePacker2.Settings();
        settings.maxWidth = 1024;
        settings.maxHeight = 1024;
        settings.pot = false;

        TexturePacker2.process(settings, "../gfx/ui_mine_pack", "../borstal-android/assets/ui/", "uiskin");
        System.out.println("SUCCESS!");
	}
}

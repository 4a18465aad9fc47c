/*
 * Writes two blank PNGs into ../gfx/ui_mine_pack and runs PackTextures.main. It then checks that
 * the uiskin.atlas it writes names both regions and that uiskin.png exists under
 * ../borstal-android/assets/ui.
 */
package com.norlenex.borstal;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** The surefire working directory is target/pack/desktop, beside the ../gfx the tool reads. */
class PackTexturesTest {

	@Test
	void packsTheUiImagesIntoTheSkinAtlas() throws Exception {
		File in = new File("../gfx/ui_mine_pack");
		// mkdirs lets the test run where the input folder does not exist yet.
		in.mkdirs();
		ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB), "png", new File(in, "button.png"));
		ImageIO.write(new BufferedImage(16, 8, BufferedImage.TYPE_INT_ARGB), "png", new File(in, "dialogDim.png"));

		PackTextures.main(new String[0]);

		File out = new File("../borstal-android/assets/ui");
		String atlas = new String(Files.readAllBytes(new File(out, "uiskin.atlas").toPath()));
		// Each region name sits on its own line in the atlas, hence the newlines around it; the
		// whole atlas text is the failure message.
		assertTrue(atlas.contains("\nbutton\n"), atlas);
		assertTrue(atlas.contains("\ndialogDim\n"), atlas);
		assertTrue(new File(out, "uiskin.png").exists());
	}
}

/*
 * Stand-in for the glTF library's IBLBuilder: the image-based-lighting cubemaps are flat, filled
 * with the light's colour, since libGDX's own shaders do no image-based lighting.
 */
package net.melraro.gltf.scene3d.utils;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Cubemap;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.badlogic.gdx.utils.Disposable;

public class IBLBuilder implements Disposable {
	private final Color color = new Color();

	private IBLBuilder (Color color) {
		this.color.set(color);
	}

	public static IBLBuilder createIndoor (DirectionalLight sun) {
		return new IBLBuilder(sun.color);
	}

	public Cubemap buildIrradianceMap (int size) {
		return flatCubemap(size);
	}

	public Cubemap buildRadianceMap (int mipMapLevels) {
		return flatCubemap(1 << mipMapLevels);
	}

	private Cubemap flatCubemap (int size) {
		Pixmap pixmap = new Pixmap(size, size, Pixmap.Format.RGBA8888);
		pixmap.setColor(color);
		pixmap.fill();
		Cubemap cubemap = new Cubemap(pixmap, pixmap, pixmap, pixmap, pixmap, pixmap);
		pixmap.dispose();
		return cubemap;
	}

	@Override
	public void dispose () {
	}
}

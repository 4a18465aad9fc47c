/*
 * Stand-in for the glTF library's PBRTextureAttribute: the BRDF lookup texture as an environment
 * attribute; libGDX's own shaders leave it unused.
 */
package net.melraro.gltf.scene3d.attributes;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;

public class PBRTextureAttribute extends TextureAttribute {
	public static final long BRDFLUTTexture = register("BRDFLUTSampler");

	static {
		Mask |= BRDFLUTTexture;
	}

	public PBRTextureAttribute (long type, Texture texture) {
		super(type, texture);
	}
}

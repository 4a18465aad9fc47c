/*
 * Stand-in for the glTF library's PBRCubemapAttribute: the diffuse and specular environment maps
 * as environment attributes; libGDX's own shaders leave them unused.
 */
package net.melraro.gltf.scene3d.attributes;

import com.badlogic.gdx.graphics.Cubemap;
import com.badlogic.gdx.graphics.g3d.attributes.CubemapAttribute;

public class PBRCubemapAttribute extends CubemapAttribute {
	public static final long DiffuseEnv = register("DiffuseEnvSampler");
	public static final long SpecularEnv = register("SpecularEnvSampler");

	static {
		Mask |= DiffuseEnv | SpecularEnv;
	}

	public PBRCubemapAttribute (long type, Cubemap cubemap) {
		super(type, cubemap);
	}

	public static PBRCubemapAttribute createDiffuseEnv (Cubemap cubemap) {
		return new PBRCubemapAttribute(DiffuseEnv, cubemap);
	}

	public static PBRCubemapAttribute createSpecularEnv (Cubemap cubemap) {
		return new PBRCubemapAttribute(SpecularEnv, cubemap);
	}
}

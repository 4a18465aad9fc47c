/*
 * Stand-in for the glTF library's PBRShaderProvider: the depth shaders are libGDX's own.
 */
package net.melraro.gltf.scene3d.shaders;

import com.badlogic.gdx.graphics.g3d.shaders.DepthShader;
import com.badlogic.gdx.graphics.g3d.utils.DepthShaderProvider;

public class PBRShaderProvider {
	public static DepthShaderProvider createDefaultDepth (int maxBones) {
		DepthShader.Config config = new DepthShader.Config();
		config.numBones = maxBones;
		return new DepthShaderProvider(config);
	}
}

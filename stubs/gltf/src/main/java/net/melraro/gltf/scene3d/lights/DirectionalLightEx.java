/*
 * Stand-in for the glTF library's DirectionalLightEx: a directional light with an intensity, which
 * scales its colour when libGDX's shaders draw it.
 */
package net.melraro.gltf.scene3d.lights;

import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;

public class DirectionalLightEx extends DirectionalLight {
	public float intensity = 1f;
}

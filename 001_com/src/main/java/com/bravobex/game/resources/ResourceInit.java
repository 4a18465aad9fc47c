/*
 * Global settings for the resources loaded later: the PBR shaders of the glTF models declare
 * uniforms that some drivers drop, so shader compilation must not fail on unused uniforms.
 */
package com.bravobex.game.resources;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;

/** Configuracao global dos recursos. */
public final class ResourceInit {
	private ResourceInit () {
	}

	public static void setup () {
		ShaderProgram.pedantic = false;
	}
}

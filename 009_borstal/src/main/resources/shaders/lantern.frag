#ifdef GL_ES
precision mediump float;
#endif

// The world framebuffer covers the whole screen, one world unit per tile.
varying vec2 v_texCoords;
uniform sampler2D u_texture;
uniform vec2 u_player;     // player tile, lower-left corner
uniform vec2 u_worldSize;  // world size in tiles
uniform float u_lantern;   // 1 when the lantern is on
uniform float u_sun;       // 0 at night, 1 at midday

void main() {
	vec4 col = texture2D(u_texture, v_texCoords);
	// distance to the player's centre in tiles
	float dist = length(v_texCoords * u_worldSize - (u_player + 0.5));
	float radius = 1.5 + 3.5 * u_lantern;
	float light = 1.0 - smoothstep(radius * 0.4, radius, dist);
	// the lantern lights its circle up beyond the night tint
	float glow = light * (1.0 + 3.0 * u_lantern * (1.0 - u_sun));
	float bright = max(0.35 + 0.65 * u_sun, glow);
	gl_FragColor = vec4(col.rgb * bright, col.a);
}

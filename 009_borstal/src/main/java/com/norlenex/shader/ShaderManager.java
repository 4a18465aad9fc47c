package com.norlenex.shader;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Pixmap.Format;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.ObjectMap;

/**
 * Shader programs and framebuffers by key. Programs are read from dir/vertFile and dir/fragFile;
 * framebuffers are drawn to the screen as a full-screen quad through the current program.
 */
public class ShaderManager {
	protected String dir;
	protected AssetManager am;

	protected ObjectMap<String, String[]> files = new ObjectMap<String, String[]>();
	protected ObjectMap<String, ShaderProgram> programs = new ObjectMap<String, ShaderProgram>();
	protected ObjectMap<String, FrameBuffer> fbs = new ObjectMap<String, FrameBuffer>();

	protected ShaderProgram current;
	protected FrameBuffer currentFB;
	protected Mesh quad;

	public ShaderManager(String dir, AssetManager am) {
		this.dir = dir;
		this.am = am;
	}

	public void add(String key, String vertFile, String fragFile) {
		files.put(key, new String[] {vertFile, fragFile});
		compile(key);
	}

	/**
	 * Recompiles every program from its files. A program that fails to compile keeps the old one.
	 */
	public void reload() {
		for (String key : files.keys()) {
			compile(key);
		}
	}

	protected boolean compile(String key) {
		String[] f = files.get(key);
		String vert = Gdx.files.internal(dir + "/" + f[0]).readString();
		String frag = Gdx.files.internal(dir + "/" + f[1]).readString();
		ShaderProgram program = new ShaderProgram(vert, frag);
		if (!program.isCompiled()) {
			Gdx.app.error("ShaderManager", "Shader '" + key + "' failed to compile:\n" + program.getLog());
			program.dispose();
			return false;
		}
		ShaderProgram old = programs.put(key, program);
		if (old != null) old.dispose();
		Gdx.app.log("ShaderManager", "Shader '" + key + "' compiled");
		return true;
	}

	public void createFB(String key) {
		createFB(key, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
	}

	public void createFB(String key, int w, int h) {
		FrameBuffer old = fbs.put(key, new FrameBuffer(Format.RGBA8888, w, h, false));
		if (old != null) old.dispose();
	}

	public Texture getFBTexture(String key) {
		return fbs.get(key).getColorBufferTexture();
	}

	public void beginFB(String key) {
		currentFB = fbs.get(key);
		currentFB.begin();
	}

	public void endFB() {
		if (currentFB != null) currentFB.end();
		currentFB = null;
	}

	public void begin(String key) {
		current = programs.get(key);
		current.begin();
	}

	public void end() {
		if (current != null) current.end();
		current = null;
	}

	public void setUniformf(String name, float v) {
		current.setUniformf(name, v);
	}

	public void setUniformf(String name, float a, float b) {
		current.setUniformf(name, a, b);
	}

	/**
	 * Draws the framebuffer's colour texture over the whole screen with the current program.
	 * Framebuffer textures are stored bottom-up, so v = 0 is at the bottom of the quad.
	 */
	public void renderFB(String key) {
		if (quad == null) {
			quad = new Mesh(true, 4, 0,
					new VertexAttribute(Usage.Position, 2, ShaderProgram.POSITION_ATTRIBUTE),
					new VertexAttribute(Usage.TextureCoordinates, 2, ShaderProgram.TEXCOORD_ATTRIBUTE + "0"));
			quad.setVertices(new float[] {
					-1, -1, 0, 0,
					1, -1, 1, 0,
					1, 1, 1, 1,
					-1, 1, 0, 1});
		}
		getFBTexture(key).bind(0);
		current.setUniformi("u_texture", 0);
		quad.render(current, GL20.GL_TRIANGLE_FAN);
	}
}

/*
 * Stand-in for the glTF library's SceneManager: draws its scenes with libGDX's ModelBatch in one
 * environment through the given camera. Shadows are not drawn, so the depth shaders go unused.
 */
package net.melraro.gltf.scene3d.scene;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.utils.DepthShaderProvider;
import com.badlogic.gdx.graphics.g3d.utils.ShaderProvider;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

/**
 * Draws each added scene with one ModelBatch through the camera; update ignores delta and only
 * updates the camera, whereas the library's SceneManager also updates each scene's animations.
 */
public class SceneManager implements Disposable {
	public Environment environment = new Environment();
	public Camera camera;
	private final ModelBatch batch;
	private final Array<Scene> scenes = new Array<>();

	public SceneManager (ShaderProvider shaderProvider, DepthShaderProvider depthShaderProvider) {
		batch = new ModelBatch(shaderProvider);
	}

	public void setCamera (Camera camera) {
		this.camera = camera;
	}

	public void addScene (Scene scene) {
		scenes.add(scene);
	}

	public void removeScene (Scene scene) {
		scenes.removeValue(scene, true);
	}

	public void update (float delta) {
		if (camera != null) camera.update();
	}

	public void render () {
		if (camera == null) return;
		batch.begin(camera);
		for (Scene scene : scenes) batch.render(scene.modelInstance, environment);
		batch.end();
	}

	public void updateViewport (int width, int height) {
		if (camera == null) return;
		camera.viewportWidth = width;
		camera.viewportHeight = height;
		camera.update(true);
	}

	public void setAmbientLight (float lum) {
		environment.set(ColorAttribute.createAmbientLight(lum, lum, lum, 1f));
	}

	@Override
	public void dispose () {
		batch.dispose();
	}
}

/*
 * Stand-in for the glTF library's SceneAsset: the model a file holds, from which Scenes are made.
 */
package net.melraro.gltf.scene3d.scene;

import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.utils.Disposable;

public class SceneAsset implements Disposable {
	public final Model scene;

	public SceneAsset (Model scene) {
		this.scene = scene;
	}

	@Override
	public void dispose () {
		scene.dispose();
	}
}

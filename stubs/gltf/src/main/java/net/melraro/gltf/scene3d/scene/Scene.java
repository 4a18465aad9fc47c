/*
 * Stand-in for the glTF library's Scene: one instance of a loaded model, drawn by a SceneManager.
 */
package net.melraro.gltf.scene3d.scene;

import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;

public class Scene {
	public final ModelInstance modelInstance;

	public Scene (Model model) {
		modelInstance = new ModelInstance(model);
	}
}

/*
 * Stand-in for the glTF library's loaders. Models libGDX reads itself (.g3dj, .g3db, .obj) load
 * with their meshes; a glTF file (.gltf, or the JSON chunk of a .glb) becomes a model of empty
 * nodes with the names, children and translation, rotation and scale the file gives its nodes,
 * so that node lookups answer. Meshes, materials and animations of glTF files are not read.
 */
package net.melraro.gltf.loaders;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.loader.G3dModelLoader;
import com.badlogic.gdx.graphics.g3d.loader.ObjLoader;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.UBJsonReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import net.melraro.gltf.scene3d.scene.SceneAsset;

public class GLTFLoader {
	private static final int GLB_MAGIC = 0x46546C67; // "glTF"
	private static final int JSON_CHUNK = 0x4E4F534A; // "JSON"

	public SceneAsset load (FileHandle file) {
		switch (file.extension().toLowerCase()) {
		case "g3dj": return new SceneAsset(new G3dModelLoader(new JsonReader()).loadModel(file));
		case "g3db": return new SceneAsset(new G3dModelLoader(new UBJsonReader()).loadModel(file));
		case "obj": return new SceneAsset(new ObjLoader().loadModel(file));
		case "glb": return new SceneAsset(nodeModel(new JsonReader().parse(glbJson(file.readBytes()))));
		default: return new SceneAsset(nodeModel(new JsonReader().parse(file)));
		}
	}

	private static String glbJson (byte[] bytes) {
		ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		if (bytes.length < 20 || buffer.getInt(0) != GLB_MAGIC || buffer.getInt(16) != JSON_CHUNK)
			throw new GdxRuntimeException("not a binary glTF file");
		return new String(bytes, 20, buffer.getInt(12), StandardCharsets.UTF_8);
	}

	private static Model nodeModel (JsonValue gltf) {
		JsonValue nodes = gltf.get("nodes");
		Node[] built = new Node[nodes == null ? 0 : nodes.size];
		for (int i = 0; i < built.length; i++) built[i] = node(nodes.get(i), i);
		boolean[] isChild = new boolean[built.length];
		for (int i = 0; i < built.length; i++) {
			JsonValue children = nodes.get(i).get("children");
			if (children == null) continue;
			for (int child : children.asIntArray()) {
				built[i].addChild(built[child]);
				isChild[child] = true;
			}
		}
		Model model = new Model();
		for (int i = 0; i < built.length; i++)
			if (!isChild[i]) model.nodes.add(built[i]);
		model.calculateTransforms();
		return model;
	}

	private static Node node (JsonValue json, int index) {
		Node node = new Node();
		node.id = json.getString("name", "node" + index);
		float[] t = floats(json, "translation");
		float[] r = floats(json, "rotation");
		float[] s = floats(json, "scale");
		if (t != null) node.translation.set(t[0], t[1], t[2]);
		if (r != null) node.rotation.set(r[0], r[1], r[2], r[3]);
		if (s != null) node.scale.set(s[0], s[1], s[2]);
		return node;
	}

	private static float[] floats (JsonValue json, String name) {
		JsonValue value = json.get(name);
		return value == null ? null : value.asFloatArray();
	}
}

/*
 * The skeleton of a model file: its node names and each node's parent, in the file's order, for
 * the animation controller. A model file that is not there has no skeleton.
 */
package com.bravobex.game.animation;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.utils.Array;

import net.melraro.gltf.loaders.GLTFLoader;
import net.melraro.gltf.scene3d.scene.SceneAsset;

/** Esqueleto de um modelo. */
public class ModelInfo {
    public final Skeleton skeleton = new Skeleton();

    public static class Skeleton {
        public int count;
        public String[] jointNames, nodeNames;
        /** Indice do pai de cada no (-1 na raiz). */
        public int[] parents;
    }

    /** O esqueleto do arquivo, ou null se ele nao existe. */
    public static ModelInfo load(String modelPath) {
        FileHandle file = modelPath == null ? null : Gdx.files.internal(modelPath);
        if (file == null || !file.exists()) return null;
        SceneAsset asset = new GLTFLoader().load(file);
        Array<Node> nodes = new Array<>();
        Array<Node> parents = new Array<>();
        for (Node root : asset.scene.nodes) collect(root, null, nodes, parents);
        ModelInfo info = new ModelInfo();
        Skeleton s = info.skeleton;
        s.count = nodes.size;
        s.nodeNames = new String[s.count];
        s.parents = new int[s.count];
        for (int i = 0; i < s.count; i++) {
            s.nodeNames[i] = nodes.get(i).id;
            s.parents[i] = nodes.indexOf(parents.get(i), true);
        }
        s.jointNames = s.nodeNames;
        asset.dispose();
        return info;
    }

    public static ModelInfo find(String modelPath) {
        return load(modelPath);
    }

    private static void collect(Node node, Node parent, Array<Node> nodes, Array<Node> parents) {
        nodes.add(node);
        parents.add(parent);
        for (Node child : node.getChildren()) collect(child, node, nodes, parents);
    }
}

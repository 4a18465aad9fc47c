/*
 * The match's map: the collision mesh of its terrain and wall boxes, for shots, sight lines and
 * the local player's movement, drawn as a plain shaded model of the same triangles, and the
 * scene manager through which every other scene of the match (players, drops, bomb) is drawn.
 */
package com.bravobex.game.world;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.utils.DefaultShaderProvider;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ShaderProvider;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.ObjectMap;
import com.bravobex.game.bot.BotWorld;
import com.bravobex.game.bot.CollisionMesh;
import com.bravobex.game.data.MapData;

import net.melraro.gltf.loaders.GLTFLoader;
import net.melraro.gltf.scene3d.lights.DirectionalLightEx;
import net.melraro.gltf.scene3d.scene.Scene;
import net.melraro.gltf.scene3d.scene.SceneAsset;
import net.melraro.gltf.scene3d.scene.SceneManager;
import net.melraro.gltf.scene3d.shaders.PBRShaderProvider;

/** O mapa da partida: colisao, raios e desenho. */
public class World implements Disposable {
    public final MapData map, mapData;
    public final SceneManager sceneManager, scenes;
    public final CollisionMesh mesh;
    public final BoundingBox bounds = new BoundingBox();

    private final ObjectMap<String, SceneAsset> assets = new ObjectMap<>();
    private final Model mapModel;
    private final Vector3 unit = new Vector3();
    private final Vector3 lastNormal = new Vector3();
    private boolean lastHit;

    public World(MapData map, PerspectiveCamera camera) {
        this.map = mapData = map;
        mesh = BotWorld.shotMesh(map);
        sceneManager = scenes = createSceneManager();
        sceneManager.setCamera(camera);
        sceneManager.setAmbientLight(0.45f);
        DirectionalLightEx sun = new DirectionalLightEx();
        sun.direction.set(-0.4f, -1f, -0.25f).nor();
        sun.color.set(Color.WHITE);
        sceneManager.environment.add(sun);
        mapModel = buildModel(mesh.triangles(), bounds);
        sceneManager.addScene(new Scene(mapModel));
        for (MapData.Prop prop : map.props) {
            if (prop.model == null || !Gdx.files.internal(prop.model).exists()) continue;
            Scene scene = new Scene(getAsset(prop.model).scene);
            scene.modelInstance.transform.setToTranslation(prop.position).rotate(Vector3.Y, prop.yaw);
            sceneManager.addScene(scene);
        }
    }

    public static SceneManager createSceneManager() {
        return new SceneManager(createShaderProvider(false), PBRShaderProvider.createDefaultDepth(64));
    }

    /** Os shaders de cor da cena; skinned pede ossos para os modelos animados. */
    public static ShaderProvider createShaderProvider(boolean skinned) {
        return new DefaultShaderProvider();
    }

    /** Um modelo sombreado dos triangulos: chao cinza, paredes de tijolo claro. */
    private static Model buildModel(float[] soup, BoundingBox bounds) {
        ModelBuilder builder = new ModelBuilder();
        builder.begin();
        MeshPartBuilder part = builder.part("map", GL20.GL_TRIANGLES,
                VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal | VertexAttributes.Usage.ColorUnpacked,
                new Material());
        Vector3 a = new Vector3(), b = new Vector3(), c = new Vector3(), n = new Vector3();
        Color floor = new Color(0.55f, 0.57f, 0.52f, 1f), wall = new Color(0.75f, 0.66f, 0.52f, 1f);
        bounds.inf();
        for (int i = 0; i + 9 <= soup.length; i += 9) {
            a.set(soup[i], soup[i + 1], soup[i + 2]);
            b.set(soup[i + 3], soup[i + 4], soup[i + 5]);
            c.set(soup[i + 6], soup[i + 7], soup[i + 8]);
            bounds.ext(a).ext(b).ext(c);
            n.set(b).sub(a).crs(c.x - a.x, c.y - a.y, c.z - a.z).nor();
            Color color = Math.abs(n.y) > 0.7f ? floor : wall;
            // Both faces, so the triangle's winding does not matter.
            for (int side = 0; side < 2; side++) {
                MeshPartBuilder.VertexInfo va = new MeshPartBuilder.VertexInfo().setPos(a).setNor(n).setCol(color);
                MeshPartBuilder.VertexInfo vb = new MeshPartBuilder.VertexInfo().setPos(side == 0 ? b : c).setNor(n).setCol(color);
                MeshPartBuilder.VertexInfo vc = new MeshPartBuilder.VertexInfo().setPos(side == 0 ? c : b).setNor(n).setCol(color);
                part.triangle(va, vb, vc);
                n.scl(-1f);
            }
        }
        return builder.end();
    }

    /** O modelo do arquivo, carregado uma vez. */
    public SceneAsset getAsset(String path) {
        SceneAsset asset = assets.get(path);
        if (asset == null) {
            asset = new GLTFLoader().load(Gdx.files.internal(path));
            assets.put(path, asset);
        }
        return asset;
    }

    public SceneAsset loadAsset(String path) {
        return getAsset(path);
    }

    /**
     * Distancia ate a parede na direcao dada (max se nada); hitOut recebe o ponto. A normal e o
     * material do acerto ficam para hasHitNormal, hitNormal e hitMaterial.
     */
    public float raycast(Vector3 origin, Vector3 dir, float max, Vector3 hitOut) {
        unit.set(dir).nor();
        float d = mesh.raycast(origin.x, origin.y, origin.z, unit.x, unit.y, unit.z, max);
        int tri = mesh.lastTriangle();
        lastHit = tri >= 0 && d < max;
        if (lastHit) {
            mesh.normal(tri, lastNormal);
            // The normal faces the shooter.
            if (lastNormal.dot(unit) > 0f) lastNormal.scl(-1f);
        }
        if (hitOut != null) hitOut.set(unit).scl(d).add(origin);
        return d;
    }

    public float rayCast(Vector3 origin, Vector3 dir, float max, Vector3 hitOut) {
        return raycast(origin, dir, max, hitOut);
    }

    public boolean hasHitNormal() {
        return lastHit;
    }

    public Vector3 hitNormal(Vector3 out) {
        return out.set(lastNormal);
    }

    /** Parte da parede do ultimo acerto: 0 chao, 1 parede, -1 nada. */
    public int hitMaterial() {
        return !lastHit ? -1 : Math.abs(lastNormal.y) > 0.7f ? 0 : 1;
    }

    public void update(float dt, Vector3 streamFocus) {
        sceneManager.update(dt);
    }

    public void render() {
        sceneManager.render();
    }

    public void resize(int width, int height) {
        sceneManager.updateViewport(width, height);
    }

    @Override
    public void dispose() {
        sceneManager.dispose();
        mapModel.dispose();
        for (SceneAsset asset : assets.values()) asset.dispose();
        assets.clear();
    }
}

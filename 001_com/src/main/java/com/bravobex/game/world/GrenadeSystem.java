/*
 * Grenades in flight: thrown along an arc under gravity, bouncing off the map where a ray along
 * their path meets it, until the fuse ends. The thrower's own grenades explode here and are
 * reported through the listener; other players' grenades wait for the server's explosion, which
 * detonate takes, and are dropped quietly if it never comes.
 */
package com.bravobex.game.world;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

import net.melraro.gltf.scene3d.scene.Scene;

/** Granadas no ar. */
public class GrenadeSystem implements Disposable {
    public static final float THROW_SPEED = 14f, GRAVITY = 9.8f, FUSE = 2f;
    /** Velocidade que sobra de um quique, e abaixo da qual ele nao soa. */
    public static final float BOUNCE = 0.45f, QUIET_SPEED = 1.5f;
    /** A granada de outro jogador some se a explosao nao chega depois disto. */
    public static final float REMOTE_LIMIT = FUSE + 3f;

    public interface Listener {
        void onExplode(Grenade grenade, Vector3 point);

        void onBounce(Grenade grenade, Vector3 point);
    }

    public static class Grenade {
        public int ownerId;
        public boolean local;
        public final Vector3 position = new Vector3(), velocity = new Vector3();
        public float time;
        Scene scene;
    }

    private final World world;
    private final String modelPath;
    private final Array<Grenade> grenades = new Array<>();
    private final Vector3 move = new Vector3(), hit = new Vector3(), normal = new Vector3();
    private ShapeRenderer shapes;

    public GrenadeSystem(World world, String modelPath) {
        this.world = world;
        this.modelPath = modelPath;
    }

    public Grenade spawn(int owner, boolean local, Vector3 start, Vector3 dir) {
        Grenade g = new Grenade();
        g.ownerId = owner;
        g.local = local;
        g.position.set(start);
        g.velocity.set(dir).nor().scl(THROW_SPEED);
        if (modelPath != null && Gdx.files.internal(modelPath).exists()) {
            g.scene = new Scene(world.getAsset(modelPath).scene);
            world.sceneManager.addScene(g.scene);
        }
        grenades.add(g);
        return g;
    }

    /** A granada mais antiga do dono explode por ordem do servidor; out recebe onde estava. */
    public boolean detonate(int owner, Vector3 out) {
        for (int i = 0; i < grenades.size; i++) {
            Grenade g = grenades.get(i);
            if (g.ownerId != owner) continue;
            out.set(g.position);
            remove(i);
            return true;
        }
        return false;
    }

    public int count() {
        return grenades.size;
    }

    public void update(float dt, Listener listener) {
        for (int i = grenades.size - 1; i >= 0; i--) {
            Grenade g = grenades.get(i);
            g.time += dt;
            fly(g, dt, listener);
            if (g.local && g.time >= FUSE) {
                remove(i);
                listener.onExplode(g, g.position);
            } else if (!g.local && g.time >= REMOTE_LIMIT) {
                remove(i);
            }
        }
    }

    /** Um passo do arco, quicando nas paredes e no chao. */
    private void fly(Grenade g, float dt, Listener listener) {
        // The exact step of the arc: v·dt − g·dt²/2.
        move.set(g.velocity).scl(dt).add(0f, -0.5f * GRAVITY * dt * dt, 0f);
        g.velocity.y -= GRAVITY * dt;
        // Up to two bounces in one step, for a corner.
        for (int bounce = 0; bounce < 2; bounce++) {
            float len = move.len();
            if (len < 1e-6f) break;
            float d = world.raycast(g.position, move, len, hit);
            if (d >= len || !world.hasHitNormal()) {
                g.position.add(move);
                break;
            }
            world.hitNormal(normal);
            // Stop just short of the surface, then mirror the speed off it and lose some.
            g.position.set(hit).mulAdd(normal, 0.02f);
            float speed = g.velocity.len();
            g.velocity.mulAdd(normal, -2f * g.velocity.dot(normal)).scl(BOUNCE);
            move.mulAdd(normal, -2f * move.dot(normal)).scl(BOUNCE * (1f - d / len));
            if (speed > QUIET_SPEED) listener.onBounce(g, g.position);
        }
        if (g.scene != null) g.scene.modelInstance.transform.setToTranslation(g.position);
    }

    private void remove(int index) {
        Grenade g = grenades.removeIndex(index);
        if (g.scene != null) world.sceneManager.removeScene(g.scene);
    }

    /** Granadas sem modelo sao caixinhas verde-escuras; as com modelo o mundo desenha. */
    public void render(Camera camera) {
        if (grenades.isEmpty()) return;
        if (shapes == null) shapes = new ShapeRenderer();
        shapes.setProjectionMatrix(camera.combined);
        shapes.begin(ShapeRenderer.ShapeType.Line);
        shapes.setColor(Color.OLIVE);
        for (Grenade g : grenades)
            if (g.scene == null) shapes.box(g.position.x - 0.05f, g.position.y - 0.05f, g.position.z + 0.05f, 0.1f, 0.1f, 0.1f);
        shapes.end();
    }

    @Override
    public void dispose() {
        while (grenades.notEmpty()) remove(0);
        if (shapes != null) shapes.dispose();
    }
}

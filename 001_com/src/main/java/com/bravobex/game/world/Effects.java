/*
 * Explosions drawn as a burst of lines from the blast point that grows and fades: FragEx for a
 * grenade, BombEx (twice as large and long) for the bomb.
 */
package com.bravobex.game.world;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

/** Explosoes. */
public class Effects implements Disposable {
    public static final float LIFE = 0.6f, SIZE = 3f;
    /** Direcoes fixas dos raios da explosao. */
    private static final Vector3[] RAYS = new Vector3[24];

    static {
        for (int i = 0; i < RAYS.length; i++)
            RAYS[i] = new Vector3(MathUtils.random(-1f, 1f), MathUtils.random(0f, 1f), MathUtils.random(-1f, 1f)).nor();
    }

    private static class Burst {
        final Vector3 at = new Vector3();
        float time, scale;
    }

    private final Array<Burst> bursts = new Array<>();
    private ShapeRenderer shapes;

    public void spawn(String name, Vector3 at) {
        Burst b = new Burst();
        b.at.set(at);
        b.scale = "BombEx".equals(name) ? 2f : 1f;
        bursts.add(b);
    }

    /** As explosoes sao desenhadas pelo codigo: nao ha o que carregar. */
    public void preload(String name) {
    }

    public void render(Camera camera, float dt) {
        if (bursts.isEmpty()) return;
        if (shapes == null) shapes = new ShapeRenderer();
        Gdx.gl.glEnable(GL20.GL_BLEND);
        shapes.setProjectionMatrix(camera.combined);
        shapes.begin(ShapeRenderer.ShapeType.Line);
        for (int i = bursts.size - 1; i >= 0; i--) {
            Burst b = bursts.get(i);
            b.time += dt;
            float t = b.time / (LIFE * b.scale);
            if (t >= 1f) {
                bursts.removeIndex(i);
                continue;
            }
            float inner = SIZE * b.scale * t * 0.3f, outer = SIZE * b.scale * (0.2f + t);
            shapes.setColor(1f, 0.6f - 0.4f * t, 0.1f, 1f - t);
            for (Vector3 r : RAYS)
                shapes.line(b.at.x + r.x * inner, b.at.y + r.y * inner, b.at.z + r.z * inner,
                        b.at.x + r.x * outer, b.at.y + r.y * outer, b.at.z + r.z * outer);
        }
        shapes.end();
    }

    @Override
    public void dispose() {
        if (shapes != null) shapes.dispose();
    }
}

/*
 * The flight and impact of shots: a streak runs from the muzzle to the hit at the given speed
 * (hundreds of metres a second); where it lands it leaves a mark on a wall (with sparks along the
 * wall's normal) or a red spray on a body.
 */
package com.bravobex.game.world;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

/** Tiros em voo e impactos. */
public class ShotEffects implements Disposable {
    public static final float IMPACT_LIFE = 0.25f;

    private static class Shot {
        final Vector3 from = new Vector3(), to = new Vector3(), dir = new Vector3();
        Vector3 normal;
        float length, travelled, speed, width, impact;
        int zone, wallPart;
    }

    private final BulletHoles holes;
    private final Array<Shot> shots = new Array<>();
    private final Vector3 head = new Vector3(), tail = new Vector3();
    private ShapeRenderer shapes;

    public ShotEffects(BulletHoles holes) {
        this.holes = holes;
    }

    /**
     * zone >= 0 e um corpo (normal null); senao normal e wallPart dizem a parede atingida. Todos
     * os efeitos de impacto e tiros, locais ou nao, sao desenhados do mesmo jeito.
     */
    public void spawnShot(Vector3 from, Vector3 to, String effect, float width, float speed, boolean local,
                          Vector3 normal, int zone, int wallPart) {
        Shot s = new Shot();
        s.from.set(from);
        s.to.set(to);
        s.dir.set(to).sub(from);
        s.length = s.dir.len();
        s.dir.nor();
        s.speed = speed * 100f;
        s.width = width;
        s.normal = normal == null ? null : new Vector3(normal);
        s.zone = zone;
        s.wallPart = wallPart;
        shots.add(s);
    }

    public void render(Camera camera, float dt) {
        if (shots.isEmpty() && holes.size() == 0) return;
        if (shapes == null) shapes = new ShapeRenderer();
        Gdx.gl.glEnable(GL20.GL_BLEND);
        shapes.setProjectionMatrix(camera.combined);
        shapes.begin(ShapeRenderer.ShapeType.Line);
        holes.render(shapes);
        for (int i = shots.size - 1; i >= 0; i--) {
            Shot s = shots.get(i);
            if (s.travelled < s.length) {
                s.travelled = Math.min(s.length, s.travelled + s.speed * dt);
                if (s.travelled >= s.length) land(s, camera);
                head.set(s.dir).scl(s.travelled).add(s.from);
                tail.set(s.dir).scl(Math.max(0f, s.travelled - 40f * s.width)).add(s.from);
                shapes.setColor(1f, 0.9f, 0.6f, 0.8f);
                shapes.line(tail, head);
                continue;
            }
            s.impact += dt;
            float t = s.impact / IMPACT_LIFE;
            if (t >= 1f) {
                shots.removeIndex(i);
                continue;
            }
            if (s.zone >= 0) shapes.setColor(0.8f, 0f, 0f, 1f - t);
            else shapes.setColor(1f, 0.8f, 0.3f, 1f - t);
            Vector3 out = s.normal != null ? s.normal : tail.set(s.dir).scl(-1f);
            float r = 0.05f + 0.25f * t;
            // A small spray back out of the surface.
            for (int k = -1; k <= 1; k++)
                shapes.line(s.to.x, s.to.y, s.to.z, s.to.x + (out.x + k * 0.4f * out.z) * r,
                        s.to.y + (out.y + 0.3f) * r, s.to.z + (out.z - k * 0.4f * out.x) * r);
        }
        shapes.end();
    }

    /** O tiro chegou: marca na parede, ou nada no corpo (a mancha e o spray). */
    private void land(Shot s, Camera camera) {
        if (s.zone < 0 && s.normal != null) holes.add(s.to, new Vector3(s.normal).scl(-1f), 1 + Math.max(0, s.wallPart), camera);
    }

    @Override
    public void dispose() {
        if (shapes != null) shapes.dispose();
    }
}

/*
 * Draws shot tracers, lines from the muzzle to the hit that fade in a tenth of a second, and the
 * small flash of a laser sight or muzzle as a cross of lines.
 */
package com.bravobex.game.world;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

/** Tracos dos tiros e brilhos. */
public class MuzzleFlash implements Disposable {
    public static final float LIFE = 0.1f;
    private ShapeRenderer shapes;
    private final Array<Tracer> tracers = new Array<>();
    private long lastFrame = -1;

    private static class Tracer {
        final Vector3 from = new Vector3(), to = new Vector3();
        final Color color = new Color();
        /** Espera antes de aparecer, e vida que resta. */
        float delay, left = LIFE;
    }

    /** Um traco de from ate to, cortado na primeira parede na direcao dir. */
    public void add(World world, Vector3 from, Vector3 to, Vector3 dir, Color color, float delay) {
        Tracer t = new Tracer();
        t.from.set(from);
        t.to.set(to);
        float length = from.dst(to);
        if (world != null && length > 0f) {
            float wall = world.raycast(from, dir, length, null);
            if (wall < length) t.to.set(dir).nor().scl(wall).add(from);
        }
        t.color.set(color == null ? Color.YELLOW : color);
        t.delay = delay;
        tracers.add(t);
    }

    public void render(Camera camera) {
        float dt = Math.min(Gdx.graphics.getDeltaTime(), 0.1f);
        // One frame ages the tracers once, however often they are drawn in it.
        long frame = Gdx.graphics.getFrameId();
        if (frame == lastFrame) dt = 0f;
        lastFrame = frame;
        if (tracers.isEmpty()) return;
        begin(camera);
        for (int i = tracers.size - 1; i >= 0; i--) {
            Tracer t = tracers.get(i);
            if (t.delay > 0f) {
                t.delay -= dt;
                continue;
            }
            t.left -= dt;
            if (t.left <= 0f) {
                tracers.removeIndex(i);
                continue;
            }
            shapes.setColor(t.color.r, t.color.g, t.color.b, t.color.a * t.left / LIFE);
            shapes.line(t.from, t.to);
        }
        shapes.end();
    }

    /** Um brilho do tamanho dado no ponto. */
    public void render(Camera camera, Vector3 pos, float size, Color color) {
        begin(camera);
        shapes.setColor(color);
        float h = size * 0.5f;
        shapes.line(pos.x - h, pos.y, pos.z, pos.x + h, pos.y, pos.z);
        shapes.line(pos.x, pos.y - h, pos.z, pos.x, pos.y + h, pos.z);
        shapes.line(pos.x, pos.y, pos.z - h, pos.x, pos.y, pos.z + h);
        shapes.end();
    }

    private void begin(Camera camera) {
        if (shapes == null) shapes = new ShapeRenderer();
        Gdx.gl.glEnable(GL20.GL_BLEND);
        shapes.setProjectionMatrix(camera.combined);
        shapes.begin(ShapeRenderer.ShapeType.Line);
    }

    @Override
    public void dispose() {
        if (shapes != null) shapes.dispose();
    }
}

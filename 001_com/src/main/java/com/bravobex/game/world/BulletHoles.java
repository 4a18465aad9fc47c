/*
 * Marks where shots hit: a small dark cross on the surface, kept for the last MAX hits, and the
 * impact's sound at the spot (kind 0 a body, otherwise a wall).
 */
package com.bravobex.game.world;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.bravobex.game.data.SoundPlayer;

/** Marcas de tiro. */
public class BulletHoles implements Disposable {
    public static final int MAX = 64;
    public static final float SIZE = 0.06f;

    private final SoundPlayer sounds;
    private final Array<Vector3[]> holes = new Array<>();
    private final Vector3 a = new Vector3(), b = new Vector3();

    public BulletHoles(SoundPlayer sounds) {
        this.sounds = sounds;
    }

    /** Uma marca em pos, na superficie que o tiro na direcao dir atinge. */
    public void add(Vector3 pos, Vector3 dir, int kind, Camera camera) {
        if (holes.size >= MAX) holes.removeIndex(0);
        // Lifted a little off the surface, back toward the shooter.
        Vector3 back = new Vector3(dir).nor().scl(-1f);
        holes.add(new Vector3[]{new Vector3(pos).mulAdd(back, 0.01f), back});
        if (sounds != null) sounds.playAt(kind == 0 ? "sfx_hit_body" : "sfx_hit_wall", pos, camera, 0.7f);
    }

    void render(ShapeRenderer shapes) {
        shapes.setColor(Color.BLACK);
        for (Vector3[] h : holes) {
            // Two strokes across the surface, perpendicular to its normal.
            a.set(h[1]).crs(Math.abs(h[1].y) > 0.9f ? Vector3.X : Vector3.Y).nor().scl(SIZE);
            b.set(h[1]).crs(a).nor().scl(SIZE);
            shapes.line(h[0].x - a.x, h[0].y - a.y, h[0].z - a.z, h[0].x + a.x, h[0].y + a.y, h[0].z + a.z);
            shapes.line(h[0].x - b.x, h[0].y - b.y, h[0].z - b.z, h[0].x + b.x, h[0].y + b.y, h[0].z + b.z);
        }
    }

    public int size() {
        return holes.size;
    }

    @Override
    public void dispose() {
        holes.clear();
    }
}

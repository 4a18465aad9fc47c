/*
 * Draws the short streak a shot leaves at the muzzle: two lines along the barrel that shrink
 * over its life.
 */
package com.bravobex.game.world;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;

/** Rastro curto na boca da arma. */
public class TrailRenderer implements Disposable {
    public static final float LIFE = 0.08f;
    private ShapeRenderer shapes;
    private final Vector3 forward = new Vector3(), end = new Vector3(), side = new Vector3();

    /** Quanto falta do rastro de um tiro. */
    public static class TrailState {
        float left;

        public void trigger() {
            left = LIFE;
        }

        public boolean isActive() {
            return left > 0f;
        }
    }

    /** O rastro sai da origem ao longo do cano (axisX x axisY), com a largura dada. */
    public void render(Camera camera, TrailState state, Vector3 origin, Vector3 axisX, Vector3 axisY,
                       float width, Color color, float dt) {
        if (!state.isActive()) return;
        float life = state.left / LIFE;
        state.left -= dt;
        if (shapes == null) shapes = new ShapeRenderer();
        forward.set(axisX).crs(axisY).nor();
        end.set(origin).mulAdd(forward, 0.6f * life);
        side.set(axisY).nor().scl(width * 0.5f);
        Gdx.gl.glEnable(GL20.GL_BLEND);
        shapes.setProjectionMatrix(camera.combined);
        shapes.begin(ShapeRenderer.ShapeType.Line);
        shapes.setColor(color.r, color.g, color.b, color.a * life);
        // Two lines the width apart make the streak.
        shapes.line(origin.x - side.x, origin.y - side.y, origin.z - side.z, end.x, end.y, end.z);
        shapes.line(origin.x + side.x, origin.y + side.y, origin.z + side.z, end.x, end.y, end.z);
        shapes.end();
    }

    @Override
    public void dispose() {
        if (shapes != null) shapes.dispose();
    }
}

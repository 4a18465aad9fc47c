/*
 * Draws one frame of a World. It clears the screen to a sand colour, draws each Mokumokuren's
 * bounds as a white eye with a black pupil, and writes the score and misses at the top left.
 * InputHandler unprojects clicks through this same camera, so clicks and hit boxes share one
 * coordinate space. GameScreen creates the renderer in show and calls dispose in hide.
 */
package com.elrabex.mokumokuren.views;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.ScreenUtils;
import com.elrabex.mokumokuren.model.Mokumokuren;

/** Draws the world's Mokumokuren as eyes in their hit boxes, with the score and the misses. */
public class WorldRenderer {
	private final World world;
	private final OrthographicCamera camera = new OrthographicCamera();
	private final ShapeRenderer shapes = new ShapeRenderer();
	private final SpriteBatch batch = new SpriteBatch();
	private final BitmapFont font = new BitmapFont();

	public WorldRenderer(World world) {
		this.world = world;
		// The camera is y-up with its origin at the bottom left, one unit per pixel. The window
		// size is read only here.
		camera.setToOrtho(false, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
	}

	public OrthographicCamera getCamera() {
		return camera;
	}

	public void render() {
		ScreenUtils.clear(0.85f, 0.8f, 0.65f, 1);
		// combined must be recomputed before the shape renderer and batch take it as their
		// projection.
		camera.update();
		shapes.setProjectionMatrix(camera.combined);
		shapes.begin(ShapeRenderer.ShapeType.Filled);
		for (Mokumokuren enemy : world.getMokumokuren()) {
			Rectangle b = enemy.getBounds();
			shapes.setColor(Color.WHITE);
			// The ellipse fills the whole bounds, so the eye drawn is exactly the area a click can
			// hit.
			shapes.ellipse(b.x, b.y, b.width, b.height);
			shapes.setColor(Color.BLACK);
			// The pupil radius is a third of the height: a 60-high box gets a pupil 40 across.
			shapes.circle(b.x + b.width / 2, b.y + b.height / 2, b.height / 3);
		}
		shapes.end();
		batch.setProjectionMatrix(camera.combined);
		batch.begin();
		font.setColor(Color.BLACK);
		// The batch uses the same projection, so y sits 10 pixels below the top edge of the
		// viewport.
		font.draw(batch, "Score: " + world.getScore() + "   Missed: " + world.getMissed(), 10, camera.viewportHeight - 10);
		batch.end();
	}

	public void dispose() {
		shapes.dispose();
		batch.dispose();
		font.dispose();
	}
}

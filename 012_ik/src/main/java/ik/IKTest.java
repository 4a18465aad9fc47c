/*
 * Builds a four-bone chain that the UI resets and alters through named setups. Each frame it
 * recomputes world transforms, runs IK2.apply on the parent and child toward the target, and draws
 * every bone with its local axes. Touches the stage leaves alone move the target. bendDir and mix
 * go straight to IK2.apply, and IKTestTest flips the one and zeroes the other.
 */
package ik;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;

/** Two-bone IK demo: drag on empty space to move the target, the parent and child bones bend toward it. */
public class IKTest extends ApplicationAdapter {
	// Built before the UI, which resets them to their start positions.
	Bone root = new Bone("root", Color.WHITE, null, 0, 0, 0, 1, 1, 0);
	/**
	 * Unrotated, the chain lies along x: extra from 0, parent at 100, child at 200, child tip at
	 * 300, the point IKTestTest expects with mix 0.
	 */
	Bone extra = new Bone("extra", Color.CYAN, root, 0, 0, 0, 1, 1, 100);
	Bone parent = new Bone("parent", Color.YELLOW, extra, 100, 0, 0, 1, 1, 100);
	Bone child = new Bone("child", Color.ORANGE, parent, 100, 0, 0, 1, 1, 100);
	/**
	 * Each bone comes after its parent here, the order update recomputes them in.
	 */
	Array<Bone> bones = Array.with(root, extra, parent, child);
	int bendDir = -1;
	float mix = 1;
	final Vector2 target = new Vector2(250, 80);

	OrthographicCamera camera;
	ShapeRenderer shapes;
	UI ui;

	public void create () {
		camera = new OrthographicCamera();
		shapes = new ShapeRenderer();
		ui = new UI(this);

		ui.test("Non-uniform scale", new Runnable() {
			public void run () {
				parent.scaleY = 0.5f;
			}
		});
		ui.test("Negative scale X", new Runnable() {
			public void run () {
				parent.scaleX = -1;
			}
		});
		ui.test("Negative scale Y", new Runnable() {
			public void run () {
				parent.scaleY = -1;
				child.scaleY = -1;
			}
		});
		ui.test("Child Y offset", new Runnable() {
			public void run () {
				child.local.y = 40;
			}
		});
		ui.test("Rotated extra", new Runnable() {
			public void run () {
				extra.rotation = extra.rotationIK = 45;
			}
		});
		ui.test("Parent on root", new Runnable() {
			public void run () {
				parent.parent = root;
				parent.local.x = 0;
			}
		});

		final Vector3 touch = new Vector3();
		// The stage comes first, so touches on widgets reach the UI; any touch it leaves moves the
		// target, and returning true ends it there.
		Gdx.input.setInputProcessor(new InputMultiplexer(ui.stage, new InputAdapter() {
			public boolean touchDown (int x, int y, int pointer, int button) {
				// Screen y grows downward; unproject turns the pixel into world coordinates before
				// it becomes the target.
				camera.unproject(touch.set(x, y, 0));
				target.set(touch.x, touch.y);
				return true;
			}

			public boolean touchDragged (int x, int y, int pointer) {
				return touchDown(x, y, pointer, 0);
			}
		}));
	}

	/** Updates the bones and solves the parent and child toward the target. */
	void update () {
		for (Bone bone : bones)
			bone.updateWorldTransform();
		IK2.apply(target.x, target.y, parent, child, bendDir, mix);
		// After the solve, the parent's and then the child's world transforms are rebuilt, as the
		// child's depends on the parent's.
		parent.updateWorldTransform();
		child.updateWorldTransform();
	}

	public void render () {
		update();

		Gdx.gl.glClearColor(0.1f, 0.1f, 0.1f, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		camera.update();
		shapes.setProjectionMatrix(camera.combined);
		shapes.begin(ShapeType.Line);
		Vector2 tip = new Vector2();
		for (Bone bone : bones) {
			// The bone in its colour, then its local X axis green and Y axis red.
			shapes.setColor(bone.color);
			// A point at the bone's length on its local x axis maps to the bone's end in world
			// space.
			bone.localToWorld(tip.set(bone.length, 0));
			shapes.line(bone.world.x, bone.world.y, tip.x, tip.y);
			shapes.circle(bone.world.x, bone.world.y, 3);
			shapes.setColor(Color.GREEN);
			bone.localToWorld(tip.set(20, 0));
			shapes.line(bone.world.x, bone.world.y, tip.x, tip.y);
			shapes.setColor(Color.RED);
			bone.localToWorld(tip.set(0, 20));
			shapes.line(bone.world.x, bone.world.y, tip.x, tip.y);
		}
		shapes.setColor(Color.MAGENTA);
		shapes.circle(target.x, target.y, 6);
		shapes.end();

		ui.render();
	}

	public void resize (int width, int height) {
		ui.stage.getViewport().update(width, height, true);
		// The world origin, where the root bone sits, is left of and below the centre.
		camera.setToOrtho(false, width, height);
		// Centring at (w/2 - 250, h/2 - 150) shows world (0, 0) 250 px from the left and 150 px
		// from the bottom; at 1024x768 the camera sits at (262, 234).
		camera.position.set(width / 2 - 250, height / 2 - 150, 0);
	}

	public void dispose () {
		shapes.dispose();
		ui.stage.dispose();
		ui.skin.dispose();
	}
}

/*
 * Calls IKTest.update without create, so no GL or UI is needed. It checks that the child's tip
 * reaches the target, that flipping bendDir moves the elbow across the parent-to-target line, and
 * that mix 0 leaves the chain straight.
 */
package ik;

import static org.junit.jupiter.api.Assertions.*;

import com.badlogic.gdx.math.Vector2;
import org.junit.jupiter.api.Test;

class IKTestTest {
	static Vector2 tip (Bone bone) {
		return bone.localToWorld(new Vector2(bone.length, 0));
	}

	@Test
	void frameUpdateSolvesParentAndChild () {
		IKTest app = new IKTest();
		app.target.set(220, 60);
		app.update();
		Vector2 tip = tip(app.child);
		assertEquals(220, tip.x, 0.01f);
		assertEquals(60, tip.y, 0.01f);
		// The elbow (child origin) lies on one side of the line from the parent to the target.
		Vector2 elbow = new Vector2(app.child.world);
		float side = side(app.parent.world, app.target, elbow);

		app.bendDir = -app.bendDir;
		app.update();
		tip = tip(app.child);
		assertEquals(220, tip.x, 0.01f);
		assertEquals(60, tip.y, 0.01f);
		assertTrue(side * side(app.parent.world, app.target, app.child.world) < 0, "bend direction flips the elbow");

		app.mix = 0;
		app.update();
		assertEquals(0, app.parent.rotationIK, 0.001f);
		assertEquals(0, app.child.rotationIK, 0.001f);
		assertEquals(300, tip(app.child).x, 0.01f);
	}

	/**
	 * Sign of the 2D cross product: it has opposite signs on the two sides of the from-to line, so
	 * a negative product of two calls means opposite sides.
	 */
	static float side (Vector2 from, Vector2 to, Vector2 p) {
		return (to.x - from.x) * (p.y - from.y) - (to.y - from.y) * (p.x - from.x);
	}
}

/*
 * Runs PhysicsWorld on a hand-built class_1937, dropping 0.25-scale cube pieces and stepping
 * update(0.025) frame by frame. The tests check resting height, falling past the floor's edge and
 * expiry. They also check cell rebuilds after blockUpdate, an explosion's push, destroy disposing
 * every body, and slower sinking in the pool than in air.
 */
package net.draverix.physics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.bullet.dynamics.btRigidBody;

import java.util.ArrayList;
import java.util.List;

import net.draverix.engine.util.math.Vector3i;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PhysicsWorldTest {

	private static final double FRAME = 0.025;

	@BeforeAll
	static void host()
	{
		// Set once for the class: a PhysicsMod instance and the field_1724 assignment are in place
		// before any PhysicsWorld is built.
		new PhysicsMod();
		class_310.method_1551().field_1724 = new class_746(new class_243(1000.0, 64.0, 1000.0));
	}

	/** A stone floor at y 63 over x, z 0..31, and a pool of water y 48..63 over x 48..79. */
	private static class_1937 world()
	{
		class_1937 world = new class_1937();
		for (int x = 0; x < 32; x++) {
			for (int z = 0; z < 32; z++) {
				world.setBlockState(new class_2338(x, 63, z), class_2246.field_10340.method_9564());
				for (int y = 48; y < 64; y++) {
					world.setBlockState(new class_2338(x + 48, y, z), class_2246.field_10382.method_9564());
				}
			}
		}
		return world;
	}

	private static BlockParticle drop(PhysicsWorld physics, double x, double y, double z)
	{
		BlockParticle particle = new BlockParticle();
		particle.mesh = new Mesh();
		for (int i = 0; i < 8; i++) {
			particle.mesh.positions.add(new Vector3d((i & 1) - 0.5, ((i >> 1) & 1) - 0.5, ((i >> 2) & 1) - 0.5));
		}
		particle.scale = 0.25;
		particle.getTransformation().translation(x, y, z);
		physics.addBlockParticle(particle);
		return particle;
	}

	private static void run(PhysicsWorld physics, double seconds)
	{
		// Math.round(seconds / FRAME) frames: 3.0 gives 120, 1.9 gives 76 and 3.2 gives 128.
		for (int i = 0; i < Math.round(seconds / FRAME); i++) {
			physics.update(FRAME);
		}
	}

	private static Vector3d position(PhysicsWorld physics, BlockParticle particle)
	{
		return particle.getTransformation().getTranslation(new Vector3d()).add(physics.getOffset());
	}

	@Test
	void piecesRestOnTheFloorFallPastItsEdgeAndExpire()
	{
		PhysicsWorld physics = new PhysicsWorld(world());
		BlockParticle floor = drop(physics, 16, 70, 16);
		BlockParticle edge = drop(physics, -16, 70, 16);
		run(physics, 3.0);
		// The floor top is y 64; the resting piece's centre is expected about 0.16 above it,
		// within 0.05.
		assertEquals(64.16, position(physics, floor).y, 0.05);
		assertTrue(position(physics, edge).y < 50.0);
		// At 4.9 s both pieces remain, short of the 5 s particleLifetime; at 8.1 s none is left.
		run(physics, 1.9);
		assertEquals(2, physics.getBodies().size());
		run(physics, 3.2);
		assertTrue(physics.getBodies().isEmpty());
		physics.destroy();
	}

	@Test
	void blockUpdateRebuildsTheCellExplosionPushesAndDestroyFreesAll()
	{
		class_1937 world = world();
		PhysicsWorld physics = new PhysicsWorld(world);
		BlockParticle particle = drop(physics, 16, 70, 16);
		// at 2 s the piece lies on the floor and Bullet has not put it to sleep yet
		run(physics, 2.0);
		Vector3d pos = position(physics, particle);
		class_2338 below = new class_2338(pos.x, 63, pos.z);
		// Cell keys halve the block's method_10263() and method_10260() and put y 63 in layer 31;
		// block (17, 63, 14) falls in cell (8, 31, 7).
		Vector3i cell = new Vector3i(below.method_10263() / 2, 31, below.method_10260() / 2);
		// the 3x3 under the piece, in one frame, holds all four stones of the cell below it
		for (int x = -1; x <= 1; x++) {
			for (int z = -1; z <= 1; z++) {
				class_2338 block = new class_2338(pos.x + x, 63, pos.z + z);
				world.setBlockState(block, class_2246.field_10124.method_9564());
				physics.blockUpdate(block);
			}
		}
		// One frame after the updates the cell under the piece holds no bodies; 0.25 s later the
		// piece has dropped below 63.9.
		physics.update(FRAME);
		assertEquals(0, physics.getChunkBodies().get(cell).size());
		run(physics, 0.25);
		assertTrue(position(physics, particle).y < 63.9);

		// Fired 1 block to the piece's -x side at its height; after one frame the piece must move
		// at more than 3 along x and more than 5 up.
		physics.applyExplosion(new Explosion(new Vector3d(pos.x - 1.0, pos.y, pos.z), 4.0, 0));
		physics.update(FRAME);
		Vector3 v = physics.getBodies().get(0).getRigidBody().getLinearVelocity();
		assertTrue(v.x > 3.0 && v.y > 5.0, v.toString());

		// Bodies are gathered first because destroy empties both collections, as the last check
		// shows.
		List<btRigidBody> all = new ArrayList<btRigidBody>();
		physics.getBodies().forEach(body -> all.add(body.getRigidBody()));
		physics.getChunkBodies().values().forEach(list -> list.forEach(body -> all.add(body.getRigidBody())));
		physics.destroy();
		assertTrue(all.stream().allMatch(btRigidBody::isDisposed));
		assertTrue(physics.getBodies().isEmpty() && physics.getChunkBodies().isEmpty());
	}

	@Test
	void piecesSinkSlowerInWaterThanTheyFallInAir()
	{
		PhysicsWorld physics = new PhysicsWorld(world());
		BlockParticle water = drop(physics, 64, 58, 16);
		BlockParticle air = drop(physics, -16, 70, 16);
		// Undamped free fall under 9.81 for 2 s covers about 19.6, well past 10; the piece in the
		// pool must sink less than 5.
		run(physics, 2.0);
		double sunk = 58 - position(physics, water).y;
		double fallen = 70 - position(physics, air).y;
		assertTrue(sunk < 5.0 && fallen > 10.0, sunk + " in water, " + fallen + " in air");
		physics.destroy();
	}

}

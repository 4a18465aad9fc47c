/*
 * Every step shares one PhysicsWorld and the static clock, which run advances by FRAME per frame.
 * Positions are read by adding physics.getOffset() to a piece's translation, and bodies are found
 * by matching getEntity() to the piece. PhysicsMod and the field_1724 assignment are in place
 * before the PhysicsWorld is built. Floor blocks are removed through blockUpdate, an explosion is
 * applied, and destroy ends the run.
 */
package net.draverix.physics.example;

import java.util.ArrayList;
import java.util.List;

import net.draverix.physics.BlockParticle;
import net.draverix.physics.Explosion;
import net.draverix.physics.RigidBody;
import net.draverix.physics.Mesh;
import net.draverix.physics.PhysicsMod;
import net.draverix.physics.PhysicsWorld;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.joml.Vector3d;

/**
 * Does the host's part for the mod: builds a world of stone with a water pool, creates the mod
 * and a PhysicsWorld, drops block pieces, calls update each 25 ms frame and prints what the
 * bodies do.
 */
public class PhysicsExample {

	private static final double FRAME = 0.025;

	/**
	 * Seconds simulated across all run calls; 2 + 0.5 + 0.025 + 0.5 + 0.025 + 5 makes 8.05 at the
	 * last print.
	 */
	private static double clock;

	public static void main(String[] args) throws InterruptedException
	{
		class_1937 world = new class_1937();
		class_2680 stone = class_2246.field_10340.method_9564();
		class_2680 water = class_2246.field_10382.method_9564();
		for (int x = 0; x < 32; x++) {
			for (int z = 0; z < 32; z++) {
				// a stone floor with its top at y 64, and beside it a pool of water 16 deep
				world.setBlockState(new class_2338(x, 63, z), stone);
				// The pool spans x 48..79, with a bottom layer at y 47 under the rows 48..63.
				world.setBlockState(new class_2338(x + 48, 47, z), stone);
				for (int y = 48; y < 64; y++) {
					world.setBlockState(new class_2338(x + 48, y, z), water);
				}
			}
		}
		class_310.method_1551().field_1724 = new class_746(new class_243(1000.0, 64.0, 1000.0));
		// The constructor stores itself as the instance getInstance returns, with particleLifetime
		// 5 s.
		new PhysicsMod();
		PhysicsWorld physics = new PhysicsWorld(world);

		List<BlockParticle> floor = new ArrayList<BlockParticle>();
		for (int i = 0; i < 4; i++) {
			// i % 2 and i / 2 pick x and z from 14 and 18: pieces at (14, 70, 14), (18, 70, 14),
			// (14, 70, 18) and (18, 70, 18), all over the floor's 0..31.
			floor.add(drop(physics, 14 + (i % 2) * 4, 70, 14 + (i / 2) * 4));
		}
		// x -16 is outside the floor's 0..31, so nothing is below this piece; x 64, y 58 puts the
		// next one inside the pool under its top row at 63.
		BlockParticle edge = drop(physics, -16, 70, 16);
		BlockParticle pool = drop(physics, 64, 58, 16);
		System.out.println(physics.getBodies().size() + " pieces dropped: 4 over the stone floor (top y 64), 1 beyond its edge, 1 in the water");

		run(physics, 2.0);
		System.out.printf("after 2 s: the piece in air fell %.2f blocks, the one in water %.2f%n", 70 - y(physics, edge), 58 - y(physics, pool));
		// at 2.5 s the pieces lie on the floor, before Bullet puts them to sleep
		run(physics, 0.5);
		for (BlockParticle p : floor) {
			System.out.println("at 2.5 s, piece over the floor: " + format(position(physics, p)));
		}
		System.out.println("at 2.5 s, piece beyond the edge: " + format(position(physics, edge)));

		Vector3d first = position(physics, floor.get(0));
		// Counted before the removal; the count is taken again only after the frame that follows.
		int boxes = boxes(physics);
		class_2680 air = class_2246.field_10124.method_9564();
		for (int x = -1; x <= 1; x++) {
			for (int z = -1; z <= 1; z++) {
				class_2338 pos = new class_2338(first.x + x, 63, first.z + z);
				world.setBlockState(pos, air);
				// Each changed block is reported to the world, and the frame run next is where the
				// cells' box count is read again.
				physics.blockUpdate(pos);
			}
		}
		run(physics, FRAME);
		System.out.println("3x3 stone blocks under the first piece removed in one frame: the cells hold " + boxes + " boxes before, " + boxes(physics) + " after");
		run(physics, 0.5);
		System.out.printf("0.5 s later the first piece is at y %.2f (it lay at %.2f)%n", y(physics, floor.get(0)), first.y);

		// tickDelay 0, and the frame after it is where the new velocities are read.
		physics.applyExplosion(new Explosion(new Vector3d(16.0, 64.0, 16.0), 4.0, 0));
		run(physics, FRAME);
		for (int i = 0; i < 4; i++) {
			RigidBody body = body(physics, floor.get(i));
			// body returns null for a piece whose body is already gone.
			if (body != null) {
				System.out.printf("explosion at (16, 64, 16), strength 4: piece %d now moves at %s%n", i, body.getRigidBody().getLinearVelocity());
			}
		}

		run(physics, 5.0);
		System.out.printf("after %.2f s, pieces left (lifetime 5 s + up to 3 s): %d%n", clock, physics.getBodies().size());
		physics.destroy();
		System.out.println("destroyed: " + physics.getBodies().size() + " pieces, " + physics.getChunkBodies().size() + " cells left");
	}

	private static BlockParticle drop(PhysicsWorld physics, double x, double y, double z)
	{
		BlockParticle particle = new BlockParticle();
		particle.mesh = cube();
		particle.scale = 0.25;
		particle.getTransformation().translation(x, y, z);
		physics.addBlockParticle(particle);
		return particle;
	}

	private static Mesh cube()
	{
		Mesh mesh = new Mesh();
		for (int i = 0; i < 8; i++) {
			// Bits 0, 1 and 2 of i choose -0.5 or 0.5 on x, y and z, giving the 8 corners; i = 5
			// gives (0.5, -0.5, 0.5).
			mesh.positions.add(new Vector3d((i & 1) - 0.5, ((i >> 1) & 1) - 0.5, ((i >> 2) & 1) - 0.5));
		}
		return mesh;
	}

	private static void run(PhysicsWorld physics, double seconds) throws InterruptedException
	{
		// The 1e-9 margin keeps rounding in t from adding a frame: 2.0 s gives 80 frames and FRAME
		// gives one.
		for (double t = 0.0; t < seconds - 1e-9; t += FRAME) {
			physics.update(FRAME);
			clock += FRAME;
			Thread.sleep(25);
		}
	}

	private static Vector3d position(PhysicsWorld physics, BlockParticle particle)
	{
		return particle.getTransformation().getTranslation(new Vector3d()).add(physics.getOffset());
	}

	private static double y(PhysicsWorld physics, BlockParticle particle)
	{
		return position(physics, particle).y;
	}

	private static RigidBody body(PhysicsWorld physics, BlockParticle particle)
	{
		for (RigidBody body : physics.getBodies()) {
			if (body.getEntity() == particle) {
				return body;
			}
		}
		return null;
	}

	private static int boxes(PhysicsWorld physics)
	{
		int boxes = 0;
		for (List<RigidBody> cell : physics.getChunkBodies().values()) {
			boxes += cell.size();
		}
		return boxes;
	}

	private static String format(Vector3d v)
	{
		return String.format("(%.2f, %.2f, %.2f)", v.x, v.y, v.z);
	}

}

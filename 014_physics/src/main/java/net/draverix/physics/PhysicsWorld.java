/*
 * Simulates broken-block pieces as dynamic bodies against static collision boxes built from the
 * blocks around them, plus a box that follows the local player. Terrain is handled in cubic cells
 * of CHUNK_SIZE blocks. Each cell near a body is built on demand and dropped once no body has been
 * near it for CHUNK_UNLOAD_TIME, and block edits queue cells for a rebuild. All physics
 * coordinates are world coordinates minus offset, which is taken from the first particle added
 * while the world holds no bodies. update runs in a fixed order: expire cells, rebuild queued
 * cells, move the player box, step, then, only if a step ran, refresh cells, apply water and run
 * due explosions, and finally age out particles.
 */
package net.draverix.physics;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.bullet.collision.Collision;
import com.badlogic.gdx.physics.bullet.dynamics.btRigidBody;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import net.draverix.engine.util.math.Vector3i;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_310;

import org.joml.Matrix4d;
import org.joml.Vector3d;

public class PhysicsWorld {

	/**
	 * Cells are found by floor division, so with 2 blocks per cell x=1 is in cell 0, x=-1 and x=-2
	 * are in cell -1, and x=-3 is in cell -2.
	 */
	private static final int CHUNK_SIZE = 2;
	/**
	 * In milliseconds, compared against System.nanoTime differences divided by 1,000,000.
	 */
	private static final double CHUNK_UNLOAD_TIME = 1000.0;

	private DynamicsWorld dynamicsWorld;
	private class_1937 world;
	private List<RigidBody> bodies;
	/**
	 * Maps each built cell to the nanoTime at which it was last near a body.
	 */
	private Map<Vector3i, Long> loadedChunks;
	/**
	 * Static terrain boxes per cell; a cell's list is removed when that cell is unloaded.
	 */
	private Map<Vector3i, List<RigidBody>> chunkBodies;
	private RigidBody player;
	private double renderPercent;
	private List<Explosion> explosions = new ArrayList<Explosion>();
	/**
	 * Cells queued by blockUpdate; the set holds each cell once however many edits hit it.
	 */
	private Set<Vector3i> chunkUpdates = new HashSet<Vector3i>();
	private Vector3d offset;

	public PhysicsWorld(class_1937 world)
	{
		this.dynamicsWorld = new DynamicsWorld(0.025f);
		this.world = world;
		this.bodies = new ArrayList<RigidBody>();
		this.loadedChunks = new HashMap<Vector3i, Long>();
		this.chunkBodies = new HashMap<Vector3i, List<RigidBody>>();
		this.offset = new Vector3d();
	}

	public void update(double diff)
	{
		// Runs before the rebuild loop, so a queued cell that has just expired is no longer in
		// loadedChunks and is not rebuilt.
		this.checkChunksToUnload();
		// Each cell queued by blockUpdate calls since the last update is rebuilt once here, from
		// the current blocks; cells that are not loaded read current blocks when they load.
		for (Vector3i chunkPos : this.chunkUpdates) {
			if (this.loadedChunks.containsKey(chunkPos)) {
				// The unload must come first, because loadChunk appends to any list already in
				// chunkBodies and would otherwise leave duplicate boxes.
				this.unloadChunk(chunkPos);
				this.loadChunk(chunkPos);
			}
		}
		this.chunkUpdates.clear();
		//update player
		if (player == null) {
			// On the first update the box is only created; it is moved to the player from the next
			// update onward.
			this.player = BoxRigidBody.create(new PhysicsEntity(), 0.6f, 2.0f, 0.6f, true);
			player.getRigidBody().setGravity(new Vector3(0, 0, 0));
			// Kept awake, as it is moved by setting its transform and Bullet would put it to sleep.
			player.getRigidBody().setActivationState(Collision.DISABLE_DEACTIVATION);
			dynamicsWorld.getPhysics().addRigidBody(player.getRigidBody(), 1, 1);
		} else {
			btRigidBody rigidBody = this.player.getRigidBody();
			Matrix4 tmpPhysics = new Matrix4();
			// With no local player the box keeps its last transform.
			if (class_310.method_1551().field_1724 != null) {
				class_243 position = class_310.method_1551().field_1724.method_19538();
				// The y shift of 1.0 is half of the 2.0 box height.
				rigidBody.setWorldTransform(tmpPhysics.translate((float) (position.field_1352 - offset.x),
					(float) (position.field_1351 + 1.0D - offset.y), (float) (position.field_1350 - offset.z)));
			}
		}
		boolean updated = dynamicsWorld.update(diff);
		// For example, a time of 0.01 with a fixed step of 0.025 gives 0.4.
		this.renderPercent = dynamicsWorld.getTime() / dynamicsWorld.getFixedTimeStep();
		if (updated) {
			// Runs after the step so that cells follow the new body positions; this call also
			// refreshes the timestamps that checkChunksToUnload reads.
			this.checkLoadedChunks();
			Iterator<RigidBody> it = this.bodies.iterator();
			while (it.hasNext()) {
				RigidBody body = it.next();
				body.updatePositions(diff);

				// A new particle gets one random kick on the first stepped update, with each
				// component in [-4.5, 4.5).
				if (body.getEntity() instanceof BlockParticle && ((BlockParticle)body.getEntity()).spawned) {
					((BlockParticle)body.getEntity()).spawned = false;
					float strength = 9.0f;
					body.getRigidBody().setLinearVelocity(new Vector3((float) (Math.random() - 0.5) * strength,
						(float) (Math.random() - 0.5) * strength, (float) (Math.random() - 0.5) * strength));
				}

				Vector3d pos = body.getEntity().getTransformation().getTranslation(new Vector3d()).add(this.offset.x, this.offset.y, this.offset.z);
				class_2338 blockPos = new class_2338(pos.x, pos.y, pos.z);
				class_2680 state = this.world.method_8320(blockPos);
				// Gravity is reset on every step, so water gravity lasts only while the check
				// below keeps passing.
				body.getRigidBody().setGravity(DynamicsWorld.GRAVITY.cpy());
				// For the two block types compared here, the fluid height is used; if the block
				// above is one of them too, the whole block counts as submerged.
				if (state.method_26204() == class_2246.field_10382 || state.method_26204() == class_2246.field_10164) {
					float height = state.method_26227().method_20785();
					if (world.method_8477(blockPos.method_10084())) {
						class_2680 above = world.method_8320(blockPos.method_10084());
						if (above.method_26204() == class_2246.field_10382 || above.method_26204() == class_2246.field_10164) {
							height = 1.0f;
						}
					}
					//change gravity to water gravity
					if (pos.y % 1.0 < height) {
						class_243 direction = state.method_26227().method_15758(world, blockPos);
						body.getRigidBody().setGravity(DynamicsWorld.WATER_GRAVITY.cpy());
						Vector3 v = body.getRigidBody().getLinearVelocity();
						float damping = 0.95f;
						float aDamping = 0.95f;
						float flowStrength = 0.1f;
						// Each submerged step keeps 95% of the velocity and adds 0.1 times the
						// flow; v.x=2 with flow x=1 gives 1.9+0.1=2.0.
						body.getRigidBody().setLinearVelocity(new Vector3(v.x * damping + (float)direction.field_1352 * flowStrength, v.y * damping + (float)direction.field_1351 * flowStrength, v.z * damping + (float)direction.field_1350 * flowStrength));
						Vector3 a = body.getRigidBody().getAngularVelocity();
						body.getRigidBody().setAngularVelocity(new Vector3(a.x * aDamping, a.y * aDamping, a.z * aDamping));
					}
				}
			}

			Iterator<Explosion> itE = this.explosions.iterator();
			while (itE.hasNext()) {
				Explosion explosion = itE.next();
				// tickDelay counts stepped updates, so a delay of 2 fires on the third one.
				if (explosion.tickDelay == 0) {
					this.executeExplosion(explosion);
					itE.remove();
				}
				explosion.tickDelay--;
			}
		}

		// Lifetimes count down on every update, stepped or not, and an expired particle leaves the
		// physics world before it is destroyed.
		Iterator<RigidBody> it = this.bodies.iterator();
		while (it.hasNext()) {
			RigidBody body = it.next();
			if (body.getEntity() instanceof BlockParticle) {
				((BlockParticle)body.entity).time -= diff;
				if (((BlockParticle) body.entity).time < 0) {
					this.dynamicsWorld.getPhysics().removeRigidBody(body.getRigidBody());
					body.destroy();
					it.remove();
				}
			}
		}
	}

	/**
	 * Marks the 3x3x3 block of cells around each body's cell as needed, builds any that are new,
	 * and timestamps all of them.
	 */
	private void checkLoadedChunks()
	{
		Set<Vector3i> positions = new HashSet<Vector3i>();
		Set<Vector3i> shouldLoadChunks = new HashSet<Vector3i>();

		Vector3d pos = new Vector3d();
		long time = System.nanoTime();
		for(RigidBody body : this.bodies) {
			body.getEntity().getTransformation().getTranslation(pos).add(this.offset);
			int cx = pos.x < 0 ? (int)((pos.x + 1) / CHUNK_SIZE) - 1 : (int)(pos.x / CHUNK_SIZE);
			int cy = pos.y < 0 ? (int)((pos.y + 1) / CHUNK_SIZE) - 1 : (int)(pos.y / CHUNK_SIZE);
			int cz = pos.z < 0 ? (int)((pos.z + 1) / CHUNK_SIZE) - 1 : (int)(pos.z / CHUNK_SIZE);
			positions.add(new Vector3i(cx, cy, cz));
		}
		for(Vector3i position : positions) {
			for(int x = -1; x <= 1; x++) {
				for(int y = -1; y <= 1; y++) {
					for(int z = -1; z <= 1; z++) {
						shouldLoadChunks.add(new Vector3i(position.x + x, position.y + y, position.z + z));
					}
				}
			}
		}
		Iterator<Vector3i> it = shouldLoadChunks.iterator();
		while (it.hasNext()) {
			Vector3i loaded = it.next();
			if (this.loadedChunks.containsKey(loaded)) {
				it.remove();
			} else {
				this.loadChunk(loaded);
			}
			// Written for cells that already existed as well, which keeps them from expiring.
			this.loadedChunks.put(loaded, time);
		}
	}

	private void checkChunksToUnload()
	{
		long time = System.nanoTime();
		Iterator<Entry<Vector3i, Long>> itMap = this.loadedChunks.entrySet().iterator();
		while (itMap.hasNext()) {
			Entry<Vector3i, Long> entry = itMap.next();
			// For example, a stamp 1.5e9 ns old is 1500 ms, which is over 1000, so the cell is
			// unloaded.
			if ((time - entry.getValue().longValue()) / 1000000.0 > CHUNK_UNLOAD_TIME) {
				this.unloadChunk(entry.getKey());
				itMap.remove();
			}
		}
	}

	private void unloadChunk(Vector3i chunkPos)
	{
		// The list is null for cells that loadChunk skipped by its height check; the loadedChunks
		// entry is left for the caller to remove.
		List<RigidBody> bodies = this.chunkBodies.remove(chunkPos);
		if (bodies != null) {
			for(RigidBody body : bodies) {
				this.dynamicsWorld.getPhysics().removeRigidBody(body.getRigidBody());
				body.destroy();
			}
		}
	}

	public void blockUpdate(class_2338 pos)
	{
		int cx = pos.method_10263() < 0 ? (int)((pos.method_10263() + 1) / (double)CHUNK_SIZE) - 1 : (int)(pos.method_10263() / (double)CHUNK_SIZE);
		int cy = pos.method_10264() < 0 ? (int)((pos.method_10264() + 1) / (double)CHUNK_SIZE) - 1 : (int)(pos.method_10264() / (double)CHUNK_SIZE);
		int cz = pos.method_10260() < 0 ? (int)((pos.method_10260() + 1) / (double)CHUNK_SIZE) - 1 : (int)(pos.method_10260() / (double)CHUNK_SIZE);
			
		// Index within the cell, by floor modulo: x=-3 gives 1 and x=-2 gives 0.
		int ax = pos.method_10263() < 0 ? CHUNK_SIZE + ((pos.method_10263() + 1) % CHUNK_SIZE) - 1 : pos.method_10263() % CHUNK_SIZE;
		int ay = pos.method_10264() < 0 ? CHUNK_SIZE + ((pos.method_10264() + 1) % CHUNK_SIZE) - 1 : pos.method_10264() % CHUNK_SIZE;
		int az = pos.method_10260() < 0 ? CHUNK_SIZE + ((pos.method_10260() + 1) % CHUNK_SIZE) - 1 : pos.method_10260() % CHUNK_SIZE;
		// With 2 blocks per cell every block is on an edge on each axis, so each edit queues its
		// own cell plus one neighbour per axis, four cells in all.
		this.updateChunk(cx, cy, cz);
		// A block on a cell edge also queues the neighbour cell, because a neighbour's boxes
		// depend on the blocks next to them.
		if (ax == 0) {
			this.updateChunk(cx - 1, cy, cz);
		}
		if (ay == 0) {
			this.updateChunk(cx, cy - 1, cz);
		}
		if (az == 0) {
			this.updateChunk(cx, cy, cz - 1);
		}
		if (ax == (CHUNK_SIZE - 1)) {
			this.updateChunk(cx + 1, cy, cz);
		}
		if (ay == (CHUNK_SIZE - 1)) {
			this.updateChunk(cx, cy + 1, cz);
		}
		if (az == (CHUNK_SIZE - 1)) {
			this.updateChunk(cx, cy, cz + 1);
		}
	}

	private void updateChunk(int cx, int cy, int cz)
	{
		this.chunkUpdates.add(new Vector3i(cx, cy, cz));
	}

	/**
	 * Builds static boxes for the solid blocks of one cell, in physics coordinates.
	 */
	private void loadChunk(Vector3i chunkPos)
	{
		// build height is fixed at 256 blocks, independent of CHUNK_SIZE
		if (chunkPos.y < 0 || chunkPos.y >= (256 / CHUNK_SIZE)) {
			return;
		}

		List<RigidBody> bodies = this.chunkBodies.get(chunkPos);
		if (bodies == null) {
			bodies = new ArrayList<RigidBody>();
			this.chunkBodies.put(chunkPos, bodies);
		}
		for(int x = 0; x < CHUNK_SIZE; x++) {
			for(int y = 0; y < CHUNK_SIZE; y++) {
				for(int z = 0; z < CHUNK_SIZE; z++) {
					class_2338 pos = new class_2338(chunkPos.x * CHUNK_SIZE + x, chunkPos.y * CHUNK_SIZE + y, chunkPos.z * CHUNK_SIZE + z);
					class_2680 state = this.world.method_8320(pos);
					class_265 voxelShape = state.method_26220(world, pos);
					// Only blocks with a non-empty shape and at least one exposed neighbour get
					// boxes, so fully buried blocks add none.
					if (!voxelShape.method_1110() && areNeighboursEmpty(world, pos)) {
						for(class_238 aabb : voxelShape.method_1090()) {
							PhysicsEntity entity = new PhysicsEntity();
							double width = aabb.field_1320 - aabb.field_1323;
							double height = aabb.field_1325 - aabb.field_1322;
							double depth = aabb.field_1324 - aabb.field_1321;
							// Centers the box on the shape's bounds; a box from 0 to 1, 0 to 0.5
							// and 0 to 1 at block (10,64,3) is centered at (10.5,64.25,3.5) minus
							// offset.
							entity.getTransformation().translate(
								pos.method_10263() + aabb.field_1323 + width / 2.0 - this.offset.x,
								pos.method_10264() + aabb.field_1322 + height / 2.0 - this.offset.y,
								pos.method_10260() + aabb.field_1321 + depth / 2.0 - this.offset.z
							);
							RigidBody body = BoxRigidBody.create(entity, (float)width, (float)height, (float)depth, false);
							this.dynamicsWorld.getPhysics().addRigidBody(body.getRigidBody(), 1, 1);
							bodies.add(body);
						}
					}
				}
			}
		}
	}

	/**
	 * True if any of the six neighbours fails method_26225 or is the block field_10477; the up and
	 * down checks are skipped at y 255 and y 0.
	 */
	private boolean areNeighboursEmpty(class_1937 world, class_2338 pos)
	{
		return (pos.method_10264() < 255 && (!world.method_8320(pos.method_10084()).method_26225()
			|| world.method_8320(pos.method_10084()).method_26204() == class_2246.field_10477)) ||
			(pos.method_10264() > 0 && (!world.method_8320(pos.method_10074()).method_26225()
				|| world.method_8320(pos.method_10074()).method_26204() == class_2246.field_10477)) ||
			(!world.method_8320(pos.method_10095()).method_26225()
				|| world.method_8320(pos.method_10095()).method_26204() == class_2246.field_10477) ||
			(!world.method_8320(pos.method_10078()).method_26225()
				|| world.method_8320(pos.method_10078()).method_26204() == class_2246.field_10477) ||
			(!world.method_8320(pos.method_10072()).method_26225()
				|| world.method_8320(pos.method_10072()).method_26204() == class_2246.field_10477) ||
			(!world.method_8320(pos.method_10067()).method_26225()
				|| world.method_8320(pos.method_10067()).method_26204() == class_2246.field_10477);
	}

	/**
	 * Removes each particle, terrain box and player box from the physics world before destroying
	 * it, then destroys the physics world.
	 */
	public void destroy()
	{
		for (RigidBody body : this.bodies) {
			this.dynamicsWorld.getPhysics().removeRigidBody(body.getRigidBody());
			body.destroy();
		}
		for (Entry<Vector3i, List<RigidBody>> entry : this.chunkBodies.entrySet()) {
			for (RigidBody body : entry.getValue()) {
				this.dynamicsWorld.getPhysics().removeRigidBody(body.getRigidBody());
				body.destroy();
			}
		}
		if (this.player != null) {
			this.dynamicsWorld.getPhysics().removeRigidBody(this.player.getRigidBody());
			this.player.destroy();
		}
		this.dynamicsWorld.destroy();
		this.chunkBodies.clear();
		this.loadedChunks.clear();
		this.bodies.clear();
	}

	/**
	 * Adds one new particle per mesh, copying the template's render fields; the template itself is
	 * not added.
	 */
	public void addBlockParticle(List<Mesh> brokenBlock, BlockParticle particle)
	{
		if (this.bodies.size() == 0 && this.chunkBodies.size() == 0) {
			// The offset moves only when there are no particles and no terrain cells, because
			// moving it later would shift all existing bodies; the player box is not counted.
			particle.getTransformation().getTranslation(this.offset);
		}
		for(Mesh mesh : brokenBlock) {
			BlockParticle broken = new BlockParticle();
			broken.texture = particle.texture;
			broken.color = particle.color;
			broken.textureState = particle.textureState;
			broken.mesh = mesh;
			// translateLocal applies the offset shift in world space, and translate then applies
			// the mesh offset in the particle's own frame.
			broken.setTransformation(new Matrix4d(particle.getTransformation()).translateLocal(-this.offset.x, -this.offset.y, -this.offset.z).translate(broken.mesh.offset));
			// Old and current transforms start out equal.
			broken.setOldTransformation(new Matrix4d(broken.getTransformation()));
			broken.scale = particle.scale;
			// Lifetime is the configured value plus a random 0 to 3.
			broken.time = PhysicsMod.getInstance().clientConfig.particleLifetime + Math.random() * 3.0;
			RigidBody body = ConvexRigidBody.create(broken, 1.0f, 1.0f, 1.0f, true);
			this.bodies.add(body);
			this.dynamicsWorld.getPhysics().addRigidBody(body.getRigidBody(), 1, 1);
		}
	}

	/**
	 * Each coordinate is shifted by +0.5, passed through remap from 0..1 to min..max, and shifted
	 * back by -0.5. The offset is treated the same way, and the uv, color, index and normal lists
	 * are shared by reference.
	 */
	private Mesh scale(Mesh mesh, Vector3d min, Vector3d max)
	{
		Mesh scaled = new Mesh();
		for(Vector3d pos : mesh.positions) {
			scaled.positions.add(new Vector3d(
				net.draverix.engine.util.math.Math.remap(pos.x + 0.5, 0.0, 1.0, min.x, max.x) - 0.5,
				net.draverix.engine.util.math.Math.remap(pos.y + 0.5, 0.0, 1.0, min.y, max.y) - 0.5,
				net.draverix.engine.util.math.Math.remap(pos.z + 0.5, 0.0, 1.0, min.z, max.z) - 0.5));
		}
		scaled.uvs = mesh.uvs;
		scaled.colors = mesh.colors;
		scaled.indices = mesh.indices;
		scaled.normals = mesh.normals;
		scaled.offset = new Vector3d(
			net.draverix.engine.util.math.Math.remap(mesh.offset.x + 0.5, 0.0, 1.0, min.x, max.x) - 0.5,
			net.draverix.engine.util.math.Math.remap(mesh.offset.y + 0.5, 0.0, 1.0, min.y, max.y) - 0.5,
			net.draverix.engine.util.math.Math.remap(mesh.offset.z + 0.5, 0.0, 1.0, min.z, max.z) - 0.5);
		return scaled;
	}

	/**
	 * Changes the given particle in place and adds it, with the same offset and lifetime rules as
	 * the mesh version.
	 */
	public void addBlockParticle(BlockParticle particle)
	{
		if (this.bodies.size() == 0 && this.chunkBodies.size() == 0) {
			particle.getTransformation().getTranslation(this.offset);
		}
		particle.setTransformation(new Matrix4d(particle.getTransformation()).translateLocal(-this.offset.x, -this.offset.y, -this.offset.z).translate(particle.mesh.offset));
		particle.setOldTransformation(new Matrix4d(particle.getTransformation()));
		particle.time = PhysicsMod.getInstance().clientConfig.particleLifetime + Math.random() * 3.0;
		RigidBody body = ConvexRigidBody.create(particle, 1.0f, 1.0f, 1.0f, true);
		this.bodies.add(body);
		this.dynamicsWorld.getPhysics().addRigidBody(body.getRigidBody(), 1, 1);
	}

	/**
	 * Returns the live list, so any change made through it affects the simulation.
	 */
	public List<RigidBody> getBodies()
	{
		return this.bodies;
	}

	public Map<Vector3i, List<RigidBody>> getChunkBodies()
	{
		return this.chunkBodies;
	}

	public double getRenderPercent()
	{
		return this.renderPercent;
	}

	/**
	 * Only queues the explosion; it runs in update once its tickDelay has counted down.
	 */
	public void applyExplosion(Explosion explosion)
	{
		this.explosions.add(explosion);
	}

	/**
	 * Returns the live vector; world position equals physics position plus this offset.
	 */
	public Vector3d getOffset()
	{
		return this.offset;
	}

	/**
	 * Pushes each particle away from the explosion, with the direction tilted upward by adding 2
	 * to y before normalizing. The push is 15 times (1 - distance/(2*strength)); strength 4 at
	 * distance 2 gives 11.25, added to the current velocity.
	 */
	public void executeExplosion(Explosion explosion)
	{
		for(RigidBody body : this.bodies) {
			double distance = explosion.position.distance(body.getEntity().getTransformation().getTranslation(new Vector3d()).add(this.offset));
			Vector3d direction = body.getEntity().getTransformation().getTranslation(new Vector3d()).add(this.offset).sub(explosion.position).normalize();
			direction.y += 2.0;
			direction.normalize();
			double realStrength = 1.0 - net.draverix.engine.util.math.Math.clamp(distance / (explosion.strength * 2.0), 0.0, 1.0);
			realStrength *= 15.0;
			// Wakes the body so that the new velocity takes effect even if it was asleep.
			body.getRigidBody().activate();
			Vector3 v = body.getRigidBody().getLinearVelocity();
			body.getRigidBody().setLinearVelocity(new Vector3((float)(direction.x * realStrength), (float)(direction.y * realStrength), (float)(direction.z * realStrength)).add(v));
		}
	}

}

/*
 * Builds Bullet's discrete dynamics world from a default configuration, dispatcher, DBVT
 * broadphase and sequential impulse solver. It advances that world only in whole steps of
 * fixedTimeStep and carries the remainder in time between update calls. Callers add bodies through
 * getPhysics, and destroy frees the native objects.
 */
package net.draverix.physics;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.bullet.Bullet;
import com.badlogic.gdx.physics.bullet.collision.btBroadphaseInterface;
import com.badlogic.gdx.physics.bullet.collision.btCollisionConfiguration;
import com.badlogic.gdx.physics.bullet.collision.btCollisionDispatcher;
import com.badlogic.gdx.physics.bullet.collision.btDbvtBroadphase;
import com.badlogic.gdx.physics.bullet.collision.btDefaultCollisionConfiguration;
import com.badlogic.gdx.physics.bullet.dynamics.btConstraintSolver;
import com.badlogic.gdx.physics.bullet.dynamics.btDiscreteDynamicsWorld;
import com.badlogic.gdx.physics.bullet.dynamics.btSequentialImpulseConstraintSolver;

/**
 * A Bullet world stepped at a fixed rate: update collects time and runs as many fixed steps as
 * it holds.
 */
public class DynamicsWorld {

	public static final Vector3 GRAVITY = new Vector3(0.0f, -9.81f, 0.0f);
	public static final Vector3 WATER_GRAVITY = new Vector3(0.0f, -2.0f, 0.0f);

	/**
	 * Shared by every world, so Bullet.init runs only on the first construction in the process.
	 */
	private static boolean bulletLoaded;

	private btCollisionConfiguration collisionConfiguration;
	private btCollisionDispatcher dispatcher;
	private btBroadphaseInterface broadphase;
	private btConstraintSolver solver;
	private btDiscreteDynamicsWorld physics;
	private float fixedTimeStep;
	private double time;

	public DynamicsWorld(float fixedTimeStep)
	{
		if (!bulletLoaded) {
			Bullet.init();
			bulletLoaded = true;
		}
		this.fixedTimeStep = fixedTimeStep;
		this.collisionConfiguration = new btDefaultCollisionConfiguration();
		this.dispatcher = new btCollisionDispatcher(this.collisionConfiguration);
		this.broadphase = new btDbvtBroadphase();
		this.solver = new btSequentialImpulseConstraintSolver();
		this.physics = new btDiscreteDynamicsWorld(this.dispatcher, this.broadphase, this.solver, this.collisionConfiguration);
		// Bodies flagged to ignore world gravity, as RigidBody flags its own, keep the gravity set
		// on them instead.
		this.physics.setGravity(GRAVITY);
	}

	public btDiscreteDynamicsWorld getPhysics()
	{
		return this.physics;
	}

	/**
	 * Adds diff seconds and runs every whole fixed step they make; the rest waits for the next
	 * call. Returns whether a step ran.
	 */
	public boolean update(double diff)
	{
		this.time += diff;
		boolean updated = false;
		while (this.time >= this.fixedTimeStep) {
			// With maxSubSteps 0, Bullet takes the given time as one step without interpolating.
			// With a 0.01 s step, update(0.025) runs two steps and keeps 0.005, and the next
			// update(0.025) runs three.
			this.physics.stepSimulation(this.fixedTimeStep, 0);
			this.time -= this.fixedTimeStep;
			updated = true;
		}
		return updated;
	}

	/**
	 * Seconds collected but not yet simulated.
	 */
	public double getTime()
	{
		return this.time;
	}

	public float getFixedTimeStep()
	{
		return this.fixedTimeStep;
	}

	public void destroy()
	{
		// The world goes first, then the objects it was built from, in reverse order of creation.
		this.physics.dispose();
		this.solver.dispose();
		this.broadphase.dispose();
		this.dispatcher.dispose();
		this.collisionConfiguration.dispose();
	}

}

package net.draverix.physics;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.bullet.collision.btCollisionShape;
import com.badlogic.gdx.physics.bullet.dynamics.btRigidBody;
import com.badlogic.gdx.physics.bullet.dynamics.btRigidBodyFlags;

import org.joml.Matrix4d;

/**
 * Links a Bullet body to the entity it moves. The body keeps its own gravity, so the gravity
 * set on it is not replaced by the world's when it is added.
 */
public abstract class RigidBody {

	PhysicsEntity entity;
	private btCollisionShape shape;
	private btRigidBody rigidBody;
	private Matrix4 tmp = new Matrix4();

	protected RigidBody(PhysicsEntity entity, btCollisionShape shape, boolean dynamic)
	{
		this.entity = entity;
		this.shape = shape;
		float mass = dynamic ? 1.0f : 0.0f;
		Vector3 inertia = new Vector3();
		if (dynamic) {
			shape.calculateLocalInertia(mass, inertia);
		}
		btRigidBody.btRigidBodyConstructionInfo info = new btRigidBody.btRigidBodyConstructionInfo(mass, null, shape, inertia);
		this.rigidBody = new btRigidBody(info);
		info.dispose();
		this.rigidBody.setFlags(this.rigidBody.getFlags() | btRigidBodyFlags.BT_DISABLE_WORLD_GRAVITY);
		this.rigidBody.setGravity(DynamicsWorld.GRAVITY);
		entity.getTransformation().get(this.tmp.val);
		this.rigidBody.setWorldTransform(this.tmp);
	}

	public PhysicsEntity getEntity()
	{
		return this.entity;
	}

	public btRigidBody getRigidBody()
	{
		return this.rigidBody;
	}

	/**
	 * Keeps the entity's transform as its old one and takes the body's current transform as the
	 * new one.
	 */
	public void updatePositions(double diff)
	{
		this.entity.setOldTransformation(new Matrix4d(this.entity.getTransformation()));
		this.entity.getTransformation().set(this.rigidBody.getWorldTransform().val);
	}

	public void destroy()
	{
		this.rigidBody.dispose();
		this.shape.dispose();
	}

}

package net.draverix.physics;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.bullet.collision.btBoxShape;

/**
 * A box body of the given full width, height and depth, centred on the entity's transform.
 */
public class BoxRigidBody extends RigidBody {

	private BoxRigidBody(PhysicsEntity entity, float width, float height, float depth, boolean dynamic)
	{
		super(entity, new btBoxShape(new Vector3(width / 2.0f, height / 2.0f, depth / 2.0f)), dynamic);
	}

	public static RigidBody create(PhysicsEntity entity, float width, float height, float depth, boolean dynamic)
	{
		return new BoxRigidBody(entity, width, height, depth, dynamic);
	}

}

package net.draverix.physics;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.bullet.collision.btConvexHullShape;

import org.joml.Vector3d;

/**
 * A body shaped as the convex hull of a particle's mesh, scaled by the given factors and by the
 * particle's scale and scalePhysics. Continuous collision keeps the small pieces from sinking
 * through the seams between block boxes when they land fast.
 */
public class ConvexRigidBody extends RigidBody {

	private ConvexRigidBody(BlockParticle particle, float sx, float sy, float sz, boolean dynamic)
	{
		super(particle, hull(particle, sx, sy, sz), dynamic);
		Vector3 min = new Vector3();
		Vector3 max = new Vector3();
		getRigidBody().getCollisionShape().getAabb(new Matrix4(), min, max);
		max.sub(min);
		float radius = Math.min(max.x, Math.min(max.y, max.z)) / 4.0f;
		getRigidBody().setCcdMotionThreshold(radius);
		getRigidBody().setCcdSweptSphereRadius(radius);
	}

	private static btConvexHullShape hull(BlockParticle particle, float sx, float sy, float sz)
	{
		btConvexHullShape shape = new btConvexHullShape();
		Vector3 point = new Vector3();
		for (Vector3d pos : particle.mesh.positions) {
			point.set((float) (pos.x * sx * particle.scale * particle.scalePhysics.x),
				(float) (pos.y * sy * particle.scale * particle.scalePhysics.y),
				(float) (pos.z * sz * particle.scale * particle.scalePhysics.z));
			shape.addPoint(point, false);
		}
		shape.recalcLocalAabb();
		return shape;
	}

	public static RigidBody create(BlockParticle particle, float sx, float sy, float sz, boolean dynamic)
	{
		return new ConvexRigidBody(particle, sx, sy, sz, dynamic);
	}

}

package net.draverix.physics;

import org.joml.Matrix4d;

/**
 * Something the physics moves: its transform now and the one of the step before, for rendering
 * between the two.
 */
public class PhysicsEntity {

	private Matrix4d transformation = new Matrix4d();
	private Matrix4d oldTransformation = new Matrix4d();

	public Matrix4d getTransformation()
	{
		return this.transformation;
	}

	public void setTransformation(Matrix4d transformation)
	{
		this.transformation = transformation;
	}

	public void setOldTransformation(Matrix4d oldTransformation)
	{
		this.oldTransformation = oldTransformation;
	}

}

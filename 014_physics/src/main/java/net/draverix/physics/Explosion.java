package net.draverix.physics;

import org.joml.Vector3d;

/**
 * An explosion queued for the physics: its centre in world coordinates, its strength and the
 * fixed steps left before it fires.
 */
public class Explosion {

	public Vector3d position;
	public double strength;
	public int tickDelay;

	public Explosion(Vector3d position, double strength, int tickDelay)
	{
		this.position = position;
		this.strength = strength;
		this.tickDelay = tickDelay;
	}

}

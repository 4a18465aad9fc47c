/*
 * Pairs a physics entity with the render data of one piece of a broken block, plus a remaining
 * lifetime and a one-time launch flag, both of which PhysicsWorld reads and updates.
 */
package net.draverix.physics;

import net.minecraft.class_1058;
import net.minecraft.class_2338;
import net.minecraft.class_4668;

import org.joml.Vector3d;

public class BlockParticle extends PhysicsEntity {
	
	public class_1058 texture;
	public class_4668.class_4683 textureState;
	public Mesh mesh;
	public Vector3d min = new Vector3d(0.0);
	public Vector3d max = new Vector3d(0.0);
	public double time;
	public class_2338 blockPos;
	public double scale = 1.0D;
	public int color = -1;
	public Vector3d scalePhysics = new Vector3d(1.0D);
	public boolean spawned = true;
	
}

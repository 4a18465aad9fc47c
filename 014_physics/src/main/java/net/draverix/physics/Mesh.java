package net.draverix.physics;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector2d;
import org.joml.Vector3d;
import org.joml.Vector4d;

/**
 * Geometry of one block piece, with vertices in a unit cube centred on the origin; offset places
 * the piece inside its block.
 */
public class Mesh {

	public List<Vector3d> positions = new ArrayList<Vector3d>();
	public List<Vector2d> uvs = new ArrayList<Vector2d>();
	public List<Vector4d> colors = new ArrayList<Vector4d>();
	public List<Integer> indices = new ArrayList<Integer>();
	public List<Vector3d> normals = new ArrayList<Vector3d>();
	public Vector3d offset = new Vector3d();

}

package net.draverix.engine.util.math;

/**
 * An integer vector with value equality, so it can key maps and sets.
 */
public class Vector3i {

	public int x;
	public int y;
	public int z;

	public Vector3i(int x, int y, int z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof Vector3i)) {
			return false;
		}
		Vector3i v = (Vector3i) o;
		return this.x == v.x && this.y == v.y && this.z == v.z;
	}

	@Override
	public int hashCode()
	{
		return (this.x * 31 + this.y) * 31 + this.z;
	}

}

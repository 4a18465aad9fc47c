// Stand-in for Minecraft's Vec3i (intermediary class_2382): an integer position with value
// equality.
package net.minecraft;

public class class_2382 {

	private final int x;
	private final int y;
	private final int z;

	public class_2382(int x, int y, int z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public int method_10263()
	{
		return this.x;
	}

	public int method_10264()
	{
		return this.y;
	}

	public int method_10260()
	{
		return this.z;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof class_2382)) {
			return false;
		}
		class_2382 v = (class_2382) o;
		return this.x == v.x && this.y == v.y && this.z == v.z;
	}

	@Override
	public int hashCode()
	{
		return (this.y + this.z * 31) * 31 + this.x;
	}

}

// Stand-in for Minecraft's BlockPos (intermediary class_2338).
package net.minecraft;

public class class_2338 extends class_2382 {

	public class_2338(int x, int y, int z)
	{
		super(x, y, z);
	}

	/** The block holding the point (x, y, z). */
	public class_2338(double x, double y, double z)
	{
		super((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
	}

	private class_2338 add(int x, int y, int z)
	{
		return new class_2338(method_10263() + x, method_10264() + y, method_10260() + z);
	}

	/** up */
	public class_2338 method_10084()
	{
		return add(0, 1, 0);
	}

	/** down */
	public class_2338 method_10074()
	{
		return add(0, -1, 0);
	}

	/** north, towards -z */
	public class_2338 method_10095()
	{
		return add(0, 0, -1);
	}

	/** south, towards +z */
	public class_2338 method_10072()
	{
		return add(0, 0, 1);
	}

	/** east, towards +x */
	public class_2338 method_10078()
	{
		return add(1, 0, 0);
	}

	/** west, towards -x */
	public class_2338 method_10067()
	{
		return add(-1, 0, 0);
	}

}

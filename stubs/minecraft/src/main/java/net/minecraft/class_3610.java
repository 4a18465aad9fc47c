// Stand-in for Minecraft's FluidState (intermediary class_3610). The stand-in world holds only
// still source fluid, so the flow is always zero.
package net.minecraft;

public class class_3610 {

	private final float height;

	class_3610(float height)
	{
		this.height = height;
	}

	/** Surface height inside the block, 0 to 1. */
	public float method_20785()
	{
		return this.height;
	}

	/** Flow direction at pos. */
	public class_243 method_15758(class_1922 world, class_2338 pos)
	{
		return new class_243(0.0, 0.0, 0.0);
	}

}

// Stand-in for Minecraft's BlockState (intermediary class_2680).
package net.minecraft;

public class class_2680 {

	private final class_2248 block;
	private final class_265 shape;
	private final boolean opaque;
	private final class_3610 fluid;

	class_2680(class_2248 block, class_265 shape, boolean opaque, class_3610 fluid)
	{
		this.block = block;
		this.shape = shape;
		this.opaque = opaque;
		this.fluid = fluid;
	}

	/** The block kind. */
	public class_2248 method_26204()
	{
		return this.block;
	}

	/** The fluid held by this state. */
	public class_3610 method_26227()
	{
		return this.fluid;
	}

	/** The collision shape at pos. */
	public class_265 method_26220(class_1922 world, class_2338 pos)
	{
		return this.shape;
	}

	/** Whether the state is opaque. */
	public boolean method_26225()
	{
		return this.opaque;
	}

}

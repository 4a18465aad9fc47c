// Stand-in for Minecraft's Block (intermediary class_2248): a block kind with its one state.
package net.minecraft;

public class class_2248 {

	private final class_2680 defaultState;

	/**
	 * shape: the collision shape of the block; opaque: whether it hides its neighbours;
	 * fluidHeight: the surface height of the fluid it holds, 0 for none.
	 */
	public class_2248(class_265 shape, boolean opaque, float fluidHeight)
	{
		this.defaultState = new class_2680(this, shape, opaque, new class_3610(fluidHeight));
	}

	/** The block's default state. */
	public class_2680 method_9564()
	{
		return this.defaultState;
	}

}

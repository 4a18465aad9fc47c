// Stand-in for Minecraft's ClientPlayerEntity (intermediary class_746): a player at a position.
package net.minecraft;

public class class_746 {

	private final class_243 pos;

	public class_746(class_243 pos)
	{
		this.pos = pos;
	}

	/** The entity's position. */
	public class_243 method_19538()
	{
		return this.pos;
	}

}

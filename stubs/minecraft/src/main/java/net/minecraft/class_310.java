// Stand-in for Minecraft's MinecraftClient (intermediary class_310): the client singleton with
// its player, which the host sets.
package net.minecraft;

public class class_310 {

	private static final class_310 INSTANCE = new class_310();

	/** The client player, null when none is in a world. */
	public class_746 field_1724;

	public static class_310 method_1551()
	{
		return INSTANCE;
	}

}

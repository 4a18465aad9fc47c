// Stand-in for Minecraft's RenderPhase (intermediary class_4668); only its nested texture phase
// is named, as a field type.
package net.minecraft;

public class class_4668 {

	/** Stand-in for RenderPhase.Texture (intermediary class_4668.class_4683). */
	public static class class_4683 {
	}

}

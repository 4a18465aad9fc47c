// Stand-in for Minecraft's Blocks registry (intermediary class_2246): the few block kinds the
// mod and its example use.
package net.minecraft;

public class class_2246 {

	/** Air. */
	public static final class_2248 field_10124 = new class_2248(class_265.EMPTY, false, 0.0f);
	/** Stone, a full solid cube. */
	public static final class_2248 field_10340 = new class_2248(class_265.FULL_CUBE, true, 0.0f);
	/** Water, a still source block. */
	public static final class_2248 field_10382 = new class_2248(class_265.EMPTY, false, 8.0f / 9.0f);
	/** Lava, a still source block. */
	public static final class_2248 field_10164 = new class_2248(class_265.EMPTY, false, 8.0f / 9.0f);
	/** A single snow layer, 2/16 high. */
	public static final class_2248 field_10477 = new class_2248(new class_265(new class_238(0.0, 0.0, 0.0, 1.0, 0.125, 1.0)), false, 0.0f);

}

// Stand-in for Minecraft's VoxelShape (intermediary class_265): a list of boxes in block space.
package net.minecraft;

import java.util.Arrays;
import java.util.List;

public class class_265 {

	public static final class_265 EMPTY = new class_265();
	public static final class_265 FULL_CUBE = new class_265(new class_238(0.0, 0.0, 0.0, 1.0, 1.0, 1.0));

	private final List<class_238> boxes;

	public class_265(class_238... boxes)
	{
		this.boxes = Arrays.asList(boxes);
	}

	/** Whether the shape holds no box. */
	public boolean method_1110()
	{
		return this.boxes.isEmpty();
	}

	/** The boxes of the shape. */
	public List<class_238> method_1090()
	{
		return this.boxes;
	}

}

// Stand-in for Minecraft's World (intermediary class_1937): a map of block states that its
// owner fills; every other position is air.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1937 implements class_1922 {

	private final Map<class_2338, class_2680> blocks = new HashMap<class_2338, class_2680>();

	/** Sets the block at pos; filling the world is the host's part. */
	public void setBlockState(class_2338 pos, class_2680 state)
	{
		this.blocks.put(new class_2338(pos.method_10263(), pos.method_10264(), pos.method_10260()), state);
	}

	@Override
	public class_2680 method_8320(class_2338 pos)
	{
		class_2680 state = this.blocks.get(pos);
		return state != null ? state : class_2246.field_10124.method_9564();
	}

	/** Whether pos lies inside the loaded world, here the build height 0..255. */
	public boolean method_8477(class_2338 pos)
	{
		return pos.method_10264() >= 0 && pos.method_10264() < 256;
	}

}

/*
 * Block of type Water, the only block kind here marked solid.
 */
package com.norlenex.borstal.blocks;

public class Water extends Block {

	public Water() {
		solid = true;
		type = BlockType.Water;
	}
}

/*
 * Block of type Fog with solid cleared, the same flags Ground uses.
 */
package com.norlenex.borstal.blocks;

public class Fog extends Block {

	public Fog() {
		type = BlockType.Fog;
		solid = false;
	}
}

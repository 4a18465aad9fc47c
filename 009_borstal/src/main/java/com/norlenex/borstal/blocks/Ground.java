package com.norlenex.borstal.blocks;

// basic walkable ground block
public class Ground extends Block {

	/**
	 * Sets the type and keeps the block not solid.
	 */
	public Ground() {
		type = BlockType.Ground;
		solid = false;
	}
}

package com.norlenex.borstal.blocks;

import com.norlenex.borstal.events.Event;
import com.norlenex.borstal.world.Place;
import com.norlenex.borstal.world.World;

/**
 * Base map cell. Position is held in block units, with SIZE 1.
 */
public abstract class Block {
	public static final int SIZE = 1;

	public World world;
	public BlockType type;

	public int x; // x position as a block
	public int y; // y position as a block
	// coasts, and corners
	// if next to water, it will be set
	// 0 = top (1), right (2), bottom (4), left (8)
	public byte bitmask;
	public boolean solid = false;
	public byte solidMask;

	public Place place; // the place this belongs to
	public Event event; // the current event

	/**
	 * Update and advanceTime do nothing here; subclasses override them.
	 */
	public void update(float delta) {};
	
	/**
	 * Position key; for example, x=3, y=4 gives "3,4;".
	 */
	public String getCode() {
		return this.x + "," + this.y + ";";
	}

	public void advanceTime(float hours) {};
}

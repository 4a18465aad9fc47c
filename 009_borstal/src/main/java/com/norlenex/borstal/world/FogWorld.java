/*
 * Covers the map with fog blocks that are cleared tile by tile as positions are discovered;
 * generate() and reset() both refill with fog and then recompute the bitmasks.
 */
package com.norlenex.borstal.world;

import com.norlenex.borstal.blocks.Block;
import com.norlenex.borstal.blocks.BlockType;
import com.norlenex.borstal.blocks.Water;
import com.norlenex.borstal.campaign.Campaign;

public class FogWorld extends World {

	public FogWorld(Campaign campaign) {
		super(campaign);
	}

	@Override
	public void generate() {
		
		fill(BlockType.Fog);
		
		calcBitmasks();
		
	}
	
	/**
	 * Float coordinates are truncated to a tile index and that tile is set to null.
	 */
	public void discover(float x, float y){
		set((int) x, (int) y, null, true);
	}
	
	public void reset(){
		fill(BlockType.Fog);
		calcBitmasks();
	}
	
	
	 @Override
	public byte calcBitmask(Block bl) {

		 if (bl == null) return 0;

		 // Bits are 1 top, 2 right, 4 bottom, 8 left, each set when that neighbour exists and is
		 // not water; fog above and to the left gives 9.
		 byte result = 0;

		 Block tmp = getTopNeighbor(bl);
		 if (tmp != null && !(tmp instanceof Water)){
			 result++;
		 }

		 tmp = getRightNeighbor(bl);
		 if (tmp != null && !(tmp instanceof Water)){
			 result += 2;
		 }

		 tmp = getBottomNeighbor(bl);
		 if (tmp != null && !(tmp instanceof Water)){
			 result += 4;
		 }

		 tmp = getLeftNeighbor(bl);
		 if (tmp != null && !(tmp instanceof Water)){
			 result += 8;
		 }

		 bl.bitmask = result;
		 return result;
	 }

}

/*
 * Builds and queries a WIDTH by HEIGHT grid of Block tiles for a campaign. generate fills the grid
 * with water and randomly seeds ground, favouring the centre and a middle band of rows. It then
 * cleans the map using each tile's bitmask of orthogonal land neighbours, forces a water border,
 * and flood-fills the land joined to the centre into mainland. initPlaces depends on that list,
 * since createPlace draws its blocks from mainland, coast or player-relative cells. Bitmasks are
 * cached on blocks and are refreshed only by calcBitmasks or by set with recalcBitmask true, so
 * code reading them after edits must refresh first.
 */
package com.norlenex.borstal.world;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.norlenex.borstal.blocks.Block;
import com.norlenex.borstal.blocks.BlockType;
import com.norlenex.borstal.blocks.Fog;
import com.norlenex.borstal.blocks.Ground;
import com.norlenex.borstal.blocks.Water;
import com.norlenex.borstal.campaign.Campaign;

public class World {
	
	public static enum TerrainType {
		Mainland, Coast, FoodBox, House, Forest, River;
	}
	
	/**
	 * Indexed [x][y], with y growing upward: the top neighbour is y+1.
	 */
	public Block[][] blocks;
	/**
	 * Land blocks 4-connected to the start block of calcMainland; randomMainland, randomCoast and
	 * isMainland read it, so it must be rebuilt after terrain changes.
	 */
	public Array<Block> mainland = new Array<Block>();
	
	/**
	 * Read once to size blocks and again by every bounds check, so they must not change while a
	 * World exists.
	 */
	public static int WIDTH = 30;
	public static int HEIGHT = 20;
	
	public Campaign campaign;
	
	public World(Campaign campaign) {
		this.campaign = campaign;
		
		blocks = new Block[WIDTH][HEIGHT];
		
		generate();
	}
	
	public void generate() {
		fill(BlockType.Water);
		// With a 30x20 grid, tmp1 starts at (15,0) and the centre is (15,10), so maxDst is 10.
		Vector2 tmp1 = new Vector2(WIDTH/2, 0);
		Vector2 center = new Vector2(WIDTH/2, HEIGHT/2);
		float maxDst = center.dst(tmp1);
		
		for (int x = 0; x < WIDTH; x++) {
			for (int y = 0; y < HEIGHT; y++) {
				tmp1.set(x, y);
				
				// prob is 0 at the centre, 1 at (15,0) and about 1.8 at corner (0,0), whose
				// distance is sqrt(225+100), about 18.03.
				float prob = tmp1.dst(center) / maxDst;
				// The band is re-rolled per cell (minY 4..7, maxY 14..17, bounds inclusive), which
				// gives the land a ragged top and bottom edge.
				int minY = MathUtils.random(HEIGHT/4-1, HEIGHT/4+2);
				int maxY = MathUtils.random(3*HEIGHT/4-1, 3*HEIGHT/4+2);
				
				if (y >= minY && y <= maxY) {
					prob -= 0.4f; 
				}
				
				// rand lies in [0.5,1], so prob below 0.5 always gives ground and prob of 1 or
				// more always gives water. For example, (5,10) has prob 1.0, inside the band 0.6,
				// giving ground with chance 0.4/0.5 = 0.8.
				float rand = MathUtils.random(0.5f, 1.0f);
				Block bl;
				if (rand > prob) {
					bl = new Ground();
				} else {
					bl = new Water();
				}
				set(x, y, bl);
			}
		}
		// The cleanup below reads these masks; its set calls do not refresh them, so every
		// decision in that pass uses this snapshot.
		calcBitmasks();
		
		for (int x = 0; x < WIDTH; x++) {
			for (int y = 0; y < HEIGHT; y++) {
				// The two side columns, the top row and the bottom three rows become water.
				// Inside, mask 0 (no orthogonal land) drops isolated land, and a mask of exactly
				// 15 fills a cell enclosed on all four sides with ground.
				if (x == 0 || y <= 2 || x == WIDTH-1 || y == HEIGHT-1) {
					set(x, y, new Water());
				} else {
					Block bl = get(x, y);
					if (bl.bitmask == 0) {
						set(x, y, new Water());
					} else if (bl.bitmask == 15) {
						set(x, y, new Ground());
					}
					
				}
			}
		}
		calcBitmasks();
		
		// The new border can leave land with no land neighbour, so those cells are removed once
		// more.
		for (int x = 0; x < WIDTH; x++) {
			for (int y = 0; y < HEIGHT; y++) {
				Block bl = get(x, y);
				if (bl.bitmask == 0) {
					set(x, y, new Water());
				}
			}
		}
		calcBitmasks();
		calcMainland();
	}
	
	/**
	 * Runs the same steps as generate and yields the same kind of map.
	 */
	public void generateMts() {
		fill(BlockType.Water);
		Vector2 tmp1 = new Vector2(WIDTH/2, 0);
		Vector2 center = new Vector2(WIDTH/2, HEIGHT/2);
		float maxDst = center.dst(tmp1);
		
		for (int x = 0; x < WIDTH; x++) {
			for (int y = 0; y < HEIGHT; y++) {
				tmp1.set(x, y);
				
				float prob = tmp1.dst(center) / maxDst;
				int minY = MathUtils.random(HEIGHT/4-1, HEIGHT/4+2);
				int maxY = MathUtils.random(3*HEIGHT/4-1, 3*HEIGHT/4+2);
				
				if (y >= minY && y <= maxY) {
					prob -= 0.4f; 
				}
				
				float rand = MathUtils.random(0.5f, 1.0f);
				Block bl;
				if (rand > prob) {
					bl = new Ground();
				} else {
					bl = new Water();
				}
				set(x, y, bl);
			}
		}
		calcBitmasks();
		
		for (int x = 0; x < WIDTH; x++) {
			for (int y = 0; y < HEIGHT; y++) {
				if (x == 0 || y <= 2 || x == WIDTH-1 || y == HEIGHT-1) {
					set(x, y, new Water());
				} else {
					Block bl = get(x, y);
					if (bl.bitmask == 0) {
						set(x, y, new Water());
					} else if (bl.bitmask == 15) {
						set(x, y, new Ground());
					}
					
				}
			}
		}
		calcBitmasks();
		
		for (int x = 0; x < WIDTH; x++) {
			for (int y = 0; y < HEIGHT; y++) {
				Block bl = get(x, y);
				if (bl.bitmask == 0) {
					set(x, y, new Water());
				}
			}
		}
		calcBitmasks();
		calcMainland();
	}
	
	public void initPlaces() {
		for (String plid : campaign.places.keys()) {
			Campaign.PlaceDef pl = campaign.places.get(plid);
			
			// Both bounds are inclusive; each copy goes through createPlace, so mainland must
			// already be built.
			int num = MathUtils.random(pl.minCount, pl.maxCount);
			for (int i = 0; i < num; i++) {
				createPlace(pl.location, plid);
			}
		}
	}
	
	public void createPlace(String location, String placeId) {
		Block bl = null;
		// Each loop redraws until a block has no place, so at least one free block of that kind
		// must exist.
		if (location.equals("random")) {
			for (bl = randomMainland(false); bl.place != null; bl = randomMainland());
		} else if (location.equals("mainland")) {
			for (bl = randomMainland(true); bl.place != null; bl = randomMainland(true));
		} else if (location.equals("coast")) {
			for (bl = randomCoast(); bl.place != null; bl = randomCoast());
		} else if (location.equals("player")) {
			// Uses the player's cell even if it already holds a place. Off-grid positions give
			// null, and then nothing is created.
			bl = get(campaign.player.pos.x, campaign.player.pos.y);
		} else if (location.equals("far_from_player")) {
			float dist = 0;
			Vector2 pos = new Vector2();
			// Threshold is (30+20)/4 = 12.5 tiles. Occupied draws leave dist unchanged and are
			// redrawn.
			while (dist < (WIDTH+HEIGHT)/4f) {
				bl = randomMainland(true);
				if (bl.place != null) continue;
				pos.x = bl.x; pos.y = bl.y;
				dist = pos.dst(campaign.player.pos);
			}
		}
		
		// An unknown location string leaves bl null, so no place is made.
		if (bl != null) {
			bl.place = campaign.placeManager.create(placeId);
		}
	}
	
	public Block get(float x, float y) {
		// Casting truncates toward zero, so -0.5 maps to column 0 rather than to null.
		return get((int)x, (int)y);
	}
	
	public Block get(int x, int y) {
		if (x < 0 || x >= WIDTH) return null;
		if (y < 0 || y >= HEIGHT) return null;
		
		return blocks[x][y];
	}
	
	public void set(int x, int y, Block bl, boolean recalcBitmask) {
		if (x < 0 || x >= WIDTH) return;
		if (y < 0 || y >= HEIGHT) return;
		
		// Out-of-range coordinates are silently ignored, and a null block is replaced by Water.
		if (bl == null) {
			bl = new Water();
		}
			
		blocks[x][y] = bl;
		if (bl != null) {
			// Neighbour lookups use these stored coordinates, so blocks must be placed through
			// set.
			bl.x = x;
			bl.y = y;
			bl.world = this;
		}
		
		// Refreshes this block and the eight around it, whose masks may count this cell.
		if (recalcBitmask) {
			calcBitmask(bl);
			calcBitmask(get(x-1, y-1));
			calcBitmask(get(x  , y-1));
			calcBitmask(get(x+1, y-1));
			calcBitmask(get(x-1, y  ));
			calcBitmask(get(x+1, y  ));
			calcBitmask(get(x-1, y+1));
			calcBitmask(get(x  , y+1));
			calcBitmask(get(x+1, y+1));
		}
	}
	
	public void set(int x, int y, Block bl) {
		set(x, y, bl, false);
	}
	
	public boolean isWalkable(float x, float y) {
		Block bl = get(x, y);
		// Off-grid cells and Water are not walkable; any other type, Fog included, is.
		if (bl == null || bl.type == BlockType.Water) {
			return false;
		}
		
		return true;
	}
	
	public void clear() {
		for (int i = 0; i < WIDTH; i++) {
			for (int j = 0; j < HEIGHT; j++) {
				// Leaves every cell null, so get then returns null even in range.
				blocks[i][j] = null;
			}
		}
	}
	
	public void fill(BlockType type) {
		for (int i = 0; i < WIDTH; i++) {
			for (int j = 0; j < HEIGHT; j++) {
				switch (type) {
					case Ground:
						set(i, j, new Ground());
						break;
					case Water:
						set(i, j, new Water());
						break;
					case Fog:
						set(i, j, new Fog());
						break;
					// Only Ground, Water and Fog are filled; any other type leaves cells
					// unchanged.
					default:
						break;
				
				}
			}
		}
		
	}
	
	/**
	 * Each neighbour getter returns null at the grid edge or for a null block.
	 */
	public Block getLeftNeighbor(final Block bl) {
		if (bl == null) return null;
		
		if (bl.x > 0) {
			return blocks[bl.x-1][bl.y];
		}
		return null;
	}
	
	public Block getRightNeighbor(final Block bl) {
		if (bl == null) return null;
		
		if (bl.x < WIDTH-1) {
			return blocks[bl.x+1][bl.y];
		}
		return null;
	}
	
	public Block getTopNeighbor(final Block bl) {
		if (bl == null) return null;
		
		if (bl.y < HEIGHT-1) {
			return blocks[bl.x][bl.y+1];
		}
		return null;
	}
	
	public Block getBottomNeighbor(final Block bl) {
		if (bl == null) return null;
		
		if (bl.y > 0) {
			return blocks[bl.x][bl.y-1];
		}
		return null;
	}
	
	public Block getTopLeftNeighbor(final Block bl) {
		if (bl == null) return null;
		
		if (bl.x > 0 && bl.y < HEIGHT-1) {
			return blocks[bl.x-1][bl.y+1];
		}
		
		return null;
	}
	
	public Block getTopRightNeighbor(final Block bl) {
		if (bl == null) return null;
		
		if (bl.x < WIDTH-1 && bl.y < HEIGHT-1) {
			return blocks[bl.x+1][bl.y+1];
		}
		
		return null;
	}
	
	public Block getBottomLeftNeighbor(final Block bl) {
		if (bl == null) return null;
		
		if (bl.x > 0 && bl.y > 0) {
			return blocks[bl.x-1][bl.y-1];
		}
		
		return null;
	}
	
	public Block getBottomRightNeighbor(final Block bl) {
		if (bl == null) return null;
		
		if (bl.x < WIDTH-1 && bl.y > 0) {
			return blocks[bl.x+1][bl.y-1];
		}
		
		return null;
	}
	
	public byte calcBitmask(final Block bl) {
		if (bl == null) return 0;
		
		byte result = 0;
		
		Block tmp;
		// non-water neighbours: top = 1, right = 2, bottom = 4, left = 8;
		// a fully surrounded block gets a random variant 15..17
		
		tmp = getTopNeighbor(bl);
		// Only Water counts as water here: Fog counts as land and off-grid counts as water. For
		// example, land above and to the left gives 1+8 = 9.
		if (tmp != null && !(tmp instanceof Water)) {
			result += 1;
		}
		
		tmp = getRightNeighbor(bl);
		if (tmp != null && !(tmp instanceof Water)) {
			result += 2;
		}
		
		tmp = getBottomNeighbor(bl);
		if (tmp != null && !(tmp instanceof Water)) {
			result += 4;
		}
		
		tmp = getLeftNeighbor(bl);
		if (tmp != null && !(tmp instanceof Water)) {
			result += 8;
		}
		
		if (result == 15) {
			result += MathUtils.random(0, 2);
		}
		
		bl.bitmask = result;
		return result;
	}
	
	public void calcBitmasks() {
		for (int x = 0; x < WIDTH; x++) {
			for (int y = 0; y < HEIGHT; y++) {
				calcBitmask(blocks[x][y]);
			}
		}
	}
	
	public void calcMainland() {
		mainland.clear();
		Block center = get(WIDTH/2, HEIGHT/2);
		
		int i = 0;
		// The scan moves right along the centre row (x = 15, 16, ...) until it finds a non-water
		// block.
		while (center.type == BlockType.Water) {
			i--;
			center = get(WIDTH/2 - i, HEIGHT/2);
		}
		
		
		addToMainLand(center);
	}
	
	protected void addToMainLand(final Block bl) {
		// The identity check in contains stops revisits; the recursion depth can reach the number
		// of land blocks.
		if (bl == null || bl.type == BlockType.Water || mainland.contains(bl, true)) return;
		
		mainland.add(bl);
		
		addToMainLand(getTopNeighbor(bl));
		addToMainLand(getBottomNeighbor(bl));
		addToMainLand(getLeftNeighbor(bl));
		addToMainLand(getRightNeighbor(bl));
	}
	
	public boolean isMainland(int x, int y) {
		// A linear scan matching stored coordinates.
		for (int i = 0; i < mainland.size; i++) {
			Block bl = mainland.get(i);
			if (bl.x == x && bl.y == y) {
				return true;
			}
		}
		
		return false;
	}
	
	public boolean isMainland(float x, float y) {
		return isMainland((int)x, (int)y);
	}
	
	public Block randomMainland() {
		return randomMainland(false);
	}
	
	public Block randomMainland(boolean noCoasts) {
		// The index runs over 0..size-1 inclusive; noCoasts redraws until a block has land on all
		// four sides (mask 15 or above).
		Block bl = mainland.get(MathUtils.random(mainland.size-1));
		
		while (noCoasts && bl.bitmask < 15) {
			bl = mainland.get(MathUtils.random(mainland.size-1));
		}
		
		return bl;
	}
	
	public Block randomCoast() {
		int start = MathUtils.random(mainland.size-1);

		Block bl = mainland.get(start);
		
		int steps = 0;
		// Walks forward cyclically from a random start to the first mask below 15; if none is
		// found in size steps, the last block checked is returned.
		while (bl.bitmask >= 15 && steps < mainland.size) {
			steps++;
			start = (start + 1) % mainland.size;
			bl = mainland.get(start);
		}
		
		return bl;
	}
	
	public void advanceTime(float hours) {
		campaign.advanceTime(hours);
	}
	
	public void setPlace(float x, float y, Place place) {
		Block bl = get(x, y);
		// Off-grid positions are ignored; any existing place is overwritten, and null clears it.
		if (bl != null) {
			bl.place = place;
		}
	}
	
}

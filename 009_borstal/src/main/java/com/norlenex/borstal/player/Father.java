/*
 * Places a figure on a random non-coast mainland block at least (WIDTH + HEIGHT) / 4 from the
 * player.
 */
package com.norlenex.borstal.player;

import com.badlogic.gdx.math.Vector2;
import com.norlenex.borstal.blocks.Block;
import com.norlenex.borstal.screens.GameScreen;
import com.norlenex.borstal.world.World;

public class Father {

	public int remainingHours;
	public Vector2 pos = new Vector2();
	public GameScreen main;
	public World world;
	public Player player;

	public Father (GameScreen main) {
		this.main = main;
		this.world = main.world;
		this.player = main.player;
		calcStartPoint();
	}

	public void calcStartPoint () {
		float dist = 0;
		while (dist < (World.WIDTH + World.HEIGHT) / 4f) {
			Block bl = world.randomMainland();
			// Blocks with bitmask below 0xF are skipped and redrawn; the loop only ends once a
			// block far enough away is found.
			if (bl.bitmask < 0xF)
				continue;
			pos.x = bl.x;
			pos.y = bl.y;
			dist = pos.dst(player.pos);
		}
	}

}

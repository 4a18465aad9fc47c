/*
 * Ghost that, after the normal ghost update, sometimes spawns another ghost near itself, on the
 * side where the player stands.
 */
package com.zaldetec.caveexplorer.entities;

import com.badlogic.gdx.math.MathUtils;

public class FinalBoss extends Ghost
{	
	public FinalBoss(float x, float y)
	{
		super(x, y, 400f, "entities/final/", true);
	}
	
	@Override
	public void update(float dt, Player p, Ground g)
	{
		super.update(dt, p, g);
		
		// At a 0.9% chance per update, a 60 FPS game gets about one spawn every 1.9 seconds, and
		// none while the ground already holds 25 or more ghosts.
		if(MathUtils.randomBoolean(0.009f) && g.getGhosts().size < 25)
		{
			float x;
			
			// The spawn x is up to three widths left of the boss when the player is to its left,
			// otherwise one to four widths to its right.
			if(p.getX() < getBounds().x)
				x = MathUtils.random(getBounds().x - getBounds().width * 3, getBounds().x);
			else
				x = MathUtils.random(getBounds().x + getBounds().width, getBounds().x + getBounds().width * 4);
			
			float y = getBounds().y;
			
			String path;
			
			if(MathUtils.randomBoolean(0.75f))
				path = "entities/ghost/";
			else
				path = "entities/ghost1/";
			
			// The nested draws give weak ghosts 75%, boss ghosts 0.25% and strong ghosts 24.75% of
			// spawns.
			if(MathUtils.randomBoolean(0.75f))
				g.addGhost(new WeakGhost(x, y, path));
			else if(MathUtils.randomBoolean(0.01f))
				g.addGhost(new BossGhost(x, y));
			else
				g.addGhost(new StrongGhost(x, y, path));
		}
	}
}

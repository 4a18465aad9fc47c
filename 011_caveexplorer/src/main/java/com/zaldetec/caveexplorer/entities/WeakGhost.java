package com.zaldetec.caveexplorer.entities;

/**
 * Common ghost from entities/ghost/ or entities/ghost1/: 20 health, patrols and does not chase.
 */
public class WeakGhost extends Ghost
{
	public WeakGhost(float x, float y, String path)
	{
		super(x, y, 20f, path, false);
	}
}

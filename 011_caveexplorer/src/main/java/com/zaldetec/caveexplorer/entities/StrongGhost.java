package com.zaldetec.caveexplorer.entities;

/**
 * Tougher ghost with the same sprites as WeakGhost: 50 health, patrols and does not chase.
 */
public class StrongGhost extends Ghost
{
	public StrongGhost(float x, float y, String path)
	{
		super(x, y, 50f, path, false);
	}
}

/*
 * Ghost built with fixed arguments: 200f, the entities/boss/ folder and false.
 */
package com.zaldetec.caveexplorer.entities;

public class BossGhost extends Ghost
{
	public BossGhost(float x, float y)
	{
		super(x, y, 200f, "entities/boss/", false);
	}
}

package com.zaldetec.caveexplorer.entities;

/**
 * Healing pickup placed from the map's "health" layer. It is drawn and touched like OneUp.
 */
public class Health extends OneUp
{
	public Health(float x, float y)
	{
		super(x, y, "entities/health.png");
	}
}

/*
 * A 5x2 rectangle that moves 20 units left or right per update, depending on its direction, and is
 * drawn through the caller's ShapeRenderer.
 */
package com.zaldetec.caveexplorer.entities;

import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;

public class Bullet
{
	private Rectangle bounds;
	private Direction dir;
	private Vector2 vel;
	
	public Bullet(Direction dir, Vector2 spawn)
	{
		bounds = new Rectangle(spawn.x, spawn.y, 5, 2);
		
		this.dir = dir;
		
		if(this.dir == Direction.LEFT)
			vel = new Vector2(-20f, 0);
		else if(dir == Direction.RIGHT)
			vel = new Vector2(20f, 0);
	}
	
	/**
	 * Movement is per call and not scaled by frame time.
	 */
	public void update()
	{
		bounds.x += vel.x;
		bounds.y += vel.y;
	}
	
	public void draw(ShapeRenderer sr)
	{
		sr.rect(bounds.x, bounds.y, bounds.width, bounds.height);
	}
	
	public Rectangle getBounds() { return bounds; }
	
	/**
	 * Returns a new vector, so changing it does not move the bullet, unlike getBounds, which
	 * returns the live rectangle.
	 */
	public Vector2 getPos() { return new Vector2(bounds.x, bounds.y); }
	
	public boolean overlaps(Rectangle r) { return bounds.overlaps(r); }
}

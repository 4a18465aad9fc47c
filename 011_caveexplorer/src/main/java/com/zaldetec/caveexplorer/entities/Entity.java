/*
 * Abstract base for game objects. It holds a bounds rectangle and declares the init, update, draw,
 * debug and input hooks that subclasses fill in.
 */
package com.zaldetec.caveexplorer.entities;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.zaldetec.caveexplorer.MyCamera;
import com.zaldetec.caveexplorer.managers.Timer;

public abstract class Entity
{	
	protected Rectangle bounds;
	
	/**
	 * init runs inside the base constructor, before subclass field initializers and constructor
	 * bodies, so it must not rely on subclass fields set there.
	 */
	public Entity()
	{
		init();
	}
	
	public abstract void init();
	
	public abstract void update(float dt);
	
	public abstract void draw(float dt, SpriteBatch sb, Texture tex);
	
	public abstract void debug(float dt, ShapeRenderer sr);
	
	public abstract void handleInput();
	
	public Rectangle getBounds() { return bounds; }
	
	public abstract void update(float dt, BackgroundImage bgi, Timer t, MyCamera cam);
	
	/**
	 * No-op by default; only subclasses that need this overload override it.
	 */
	public void update(float dt, Timer t, MyCamera cam) { }
}

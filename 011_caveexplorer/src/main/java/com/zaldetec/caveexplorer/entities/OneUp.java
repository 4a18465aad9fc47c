package com.zaldetec.caveexplorer.entities;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;

/**
 * Extra-life pickup placed from the map's "1up" layer. The player takes it on contact.
 */
public class OneUp
{
	private Texture tex;
	
	private Rectangle bounds;
	
	public OneUp(float x, float y)
	{
		this(x, y, "entities/1up.png");
	}
	
	protected OneUp(float x, float y, String path)
	{
		tex = new Texture(path);
		bounds = new Rectangle(x, y, tex.getWidth(), tex.getHeight());
	}
	
	/** The caller must have begun sb. */
	public void draw(SpriteBatch sb)
	{
		sb.draw(tex, bounds.x, bounds.y);
	}
	
	/** The caller must have begun sr. */
	public void debug(ShapeRenderer sr)
	{
		sr.rect(bounds.x, bounds.y, bounds.width, bounds.height);
	}
	
	public boolean overlaps(Rectangle r) { return bounds.overlaps(r); }
}

/*
 * One line of credits text drawn in the tItems font, centred horizontally, with its height set by
 * the caller.
 */
package com.zaldetec.caveexplorer.entities;

import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.zaldetec.caveexplorer.Game;

public class CreditItem
{
	private String font = "tItems";
	
	private String text;
	
	private float x;
	private float y;
	
	public CreditItem(String s)
	{
		font = "tItems";
		
		text = s;
		
		// x is computed once from CENTER, so a later resize does not recentre the line.
		x = Game.CENTER.x - textWidth() * 0.5f;
	}
	
	public void draw(SpriteBatch sb)
	{
		Game.res.getFont(font).draw(sb, text, x, y);
	}
	
	public void setY(float y)
	{
		this.y = y;
	}
	
	public float textWidth()
	{
		return new GlyphLayout(Game.res.getFont(font), text).width;
	}
	
	/**
	 * Each call builds a new GlyphLayout and subtracts the given descent from its height.
	 */
	public float textHeight(float descent)
	{
		return new GlyphLayout(Game.res.getFont(font), text).height - descent;
	}
	
	public float getY() { return y; }
}

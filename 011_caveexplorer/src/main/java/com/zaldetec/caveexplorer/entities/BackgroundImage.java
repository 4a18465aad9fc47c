/*
 * Draws one texture in one of four modes fixed at construction. SET stretches it over a given
 * camera's view, PARALLAX scrolls a private camera with the player's velocity, FOREGROUND drifts a
 * private camera diagonally, and POSITION draws it at a fixed rectangle. The two scrolling modes
 * draw the texture as a 2x2 tile grid and wrap their camera so the view stays on the tiles. Tile
 * size w,h is the texture size raised to the screen size when smaller, and Game.SIZE and
 * Game.CENTER are read here, so Game.create must have set them.
 */
package com.zaldetec.caveexplorer.entities;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector2;
import com.zaldetec.caveexplorer.Game;
import com.zaldetec.caveexplorer.MyCamera;

public class BackgroundImage
{
	MyCamera bgiCam;
	MyCamera pCam;
	MyCamera fCam;
	
	Texture tex;
	float w;
	float h;
	
	float x;
	float y;
	float width;
	float height;
	
	Type type;
	
	public enum Type
	{
		SET, PARALLAX, FOREGROUND, POSITION;
	}
	
	public BackgroundImage(String path, Type type, Vector2 pos, Vector2 size)
	{
		tex = new Texture(path);
		
		this.type = type;
		
		// A 512x512 texture on an 800x600 screen gives w=800 and h=600, so each tile is stretched
		// to fill at least one screen.
		if(tex.getWidth() <= Game.SIZE.x)
			w = Game.SIZE.x;
		else
			w = tex.getWidth();
		
		if(tex.getHeight() <= Game.SIZE.y)
			h = Game.SIZE.y;
		else
			h = tex.getHeight();
		
		// If either vector is null, x, y, width and height stay 0, and POSITION mode draws at zero
		// size.
		if(pos != null && size != null)
		{
			x = pos.x;
			y = pos.y;
			width = size.x;
			height = size.y;
		}
		
		// Each camera starts at the origin, so translating by CENTER puts the screen's lower-left
		// corner at world (0,0).
		pCam = new MyCamera(Game.SIZE.x, Game.SIZE.y);
		pCam.translate(Game.CENTER);
		pCam.update();
		
		bgiCam = new MyCamera(Game.SIZE.x, Game.SIZE.y);
		bgiCam.translate(Game.CENTER);
		bgiCam.update();
		
		fCam = new MyCamera(Game.SIZE.x, Game.SIZE.y);
		fCam.translate(Game.CENTER);
		fCam.update();
	}
	
	/**
	 * SET and POSITION draw into the caller's batch without begin or end, so the batch must
	 * already be begun. PARALLAX and FOREGROUND call begin and end themselves, so the batch must
	 * not be begun for them.
	 */
	public void render(SpriteBatch sb, MyCamera cam, Player p)
	{
		if(type == Type.SET)
			renderSet(sb, cam);
		else if(type == Type.PARALLAX)
			renderParallax(sb, p);
		else if(type == Type.FOREGROUND)
			renderForeground(sb);
		else if(type == Type.POSITION)
			renderPosition(sb);
	}
	
	private void renderSet(SpriteBatch sb, MyCamera cam)
	{
		float x = cam.position.x - cam.viewportWidth * 0.5f;
		float y = cam.position.y - cam.viewportHeight * 0.5f;
		float width = cam.viewportWidth;
		float height = cam.viewportHeight;
	
		sb.draw(tex, x, y, width, height);
	}
	
	private void renderParallax(SpriteBatch sb, Player p)
	{
		// Horizontal scrolling follows only speeds of at least 1.5, scaled by 0.4. An xVel of 5
		// moves the camera by 2 per frame, and an xVel of 1 moves it by nothing.
		if(p.isCamMovingX() && Math.abs(p.getXVel()) >= 1.5f)
			pCam.position.x += (p.getXVel() * 0.4f);
		
		if(p.isCamMovingY())
			pCam.position.y += (p.getYVel() * 0.4f);
		
		// The camera is kept between CENTER and w+CENTER. With an 800-wide screen and w=800, x
		// stays in 400..1200, so the view spans at most 0..1600, inside the two tiles, and jumping
		// from 1200 back to 400 looks seamless because the tiles repeat.
		if(pCam.position.x < Game.CENTER.x)
			pCam.position.x = w + Game.CENTER.x;
		
		if(pCam.position.x > w + Game.CENTER.x)
			pCam.position.x = Game.CENTER.x;
		
		if(pCam.position.y < Game.CENTER.y)
			pCam.position.y = h + Game.CENTER.y;
		
		if(pCam.position.y > h + Game.CENTER.y)
			pCam.position.y = Game.CENTER.y;
		
		pCam.update();
		
		sb.begin();
		sb.setProjectionMatrix(pCam.combined);
		sb.draw(tex, 0, 0, w, h);
		sb.draw(tex, w, 0, w, h);
		sb.draw(tex, 0, h, w, h);
		sb.draw(tex, w, h, w, h);
		sb.end();
	}
	
	private void renderForeground(SpriteBatch sb)
	{
		// The drift is one unit right and one down per call and is not scaled by frame time, so
		// its speed follows the frame rate.
		fCam.position.x += 1;
		fCam.position.y -= 1;
		
		if(fCam.position.x < Game.CENTER.x)
			fCam.position.x = w + Game.CENTER.x;
		
		if(fCam.position.x > w + Game.CENTER.x)
			fCam.position.x = Game.CENTER.x;
		
		if(fCam.position.y < Game.CENTER.y)
			fCam.position.y = h + Game.CENTER.y;
		
		if(fCam.position.y > h + Game.CENTER.y)
			fCam.position.y = Game.CENTER.y;
		
		fCam.update();
		
		sb.begin();
		sb.setProjectionMatrix(fCam.combined);
		sb.draw(tex, 0, 0, w, h);
		sb.draw(tex, w, 0, w, h);
		sb.draw(tex, 0, h, w, h);
		sb.draw(tex, w, h, w, h);
		sb.end();
	}
	
	private void renderPosition(SpriteBatch sb)
	{
		sb.draw(tex, x, y, width, height);
	}
	
	public void resetPosition()
	{
		if(type == Type.PARALLAX)
		{
			pCam.position.set(Game.CENTER, 0);
			pCam.update();
		}
		else
			Game.log("Cannot reset postion of a non Parallax background");
	}
	
	/**
	 * The old texture is disposed before the new one replaces it, and w,h are recomputed from the
	 * new size. Only a parallax camera is recentred, while the foreground camera keeps its drift.
	 */
	public void changeImage(String path)
	{
		tex.dispose();
		
		tex = new Texture(path);
		
		if(tex.getWidth() <= Game.SIZE.x)
			w = Game.SIZE.x;
		else
			w = tex.getWidth();
		
		if(tex.getHeight() <= Game.SIZE.y)
			h = Game.SIZE.y;
		else
			h = tex.getHeight();
		
		if(type == Type.PARALLAX)
		{
			pCam.position.set(Game.CENTER, 0);
			pCam.update();
		}
	}
	
	/**
	 * All three cameras are recentred on the new size, but w and h keep the values computed from
	 * the old screen size.
	 */
	public void resize(Vector2 size)
	{
		bgiCam.resize(size, true);
		pCam.resize(size, true);
		fCam.resize(size, true);
	}

	/**
	 * This is the POSITION rectangle's width, not the tile width w.
	 */
	public float getWidth()
	{
		return width;
	}

	public void setWidth(float width)
	{
		this.width = width;
	}

	public float getHeight()
	{
		return height;
	}

	public void setHeight(float height)
	{
		this.height = height;
	}
}

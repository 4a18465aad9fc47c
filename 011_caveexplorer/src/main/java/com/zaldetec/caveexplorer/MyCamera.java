/*
 * Orthographic camera with helpers that test whether a point lies in its visible rectangle,
 * outline that rectangle, and resize the viewport. The visible rectangle is taken as position plus
 * or minus half the viewport on each axis.
 */
package com.zaldetec.caveexplorer;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;

public class MyCamera extends OrthographicCamera
{
	public MyCamera() { }
	
	public MyCamera(float viewportWidth, float viewportHeight)
	{
		super(viewportWidth, viewportHeight);
	}
	
	public MyCamera(Vector2 viewPort)
	{
		super(viewPort.x, viewPort.y);
	}
	
	/**
	 * The comparisons are strict, so points exactly on an edge count as outside. With position
	 * (400,300) and an 800x600 viewport, x must lie in (0,800) and y in (0,600), so (0,300)
	 * returns false.
	 */
	public boolean inView(Vector2 point)
	{
		float leftX = position.x - viewportWidth * 0.5f;
		float rightX = position.x + viewportWidth * 0.5f;
		float top = position.y + viewportHeight * 0.5f;
		float bottom = position.y - viewportHeight * 0.5f;
		
		if(point.x > leftX && point.x < rightX &&
				point.y < top && point.y > bottom)
			return true;
		else
			return false;
	}
	
	public boolean inView(float x, float y)
	{
		float leftX = position.x - viewportWidth * 0.5f;
		float rightX = position.x + viewportWidth * 0.5f;
		float top = position.y + viewportHeight * 0.5f;
		float bottom = position.y - viewportHeight * 0.5f;
		
		if(x > leftX && x < rightX &&
				y < top && y > bottom)
			return true;
		else
			return false;
	}
	
	/**
	 * The outline is projected with cam rather than this camera, so one camera's view can be drawn
	 * as seen through another.
	 */
	public void debug(ShapeRenderer sr, MyCamera cam)
	{
		sr.begin(ShapeRenderer.ShapeType.Line);
		sr.setColor(Color.WHITE);
		sr.setProjectionMatrix(cam.combined);
		sr.rect(position.x - viewportWidth * 0.5f, position.y - viewportHeight * 0.5f, viewportWidth, viewportHeight);
		sr.end();
	}
	
	/**
	 * The position moves to the centre of the new size only when center is true. update() must
	 * follow any change so that combined reflects it before the next draw.
	 */
	public void resize(Vector2 size, boolean center)
	{
		viewportHeight = size.y;
		viewportWidth = size.x;
		if(center)
			position.set(size.x * 0.5f, size.y * 0.5f, 0);
		
		update();
	}
}

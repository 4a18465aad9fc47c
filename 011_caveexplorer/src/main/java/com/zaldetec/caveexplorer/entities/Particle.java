/*
 * Each particle is a 2×2 square that flies from a spawn point in a random direction at a fixed
 * speed and is redrawn in a fresh random colour on every render call. Each instance owns a
 * countdown Timer built with 1 and COUNT_TO_ZERO that render advances by dt; callers can poll
 * isTimerCounting to learn its state.
 */
package com.zaldetec.caveexplorer.entities;

import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.zaldetec.caveexplorer.MyCamera;
import com.zaldetec.caveexplorer.managers.Timer;

public class Particle {

	private Vector2 vel;
	private float x,y;
	private Timer time;
	
	public Particle(Rectangle bounds) {
		vel = new Vector2();
		// PI2 is 2π radians, so any direction is possible. Speed 5 gives a velocity of
		// length 5.
		float angle = MathUtils.random(MathUtils.PI2);
		float speed = 5;
		vel.x = MathUtils.cos(angle)*speed;
		vel.y = MathUtils.sin(angle)*speed;
		// Spawns at the centre of bounds: for example, x 10 and width 20 give x 20.
		x = bounds.x + bounds.width*0.5f;
		y = bounds.y + bounds.height*0.5f;
		time = new Timer(1,Timer.TimerType.COUNT_TO_ZERO);
	}
	
	public Particle(float x, float y){
		vel = new Vector2();
		float angle = MathUtils.random(MathUtils.PI2);
		float speed = 5;
		vel.x = MathUtils.cos(angle)*speed;
		vel.y = MathUtils.sin(angle)*speed;
		this.x = x;
		this.y = y;
		time = new Timer(1,Timer.TimerType.COUNT_TO_ZERO);
	}
	
	public void render(float dt,ShapeRenderer sr, MyCamera cam){
		time.update(dt);
		// Velocity is added once per call without scaling by dt, so motion is 5 units per frame
		// regardless of frame time.
		x+=vel.x;
		y+=vel.y;
		sr.begin(ShapeRenderer.ShapeType.Filled);
		sr.setProjectionMatrix(cam.combined);
		// The colour is re-rolled on every call, so the particle flickers.
		sr.setColor(MathUtils.random(),MathUtils.random(),MathUtils.random(),1);
		sr.rect(x, y, 2, 2);
		sr.end();
	}
	
	public boolean isTimerCounting(){
		return time.isCounting();
	}
	
}

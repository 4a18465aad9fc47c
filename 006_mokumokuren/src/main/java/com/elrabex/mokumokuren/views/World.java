/*
 * Runs the game rules each frame: update spawns enemies on timers, drops any alive over 1.5
 * seconds as a miss, removes any whose box holds the touched point as a hit with a sound, and
 * shows the end screen with the score after more than ten misses. Input goes to an InputHandler
 * given this world.
 */
package com.elrabex.mokumokuren.views;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.elrabex.mokumokuren.MokumokurenGame;
import com.elrabex.mokumokuren.model.Mokumokuren;
import com.elrabex.mokumokuren.screens.EndScreen;

import java.util.Iterator;

public class World {
	private MokumokurenGame game;
	private WorldRenderer worldRenderer;
	private Array<Mokumokuren> enemies;
	private Mokumokuren current;
	private Iterator<Mokumokuren> iterator;
	private Vector2 touchedArea;
	
	private float timeAppear = 0; 
	private float timeTotal = 0;
	
	private int score = 0;
	private int missed = 0;
	private static Sound hit;
	
	public World(MokumokurenGame game) {
		this.game = game;
		Gdx.input.setInputProcessor(new InputHandler(this));
		
		enemies = new Array<Mokumokuren>();
		touchedArea = new Vector2();		
		// The sound is static and shared by all worlds, so a new world frees the previous one
		// before loading its own.
		if (hit != null) hit.dispose();
		hit = Gdx.audio.newSound(Gdx.files.internal("sounds/hit.ogg"));
	}
	
	public void update(float delta) {
		timeTotal += delta;
		updateMokumokuren(delta);
		
		iterator = enemies.iterator();
		while(iterator.hasNext()) {
			boolean removed = false;
			current = iterator.next();
			
			// An enemy created at 2.0 expires once timeTotal passes 3.5 and counts as missed.
			if(timeTotal - current.getCreationTime() > 1.5f) {
				iterator.remove();
				removed = true;
				missed++;
			}
			
			// The removed flag stops an already expired enemy from being removed again or scored.
			if (current.getBounds().contains(touchedArea) && !removed) {
				// Entfernt Mokumokuren
				iterator.remove();
				hit.play();
				score++;
			}
		}
		
		if(missed > 10) {
			game.setScreen(new EndScreen(score, game));
		} 
	}
	
	private void updateMokumokuren(float delta) {
		timeAppear += delta;
		// Spawn x lies in [75, width-75) and y in [30, height-30); an empty list gets an enemy at
		// once, plus one per half second.
		if(enemies.size == 0) addMokumokuren(new Mokumokuren(new Vector2((75 + (int) (Math.random() * (Gdx.graphics.getWidth() - 75 - 75))), 30 + (int) (Math.random() * (Gdx.graphics.getHeight() - 30 - 30))), timeTotal));
		if(timeAppear > 0.5f) {
			addMokumokuren(new Mokumokuren(new Vector2((75 + (int) (Math.random() * (Gdx.graphics.getWidth() - 75 - 75))), 30 + (int) (Math.random() * (Gdx.graphics.getHeight() - 30 - 30))), timeTotal));
			timeAppear = 0;
		}
	}
	
	public void setRenderer(WorldRenderer worldRenderer) {
		this.worldRenderer = worldRenderer;
	}
	
	public WorldRenderer getRenderer() {
		return worldRenderer;
	}

	public void setTouchedArea(Vector2 touchedArea) {
		this.touchedArea = touchedArea;
	}
	
	public void dispose() {

	}

	public int getScore() {
		return score;
	}

	public int getMissed() {
		return missed;
	}

	public Array<Mokumokuren> getMokumokuren() {
		return enemies;
	}
	
	public void addMokumokuren(Mokumokuren enemy) {
		enemies.add(enemy);
	}
}

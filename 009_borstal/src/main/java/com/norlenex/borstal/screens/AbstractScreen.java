/*
 * Base for every screen. It holds the game object, the shared asset manager, optional music, a
 * camera and a paused flag. Pause and resume keep the flag and the music in step, and dispose
 * releases the music. Subclasses supply the lifecycle steps, with create building the content and
 * update advancing it each frame.
 */
package com.norlenex.borstal.screens;

import com.badlogic.gdx.Screen;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.norlenex.borstal.Borstal;

public abstract class AbstractScreen implements Screen {
	public static int NO_POINTER = -1;

	public boolean paused = false;
	public Borstal main;
	public AssetManager am;
	public Music music;
	public OrthographicCamera camera;

	public AbstractScreen(final Borstal main) {
		this.main = main;
		// The asset manager comes from the static field on Borstal, not from the instance passed
		// in.
		this.am = Borstal.am;
	}

	public void dispose() {
		if (music != null) music.dispose();
	}
	
	public abstract void hide();

	public void pause() {
		paused = true;
		if (music != null) music.pause();
	}

	public abstract void render(float deltaTime);

	public abstract void resize(int width, int height);

	public void resume() {
		paused = false;
		if (music != null) music.play();
	}
	
	public abstract void show();

	public abstract void create();

	/**
	 * By default nothing is stored, so screens that take no input data need not override this.
	 */
	public void setData(Object data) {}
	
	public abstract void update(float deltaTime);

	public abstract boolean isDone();

	/**
	 * Null by default; subclasses may return an outcome object.
	 */
	public Object getResult() {
		return null;
	}
	
	public abstract int getId();
	
	public void setMusic(String mus) {

	}
}

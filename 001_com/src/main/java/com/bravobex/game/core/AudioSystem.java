/*
 * The audio device as the game sees it. libGDX opens and resumes the device itself; without a
 * sound card it goes on with a silent one, which this class records so the players can skip work.
 */
package com.bravobex.game.core;

import com.badlogic.gdx.Gdx;

/** Estado do dispositivo de audio. */
public final class AudioSystem {
	/** False when the backend has no audio. */
	public static boolean available;

	private AudioSystem () {
	}

	public static void init () {
		available = Gdx.audio != null;
	}

	/** After the app comes back to the front the device is there again (libGDX resumes it). */
	public static void resume () {
		init();
	}
}

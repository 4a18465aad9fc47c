/*
 * The game's sound player. Each sound id names a file gwm/Sound/<id>.wav that is loaded on first use
 * (or ahead of time with preload) and kept in a cache. play starts a sound at a volume and pan,
 * scaled by the player's volume; only maxVoices sounds are started per frame. waitUntilReady loads
 * queued sounds for a limited time per call, so loading can be spread over frames.
 */
package com.bravobex.game.data;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.ObjectMap;

/** Tocador de sons do jogo. */
public class SoundPlayer implements Disposable {
	public static final String FOLDER = "gwm/Sound/";
	/** Sounds started per frame at most. */
	public static int maxVoices = 12;
	/** Sounds kept loaded at most. */
	public static int cacheSize = 64;

	public float volume = 1f;

	private final ObjectMap<String, Sound> cache = new ObjectMap<>();
	private final Array<String> queue = new Array<>();
	private int voicesThisFrame;
	private final Vector3 tmp = new Vector3(), side = new Vector3();

	/** Plays a sound at full volume, centred. */
	public long playSound (String id) {
		return play(id, 1f, 0f);
	}

	/** Plays a sound; volume 0..1, pan -1..1. -1 when it could not play. */
	public long play (String id, float soundVolume, float pan) {
		if (voicesThisFrame >= maxVoices) return -1;
		Sound sound = load(id);
		if (sound == null) return -1;
		voicesThisFrame++;
		return sound.play(soundVolume * volume, 1f, pan);
	}

	public long play (String id) {
		return playSound(id);
	}

	/** Plays a sound at a point: quieter with distance, panned to its side of the camera. */
	public long playAt (String id, Vector3 at, Camera camera, float soundVolume) {
		float fade = 1f / (1f + camera.position.dst(at) * 0.08f);
		tmp.set(at).sub(camera.position).nor();
		float pan = tmp.dot(side.set(camera.direction).crs(camera.up).nor());
		return play(id, soundVolume * fade, MathUtils.clamp(pan, -1f, 1f));
	}

	/** Every sound id of the game, as listed in gwm/Sound/Sounds.txt (one id a line). */
	public Array<String> ids () {
		Array<String> ids = new Array<>();
		FileHandle list = Gdx.files.internal(FOLDER + "Sounds.txt");
		if (!list.exists()) return ids;
		for (String line : list.readString("UTF-8").split("\\R"))
			if (!line.trim().isEmpty()) ids.add(line.trim());
		return ids;
	}

	/** Queues sounds to load ahead of use. */
	public void preload (String... ids) {
		for (String id : ids)
			if (!cache.containsKey(id) && !queue.contains(id, false)) queue.add(id);
	}

	public boolean isLoading () {
		return queue.notEmpty();
	}

	/** Loads queued sounds for up to the given time; true when nothing is left to load. */
	public boolean waitUntilReady (long nanos) {
		long end = System.nanoTime() + nanos;
		while (queue.notEmpty() && System.nanoTime() < end) load(queue.removeIndex(0));
		return queue.isEmpty();
	}

	public void finishLoading () {
		while (queue.notEmpty()) load(queue.removeIndex(0));
	}

	/** Stops every sound that plays. */
	public void stopAll () {
		for (Sound sound : cache.values()) if (sound != null) sound.stop();
	}

	/** Called once per frame. */
	public void update () {
		voicesThisFrame = 0;
	}

	private Sound load (String id) {
		if (id == null || Gdx.audio == null) return null;
		Sound sound = cache.get(id);
		if (sound != null || cache.containsKey(id)) return sound;
		FileHandle file = Gdx.files.internal(FOLDER + id + ".wav");
		if (file.exists()) {
			try {
				sound = Gdx.audio.newSound(file);
			} catch (RuntimeException e) {
				Gdx.app.error("Som", "nao abriu " + file.path(), e);
			}
		}
		if (cache.size >= cacheSize) {
			for (Sound old : cache.values()) if (old != null) old.dispose();
			cache.clear();
		}
		cache.put(id, sound);
		return sound;
	}

	@Override
	public void dispose () {
		for (Sound sound : cache.values()) if (sound != null) sound.dispose();
		cache.clear();
		queue.clear();
	}
}

/*
 * Keeps sounds, music and fonts in three maps keyed by name. The load methods add entries from Gdx
 * internal files, and a key that is loaded again replaces its earlier entry. Getters return null
 * for unknown keys, as HashMap does, and removeAll disposes everything and empties the maps.
 */
package com.zaldetec.caveexplorer.managers;

import java.util.HashMap;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator.FreeTypeFontParameter;

/**
 * Sounds, music and fonts by key. Files are read from the internal folder given as dir.
 */
public class Content {
	
	private HashMap<String, Sound> sounds;
	private HashMap<String, Music> music;
	private HashMap<String, BitmapFont> fonts;
	
	public Content() {
		sounds = new HashMap<String, Sound>();
		music = new HashMap<String, Music>();
		fonts = new HashMap<String, BitmapFont>();
	}
	
	public void loadSound(String dir, String file, String key) {
		// The path is dir + "/" + file, e.g. sound/land.ogg.
		sounds.put(key, Gdx.audio.newSound(Gdx.files.internal(dir + "/" + file)));
	}
	
	public void loadMusic(String dir, String file, String key, boolean looping) {
		Music m = Gdx.audio.newMusic(Gdx.files.internal(dir + "/" + file));
		m.setLooping(looping);
		music.put(key, m);
	}
	
	/** Renders the TrueType font at the given pixel size and colour. */
	public void loadBitmapFont(String dir, String ttf, String key, int size, Color color) {
		FreeTypeFontGenerator gen = new FreeTypeFontGenerator(Gdx.files.internal(dir + "/" + ttf));
		FreeTypeFontParameter param = new FreeTypeFontParameter();
		param.size = size;
		param.color = color;
		fonts.put(key, gen.generateFont(param));
		// The generator is only needed to render the font, so it is disposed at once; the font it
		// made stays in the map.
		gen.dispose();
	}
	
	public void setVolumeAll(float vol) {
		// Only music follows this volume; sounds are given a volume each time they are played.
		for(Music m : music.values())
			m.setVolume(vol);
	}
	
	public BitmapFont getFont(String key) { return fonts.get(key); }
	public Sound getSound(String key) { return sounds.get(key); }
	public Music getMusic(String key) { return music.get(key); }
	
	public void stopMusic() {
		// Stops every track, so that one track can then be started on its own.
		for(Music m : music.values())
			m.stop();
	}
	
	public void removeAll() {
		// Each resource is disposed before the maps are cleared, so no map is left holding a freed
		// handle.
		for(Sound s : sounds.values()) s.dispose();
		for(Music m : music.values()) m.dispose();
		for(BitmapFont f : fonts.values()) f.dispose();
		sounds.clear();
		music.clear();
		fonts.clear();
	}
}

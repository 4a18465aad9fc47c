/*
 * Plays a randomly chosen sound from a pool on each call; the shorter overloads default pitch to
 * 1, pan to centre and, with no arguments, volume to the stored field.
 */
package com.norlenex.borstal.sound;

import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;

public class AudioSource {

	protected Array<Sound> sounds;
	protected Array<String> history;
	protected Sound current;
	
	protected float volume = 1f;
	protected boolean looping = false;
	
	public AudioSource(){
		
		sounds = new Array<Sound>(true, 10);
		
	}
	
	public void addSound(Sound snd){
		sounds.add(snd);
	}
	
	public void play(float vol, float pitch, float pan){
		
		// MathUtils.random(n) is inclusive, so the index spans 0 to size-1; at least one sound
		// must be added first.
		sounds.get(MathUtils.random(sounds.size-1)).play(vol, pitch, pan);
		
	}
	
	public void play(float vol, float pitch){
		play(vol, pitch, 0);
	}
	
	public void play(float vol){
		play(vol, 1f, 0);
	}
	
	public void play(){
		play(volume, 1f, 0);
	}
	
}

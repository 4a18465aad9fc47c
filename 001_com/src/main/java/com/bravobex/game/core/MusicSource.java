/*
 * Opens a music file for Gdx.audio.newMusic. The tracks are played as they are stored, so the file
 * is handed on unchanged.
 */
package com.bravobex.game.core;

import com.badlogic.gdx.files.FileHandle;

/** Fonte de uma faixa de musica. */
public final class MusicSource {
	private MusicSource () {
	}

	public static FileHandle open (FileHandle file, boolean streamed) {
		return file;
	}
}

/*
 * Callbacks a window invokes on iconify, focus changes, close requests and file drops.
 */
package com.badlogic.gdx.backends.lwjgl3;

public interface Lwjgl3WindowListener {
	void iconified();

	void deiconified();

	void focusLost();

	void focusGained();

	boolean closeRequested();

	void filesDropped(String[] files);
}

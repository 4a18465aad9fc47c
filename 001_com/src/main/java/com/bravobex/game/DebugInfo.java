/*
 * Debug facts about the running game: the label of the current screen, set by MainGame.setScreen.
 */
package com.bravobex.game;

/** Informacoes de depuracao. */
public final class DebugInfo {
	/** Simple name of the current screen, with a suffix while this machine hosts the room. */
	public static String screenLabel = "-";

	private DebugInfo () {
	}
}

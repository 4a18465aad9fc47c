/*
 * The touch-control layer of the match. The menus only need to know whether the game runs with touch
 * controls, which MainGame sets on phones and tablets.
 */
package com.bravobex.game.ui;

/** Controles de toque. */
public class GameConfig {
	/** True on phones and tablets: the match shows touch controls. */
	public static boolean isTouch;
}

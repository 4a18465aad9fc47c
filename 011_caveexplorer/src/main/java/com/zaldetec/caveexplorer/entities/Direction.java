/*
 * Horizontal facing. Bullet picks the sign of its velocity from it.
 */
package com.zaldetec.caveexplorer.entities;

public enum Direction
{
	LEFT,
	RIGHT;
}

/*
 * Terrain kinds; the Ground, Water and Fog constructors each set their own.
 */
package com.norlenex.borstal.blocks;

public enum BlockType {
	Ground, Water, Fog
}

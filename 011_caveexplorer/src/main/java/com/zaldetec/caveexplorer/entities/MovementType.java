/*
 * Declares two movement states, IDLE and JUMP, as plain enum constants.
 */
package com.zaldetec.caveexplorer.entities;

public enum MovementType {
	IDLE,
	JUMP;
}

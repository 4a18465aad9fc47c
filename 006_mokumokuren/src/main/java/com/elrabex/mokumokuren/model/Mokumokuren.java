/*
 * Holds one enemy: a fixed 75 by 30 hit box with its bottom-left corner at the given position,
 * plus the game time it appeared, which World uses to expire it.
 */
package com.elrabex.mokumokuren.model;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;

public class Mokumokuren {
	private Rectangle bounds = new Rectangle();
    private float creationTime;

    public Rectangle getBounds() {
        return bounds;
    }

    public void setBounds(Rectangle bounds) {
        this.bounds = bounds;
    }

    public float getCreationTime() {
        return creationTime;
    }

    /**
     * Konstruktor
     *
     * @param position Position
     */
    public Mokumokuren(Vector2 position, float creationTime) {
        bounds.x = position.x;
        bounds.y = position.y;
        // World's spawn margins of 75 and 30 match this size.
        bounds.width = 75;
        bounds.height = 30;
        this.creationTime = creationTime;
    }
}

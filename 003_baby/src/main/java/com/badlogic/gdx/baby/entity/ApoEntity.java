/*
 * Besides the fields it exposes, it gives subclasses a hook and a way to draw. init() resets the
 * entity, intersects() hit-tests a point against its box, and render() draws the image inside its
 * own begin and end on the screen's batch. think() does nothing here, so subclasses override it to
 * move.
 */
package com.badlogic.gdx.baby.entity;

import com.badlogic.gdx.baby.GameScreen;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * Base of every object on screen: position, start position, size, speed, an optional image and
 * the select/visible flags.
 */
public class ApoEntity {

	private TextureRegion iBackground;
	private float x, y, startX, startY;
	private float width, height;
	private float vecX, vecY;
	/**
	 * bVisible starts true, so a new entity draws; render skips entities that are hidden or have
	 * no image.
	 */
	private boolean bSelect, bVisible = true, bOpaque;

	/**
	 * The start position is the position at creation until setStartX or setStartY changes it;
	 * init() returns there.
	 */
	public ApoEntity(TextureRegion iBackground, float x, float y, float width, float height) {
		this.iBackground = iBackground;
		this.x = this.startX = x;
		this.y = this.startY = y;
		this.width = width;
		this.height = height;
	}

	/** Back to the start position, at rest. */
	public void init() {
		x = startX;
		y = startY;
		vecX = 0;
		// The velocity is cleared as well, so the entity starts at rest and not with its old
		// speed.
		vecY = 0;
	}

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public float getStartX() {
		return startX;
	}

	public void setStartX(float startX) {
		this.startX = startX;
	}

	public float getStartY() {
		return startY;
	}

	public void setStartY(float startY) {
		this.startY = startY;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	public float getVecX() {
		return vecX;
	}

	public void setVecX(float vecX) {
		this.vecX = vecX;
	}

	public float getVecY() {
		return vecY;
	}

	public void setVecY(float vecY) {
		this.vecY = vecY;
	}

	public boolean isBSelect() {
		return bSelect;
	}

	public void setBSelect(boolean bSelect) {
		this.bSelect = bSelect;
	}

	public boolean isBVisible() {
		return bVisible;
	}

	public void setBVisible(boolean bVisible) {
		this.bVisible = bVisible;
	}

	public boolean isBOpaque() {
		return bOpaque;
	}

	public void setBOpaque(boolean bOpaque) {
		this.bOpaque = bOpaque;
	}

	public TextureRegion getIBackground() {
		return iBackground;
	}

	/**
	 * The box is closed on its low edges and open on its high ones. Example: with x 10 and width
	 * 20, points from 10 up to just below 30 hit, and 30 does not.
	 */
	public boolean intersects(float x, float y) {
		return x >= this.x && x < this.x + width && y >= this.y && y < this.y + height;
	}

	public void think(int delta) {
	}

	public void render(GameScreen screen) {
		render(screen, 0, 0);
	}

	/**
	 * xMove and yMove shift only where the image is drawn, not the stored position. Because the
	 * method opens and closes the batch itself, it must not be called while that batch is already
	 * drawing.
	 */
	public void render(GameScreen screen, int xMove, int yMove) {
		if (bVisible && iBackground != null) {
			screen.spriteBatch.begin();
			screen.spriteBatch.enableBlending();
			screen.spriteBatch.draw(iBackground, x + xMove, y + yMove);
			screen.spriteBatch.end();
		}
	}
}

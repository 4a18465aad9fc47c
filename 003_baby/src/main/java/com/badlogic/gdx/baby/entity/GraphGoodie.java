package com.badlogic.gdx.baby.entity;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * A sweet of one of four types. value is its place in the collecting order (-1: any time), time
 * the milliseconds the baby must stay in it (-1: none). Round sweets fall and slide like the baby.
 */
public class GraphGoodie extends ApoEntity {

	private final int type;
	private int value;
	private int time;
	private final boolean round;
	private int curTime;
	private boolean collected;

	public GraphGoodie(TextureRegion image, int type, float x, float y, int value, int time, boolean round) {
		super(image, x, y, image == null ? 0 : image.getRegionWidth(), image == null ? 0 : image.getRegionHeight());
		this.type = type;
		this.value = value;
		this.time = time;
		this.round = round;
	}

	@Override
	public void init() {
		super.init();
		curTime = 0;
		collected = false;
	}

	public int getType() {
		return type;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public boolean isRound() {
		return round;
	}

	/** Milliseconds the baby has stayed in it so far. */
	public int getCurTime() {
		return curTime;
	}

	public void setCurTime(int curTime) {
		this.curTime = curTime;
	}

	public boolean isCollected() {
		return collected;
	}

	public void setCollected(boolean collected) {
		this.collected = collected;
	}
}

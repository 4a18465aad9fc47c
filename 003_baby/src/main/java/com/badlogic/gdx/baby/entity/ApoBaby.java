package com.badlogic.gdx.baby.entity;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * The baby that slides on the curve; its position is the centre of its image, in level units.
 */
public class ApoBaby extends ApoEntity {

	public ApoBaby(TextureRegion image, float x, float y) {
		super(image, x, y, image == null ? 0 : image.getRegionWidth(), image == null ? 0 : image.getRegionHeight());
	}
}

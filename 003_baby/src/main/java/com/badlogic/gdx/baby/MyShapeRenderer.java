/*
 * Extends ShapeRenderer with an outline arc whose segment count grows with the cube root of the
 * radius, and with rounded rectangles built from edge lines or strips plus four quarter-arcs at
 * the corners. The outline version uses the overridden arc; the filled version calls the parent's
 * arc explicitly.
 */
package com.badlogic.gdx.baby;

import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;

public class MyShapeRenderer extends ShapeRenderer {

	public MyShapeRenderer() {
		super();
	}

	@Override
	public void arc (float x, float y, float radius, float start, float degrees) {
		// Segments scale with sweep and the cube root of the radius: radius 8 over 90 degrees
		// gives 6*2*0.25 = 3, while a radius below about 0.3 at 90 degrees truncates to 0 and
		// throws.
		int segments = (int) (6 * (float) Math.cbrt(radius) * (degrees / 360));
		if (segments <= 0) throw new IllegalArgumentException("segments must be > 0.");
		float theta =  2 * MathUtils.PI * (degrees / 360) /  (segments);
		float cos = MathUtils.cos(theta);
		float sin = MathUtils.sin(theta);
		float cx = radius * MathUtils.cos(start * MathUtils.degreesToRadians);
		float cy = radius * MathUtils.sin(start * MathUtils.degreesToRadians);
		// Each step writes one line segment as two vertices, rotating (cx, cy) by theta with the
		// 2D rotation formula.
		for (int i = 0; i < segments; i++) {
			this.getRenderer().color(this.getColor());
			this.getRenderer().vertex(x + cx, y + cy, 0);
			float temp = cx;
			cx = cos * cx - sin * cy;
			cy = sin * temp + cos * cy;
			this.getRenderer().color(this.getColor());
			this.getRenderer().vertex(x + cx, y + cy, 0);
		}
	}

    public void roundedRectLine(float x, float y, float width, float height,float radius) {
        super.line(x + radius, y, x + width - 1 * radius, y);
        super.line(x + radius, y + height, x + width - 1 * radius, y + height);
        super.line(x, y + radius, x, y + height - radius);
        super.line(x + width, y + radius, x + width, y + height - radius);
        arc(x + radius, y + radius, radius, 180, 90);
        arc(x + width - radius, y + radius, radius, 270, 90);
        arc(x + width - radius, y + height - radius, radius, 0, 90);
        arc(x + radius, y + height - radius, radius, 90, 90);
    }

	/**
	 * Five rectangles cover the centre and the four edge strips; the parent's filled arcs close
	 * the corners.
	 */
	public void roundedRect(float x, float y, float width, float height,float radius) {
		super.rect(x + radius, y + radius, width - 2 * radius, height - 2 * radius);
		super.rect(x + radius, y, width - 2 * radius, radius);
		super.rect(x + width - radius, y + radius, radius, height - 2 * radius);
		super.rect(x + radius, y + height - radius, width - 2 * radius, radius);
		super.rect(x, y + radius, radius, height - 2 * radius);
		super.arc(x + radius, y + radius, radius, 180, 90);
		super.arc(x + width - radius, y + radius, radius, 270, 90);
		super.arc(x + width - radius, y + height - radius, radius, 0, 90);
		super.arc(x + radius, y + height - radius, radius, 90, 90);
	}

}

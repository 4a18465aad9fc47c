/*
 * Collects a curve's screen points in two parallel lists and packs them on setPolygon into one
 * interleaved array. reset clears only the lists, so the last packed array stays until the next
 * setPolygon.
 */
package com.badlogic.gdx.baby.entity;

import java.util.ArrayList;

/**
 * Screen points of a curve, collected with addPoint and turned into an x,y array by setPolygon.
 */
public class Polygon {

	private final ArrayList<Float> xValues = new ArrayList<Float>();
	private final ArrayList<Float> yValues = new ArrayList<Float>();
	private float[] polygon = new float[0];

	public void reset() {
		xValues.clear();
		yValues.clear();
	}

	public void addPoint(float x, float y) {
		xValues.add(x);
		yValues.add(y);
	}

	public void setPolygon() {
		// The layout is x0,y0,x1,y1 and so on, so two points give a length of 4.
		float[] p = new float[xValues.size() * 2];
		for (int i = 0; i < xValues.size(); i++) {
			p[i * 2] = xValues.get(i);
			p[i * 2 + 1] = yValues.get(i);
		}
		polygon = p;
	}

	public float[] getPolygon() {
		return polygon;
	}

	public ArrayList<Float> getxValues() {
		return xValues;
	}

	public ArrayList<Float> getyValues() {
		return yValues;
	}
}

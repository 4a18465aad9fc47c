/*
 * Scrolls the items of a host widget vertically. Items are already children of the host; add only
 * registers each one with its place in the unscrolled list. update moves the list by the drag or
 * the remaining inertia, keeps the scroll between the top and the last item, places every item at
 * its y minus the scroll, hides the ones outside the host and clips the rest to it.
 */
package com.bravobex.game.ui.widget;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.FloatArray;

/** Lista rolável (arrasto, roda e inércia) dentro de um widget. */
public class ListLayout {
	public float scroll, velocity;
	/** The host's rectangle, design units, y from the top. */
	public final Rectangle area = new Rectangle();

	private final Widget host;
	private final Array<Widget> items = new Array<>();
	/** x, y, height per item. */
	private final FloatArray places = new FloatArray();
	private boolean dragging;
	private float dragMoved;

	public ListLayout (Widget host, float initialScroll) {
		this.host = host;
		this.scroll = initialScroll;
		host.clip = true;
	}

	public void add (Widget item, float x, float y, float h) {
		items.add(item);
		places.add(x, y, h);
		item.setPosition(x, y - scroll);
	}

	/** Lowest scroll is 0; the highest shows the bottom of the last item. */
	private float maxScroll () {
		float bottom = 0;
		for (int i = 0; i < items.size; i++) bottom = Math.max(bottom, places.get(i * 3 + 1) + places.get(i * 3 + 2));
		return Math.max(0, bottom - host.height);
	}

	public void layout () {
		area.set(host.x, host.y, host.width, host.height);
		scroll = Math.max(0, Math.min(scroll, maxScroll()));
		for (int i = 0; i < items.size; i++) {
			float top = places.get(i * 3 + 1) - scroll;
			Widget item = items.get(i);
			item.setPosition(places.get(i * 3), top);
			item.visible = top + places.get(i * 3 + 2) > 0 && top < host.height;
		}
	}

	public void update (float delta) {
		if (!dragging && velocity != 0) {
			scroll += velocity * delta;
			// Inertia dies out in about half a second.
			velocity *= Math.max(0, 1 - 6 * delta);
			if (Math.abs(velocity) < 5) velocity = 0;
		}
		float before = scroll;
		layout();
		if (scroll != before) velocity = 0;
	}

	public void scrollBy (float amount) {
		scroll += amount;
		layout();
	}

	public void beginDrag () {
		dragging = true;
		velocity = 0;
		dragMoved = 0;
	}

	/** dy: pointer movement since the last call, y down (a drag downwards shows earlier items). */
	public void drag (float dy) {
		scroll -= dy;
		dragMoved = dy;
		layout();
	}

	public void endDrag () {
		dragging = false;
		// The last movement per frame becomes the fling speed (about 60 frames a second).
		velocity = -dragMoved * 60;
	}
}

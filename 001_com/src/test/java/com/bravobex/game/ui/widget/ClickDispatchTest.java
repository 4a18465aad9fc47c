package com.bravobex.game.ui.widget;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A click goes to the topmost visible, enabled widget with an onClick under the point. */
class ClickDispatchTest {
	@Test
	void topmostEnabledWidgetGetsTheClick () {
		Widget root = new Widget(new Template("Root"));
		root.width = 960;
		root.height = 540;
		Widget panel = root.addChild(new Widget(new Template("Panel").with("width", "400", "height", "300")));
		Widget under = panel.addChild(new Widget(new Template("Under").with("width", "200", "height", "100")));
		Widget over = panel.addChild(new Widget(new Template("Over").with("width", "100", "height", "100", "paddingX", "50")));
		int[] clicks = new int[3];
		panel.onClick = () -> clicks[0]++;
		under.onClick = () -> clicks[1]++;
		over.onClick = () -> clicks[2]++;
		root.layout();

		assertSame(over, root.hit(60, 10));
		assertSame(under, root.hit(10, 10));
		assertSame(panel, root.hit(10, 200));
		assertNull(root.hit(500, 10));
		over.enabled = false;
		assertSame(under, root.hit(60, 10));
		under.visible = false;
		assertSame(panel, root.hit(60, 10));
		// A hidden parent hides its children from clicks too.
		over.enabled = true;
		panel.visible = false;
		assertNull(root.hit(60, 10));
	}
}

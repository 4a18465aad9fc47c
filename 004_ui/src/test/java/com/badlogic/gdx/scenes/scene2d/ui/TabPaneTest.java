/*
 * Builds a TabPane with each constructor and checks that a missing skin style throws.
 */
package com.badlogic.gdx.scenes.scene2d.ui;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.badlogic.gdx.scenes.scene2d.ui.TabPane.TabPaneStyle;
import com.badlogic.gdx.utils.GdxRuntimeException;
import org.junit.jupiter.api.Test;

class TabPaneTest {
	@Test
	void createsEachWayAndRefusesAMissingSkinStyle () {
		Skin skin = new Skin();
		skin.add("default", new TabPaneStyle());
		skin.add("tabs", new TabPaneStyle());
		new TabPane();
		new TabPane(new TabPaneStyle());
		new TabPane(skin);
		new TabPane(skin, "tabs");

		assertThrows(GdxRuntimeException.class, () -> new TabPane(skin, "missing"));
		// An empty skin fails too, since the one-argument constructor looks up the "default"
		// style.
		assertThrows(GdxRuntimeException.class, () -> new TabPane(new Skin()));
	}
}

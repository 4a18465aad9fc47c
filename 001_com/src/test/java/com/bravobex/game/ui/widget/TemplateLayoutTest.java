package com.bravobex.game.ui.widget;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Templates of gwm/Config/UI.xml found by "Group/Name", instantiated and laid out. */
class TemplateLayoutTest {
	@BeforeAll
	static void headless () {
		if (Gdx.app == null) new HeadlessApplication(new ApplicationAdapter() {});
	}

	@Test
	void lookupAndLayout () {
		UiConfig config = new UiConfig(Gdx.files.internal("gwm/Config/UI.xml"));
		assertNull(config.get("MessageBox/Nothing"));
		Template popup = config.get("MessageBox/Popup");
		assertEquals("MessageBox/Popup", popup.name);

		Widget root = new Widget(new Template("Root"));
		root.width = 960;
		root.height = 540;
		Widget box = root.addChild(new Widget(popup));
		Widget ok = box.addChild(new Widget(config.get("MessageBox/OK")));
		Widget no = box.addChild(new Widget(config.get("MessageBox/NO")));
		box.setChildText("Message", "hello").child("Message").wrapText = true;
		root.layout();

		// Centred 520x250 panel; the OK button centred at its bottom, 20 above the edge.
		assertEquals((960 - 520) / 2f, box.x);
		assertEquals((540 - 250) / 2f, box.y);
		assertEquals(box.x + (520 - 160) / 2f, ok.x);
		assertEquals(box.y + 250 - 44 - 20, ok.y);
		// NO is shifted right of the centre by its padding; a width of -1 fills the parent.
		assertEquals(ok.x + 95, no.x);
		assertEquals(160, ok.child("BG").width);
		assertEquals("hello", box.child("Message").text);
		// A direct child is found before a deeper one of the same name.
		assertSame(ok, box.child("MessageBox/OK"));
		assertEquals("TXT_OK", box.child("Text").text);

		// setPosition replaces the padding; a right-aligned element keeps its distance to the right edge.
		ok.setPosition(10, 5);
		Widget right = root.addChild(new Widget(new Template("R").with("width", "100", "height", "10", "alignX", "Right", "paddingX", "48")));
		root.layout();
		assertEquals(box.x + (520 - 160) / 2f + 10, ok.x);
		assertEquals(box.y + 250 - 44 - 5, ok.y);
		assertEquals(960 - 48 - 100, right.x);

		// A copy made with with() leaves the shared template alone.
		Template wide = popup.withWidth(700);
		assertEquals(700, wide.width);
		assertEquals(520, config.get("MessageBox/Popup").width);
	}

	@Test
	void listScrollsAndHidesItemsOutside () {
		Widget root = new Widget(new Template("Root"));
		root.width = 960;
		root.height = 540;
		Widget host = root.addChild(new Widget(new Template("Host").with("width", "300", "height", "200", "paddingY", "100")));
		ListLayout list = new ListLayout(host, 0);
		for (int i = 0; i < 5; i++) list.add(host.addChild(new Widget(new Template("Item").with("width", "300", "height", "90"))), 0, i * 100, 90);
		root.layout();
		list.update(0);
		root.layout();
		assertTrue(host.children.get(1).visible);
		assertFalse(host.children.get(2).visible);
		list.beginDrag();
		list.drag(-150);
		list.endDrag();
		list.update(0);
		root.layout();
		assertEquals(150, list.scroll);
		assertEquals(100 + 200 - 150, host.children.get(2).y);
		assertFalse(host.children.get(0).visible);
		// The scroll stops at the bottom of the last item.
		list.scrollBy(10000);
		assertEquals(500 - 10 - 200, list.scroll);
	}
}

package com.bravobex.game.ui.widget;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The texts table gwm/Texts/Texts.xml read through Localizer in both languages. */
class LocalizerTest {
	@BeforeAll
	static void headless () {
		if (Gdx.app == null) new HeadlessApplication(new ApplicationAdapter() {});
	}

	@Test
	void tableInBothLanguages () {
		Localizer.load(Localizer.PORTUGUESE);
		assertEquals("SIM", Localizer.get("TXT_YES"));
		// An empty Portuguese cell falls back to English; the built-in table wins over the sheet.
		assertEquals("STATUS", Localizer.get("STATUS"));
		assertEquals("NÍVEL 3", Localizer.format("TXT_WEAPON_LEVEL", 3));
		assertEquals("YES", Localizer.getEnglish("TXT_YES"));
		assertEquals("TXT_NOT_IN_TABLE", Localizer.get("TXT_NOT_IN_TABLE"));

		Localizer.load(Localizer.ENGLISH);
		assertEquals("YES", Localizer.get("TXT_YES"));
		assertEquals("LEVEL 3", Localizer.format("TXT_WEAPON_LEVEL", 3));
		assertEquals("Online", Localizer.get("TXT_STATUS_ONLINE"));
	}
}

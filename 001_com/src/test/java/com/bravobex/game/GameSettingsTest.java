package com.bravobex.game;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.bravobex.game.net.AccountNetwork;
import com.bravobex.game.ui.CrosshairRenderer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;

import static org.junit.jupiter.api.Assertions.*;

/** Settings saved through Prefs come back on the next run; the account's copy applies on a fresh login only. */
class GameSettingsTest {
	/** The test's own preferences folder under the home folder, removed afterwards. */
	private static final String FOLDER = ".prefs-gwm-test/";

	@BeforeAll
	static void headless () {
		HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
		config.preferencesDirectory = FOLDER;
		new HeadlessApplication(new ApplicationAdapter() {}, config);
	}

	@AfterAll
	static void removePreferences () {
		File folder = new File(System.getProperty("user.home"), FOLDER);
		new File(folder, "gwm").delete();
		folder.delete();
	}

	@Test
	void settingsRoundTrip () {
		GameSettings.language = "pt";
		GameSettings.nick = "Ana";
		GameSettings.crosshairShape = 3;
		GameSettings.crosshairSize = 1.5f;
		GameSettings.crosshairDot = false;
		GameSettings.loadout[0][0] = 3;
		GameSettings.gearEquipped.add("Vest");
		GameSettings.save();
		String saved = GameSettings.currentState();

		GameSettings.language = "en";
		GameSettings.nick = "";
		GameSettings.crosshairShape = 0;
		GameSettings.crosshairDot = true;
		GameSettings.loadout[0][0] = 0;
		GameSettings.gearEquipped.clear();
		GameSettings.load();
		assertEquals("pt", GameSettings.language);
		assertEquals("Ana", GameSettings.nick);
		assertEquals(3, GameSettings.crosshairShape);
		assertEquals(1.5f, GameSettings.crosshairSize);
		assertFalse(GameSettings.crosshairDot);
		assertEquals(3, GameSettings.loadout[0][0]);
		assertTrue(GameSettings.gearEquipped.contains("Vest"));
		assertEquals(saved, GameSettings.currentState());

		// The account's stored state replaces the local one only on a fresh login.
		AccountNetwork.Profile profile = GameSettings.buildSyncMessage();
		GameSettings.nick = "Bia";
		GameSettings.crosshairShape = 5;
		assertFalse(GameSettings.applyProfile(profile, false));
		assertEquals(5, GameSettings.crosshairShape);
		assertTrue(GameSettings.applyProfile(profile, true));
		assertEquals(3, GameSettings.crosshairShape);
		assertEquals("Ana", GameSettings.nick);

		// A stored bag other than 0 or 1 is read as bag 0, and the loadout still answers.
		GameSettings.applyState("{\"selectedBag\":7}");
		assertEquals(3, GameSettings.currentLoadout().id);

		// DEFAULT restores the crosshair defaults, its red colour included.
		CrosshairRenderer.resetSettings();
		assertEquals(CrosshairRenderer.SHAPE_ORIGINAL, GameSettings.crosshairShape);
		assertEquals(CrosshairRenderer.DEFAULT_COLOR_INDEX, GameSettings.crosshairColor);
	}
}

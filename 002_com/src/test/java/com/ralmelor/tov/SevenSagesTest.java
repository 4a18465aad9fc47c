/*
 * Drives Settings, HomeScreen and MainMenuScreen through their key handlers on the headless
 * backend and checks what lands in the preference and slot files and in the Settings fields.
 * start() sets up the backend, a GL that returns zeros, a display mode and the shared assets once
 * for the class. freshFiles() runs before each test, so each test begins with no files and a
 * default Settings. The tests never call render, so only state and files are checked.
 */
package com.ralmelor.tov;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;

/** Settings files, the state HomeScreen starts from and the load menu, on the headless backend. */
class SevenSagesTest {
	/**
	 * Shared by every test; freshFiles() swaps in a new Settings each time while keeping the fonts
	 * and assets.
	 */
	static SevenSages game;

	@BeforeAll
	static void start() {
		// Creating the application fills Gdx.files and the other globals that Settings, Assets and
		// the fonts read.
		new HeadlessApplication(new ApplicationAdapter() {});
		// The headless backend has neither GL nor a display mode; textures need the one, Settings the other.
		Gdx.gl = Gdx.gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class[] {GL20.class},
				(p, m, a) -> m.getReturnType().isPrimitive() && m.getReturnType() != void.class
						? Array.get(Array.newInstance(m.getReturnType(), 1), 0) : null);
		Gdx.graphics = new MockGraphics() {
			@Override
			public DisplayMode getDisplayMode() {
				// This is the 1440x900 layout that HomeScreen clamps its positions to.
				return new DisplayMode(1440, 900, 60, 32) {};
			}
		};
		game = new SevenSages();
		// Every font field shares one BitmapFont, because no test draws text.
		game.font1 = game.font2 = game.font2grey = game.font2white = game.font2darkgrey = game.font2red =
				game.writing1 = game.writingbig = new BitmapFont(Gdx.files.internal("fonts/pixfont-export.fnt"));
		Assets.load();
		// Blocks until every queued asset is loaded, so HomeScreen's Assets.manager.get calls find
		// them.
		Assets.manager.finishLoading();
	}

	@BeforeEach
	void freshFiles() {
		// The slot files checked below live in this folder. listFiles returns null when it does
		// not exist yet, and the loop condition allows for that.
		File dir = new File(System.getenv("APPDATA"), "Seven Sages");
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			files[i].delete();
		}
		game.settings = new Settings();
	}

	@Test
	void preferencesAndKeysRoundTrip() {
		Settings s = game.settings;
		s.fullscreen = false;
		s.fullscreenOnOff = "OFF";
		s.musicVolume = 35;
		s.fxVolume = 60;
		s.timeStamp[2] = "1h 2m 3s";
		s.keyRun = Keys.SHIFT_LEFT;
		s.setSettings();

		Settings t = new Settings();
		t.getSettings();
		assertFalse(t.fullscreen);
		assertEquals("OFF", t.fullscreenOnOff);
		assertEquals(35, t.musicVolume);
		assertEquals(60, t.fxVolume);
		assertEquals("1h 2m 3s", t.timeStamp[2]);
		// A slot that was never saved keeps the label Empty after the round trip.
		assertEquals("Empty", t.timeStamp[0]);
		assertEquals(Keys.SHIFT_LEFT, t.keyRun);
		assertEquals(Keys.TAB, t.keyNotes);
	}

	@Test
	void newGameSavedFromMenuLoadsBackFromItsSlot() {
		game.settings.resetState();
		HomeScreen home = new HomeScreen(game);
		// resetState gives the new-game values, so these are the start position, the single note
		// page and one shelf entry.
		assertEquals(368, home.x);
		assertEquals(668, home.y);
		assertEquals(1, home.notesTotalPages);
		assertEquals(60, home.shelfContents[15][3]);

		// Write two pages of notes, light the lantern, move and let time pass.
		home.handler.keyDown(Keys.TAB);
		for (char c : "the seventh\nbook".toCharArray()) {
			home.handler.keyTyped(c);
		}
		// RIGHT on the only page opens a second, empty page, so 'x' goes onto page 2 and
		// notesCurrentPage is left at 2.
		home.handler.keyDown(Keys.RIGHT);
		home.handler.keyTyped('x');
		home.handler.keyDown(Keys.TAB);
		// TAB closes the notes first, so F reaches the lantern toggle; loaded.lanternon later
		// shows it turned on.
		home.handler.keyDown(Keys.F);
		home.x = 500;
		home.minPlayed = 4;
		home.shelfContents[3][1] = 42;
		home.checkpoint[7] = true;
		// ESCAPE opens the menu on SAVE GAME. The first D opens the slot list focused on slot 0,
		// and the second D saves there and writes the preferences with the new time stamp.
		home.handler.keyDown(Keys.ESCAPE);
		home.handler.keyDown(Keys.D);
		home.handler.keyDown(Keys.D);
		assertEquals("0h 4m 0s", game.settings.timeStamp[0]);

		// Restart: the label comes from the preferences, the state from the slot.
		game.settings = new Settings();
		// The new Settings rereads only the preferences, as a restart would; the slot itself is
		// read later, when HomeScreen sees loadedGame.
		game.settings.getSettings();
		MainMenuScreen menu = new MainMenuScreen(game);
		for (int key : new int[] {Keys.SPACE, Keys.DOWN, Keys.SPACE, Keys.DOWN, Keys.SPACE}) {
			menu.mainHandler.keyDown(key);
		}
		assertTrue(game.settings.loadedGame);
		HomeScreen loaded = new HomeScreen(game);
		// The constructor clears loadedGame after reading the slot over the new-game state.
		assertFalse(game.settings.loadedGame);
		assertEquals(500, loaded.x);
		assertEquals(668, loaded.y);
		assertEquals(4, loaded.minPlayed);
		assertTrue(loaded.lanternon);
		assertEquals(2, loaded.notesTotalPages);
		assertEquals(2, loaded.notesCurrentPage);
		assertEquals("the seventh\nbook", loaded.notePages[0]);
		assertEquals("x", loaded.notePages[1]);
		assertEquals(42, loaded.shelfContents[3][1]);
		assertTrue(loaded.checkpoint[7]);
	}

	@Test
	void saveGoesIntoTheChosenSlot() {
		game.settings.resetState();
		HomeScreen home = new HomeScreen(game);
		// DOWN twice moves the slot focus from 0 to 2, so D saves into slot index 2. The file name
		// counts slots from 1, which is why saveslot3 is expected.
		for (int key : new int[] {Keys.ESCAPE, Keys.D, Keys.DOWN, Keys.DOWN, Keys.D}) {
			home.handler.keyDown(key);
		}
		File dir = new File(System.getenv("APPDATA"), "Seven Sages");
		assertTrue(new File(dir, "seven-sages-saveslot3.xml").exists());
		assertFalse(new File(dir, "seven-sages-saveslot1.xml").exists());
	}

	@Test
	void aSlotSavedWithAnEmptyNoteLoadsAnEmptyPage() {
		game.settings.resetState();
		HomeScreen first = new HomeScreen(game);
		for (int key : new int[] {Keys.ESCAPE, Keys.D, Keys.D}) {
			first.handler.keyDown(key);
		}
		game.settings.resetState();
		HomeScreen second = new HomeScreen(game);
		second.handler.keyDown(Keys.TAB);
		second.handler.keyTyped('b');
		second.handler.keyDown(Keys.TAB);
		// The second game types 'b' on its page and saves it one slot down, in slot 1.
		for (int key : new int[] {Keys.ESCAPE, Keys.D, Keys.DOWN, Keys.D}) {
			second.handler.keyDown(key);
		}

		MainMenuScreen menu = new MainMenuScreen(game);
		for (int key : new int[] {Keys.SPACE, Keys.DOWN, Keys.SPACE, Keys.DOWN, Keys.SPACE}) {
			menu.mainHandler.keyDown(key);
		}
		// An empty page is expected, so the load comes from the first slot, whose only page was
		// saved empty, and not from the slot holding 'b'.
		assertEquals("", new HomeScreen(game).notePages[0]);
	}

	@Test
	void emptySlotIsRefused() {
		MainMenuScreen menu = new MainMenuScreen(game);
		for (int key : new int[] {Keys.SPACE, Keys.DOWN, Keys.SPACE, Keys.DOWN, Keys.DOWN, Keys.SPACE}) {
			menu.mainHandler.keyDown(key);
		}
		// Nothing was saved since freshFiles, so loadedGame must stay false and playerSlot must
		// stay at 0.
		assertFalse(game.settings.loadedGame);
		assertEquals(0, game.settings.playerSlot);
	}

	/** Once CREDITS is chosen the menu ignores keys, so a slot chosen during the fade loads nothing. */
	@Test
	void menuKeysAreIgnoredDuringTheCreditsFade() {
		game.settings.resetState();
		HomeScreen home = new HomeScreen(game);
		for (int key : new int[] {Keys.ESCAPE, Keys.D, Keys.D}) {
			home.handler.keyDown(key);
		}
		MainMenuScreen menu = new MainMenuScreen(game);
		// A slot was saved just above, so if the menu still took keys after CREDITS, the keys that
		// follow would load it and set loadedGame.
		for (int key : new int[] {Keys.SPACE, Keys.DOWN, Keys.DOWN, Keys.DOWN, Keys.SPACE,
				Keys.UP, Keys.UP, Keys.SPACE, Keys.DOWN, Keys.SPACE}) {
			menu.mainHandler.keyDown(key);
		}
		assertFalse(game.settings.loadedGame);
	}

	@Test
	void creditsKeepTheStateForTheReturn() {
		game.settings.resetState();
		HomeScreen home = new HomeScreen(game);
		home.x = 700;
		home.secPlayed = 9;
		home.checkpoint[2] = true;
		home.handler.keyDown(Keys.TAB);
		home.handler.keyTyped('a');
		home.handler.keyDown(Keys.TAB);
		home.handler.keyDown(Keys.ESCAPE);
		home.handler.keyDown(Keys.DOWN);
		// DOWN moves the menu focus to CREDITS, and D runs select(1), which stores the state in
		// Settings before switching screens.
		home.handler.keyDown(Keys.D);
		assertTrue(game.getScreen() instanceof Credits);
		assertTrue(game.settings.savedState);

		// Credits, when it ends, hands the kept state back to a new HomeScreen.
		game.settings.savedState = false;
		game.settings.loadedState = true;
		// loadedGame is false here, so the constructor takes its state from the T fields that
		// saveState filled, and it clears loadedState.
		HomeScreen back = new HomeScreen(game);
		assertEquals(700, back.x);
		assertEquals("a", back.notePages[0]);
		assertTrue(back.checkpoint[2]);
	}
}

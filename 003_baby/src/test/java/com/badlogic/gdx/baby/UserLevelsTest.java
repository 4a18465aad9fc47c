/*
 * Starts a LevelServer on a free port and points babygraph.levelhost at it, so
 * BabyUserlevelsLoad's URL rewrite sends uploads and loads there. Tests upload, wait for a panel's
 * start to fill BabyLevel.LEVELS_EDITOR, then check order and replay. The property is cleared
 * after each test, so later panels fall back to BabyTestSupport's default host.
 */
package com.badlogic.gdx.baby;

import static com.badlogic.gdx.baby.BabyTestSupport.on;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.baby.game.BabyGraphPanel;
import com.badlogic.gdx.baby.game.BabyGraphSolutions;
import com.badlogic.gdx.baby.level.BabyLevel;
import com.badlogic.gdx.baby.level.BabyUserlevelsLoad;

import levelserver.LevelServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The editor's upload and the loading of user levels, against the level server stand-in. */
class UserLevelsTest {

	private LevelServer server;

	@AfterEach
	void stop() {
		server.stop();
		System.clearProperty("babygraph.levelhost");
	}

	@Test
	void uploadsAnEditorLevelAndLoadsItBack() throws Exception {
		// Port 0 lets the server choose a free port, which start returns for the host URL.
		server = new LevelServer(0);
		System.setProperty("babygraph.levelhost", "http://127.0.0.1:" + server.start());
		BabyGraphPanel panel = BabyTestSupport.panel(false);
		String level = "level:-5;baby:0,5;goodie:1,0,-5,-1,-1,-1";
		on(() -> {
			panel.setEditor(new BabyGraphSolutions(level, "-5", 940));
			BabyTestSupport.model(panel).mouseButtonFunction("upload");
			return null;
		});
		// Polls instead of assuming the list is filled when the app-thread task returns.
		waitForUserlevels(1);
		assertEquals(level, BabyLevel.LEVELS_EDITOR[0]);
		assertTrue(panel.getAchievements()[9].isBSelect());

		// a new start loads it from the server and plays it
		BabyLevel.LEVELS_EDITOR = new String[0];
		BabyGraphPanel restarted = BabyTestSupport.panel(true);
		waitForUserlevels(1);
		on(() -> {
			restarted.setLevelchooserUserlevels();
			restarted.setGame(true, false, 0, "");
			return null;
		});
		assertEquals(level, restarted.level.getLevelString());
		assertEquals("-5", restarted.getBestFunction(level, false));
	}

	@Test
	void listsTheNewerUploadFirst() throws Exception {
		server = new LevelServer(0);
		System.setProperty("babygraph.levelhost", "http://127.0.0.1:" + server.start());
		String older = "level:-5;baby:-10,5;goodie:1,-10,-5,-1,-1,-1";
		String newer = "level:-5;baby:10,5;goodie:1,10,-5,-1,-1,-1";
		BabyUserlevelsLoad.getInstance().save(older, "-5", 940);
		// The pause keeps the two upload times apart, so the newer upload sorts first.
		Thread.sleep(20);
		BabyUserlevelsLoad.getInstance().save(newer, "-5", 940);
		BabyLevel.LEVELS_EDITOR = new String[0];
		BabyTestSupport.panel(false);	// the start loads the user levels
		waitForUserlevels(2);
		assertEquals(newer, BabyLevel.LEVELS_EDITOR[0]);
	}

	private void waitForUserlevels(int count) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// Polls every 50 ms for up to 10 s and stops at the first non-empty list, so the count
		// check expects a load to set the whole list at once.
		while (BabyLevel.LEVELS_EDITOR.length == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(count, BabyLevel.LEVELS_EDITOR.length);
	}
}

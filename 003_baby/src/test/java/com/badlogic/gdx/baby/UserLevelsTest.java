package com.badlogic.gdx.baby;

import static com.badlogic.gdx.baby.BabyTestSupport.on;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.baby.game.BabyGraphPanel;
import com.badlogic.gdx.baby.game.BabyGraphSolutions;
import com.badlogic.gdx.baby.level.BabyLevel;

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
		server = new LevelServer(0);
		System.setProperty("babygraph.levelhost", "http://127.0.0.1:" + server.start());
		BabyGraphPanel panel = BabyTestSupport.panel(false);
		String level = "level:-5;baby:0,5;goodie:1,0,-5,-1,-1,-1";
		on(() -> {
			panel.setEditor(new BabyGraphSolutions(level, "-5", 940));
			BabyTestSupport.model(panel).mouseButtonFunction("upload");
			return null;
		});
		waitForUserlevels();
		assertEquals(level, BabyLevel.LEVELS_EDITOR[0]);
		assertTrue(panel.getAchievements()[9].isBSelect());

		// a new start loads it from the server and plays it
		BabyLevel.LEVELS_EDITOR = new String[0];
		BabyGraphPanel restarted = BabyTestSupport.panel(true);
		waitForUserlevels();
		on(() -> {
			restarted.setLevelchooserUserlevels();
			restarted.setGame(true, false, 0, "");
			return null;
		});
		assertEquals(level, restarted.level.getLevelString());
		assertEquals("-5", restarted.getBestFunction(level, false));
	}

	private void waitForUserlevels() throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (BabyLevel.LEVELS_EDITOR.length == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(1, BabyLevel.LEVELS_EDITOR.length);
	}
}

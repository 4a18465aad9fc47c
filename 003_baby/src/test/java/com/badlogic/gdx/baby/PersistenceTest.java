/*
 * Changes options and records solutions on one panel, then builds a second panel on the same
 * preferences and checks what came back. The checks cover the sound toggle, German language, the
 * recorded best time, and achievements that unlock once and survive the restart. Each test clears
 * the preferences first by building its panel with keepPreferences false.
 */
package com.badlogic.gdx.baby;

import static com.badlogic.gdx.baby.BabyTestSupport.on;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.baby.game.BabyGraphAchievementsHelp;
import com.badlogic.gdx.baby.game.BabyGraphPanel;
import com.badlogic.gdx.baby.game.BabyGraphSolutions;
import com.badlogic.gdx.baby.level.BabyLevel;

import org.junit.jupiter.api.Test;

/** Options, own solutions and achievements are kept between starts; achievements unlock once. */
class PersistenceTest {

	@Test
	void keepsOptionsAndSolutionsBetweenStarts() throws Exception {
		BabyGraphPanel panel = BabyTestSupport.panel(false);
		on(() -> {
			panel.setOptions();
			BabyTestSupport.model(panel).mouseButtonFunction("sound");
			BabyTestSupport.model(panel).mouseButtonFunction("language_german");
			// 940 is the time stored with this solution; the restarted panel must return exactly
			// that as the best time.
			panel.checkAndAddSolution(new BabyGraphSolutions(BabyLevel.getLevel(0, 0), "-5", 940), false, false);
			return null;
		});
		BabyGraphPanel restarted = BabyTestSupport.panel(true);
		assertFalse(restarted.getButtons()[69].isBSelect());
		assertTrue(restarted.getButtons()[67].isBSelect());
		assertEquals("de", BabyGraphConstants.REGION);
		assertEquals(940, restarted.getBestTime(BabyLevel.getLevel(0, 0), true));
		// Switches back to English because REGION is a static that later tests in the same JVM
		// see.
		on(() -> {
			restarted.setOptions();
			BabyTestSupport.model(restarted).mouseButtonFunction("language_english");
			return null;
		});
	}

	@Test
	void unlocksAchievementsOnceAndKeepsThem() throws Exception {
		BabyGraphPanel panel = BabyTestSupport.panel(false);
		String unlocked = on(() -> {
			for (int i = 0; i < 3; i++) {
				panel.checkAndAddSolution(new BabyGraphSolutions(BabyLevel.getLevel(0, i), "-20", 1000), false, false);
			}
			// After three levels are solved with "-20", this call returns the text of achievement
			// 0; the identical second call below returns "" because it is already unlocked.
			return BabyGraphAchievementsHelp.solveLevel(panel, 2, "-20", false, false);
		});
		assertEquals(BabyGraphConstants.ACHIEVEMENT_STRING[0], unlocked);
		assertEquals("", on(() -> BabyGraphAchievementsHelp.solveLevel(panel, 2, "-20", false, false)));
		// A function using pi, e and t unlocks achievement 10.
		String constant = on(() -> BabyGraphAchievementsHelp.solveLevel(panel, 40, "pi*e^(x/100)*t", false, false));
		assertEquals(BabyGraphConstants.ACHIEVEMENT_STRING[10], constant);
		assertFalse(panel.getAchievements()[7].isBSelect());	// "no time" needs a function without t

		BabyGraphPanel restarted = BabyTestSupport.panel(true);
		assertTrue(restarted.getAchievements()[0].isBSelect());
		assertTrue(restarted.getAchievements()[10].isBSelect());
		assertFalse(restarted.getAchievements()[1].isBSelect());
	}
}

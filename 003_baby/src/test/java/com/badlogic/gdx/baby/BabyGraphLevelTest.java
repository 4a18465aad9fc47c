/*
 * Drives the game panel on the app thread through BabyTestSupport. Each play starts a level as the
 * chooser does, presses the start button, and thinks until the run stops. It then checks the
 * resulting level object and the panel's solved, time and achievement state. Other tests type into
 * the function field, page the user-level chooser over a replaced level list, and write an edited
 * level back to its string.
 */
package com.badlogic.gdx.baby;

import static com.badlogic.gdx.baby.BabyTestSupport.on;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.baby.game.BabyGraphGame;
import com.badlogic.gdx.baby.game.BabyGraphLevel;
import com.badlogic.gdx.baby.game.BabyGraphPanel;
import com.badlogic.gdx.baby.level.BabyLevel;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Plays levels from the panel as the level chooser starts them, with their start functions. */
class BabyGraphLevelTest {

	/**
	 * Starting the level and pressing ">" happen in one app-thread task, then up to 3000 think
	 * steps run in a second task, so panel.level is read only after the run has stopped or used up
	 * its steps. The order test passes -1 with its own level string instead of a built-in index.
	 */
	private BabyGraphLevel play(BabyGraphPanel panel, int levelInt, String levelString) throws Exception {
		on(() -> {
			panel.setGame(false, false, levelInt, levelString);
			BabyTestSupport.model(panel).mouseButtonFunction(">");
			return null;
		});
		// 3000 steps only bound the wait; the loop ends earlier once panel.bRun turns false.
		BabyTestSupport.run(panel, 3000);
		return panel.level;
	}

	@Test
	void parsesAndWinsTheFirstLevel() throws Exception {
		BabyGraphPanel panel = BabyTestSupport.panel(false);
		// Fetched before playing so the solved check and the string comparison use the exact text
		// the panel was given for level 0 of set 0.
		String first = BabyLevel.getLevel(0, 0);
		BabyGraphLevel level = play(panel, 0, "");
		assertEquals("-5", level.getStartLevel());
		assertEquals("-5", level.getSolution());
		assertEquals(5, level.getBaby().getStartY());
		assertEquals(1, level.getGoodies().size());
		assertTrue(level.isLevelSolved());
		assertTrue(panel.isSolved(first));
		// Appending "" compares the string form of whatever getLevelString returns with the level
		// text.
		assertEquals(level.getLevelString() + "", first);
		assertTrue(panel.getAchievements()[8].isBSelect());	// the first win without a recorded time is a best time
	}

	/** an 'r' typed into the selected function field is a letter, not the reset key */
	@Test
	void typesAnRIntoTheSelectedFunction() throws Exception {
		BabyGraphPanel panel = BabyTestSupport.panel(false);
		BabyGraphGame game = on(() -> {
			panel.setGame(false, false, 0, "");
			BabyTestSupport.model(panel).mouseButtonReleased(100, 770, false);	// focus the text field
			// Two backspaces remove the two characters of the start function "-5"; a think step
			// after each key lets the panel handle it before the next.
			for (char c : "\b\bsqrt(x)".toCharArray()) {
				panel.keyTyped(c);
				panel.think(Constants.THINK_TIME);
			}
			return (BabyGraphGame) BabyTestSupport.model(panel);
		});
		assertTrue(game.getTextField().isBSelect());
		assertEquals("sqrt(x)", game.getTextField().getCurString());
		// a text the parser rejects is not taken as the function
		on(() -> {
			// Seven backspaces erase all of "sqrt(x)", then "x+" is typed; panel.function keeps
			// "x", the last text the parser accepted.
			for (char c : "\b\b\b\b\b\b\bx+".toCharArray()) {
				panel.keyTyped(c);
				panel.think(Constants.THINK_TIME);
			}
			return null;
		});
		assertEquals("x", panel.function);
	}

	/** the first button of the second user-level page (labelled 78) opens level 78 */
	@Test
	void opensTheUserLevelOfTheSecondPage() throws Exception {
		String[] saved = BabyLevel.LEVELS_EDITOR;
		try {
			// Only the last of the 78 entries differs, so matching levels[77] proves the click
			// reached that entry and not one of the identical others.
			String[] levels = new String[78];
			Arrays.fill(levels, "level:-5;baby:0,5");
			levels[77] = "level:-7;baby:0,7";
			// The static list is swapped for this test and restored in finally, since other tests
			// read the same field.
			BabyLevel.LEVELS_EDITOR = levels;
			BabyGraphPanel panel = BabyTestSupport.panel(false);
			on(() -> {
				panel.setLevelchooserUserlevels();
				ScreenModel chooser = BabyTestSupport.model(panel);
				// Pages right once; the press and release at one point then act as a click on that
				// page's first button.
				chooser.mouseButtonFunction("right");
				chooser.mousePressed(70, 90, false);
				chooser.mouseButtonReleased(70, 90, false);
				return null;
			});
			assertEquals(levels[77], panel.level.getLevelString());
		} finally {
			BabyLevel.LEVELS_EDITOR = saved;
		}
	}

	@Test
	void collectsInOrderAndStaysInTheTimedSweet() throws Exception {
		BabyGraphPanel panel = BabyTestSupport.panel(false);
		BabyGraphLevel level = play(panel, 2, "");
		// Goodie 3 of level 2 carries a time of 3000, and the run must last at least that long for
		// the level to count as solved.
		assertEquals(3000, level.getGoodies().get(3).getTime());
		assertTrue(level.isLevelSolved());
		assertTrue(panel.getTime() >= 3000);
	}

	@Test
	void losesOutsideTheBorderAndInTheWrongOrder() throws Exception {
		BabyGraphPanel panel = BabyTestSupport.panel(false);
		BabyGraphLevel slope = play(panel, 3, "");	// f(x) = x: the baby slides away to the left
		assertTrue(slope.isSomethingOutsideBorder());
		assertFalse(panel.isSolved(BabyLevel.getLevel(0, 3)));

		// A custom level whose two goodies, collected in the order the curve reaches them, break
		// the required order: it must be marked wrong-ordered and stay unsolved.
		BabyGraphLevel order = play(panel, -1, "level:-20;baby:0,20;goodie:0,0,10,1;goodie:0,0,0,0");
		assertTrue(order.isWrongOrder());
		assertFalse(order.isLevelSolved());
	}

	@Test
	void writesTheEditedLevelBack() throws Exception {
		BabyGraphPanel panel = BabyTestSupport.panel(false);
		BabyGraphLevel level = on(() -> new BabyGraphLevel(BabyTestSupport.model(panel),
				"level:0;baby:-10,10;goodie:0,10,-1,1,-1,-1;goodie:2,20.5,-2,-1,3000,1"));
		// Only the function after "level:" changes; the baby and goodie fields, including 20.5 and
		// 3000, come back exactly as parsed.
		String written = level.getCompleteLevelString("x/2");
		assertEquals("level:x/2;baby:-10,10;goodie:0,10,-1,1,-1,-1;goodie:2,20.5,-2,-1,3000,1", written);
	}
}

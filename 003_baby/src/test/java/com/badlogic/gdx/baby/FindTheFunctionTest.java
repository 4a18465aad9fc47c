/*
 * Opens the first find-the-function level, focuses its text field and types keys one at a time. It
 * checks that the level counts as solved only once the typed function matches the target.
 */
package com.badlogic.gdx.baby;

import static com.badlogic.gdx.baby.BabyTestSupport.on;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.baby.game.BabyGraphPanel;
import com.badlogic.gdx.baby.level.BabyLevel;

import org.junit.jupiter.api.Test;

/** Types into the text field of the first find-the-function level (target -5). */
class FindTheFunctionTest {

	/**
	 * All keys run in one app-thread task; the think step after each key lets the panel take it in
	 * before the next.
	 */
	private void type(BabyGraphPanel panel, String keys) throws Exception {
		on(() -> {
			for (char c : keys.toCharArray()) {
				panel.keyTyped(c);
				panel.think(Constants.THINK_TIME);
			}
			return null;
		});
	}

	@Test
	void winsWhenTheTypedCurveMatches() throws Exception {
		BabyGraphPanel panel = BabyTestSupport.panel(false);
		String level = BabyLevel.LEVELS_FINDTHESOLUTION[0];
		on(() -> {
			panel.setFindTheSolution(0, "");
			BabyTestSupport.model(panel).mouseButtonReleased(100, 770, false);	// focus the text field
			return null;
		});
		// The next call deletes the 4 and types 5, so the field ends in -5, the target; -4 must
		// leave the level unsolved.
		type(panel, "\b-4");
		assertFalse(panel.isSolved(level));
		type(panel, "\b5");
		assertTrue(panel.isSolved(level));
	}
}

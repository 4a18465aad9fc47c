package com.badlogic.gdx.baby;

import static com.badlogic.gdx.baby.BabyTestSupport.on;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.baby.game.BabyGraphEditor;
import com.badlogic.gdx.baby.game.BabyGraphPanel;
import com.badlogic.gdx.baby.level.BabyLevel;

import org.junit.jupiter.api.Test;

/** The editor's check of its function against the baby, on coming back from a test play. */
class EditorTest {

	private boolean playableAfterATestPlay(String level) throws Exception {
		BabyGraphPanel panel = BabyTestSupport.panel(false);
		on(() -> {
			panel.setEditor(null);
			BabyGraphEditor editor = (BabyGraphEditor) BabyTestSupport.model(panel);
			editor.setLevel(level);
			editor.mouseButtonFunction("play");
			BabyTestSupport.model(panel).mouseButtonFunction("goToMenu");	// back from the test play
			return null;
		});
		assertTrue(BabyTestSupport.model(panel) instanceof BabyGraphEditor);
		return panel.getButtons()[41].isBVisible();
	}

	@Test
	void keepsABabyOnTheCurvePlayable() throws Exception {
		assertTrue(playableAfterATestPlay("level:-x;baby:0,0;goodie:1,5,-5,-1,-1,-1;goodie:1,10,-10,-1,-1,-1"));
		// the game's own easy levels 4, 5, 7, 13, 16 and 18 stand the baby on their curves
		for (int level : new int[] { 3, 4, 6, 12, 15, 17 }) {
			assertTrue(playableAfterATestPlay(BabyLevel.getLevel(0, level)), BabyLevel.getLevel(0, level));
		}
	}

	@Test
	void refusesACurveAboveTheBabyOrARoundSweet() throws Exception {
		assertFalse(playableAfterATestPlay("level:5;baby:0,0"));
		assertFalse(playableAfterATestPlay("level:0;baby:10,0;goodie:2,-5,-5,-1,-1,1"));
	}
}

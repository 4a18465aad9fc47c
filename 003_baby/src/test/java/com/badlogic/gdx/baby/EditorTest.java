package com.badlogic.gdx.baby;

import static com.badlogic.gdx.baby.BabyTestSupport.on;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.baby.game.BabyGraphEditor;
import com.badlogic.gdx.baby.game.BabyGraphPanel;

import org.junit.jupiter.api.Test;

/** The editor's check of its function against the baby, on coming back from a test play. */
class EditorTest {

	@Test
	void keepsACurveBelowTheBabyPlayable() throws Exception {
		BabyGraphPanel panel = BabyTestSupport.panel(false);
		on(() -> {
			panel.setEditor(null);
			BabyGraphEditor editor = (BabyGraphEditor) BabyTestSupport.model(panel);
			editor.setLevel("level:-x;baby:0,1;goodie:1,5,-5,-1,-1,-1;goodie:1,10,-10,-1,-1,-1");
			editor.mouseButtonFunction("play");
			BabyTestSupport.model(panel).mouseButtonFunction("goToMenu");	// back from the test play
			return null;
		});
		assertTrue(BabyTestSupport.model(panel) instanceof BabyGraphEditor);
		assertTrue(panel.getButtons()[41].isBVisible());
	}
}

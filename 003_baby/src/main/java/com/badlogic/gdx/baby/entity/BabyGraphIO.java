/*
 * Saves and loads the panel's persistent state in the libGDX preferences named "BabyGraph". That
 * state is the own solutions as indexed keys plus a count, the selection of option buttons 66 to
 * 69, the region string and the achievement flags. readLevel overwrites the panel's solution list
 * and selection flags from the stored keys; writeLevel stores them and flushes. Both index into
 * the panel's buttons and achievements arrays, so those must already exist.
 */
package com.badlogic.gdx.baby.entity;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.baby.BabyGraphConstants;
import com.badlogic.gdx.baby.game.BabyGraphPanel;
import com.badlogic.gdx.baby.game.BabyGraphSolutions;

import java.util.ArrayList;

/**
 * Keeps the own solutions, the options (buttons 66..69 and the language) and the unlocked
 * achievements in the preferences "BabyGraph".
 */
public class BabyGraphIO {

	/**
	 * Button slots of the English and German toggles, music and sound.
	 */
	private static final int[] OPTION_BUTTONS = { 66, 67, 68, 69 };

	private final BabyGraphPanel panel;

	public BabyGraphIO(BabyGraphPanel panel) {
		this.panel = panel;
	}

	private Preferences preferences() {
		return Gdx.app.getPreferences("BabyGraph");
	}

	public void readLevel() {
		Preferences p = preferences();
		ArrayList<BabyGraphSolutions> solutions = panel.getSolutions();
		// Cleared first so a reload replaces the list; with no stored count, the list ends up
		// empty.
		solutions.clear();
		int count = p.getInteger("solutions", 0);
		for (int i = 0; i < count; i++) {
			solutions.add(new BabyGraphSolutions(p.getString("level" + i), p.getString("solution" + i),
					p.getInteger("time" + i)));
		}
		for (int button : OPTION_BUTTONS) {
			// A missing key keeps the button's current selection, so the defaults set when the
			// buttons are built survive a first start.
			panel.getButtons()[button].setBSelect(p.getBoolean("button" + button, panel.getButtons()[button].isBSelect()));
		}
		BabyGraphConstants.REGION = p.getString("region", BabyGraphConstants.REGION);
		ApoEntity[] achievements = panel.getAchievements();
		for (int i = 0; i < achievements.length; i++) {
			// A missing achievement key means locked.
			achievements[i].setBSelect(p.getBoolean("achievement" + i, false));
		}
	}

	public void writeLevel() {
		Preferences p = preferences();
		ArrayList<BabyGraphSolutions> solutions = panel.getSolutions();
		// Only the first count entries are read back, so keys left over from an earlier, longer
		// list are ignored.
		p.putInteger("solutions", solutions.size());
		for (int i = 0; i < solutions.size(); i++) {
			p.putString("level" + i, solutions.get(i).getLevelString());
			p.putString("solution" + i, solutions.get(i).getSolution());
			p.putInteger("time" + i, solutions.get(i).getTime());
		}
		for (int button : OPTION_BUTTONS) {
			p.putBoolean("button" + button, panel.getButtons()[button].isBSelect());
		}
		if (BabyGraphConstants.REGION != null) {
			p.putString("region", BabyGraphConstants.REGION);
		}
		ApoEntity[] achievements = panel.getAchievements();
		for (int i = 0; i < achievements.length; i++) {
			p.putBoolean("achievement" + i, achievements[i].isBSelect());
		}
		// Nothing reaches storage until flush.
		p.flush();
	}
}

package com.badlogic.gdx.baby.game;

import com.badlogic.gdx.baby.BabyGraphConstants;
import com.badlogic.gdx.baby.entity.ApoEntity;
import com.badlogic.gdx.baby.level.BabyLevel;

import java.util.ArrayList;

/**
 * Unlocks the achievements (indices of BabyGraphConstants.ACHIEVEMENT_STRING) after a solved
 * level or an editor upload.
 */
public class BabyGraphAchievementsHelp {

	/** first level of each group of the level chooser: tutorial, linear, parabola, sin, time, hard */
	private static final int[] GROUP_START = { 0, 3, 10, 17, 22, 29 };

	private static final int MASTER = 6, NO_TIME = 7, BESTTIME = 8, EDITOR = 9, CONSTANT = 10, LONG = 11;

	/**
	 * @param levelIndex the solved built-in level, -1 for an editor upload
	 * @return the name of a newly unlocked achievement, or ""
	 */
	public static String solveLevel(BabyGraphPanel panel, int levelIndex, String function, boolean bEditorUpload,
			boolean bNewBestTime) {
		boolean[] reached = new boolean[BabyGraphConstants.ACHIEVEMENT_STRING.length];
		ArrayList<Integer> solved = panel.getSolvedLevels();
		int max = BabyLevel.getMaxLevel();
		for (int group = 0; group < GROUP_START.length; group++) {
			int end = group + 1 < GROUP_START.length ? GROUP_START[group + 1] : max;
			reached[group] = true;
			for (int i = GROUP_START[group]; i < end; i++) {
				reached[group] &= solved.contains(Integer.valueOf(i));
			}
		}
		reached[MASTER] = solved.size() >= max;
		boolean usesT = function.replace("sqrt", "").replace("tan", "").indexOf('t') >= 0;
		reached[NO_TIME] = levelIndex >= GROUP_START[5] && !usesT;
		reached[BESTTIME] = bNewBestTime;
		reached[EDITOR] = bEditorUpload;
		reached[CONSTANT] = function.contains("pi") && function.contains("e") && function.contains("x") && usesT;
		reached[LONG] = function.length() > 50;

		String unlocked = "";
		ApoEntity[] achievements = panel.getAchievements();
		for (int i = 0; i < reached.length; i++) {
			if (reached[i] && !achievements[i].isBSelect()) {
				achievements[i].setBSelect(true);
				if (unlocked.length() == 0) {
					unlocked = BabyGraphConstants.ACHIEVEMENT_STRING[i];
				}
			}
		}
		if (unlocked.length() > 0) {
			panel.saveProperties();
		}
		return unlocked;
	}
}

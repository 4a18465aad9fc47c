package com.badlogic.gdx.baby.level;

import com.badlogic.gdx.baby.game.BabyGraphPanel;
import com.badlogic.gdx.baby.game.BabyGraphSolutions;

import java.util.ArrayList;

/**
 * Loads the user levels and known solutions from the loader singletons. sortByUpload keeps the
 * user levels ordered newest first.
 */
public class BabyUserLevels {

	private BabyUserlevelsLoadSolutions solutionsLoad;

	private BabyUserlevelsLoad userlevels;

	private ArrayList<Integer> sortByUpload;

	private ArrayList<BabyGraphSolutions> solutions;

	protected final BabyGraphPanel game;

	public BabyUserLevels(BabyGraphPanel game) {
		this.game = game;
		sortByUpload = new ArrayList<Integer>();
		solutionsLoad = BabyUserlevelsLoadSolutions.getInstance();

		userlevels = BabyUserlevelsLoad.getInstance();

		solutions = new ArrayList<BabyGraphSolutions>();
	}

	/**
	 * Solutions are loaded before levels. Any exception leaves sortByUpload empty, and
	 * LEVELS_EDITOR keeps whatever it held before. Loads and the checks that read the loader lists
	 * run on their own threads and hold this object's lock, so no load swaps a list between reads.
	 */
	public synchronized void loadUserlevelsAndSolutions() {
		try {

			// Load solutions for comparison!
			solutionsLoad.load();
			loadAllSolutions();

			// Load userlevels
			userlevels.load();

			// LEVELS_EDITOR is replaced and user levels are shown only when at least one level was
			// loaded.
			if (userlevels.getLevels().size() > 0) {
				sortByUpload();
				// Write into LEVELS_EDITOR!!
				BabyLevel.LEVELS_EDITOR = getAllEditorLevelsSorted();

				game.setUserlevelsVisible();
			}
		} catch (Exception ex) {
			this.sortByUpload = new ArrayList<Integer>();
		}
	}

	/**
	 * The three loader lists are read in parallel by index, so the solution and time lists must be
	 * at least as long as the level list.
	 */
	private void loadAllSolutions() {
		// filled aside and swapped in, as the render thread reads the solutions meanwhile
		ArrayList<BabyGraphSolutions> loaded = new ArrayList<BabyGraphSolutions>();
		if (solutionsLoad.getLevels().size() > 0) {
			for (int i = 0; i < solutionsLoad.getLevels().size(); i++) {
				BabyGraphSolutions solution = new BabyGraphSolutions(
						solutionsLoad.getLevels().get(i),
						solutionsLoad.getSolutions().get(i),
						solutionsLoad.getSolutionTime().get(i));
				loaded.add(solution);
			}
		}
		solutions = loaded;
	}

	public ArrayList<BabyGraphSolutions> getSolutions() {
		return solutions;
	}

	public int getMaxLevel() {
		return (userlevels.getLevels().size());
	}

	public BabyUserlevelsLoad getUserlevels() {
		return userlevels;
	}

	/** Result depends on sortByUpload */
	private String[] getAllEditorLevelsSorted() {
		// The result's length follows sortByUpload, not the number of loaded levels. Levels
		// matching built-in ones are left out, so the array can be empty even when levels exist.
		if (userlevels.getLevels().size() <= 0) {
			return null;
		} else {
			String[] levels = new String[sortByUpload.size()];
			for (int level = 0; level < levels.length; level++) {
				levels[level] = userlevels.getLevels()
						.get(sortByUpload.get(level));
			}
			return levels;
		}
	}

	/**
	 * Insertion sort on indexes by upload time, newest first. Equal times keep their load order.
	 * Times [5, 9, 7] give [1, 2, 0].
	 */
	private void sortByUpload() {
		sortByUpload.clear();
		for (int i = 0; i < userlevels.getLevels().size(); i++) {
			// Skip user levels that are already built-in levels
			if (!BabyLevel.isIn(userlevels.getLevels().get(i))) {
				float time = (float) userlevels.getUploadTimes().get(i);
				boolean bAdd = false;
				for (int k = 0; k < sortByUpload.size(); k++) {
					float sortTime = (float) userlevels.getUploadTimes()
							.get(sortByUpload.get(k));
					if (time > sortTime) {
						sortByUpload.add(k, i);
						bAdd = true;
						break;
					}
				}
				if (!bAdd) {
					// Older than every entry so far, so it goes to the end.
					sortByUpload.add(i);
				}
			}
		}
	}

	public ArrayList<Integer> getSortByUpload() {
		return sortByUpload;
	}

	/**
	 * Only checks, nothing is stored. Returns false if the level matches a built-in level or one
	 * of the loaded user levels.
	 */
	public synchronized boolean addNewLevel(String level, String solution, int time) {
		// First: Is levelString in LEVELS_EASY => level already exists
		int maxLevel = BabyLevel.getMaxLevel();
		for (int i = 0; i < maxLevel; i++) {
			if (BabyLevel.isIn(level)) {
				return false;
			}
		}
		// Second: Is level already among the user levels
		for (int i = 0; i < userlevels.getLevels().size(); i++) {
			if (userlevels.getLevels().get(i).equals(level)) {
				return false;
			}
		}
		return true;
	}

	/** Save level with its solution and time */
	public boolean save(String level, String solution, int time) {
		return (BabyUserlevelsLoad.getInstance().save(level, solution, time));
	}

	/**
	 * Returns true when this level and solution pair is not among the loaded solutions. Nothing is
	 * stored, and the time is not compared.
	 */
	public synchronized boolean addLevelSolution(String level, String solution, int time) {
		for (int i = 0; i < solutionsLoad.getLevels().size(); i++) {
			if (solutionsLoad.getLevels().get(i).equals(level)
					&& solutionsLoad.getSolutions().get(i).equals(solution)) {
				return false;
			}
		}
		return true;
	}

	public boolean saveSolution(String level, String solution, int time) {
		return (solutionsLoad.save(level, solution, time));
	}
}

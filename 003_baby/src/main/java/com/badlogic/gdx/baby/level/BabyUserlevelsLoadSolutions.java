package com.badlogic.gdx.baby.level;

import com.badlogic.gdx.baby.BabyGraphConstants;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Client for the user level solutions on the level server (USERLEVELS_SOLUTION_GETPHP /
 * USERLEVELS_SOLUTION_SAVEPHP), one "level|solution|time" a line. The three lists are parallel
 * and are swapped one after another by load(), so BabyUserLevels reads them under its lock.
 */
public class BabyUserlevelsLoadSolutions {

	private static BabyUserlevelsLoadSolutions instance;

	private volatile ArrayList<String> levels = new ArrayList<String>();
	private volatile ArrayList<String> solutions = new ArrayList<String>();
	private volatile ArrayList<Integer> solutionTime = new ArrayList<Integer>();

	public static synchronized BabyUserlevelsLoadSolutions getInstance() {
		if (instance == null) {
			instance = new BabyUserlevelsLoadSolutions();
		}
		return instance;
	}

	public synchronized void load() throws IOException {
		ArrayList<String> newLevels = new ArrayList<String>();
		ArrayList<String> newSolutions = new ArrayList<String>();
		ArrayList<Integer> newTimes = new ArrayList<Integer>();
		for (String[] entry : BabyUserlevelsLoad.get(BabyGraphConstants.USERLEVELS_SOLUTION_GETPHP, 3)) {
			newLevels.add(entry[0]);
			newSolutions.add(entry[1]);
			newTimes.add(Integer.valueOf(entry[2]));
		}
		solutionTime = newTimes;
		solutions = newSolutions;
		levels = newLevels;
	}

	public ArrayList<String> getLevels() {
		return levels;
	}

	public ArrayList<String> getSolutions() {
		return solutions;
	}

	public ArrayList<Integer> getSolutionTime() {
		return solutionTime;
	}

	public boolean save(String level, String solution, int time) {
		return BabyUserlevelsLoad.post(BabyGraphConstants.USERLEVELS_SOLUTION_SAVEPHP, level, solution, time);
	}
}

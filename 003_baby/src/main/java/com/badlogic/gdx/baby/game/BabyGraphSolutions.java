/*
 * Holds one level string with its solution and time, fixed at construction, and tells whether a
 * given level and solution pair matches it.
 */
package com.badlogic.gdx.baby.game;

public class BabyGraphSolutions {
	private final String levelString;
	private final String solution;
	private final int time;

	public BabyGraphSolutions(String levelString, String solution, int time) {
		super();
		this.levelString = levelString;
		this.solution = solution;
		this.time = time;
	}

	public String getLevelString() {
		return levelString;
	}

	public String getSolution() {
		return solution;
	}

	public int getTime() {
		return time;
	}
	
	/**
	 * Both strings must match exactly; a null argument throws, since equals is called on the
	 * arguments.
	 */
	public boolean isSolved(String levelString, String solution){
		if(levelString.equals(this.levelString) && solution.equals(this.solution)){
			return true;
		}else{
			return false;
		}
	}

}

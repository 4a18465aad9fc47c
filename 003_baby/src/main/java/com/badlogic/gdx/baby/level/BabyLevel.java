/*
 * Keeps the built-in level definitions as semicolon-separated strings and answers lookups over the
 * easy list: fetching by index, checking membership, counting, and picking a random solution text.
 * Every lookup method here reads LEVELS_EASY only, and the difficulty parameters are accepted but
 * not used. MENU_LEVELS is fixed once when the class is initialised, while LEVELS_EDITOR is a
 * public array that can be replaced.
 */
package com.badlogic.gdx.baby.level;

public class BabyLevel {
	// Level strings: level function, baby start, goodies and an optional solution
	private static final String[] LEVELS_EASY = new String[] {
			"level:-5;baby:0,5;goodie:0,0,-5;solution:-5", // 1
			"level:5;baby:0,20;goodie:1,0,15;goodie:0,0,5;goodie:1,0,-5;solution:-5",
			"level:-20;baby:0,20;goodie:0,0,10,0;goodie:0,0,0,1;goodie:1,0,-10,2;goodie:0,0,-20,-1,3000;solution:-20",
			"level:x;baby:0,0;goodie:0,10,-10;goodie:1,20,-20;goodie:0,30,-30;solution:-x",
			"level:-x;baby:0,0;goodie:0,0,-10;goodie:1,10,-20;goodie:0,20,-30;solution:-x-10",
			"level:-x-6;baby:0,0;goodie:0,10,-11;goodie:1,20,-16;goodie:0,30,-21;goodie:1,40,-26;solution:-x/2-6",
			"level:-x/6+15;baby:0,15;goodie:0,-10,-11;goodie:1,-20,-31;goodie:0,-30,-51;goodie:0,-40,-71;solution:x*2+10",
			"level:0;baby:0,0;goodie:0,0,-5;goodie:1,10,-6;goodie:0,20,-7;goodie:1,30,-8;solution:-x/10-5",
			"level:-x;baby:10,10;goodie:0,10,-1,-1,5000,-1;solution:-2",
			"level:0;baby:0,0;goodie:0,-2,-8.7;goodie:1,-6,-10;goodie:1,-10,-11.3;goodie:1,-14,-12.6;solution:x/3-8",
			"level:(x+3)^2-22;baby:0,0;goodie:0,4,-22,-1,5000;solution:(x-4)^2-22",
			"level:(x-3)^2-24;baby:0,0;goodie:0,3,-17,-1,5000;goodie:2,6,0,-1,-1,1;solution:(x-3)^2-17",
			"level:(x-2)^2-7;baby:0,0;goodie:1,-3,-18,-1,5000;solution:(x+3)^2-18",
			"level:(x/2)^2-22;baby:0,0;goodie:1,0,-5,-1,5000;goodie:2,-8,0,-1,-1,1;goodie:3,8,0,-1,-1,1;solution:(x/4)^2-5",
			"level:((x)/5)^2-14;baby:-10,20;goodie:1,3,-4;goodie:0,18,-13;goodie:1,33,-4;solution:((x-18)/5)^2-14",
			"level:(x+1)^2-3;baby:0,0;goodie:0,10,-3.8;goodie:1,30,-10.43;goodie:0,20,-6.3;goodie:1,40,-16.22;goodie:1,50,-23.66;solution:-(x/12+0.5)^2-2",
			"level:0;baby:0,0;goodie:0,10,-5;goodie:2,-5,10,-1,-1,1;goodie:3,25,10,-1,-1,1;solution:(x/4-2.5)^2-6.5",
			"level:-sin(x/3)*6;baby:0,0;goodie:2,-8,8,-1,-1,1;goodie:3,8,8,-1,-1,1;solution:sin(x/3-pi/2)*6", // 18

			"level:-cos(x/3)*10+6;baby:0,0;goodie:2,-14,13,-1,-1,1;goodie:3,14,13,-1,-1,1;solution:-cos(x/6)*10+6", // 19
			"level:-cos((x-2)/6)*4-1;baby:0,0;goodie:2,-12,9,0,-1,1;goodie:3,12,9,1,-1,1;solution:-cos((x+2)/6)*4-1",
			"level:0;baby:0,0;goodie:0,12,-4;goodie:3,-5,5,-1,-1,1;goodie:3,29,5,-1,-1,1;solution:-sin(x/7)*5",
			"level:0;baby:0,0;goodie:3,13,-6,0,-1,1;goodie:3,-13,4,1,-1,1;solution:sin(x/8+4)*8-4",

			// LEVELS WITH TIME PARAMETER OR STATIC GOODIE PATH!!!
			"level:-t;baby:0,0;goodie:0,0,3;goodie:1,0,5;goodie:0,0,7",
			"level:((x-8)/4)^2-t-9;baby:0,0;goodie:0,8,-8;goodie:1,8,0;goodie:0,8,8",
			"level:sin(t);baby:0,0;goodie:0,0,8,0;goodie:1,0,-8,1",
			"level:(x-t*2)^2-1+t/2;baby:0,0;goodie:0,4,2,0;goodie:1,8,4,1;goodie:1,12,6,2;goodie:0,16,8,3",
			"level:(((x-12)/4)^2)*t-1;baby:0,0;goodie:0,3,3;goodie:1,8,0,-1,3000",
			"level:-cos(x+t)+x/4;baby:0,0;goodie:0,4,2;goodie:1,8,4;goodie:0,12,6;goodie:1,16,8;goodie:0,20,10",
			"level:1-1/(1+t);baby:0,0;goodie:0,0,8,-1,4000",
			"level:0;baby:0,0;goodie:1,8,0;goodie:0,8,-8",

			// LEVELS SIMPLE
			"level:0;baby:0,0;goodie:1,0,8,-1,8000",
			"level:0;baby:0,0;goodie:2,-24,1,-1,-1,1;goodie:3,-16,1,-1,-1,1;goodie:2,-8,1,-1,-1,1;goodie:2,8,1,-1,-1,1;goodie:3,16,1,-1,-1,1;goodie:2,24,1,-1,-1,1",
			"level:0;baby:0,0;goodie:1,8,-8;goodie:0,-8,-8",
			"level:0;baby:0,0;goodie:1,0,4,-1,4000;goodie:0,0,-4,-1,4000",
			"level:0;baby:0,0;goodie:1,0,8;goodie:2,-24,8,-1,-1,1;goodie:3,-16,8,-1,-1,1;goodie:2,-8,8,-1,-1,1;goodie:2,8,8,-1,-1,1;goodie:3,16,8,-1,-1,1;goodie:2,24,8,-1,-1,1",
			"level:0;baby:0,0;goodie:1,4,4,0;goodie:0,-4,-4,0;goodie:0,8,8,1;goodie:1,-8,-8,1;goodie:1,12,12,2;goodie:0,-12,-12,2;",
			"level:0;baby:0,0;goodie:0,0,4,-1,8000;goodie:1,0,8",
			"level:0;baby:0,0;goodie:2,-24,1,0,-1,1;goodie:3,-16,1,1,-1,1;goodie:2,-8,1,2,-1,1;goodie:2,8,1,2,-1,1;goodie:3,16,1,1,-1,1;goodie:2,24,1,0,-1,1",
			"level:0;baby:0,0;goodie:1,-8,0;goodie:0,0,8;goodie:0,8,0;goodie:1,0,-8",
			"level:0;baby:0,0;goodie:1,8,0,-1,3000;goodie:0,8,-8,-1,3000",
			"level:0;baby:0,0;goodie:1,8,0,0,3000;goodie:0,8,-8,1,3000",
			"level:0;baby:0,0;goodie:1,16,-4,0;goodie:0,0,-8,1;goodie:0,16,-12,2",
			"level:0;baby:0,0;goodie:1,8,0,1;goodie:0,16,0,0",
			"level:0;baby:0,0;goodie:1,8,0,1;goodie:1,-8,0,1;goodie:0,16,0,0;goodie:0,-16,0,0",
			"level:0;baby:-3,0;goodie:1,8,-8;goodie:0,16,-8;goodie:0,24,-16",
			"level:0;baby:0,0;goodie:0,8,4;goodie:1,16,0",
			"level:0;baby:0,0;goodie:0,16,0,0;goodie:1,8,-8,1",
			"level:0;baby:0,0;goodie:0,8,-8,0;goodie:1,8,-1,1;goodie:1,-8,-8,2;goodie:1,-8,-1,3",
			"level:0;baby:-10,10;goodie:0,10,-1,1,-1,-1;goodie:1,20,-2,0,-1,-1;goodie:1,30,-3,1,-1,-1",
			"level:0;baby:0,4;goodie:1,50,0;goodie:0,95,-28" };

	/**
	 * Chosen once during class initialisation. Math.random() is below 1, so the index runs from 0
	 * to length − 1, and the pick stays the same until the class is loaded again.
	 */
	public static final String[] MENU_LEVELS = new String[] { BabyLevel.LEVELS_EASY[(int) (Math
			.random() * BabyLevel.LEVELS_EASY.length)] };

	/**
	 * Entries here use startX, endX and findthesolution keys instead of baby and goodie; none of
	 * the lookup methods in this class read this array.
	 */
	public static final String[] LEVELS_FINDTHESOLUTION = new String[] {
			"level:0;startX:-10;endX:10;findthesolution:-5",
			"level:0;startX:-40;endX:40;findthesolution:-x+10",
			"level:0;startX:-40;endX:40;findthesolution:x/5-5",
			"level:0;startX:-20;endX:20;findthesolution:(x/5)^2",
			"level:0;startX:-20;endX:20;findthesolution:-(x/3)^2+10",
			"level:0;startX:-40;endX:10;findthesolution:(x/2)^2+5*x+10",
			"level:0;startX:-30;endX:30;findthesolution:(-x/8)^3",
			"level:0;startX:-10;endX:10;findthesolution:sin(x)*4",
			"level:0;startX:-20;endX:20;findthesolution:x-sin(x)*3",
			"level:0;startX:-30;endX:30;findthesolution:(x/5+sin(x))^2-20",
			"level:0;startX:-25;endX:25;findthesolution:cos(x)*x+x",
			"level:0;startX:-40;endX:40;findthesolution:abs(x*2)-20",
			"level:0;startX:-40;endX:40;findthesolution:abs(x/3)+x",
			"level:0;startX:-40;endX:40;findthesolution:-x%20",
			"level:0;startX:-25;endX:25;findthesolution:abs(x*2+sin(x)*3)-22",
			"level:0;startX:-25;endX:12;findthesolution:e^(x/3)",
			"level:0;startX:-25;endX:25;findthesolution:sqrt(abs(x))*10-20",
			"level:0;startX:-20;endX:20;findthesolution:(x/3+sin(x/3))^2-15",
			"level:0;startX:-25;endX:25;findthesolution:sin(x/10)*cos(x/3)*20",
			"level:0;startX:-30;endX:30;findthesolution:sin(x/5)*sin(x/5)*sin(x/5)*20",
			"level:0;startX:-28;endX:28;findthesolution:abs(sin(x/10)*40)%20-10",
			"level:0;startX:-28;endX:28;findthesolution:abs(x*2+sin(x)*2)%30-15",
			"level:0;startX:-15;endX:35;findthesolution:e^(x/10+sin(x/5))",
			"level:0;startX:-40;endX:40;findthesolution:x+sqrt(abs(x))*5",
			"level:0;startX:-40;endX:40;findthesolution:(x/20)^8+x*cos(x/3)-13" };

	// User created editor levels
	public static String[] LEVELS_EDITOR = new String[0];

	/**
	 * levelDifficulty has no effect. An index at or past the end returns null instead of throwing,
	 * so with the 50 entries here getLevel(0, 50) is null; a negative index still throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String getLevel(int levelDifficulty, int levelInt) {
		final String[] LEVELS = LEVELS_EASY;
		if (levelInt >= LEVELS.length) {
			return null;
		} else {
			return LEVELS[levelInt];
		}
	}

	/**
	 * Exact, case-sensitive equality against LEVELS_EASY only, so a string that differs by a
	 * trailing semicolon or space counts as new; null yields false.
	 */
	public static boolean isIn(String checkLevelString) {
		for (String levelString : LEVELS_EASY) {
			if (levelString.equals(checkLevelString)) {
				return true;
			}
		}
		return false;

	}

	public static int getMaxLevel() {
		// Same count as getMaxLevelCount for any difficulty.
		return getMaxLevelCount(0);
	}

	/**
	 * Ignores levelDifficulty and returns the length of the easy list.
	 */
	public static int getMaxLevelCount(int levelDifficulty) {
		return LEVELS_EASY.length;
	}

	public static String getRandomSolution() {
		// About 30 percent of calls return an empty string at once.
		if (Math.random() * 100 < 30) {
			return "";

		} else {
			String function = "";
			// Up to 101 draws, each picking from the first 29 entries only (indices 0 to 28), not
			// the whole list.
			for (int count = 100; count >= 0; count--) {
				String curLevel = LEVELS_EASY[(int) (Math.random() * 29)];
				// Solutions given in LEVELS_EASY
				if (curLevel.indexOf("solution") > 0) {
					return curLevel.substring(curLevel.indexOf("solution")
							+ "solution".length() + 1);
				}

				// Solution levels
				String curLevelString = curLevel.substring("level:".length(),
						curLevel.indexOf(";"));
				// Single-character functions such as "0" or "x" are passed over and another entry
				// is drawn.
				if (curLevelString.length() > 1) {
					return curLevelString;
				}
			}
			// Reached only if every draw is passed over; the result is then empty, like the early
			// 30 percent case.
			return function;
		}
	}
}

/*
 * The player levels (ranks 1 to 40) by experience. The built-in curve needs 500·L·(L−1) points for
 * level L; the account server may send its own table, which apply puts in its place.
 */
package com.bravobex.game.data;

/** Tabela de niveis por experiencia. */
public final class LevelTable {
	public static final int MAX_LEVEL = 40;
	/** Experience needed for each level, index 0 = level 1. */
	private static int[] table = defaultTable();

	private LevelTable () {
	}

	private static int[] defaultTable () {
		int[] exp = new int[MAX_LEVEL];
		for (int level = 1; level <= MAX_LEVEL; level++) exp[level - 1] = 500 * level * (level - 1);
		return exp;
	}

	/** Replaces the table with the server's; null keeps the current one. */
	public static void apply (int[] levels) {
		if (levels != null && levels.length > 0) table = levels.clone();
	}

	/** Coins given for reaching the level: 100 per level, none for the first. */
	public static int levelReward (int level) {
		return level <= 1 ? 0 : 100 * Math.min(level, table.length);
	}

	public static int maxLevel () {
		return table.length;
	}

	/** Experience at which the level starts. */
	public static int expFor (int level) {
		return table[Math.max(1, Math.min(level, table.length)) - 1];
	}

	/** Level reached with this much experience (1..maxLevel). */
	public static int levelFor (int xp) {
		int level = 1;
		while (level < table.length && xp >= table[level]) level++;
		return level;
	}
}

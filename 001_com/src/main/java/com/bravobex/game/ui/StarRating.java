/*
 * Sets the sprites of child widgets named "1" to "5" on a star group, using filled or grey sprites
 * by a zero-based star value.
 */
package com.bravobex.game.ui;

import com.bravobex.game.data.Weapon;
import com.bravobex.game.ui.widget.Widget;

/** Star-rating sprites for star groups. The value is 0-based: star N is lit when the value is at least N-1. */
public final class StarRating {
	public static final int MAX_STARS = 5;

	private StarRating () {  }

	/** Fills the small-star group: filled when {@code stars + 1 >= ordinal}, grey otherwise. */
	public static void setSmallStars (Widget weaponIcon, int stars) {
		applyStarSprites(weaponIcon, stars, "F_STAR_SMALL", "F_STAR_SMALL_GREY");
	}

	/** Fills the full-star group: filled when {@code stars + 1 >= ordinal}, grey otherwise. */
	public static void setFullStars (Widget weaponIcon, int stars) {
		applyStarSprites(weaponIcon, stars, "F_STAR", "F_STAR_GREY");
	}

	private static void applyStarSprites (Widget weaponIcon, int stars, String filledSprite, String emptySprite) {
		for (int ordinal = 1; ordinal <= MAX_STARS; ordinal++) {
			Widget star = weaponIcon.child(String.valueOf(ordinal));
			// Example: stars = 2 lights children 1 to 3 and greys 4 and 5. A value of -1 greys all
			// five. Missing children are skipped.
			if (star != null) star.frame = ordinal <= stars + 1 ? filledSprite : emptySprite;
		}
	}

	/** True when the weapon is non-null and has upgrade levels. */
	public static boolean hasRatings (Weapon weapon) {
		// The null check short-circuits, so maxLevel is never called on a null weapon.
		return weapon != null && weapon.maxLevel() > 0;
	}
}

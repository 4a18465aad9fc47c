/*
 * Builds player labels in a markup where "<N>" selects color N, and measures such labels. Names
 * and clans replace '<' and '>' with parentheses before tags are added, so only tags added here
 * reach the markup. For example, name "Bob" with clan "X" gives "<1>[X]<0> Bob". Before measuring,
 * tags are removed with the same 1–2 digit pattern.
 */
package com.bravobex.game.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.bravobex.game.net.Network;

/**
 * Player/clan text formatting. Player names and clans are escaped so that '&lt;' / '&gt;' in them
 * cannot form color tags ("&lt;N&gt;"). {@link #stripColorTags} removes such tags before measuring text.
 */
public final class TextFormatter {
	/** Color used for clan tags. */
	public static final Color PLAYER_COLOR = Color.valueOf("c49bff");
	/** Colors for markup tags; entry 0 is null. */
	public static final Color[] COLOR_TABLE = {null, PLAYER_COLOR};
	/** Tag index placed before the "[CLAN]" prefix in {@link #formatPlayerWithColor}. */
	public static final int CLAN_TAG_INDEX = 4;

	// Shared scratch layout; not thread-safe.
	private static final GlyphLayout layout = new GlyphLayout();

	private TextFormatter () {
	}

	/** Player label: the escaped name with an optional "[CLAN] " prefix. {@code null} player → "?". */
	public static String formatPlayer (Network.PlayerInfo player) {
		if (player == null) return "?";
		return formatNameWithClan(player.name, player.clan);
	}

	/** Escaped player name with an optional clan prefix: "&lt;1&gt;[CLAN]&lt;0&gt; Name". */
	public static String formatNameWithClan (String name, String clan) {
		String result = escapeTags(name);
		// Empty and null clans both produce no prefix.
		if (clan != null && !clan.isEmpty()) result = "<1>[" + escapeTags(clan) + "]<0> " + result;
		return result;
	}

	/**
	 * Player label with the name in tag {@code colorIndex} and an optional "[CLAN] " before it in
	 * {@link #CLAN_TAG_INDEX}. {@code null} player → "&lt;colorIndex&gt;?". Inputs are escaped likewise.
	 */
	public static String formatPlayerWithColor (Network.PlayerInfo player, int colorIndex) {
		if (player == null) return "<" + colorIndex + ">?";
		String result = "<" + colorIndex + ">" + escapeTags(player.name);
		if (player.clan != null && !player.clan.isEmpty())
			result = "<" + CLAN_TAG_INDEX + ">[" + escapeTags(player.clan) + "] " + result;
		return result;
	}

	/** Removes "&lt;N&gt;" color tags (N = 1–2 digits). Strings without '&lt;' are returned as-is. */
	public static String stripColorTags (String text) {
		if (text == null || text.indexOf('<') < 0) return text;
		// Example: "<1>[X]<0> Bob" becomes "[X] Bob". Escaped text such as "(1)" and three-digit
		// tags are left as they are.
		return text.replaceAll("<\\d{1,2}>", "");
	}

	/**
	 * Returns the width to draw {@code text} at: its natural width if it fits {@code maxWidth}, otherwise
	 * shrunk towards {@code maxWidth} but not below 75% of the natural width (and never above {@code maxWidth}).
	 * Color tags are stripped first. Not thread-safe.
	 */
	public static float fitTextWidth (BitmapFont font, String text, float maxWidth) {
		layout.setText(font, stripColorTags(text));
		final float width = layout.width;
		if (width <= maxWidth) return width;
		// Worked numbers: width 200 with maxWidth 160 gives 200*0.8 = 160. With maxWidth 100, the
		// first step gives 200*0.75 = 150 and the min then returns 100.
		return Math.min(width * Math.max(0.75f, maxWidth / width), maxWidth);
	}

	/** Neutralizes markup tag characters in data values used in markup-capable labels. */
	private static String escapeTags (String text) {
		if (text == null) return "";
		// Example: "a<1>b" becomes "a(1)b", so it can no longer match the tag pattern.
		return text.replace('<', '(').replace('>', ')');
	}
}

/*
 * Draws the aim reticle from the crosshair values in GameSettings, clamping each value into range
 * before use. The ORIGINAL shape places four atlas sprites, plus an optional dot, at the gap
 * distance. Other shapes stretch and rotate a single pixel region into bars, a dashed ring and a
 * square dot. An optional shadow pass draws a black, slightly larger copy first. Colors are built
 * in shared static scratch objects, so calls must stay on one thread.
 */
package com.bravobex.game.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.bravobex.game.GameSettings;
import com.bravobex.game.ui.widget.Atlas;

/** Crosshair rendering from the settings in {@link GameSettings}.
 *
 * <p>The original shape is drawn from the sprite atlas; every other shape is built from a single
 * pixel region stretched and rotated into bars, a ring and a center dot. Not thread-safe.
 */
public final class CrosshairRenderer {
	// Shape codes stored in GameSettings.crosshairShape.
	public static final int SHAPE_ORIGINAL = 0;
	public static final int SHAPE_CROSS = 1;
	public static final int SHAPE_T = 2;
	public static final int SHAPE_CIRCLE = 3;
	public static final int SHAPE_DOT = 4;
	public static final int SHAPE_X = 5;
	public static final int SHAPE_OTHER = 6;

	/** Crosshair colors as hex, indexed by GameSettings.crosshairColor. */
	public static final String[] COLOR_HEX = {
		"ffffff",   // white
		"00ffff",   // cyan
		"00ff00",   // green
		"b4ff00",   // lime
		"ff2020",   // red
		"ffff00",   // yellow
		"ff9000",   // orange
		"ff4fd8"    // pink
	};
	/**
	 * Also used as the highlight color when drawReticle is called with selected true.
	 */
	public static final int DEFAULT_COLOR_INDEX = 4; // red

	public static final float DEFAULT_SIZE = 1f;
	public static final float DEFAULT_STROKE = 1.5f;
	public static final float DEFAULT_ALPHA = 1f;
	public static final float DEFAULT_SCALE = 1f;
	public static final float MIN_SCALE = 0.5f;
	public static final float MAX_SCALE = 2f;
	public static final float MIN_GAP = 0.75f;
	public static final float MAX_GAP = 4f;
	public static final float NO_ROTATION = 0f;
	/** Maximum spread multiplier. */
	public static final float MAX_MULTIPLIER = 2.5f;
	public static final float MIN_MULTIPLIER = 0.25f;

	public static final float UNIT_SCALE = 1f;
	/** Base length of a bar before scale. */
	private static final float BASE_LENGTH = 7f;
	/** Extra dark-background thickness drawn under the reticle color. */
	private static final float SHADOW_THICKNESS = 0.8f;

	/**
	 * Scratch colors reused on every draw; drawReticle returns with the batch holding one of them.
	 */
	private static final Color tmpColor = new Color();
	private static final Color shadowColor = new Color();

	private CrosshairRenderer () {
	}

	/** Display name of a reticle shape, in Portuguese or English. */
	public static String shapeLabel (int shape) {
		switch (shape) {
			case SHAPE_CROSS: return Language.localize("CRUZ", "CROSS");
			case SHAPE_T: return "T";
			case SHAPE_CIRCLE: return Language.localize("CÍRCULO", "CIRCLE");
			case SHAPE_DOT: return Language.localize("PONTO", "DOT");
			case SHAPE_X: return "X";
			case SHAPE_ORIGINAL:
			// Any unlisted code, including SHAPE_OTHER, is labeled ORIGINAL.
			default: return "ORIGINAL";
		}
	}

	/** Returns a new color for a reticle-color index; {@code index} is clamped to the table. */
	public static Color colorFor (int index) {
		// Out-of-range indexes snap to the ends: -3 gives white and 99 gives pink. Each call
		// allocates a new Color.
		return Color.valueOf(COLOR_HEX[MathUtils.clamp(index, 0, COLOR_HEX.length - 1)]);
	}

	/** Restores the crosshair defaults. */
	public static void resetSettings () {
		GameSettings.crosshairShape = SHAPE_ORIGINAL;
		GameSettings.crosshairColor = DEFAULT_COLOR_INDEX;
		GameSettings.crosshairSize = DEFAULT_SIZE;
		GameSettings.crosshairThickness = DEFAULT_STROKE;
		GameSettings.crosshairSpread = DEFAULT_SCALE;
		GameSettings.crosshairOpacity = DEFAULT_ALPHA;
		GameSettings.crosshairDot = true;
		GameSettings.crosshairShadow = false;
		GameSettings.crosshairEffects = true;
	}

	/** Draws the reticle at scale 1; see {@link #drawReticle}. */
	public static void drawReticleDefault (SpriteBatch batch, Atlas sheet, TextureRegion px,
			float x, float y, float unit, float spread, boolean inverted) {
		drawReticle(batch, sheet, px, x, y, unit, spread, inverted, DEFAULT_SCALE);
	}

	/**
	 * Draws the current reticle centered at ({@code x}, {@code y}). {@code unit} scales the original
	 * sprites, {@code spread} is the gap before the spread setting is applied, {@code selected} swaps in the
	 * highlight color, and {@code scale} scales everything. Leaves the batch color set.
	 */
	public static void drawReticle (SpriteBatch batch, Atlas sheet, TextureRegion px,
			float x, float y, float unit, float spread, boolean selected, float scale) {
		Color tint = tmpColor.set(colorFor(GameSettings.crosshairColor));
		// When selected, the reticle turns white if its color is already red, and red otherwise.
		if (selected) tint.set(GameSettings.crosshairColor == DEFAULT_COLOR_INDEX ? Color.WHITE : colorFor(DEFAULT_COLOR_INDEX));
		// Opacity is kept within [0.25, 1] and size within [0.5, 2].
		final float opacity = MathUtils.clamp(GameSettings.crosshairOpacity, MIN_MULTIPLIER, 1f);
		float size = MathUtils.clamp(GameSettings.crosshairSize, MIN_SCALE, MAX_SCALE);

		// Example: spread 4 with a spread setting of 1.5 and scale 2 gives 4*1.5*2 = 12. A
		// negative product floors to 0.
		spread = Math.max(0f, spread * MathUtils.clamp(GameSettings.crosshairSpread, 0f, MAX_MULTIPLIER)) * scale;
		float gap = spread;              // center gap = spread
		unit *= scale;

		// Codes above SHAPE_X, including SHAPE_OTHER, are drawn as X.
		int shape = MathUtils.clamp(GameSettings.crosshairShape, SHAPE_ORIGINAL, SHAPE_X);

		// ORIGINAL: four sprite pieces pushed out from the center by the gap, plus the optional dot.
		if (shape == SHAPE_ORIGINAL) {
			// Without an atlas the ORIGINAL shape draws nothing, not even the dot.
			if (sheet == null) return;
			float spriteScale = unit * size;
			batch.setColor(tint.r, tint.g, tint.b, opacity);
			drawSpriteFrames(batch, sheet, "F_INGAME_FOCUS_1", x - gap, y, spriteScale);
			drawSpriteFrames(batch, sheet, "F_INGAME_FOCUS_3", x + gap, y, spriteScale);
			drawSpriteFrames(batch, sheet, "F_INGAME_FOCUS_2", x, y + gap, spriteScale);
			drawSpriteFrames(batch, sheet, "F_INGAME_FOCUS_4", x, y - gap, spriteScale);
			if (GameSettings.crosshairDot) drawSpriteFrames(batch, sheet, "F_INGAME_FOCUS_DOT", x, y, spriteScale);
			return;
		}

		// Other shapes: the pixel region stretched and rotated.
		float baseThick = MathUtils.clamp(GameSettings.crosshairThickness, MIN_GAP, MAX_GAP) * scale; // line weight
		float length = BASE_LENGTH * size * scale;                                                    // bar length
		// Adds one scaled unit, so bars never touch the center even at zero spread.
		gap += scale;

		boolean hasDot = GameSettings.crosshairDot || shape == SHAPE_DOT;
		// The dot is at least 1.5 scaled units or the bar thickness. The DOT shape enlarges it by
		// a further 1.6*size.
		float dotSize = Math.max(1.5f * scale, baseThick) * (shape == SHAPE_DOT ? 1.6f * size : 1f);
		// Optional shadow: a dark, slightly larger copy drawn first.
		final float shadowMove = SHADOW_THICKNESS * scale;
		shadowColor.set(0f, 0f, 0f, opacity * 0.85f);
		final boolean shadowEnabled = GameSettings.crosshairShadow;
		// Starting at pass 1 skips the shadow. When enabled, the shadow draws first so the colored
		// pass covers it.
		for (int pass = shadowEnabled ? 0 : 1; pass < 2; pass++) { // 0 = shadow, 1 = reticle
			boolean isShadow = pass == 0;
			// In the shadow pass every piece is o larger on each side. For example, with o = 0.8 a
			// bar starts 0.8 closer to the center, is 1.6 longer and 1.6 thicker.
			float o = isShadow ? shadowMove : 0f;
			if (isShadow) batch.setColor(shadowColor);
			else batch.setColor(tint.r, tint.g, tint.b, opacity);
			switch (shape) {
			case SHAPE_CROSS: // four bars
				for (int i = 0; i < 4; i++)
					drawRotatedBar(batch, px, x, y, gap - o, length + 2 * o, baseThick + 2 * o, i * 90f);
				break;
			case SHAPE_T:     // three bars: right, left, down
				drawRotatedBar(batch, px, x, y, gap - o, length + 2 * o, baseThick + 2 * o, NO_ROTATION);
				drawRotatedBar(batch, px, x, y, gap - o, length + 2 * o, baseThick + 2 * o, 180f);
				drawRotatedBar(batch, px, x, y, gap - o, length + 2 * o, baseThick + 2 * o, 270f);
				break;
			case SHAPE_X:     // four diagonal bars
				for (int i = 0; i < 4; i++)
					drawRotatedBar(batch, px, x, y, gap - o, length + 2 * o, baseThick + 2 * o, 45f + i * 90f);
				break;
			case SHAPE_CIRCLE: // ring of dash segments
				// The ring's radius is the gap, at least 2.5 scaled units, plus half a bar length,
				// so the ring passes through the middle of where the bars would be.
				drawRing(batch, px, x, y, Math.max(gap, 2.5f * scale) + length * 0.5f, baseThick + 2 * o);
				break;
			case SHAPE_DOT:
			default:
				break;   // the dot is the shared center dot below
			}
			if (hasDot) {
				float d = dotSize + 2 * o;
				batch.draw(px, x - d * 0.5f, y - d * 0.5f, d, d);
			}
		}
	}

	/** One bar: the pixel scaled to length x thickness, starting {@code offset} from the center and
	 * rotated by {@code angle} around the center. */
	private static void drawRotatedBar (SpriteBatch batch, TextureRegion px, float x, float y,
			float offset, float length, float thickness, float angle) {
		// The bar's corner is at (x+offset, y-thickness/2), and the origin (-offset, thickness/2)
		// points back to (x, y), so rotation pivots on the reticle center. Angle 0 points right,
		// 180 left and 270 down. With offset 3 and length 7, the unrotated bar covers x+3 to x+10.
		batch.draw(px, x + offset, y - thickness / 2f,
			-offset, thickness / 2f,
			length, thickness, UNIT_SCALE, UNIT_SCALE, angle);
	}

	/** Ring of 40 dashes along a circle of {@code radius}, each rotated to be tangent to the circle. */
	private static void drawRing (SpriteBatch batch, TextureRegion px, float x, float y, float radius, float thickness) {
		final int segments = 40;
		// Each dash is one fortieth of the circumference plus 0.6 of overlap. For radius 10 that
		// is 62.83/40 + 0.6 ≈ 2.17.
		float stretch = (MathUtils.PI2 * radius / segments) + 0.6f; // overlap → no gaps on the stroke
		for (int i = 0; i < segments; i++) {
			float angle = i * 360f / segments;
			// Each dash is centered on its point on the circle and rotated by angle+90 so it lies
			// along the tangent.
			batch.draw(px, x + radius * MathUtils.cosDeg(angle) - stretch / 2f,
				y + radius * MathUtils.sinDeg(angle) - thickness / 2f,
				stretch / 2f, thickness / 2f,
				stretch, thickness, UNIT_SCALE, UNIT_SCALE, angle + 90f);
		}
	}

	/** Draws every frame of an atlas sprite at its offsets, scaled by {@code layoutScale}. */
	private static void drawSpriteFrames (SpriteBatch batch, Atlas sheet, String sprite, float centerX,
			float centerY, float layoutScale) {
		Atlas.Entry region = sheet.find(sprite);
		// A missing sprite name draws nothing instead of failing.
		if (region == null) return;
		for (Atlas.SpriteFrame frame : region.frames) {
			float width = frame.region.getRegionWidth(), height = frame.region.getRegionHeight();
			// Frame offsets are measured downward from the sprite's anchor. Negating offsetY +
			// height turns them into the y-up bottom-left corner the batch expects.
			float left = frame.offsetX, top = -(frame.offsetY + height);
			batch.draw(frame.region, centerX + left * layoutScale, centerY + top * layoutScale,
				width * layoutScale, height * layoutScale);
		}
	}
}

/*
 * A single-line editable text box. addCharacter edits curString at the cursor index position, and
 * the mouse methods move that index by measuring glyph widths. think advances a blink clock, and
 * render scrolls offset so the cursor stays in view before it draws the visible slice, the frame
 * and the cursor. Editing happens only while the entity is selected and visible. setPositionTo
 * starts from whatever offset the last render left.
 */
package com.badlogic.gdx.baby.entity;

import com.badlogic.gdx.baby.BabyGraphConstants;
import com.badlogic.gdx.baby.GameScreen;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;

/**
 * One-line text field with a cursor. It takes characters only while selected (focused). Codes:
 * 8 backspace, 127 delete, 37 cursor left, 39 cursor right, 3 home, 132 end, 2 delete all;
 * other codes insert their printable character. A wrong string is framed red.
 */
public class ApoNewTextfield extends ApoEntity {

	/**
	 * Half the blink period in milliseconds. think wraps blinkTime at 2*BLINK, and render shows
	 * the cursor only while blinkTime is below BLINK, so the cursor is on for 500 ms and off for
	 * 500 ms.
	 */
	private static final int BLINK = 500;

	/**
	 * May be null; font() then falls back to GameScreen.FONT_STATISTICS.
	 */
	private final BitmapFont font;
	private String curString = "";
	/**
	 * Cursor index into curString, kept between 0 and its length; characters are inserted before
	 * it.
	 */
	private int position;
	/**
	 * Index of the first drawn character; render moves it so that the text left of the cursor fits
	 * the inner width.
	 */
	private int offset;
	/**
	 * When false, the text is drawn dark red and the frame red, overriding the focus and hover
	 * colours.
	 */
	private boolean bCorrectString = true;
	/**
	 * True from a press inside the field until release; only then does mouseDragged move the
	 * cursor.
	 */
	private boolean bPressed;
	private boolean bOver;
	/**
	 * Milliseconds into the blink period, set back to 0 on each key or click so the cursor shows
	 * at once.
	 */
	private int blinkTime;

	public ApoNewTextfield(int x, int y, int width, int height, BitmapFont font) {
		super(null, x, y, width, height);
		this.font = font;
	}

	private BitmapFont font() {
		return font != null ? font : GameScreen.FONT_STATISTICS;
	}

	public String getCurString() {
		return curString;
	}

	public void setCurString(String curString) {
		// Null becomes empty; the cursor goes to the end and scrolling restarts at the first
		// character.
		this.curString = curString == null ? "" : curString;
		position = this.curString.length();
		offset = 0;
	}

	public boolean isCorrectString() {
		return bCorrectString;
	}

	public void setCorrectString(boolean bCorrectString) {
		this.bCorrectString = bCorrectString;
	}

	public boolean isBPressed() {
		return bPressed;
	}

	public void addCharacter(int code, char c) {
		if (!isBSelect() || !isBVisible()) {
			return;
		}
		// Backspace removes the character before the cursor: "abc" with position 2 becomes "ac"
		// with position 1. At position 0 nothing changes.
		if (code == 8) {
			if (position > 0) {
				curString = curString.substring(0, position - 1) + curString.substring(position);
				position--;
			}
		} else if (code == 127) {
			// Delete removes the character at the cursor and leaves position where it is; at the
			// end of the text it does nothing.
			if (position < curString.length()) {
				curString = curString.substring(0, position) + curString.substring(position + 1);
			}
		} else if (code == 37) {
			position = Math.max(0, position - 1);
		} else if (code == 39) {
			position = Math.min(curString.length(), position + 1);
		} else if (code == 3) {
			position = 0;
		} else if (code == 132) {
			position = curString.length();
		} else if (code == 2) {
			setCurString("");
		} else if (c >= 32 && c < 127) {
			// Only printable ASCII 32..126 is inserted; any other unmatched code changes no text.
			curString = curString.substring(0, position) + c + curString.substring(position);
			position++;
		}
		blinkTime = 0;
	}

	/** Hover; true when it changed. */
	public boolean getMove(int x, int y) {
		boolean over = isBVisible() && intersects(x, y);
		// True only when the hover state flips, not on every move inside the field.
		boolean changed = over != bOver;
		bOver = over;
		return changed;
	}

	public void mousePressed(int x, int y) {
		bPressed = isBVisible() && intersects(x, y);
		if (bPressed) {
			setPositionTo(x);
		}
	}

	/** True when released inside the field, which gives it the focus. */
	public boolean mouseReleased(int x, int y) {
		bPressed = false;
		return isBVisible() && intersects(x, y);
	}

	public void mouseDragged(int x, int y) {
		if (bPressed) {
			setPositionTo(x);
		}
	}

	/**
	 * Walks right from the first visible character and stops before the first character whose
	 * right edge is not left of the mouse x; the text starts 5 pixels in. For example, with 10 px
	 * glyphs, the field at x 0 and a click at 22: "a" ends at 15 < 22, "ab" ends at 25, so
	 * position becomes 1.
	 */
	private void setPositionTo(int x) {
		float textX = getX() + 5;
		position = offset;
		while (position < curString.length()
				&& textX + width(curString.substring(offset, position + 1)) < x) {
			position++;
		}
		blinkTime = 0;
	}

	private float width(String s) {
		// Measures with the shared glyphLayout, so that layout holds this string afterwards.
		BabyGraphConstants.glyphLayout.setText(font(), s);
		return BabyGraphConstants.glyphLayout.width;
	}

	@Override
	public void think(int delta) {
		// With BLINK 500 this stays within 0..999, even for a delta longer than the period.
		blinkTime = (blinkTime + delta) % (2 * BLINK);
	}

	@Override
	public void render(GameScreen screen, int xMove, int yMove) {
		if (!isBVisible()) {
			return;
		}
		float x = getX() + xMove, y = getY() + yMove, w = getWidth(), h = getHeight();
		screen.getRenderer().begin(ShapeRenderer.ShapeType.Filled);
		screen.getRenderer().setColor(1, 1, 1, 1);
		screen.getRenderer().rect(x, y, w, h);
		screen.getRenderer().end();

		// keep the cursor inside the visible part
		if (position < offset) {
			offset = position;
		}
		// Scrolls right one character at a time until the text between offset and the cursor fits
		// the width minus the 5 pixel margins on both sides.
		while (offset < position && width(curString.substring(offset, position)) > w - 10) {
			offset++;
		}
		// Then extends the visible slice past the cursor while it still fits, so text after the
		// cursor is shown too.
		int end = offset;
		while (end < curString.length() && width(curString.substring(offset, end + 1)) <= w - 10) {
			end++;
		}
		String visible = curString.substring(offset, end);
		// The height of "0" centres the text vertically whatever characters it holds.
		BabyGraphConstants.glyphLayout.setText(font(), "0");
		float textY = y + h / 2 - BabyGraphConstants.glyphLayout.height / 2;
		float[] color = bCorrectString ? BabyGraphConstants.COLOR_BLACK : new float[] { 0.8f, 0f, 0f, 1f };
		screen.drawString(visible, x + 5, textY, color, 1, font(), false);

		screen.getRenderer().begin(ShapeRenderer.ShapeType.Line);
		// Frame colour priority: a wrong string is red, then a focused field is blue, then a
		// hovered one is yellow, otherwise black.
		if (!bCorrectString) {
			screen.getRenderer().setColor(1, 0, 0, 1);
		} else if (isBSelect()) {
			screen.getRenderer().setColor(0, 0, 1, 1);
		} else if (bOver) {
			screen.getRenderer().setColor(1, 1, 0, 1);
		} else {
			screen.getRenderer().setColor(0, 0, 0, 1);
		}
		screen.getRenderer().rect(x, y, w - 1, h - 1);
		// The cursor is drawn only while focused and in the first half of the blink period. It
		// sits at the width of the visible text before it and stops 8 pixels short of the top and
		// bottom.
		if (isBSelect() && blinkTime < BLINK) {
			float cx = x + 5 + width(curString.substring(offset, position));
			screen.getRenderer().setColor(0, 0, 0, 1);
			screen.getRenderer().line(cx, y + 8, cx, y + h - 8);
		}
		screen.getRenderer().end();
	}
}

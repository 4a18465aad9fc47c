/*
 * Keeps the editable value of a text field in a buffer and renders it onto a child widget, or onto
 * the widget itself when neither child exists. Typing and pasting both go through appendChar,
 * which applies the length and character rules. Each draw frame masks, placeholders and clips the
 * buffer, then lazily creates and places a blinking caret. handleKey and draw share blinkTime, so
 * any input makes the caret visible again at once.
 */
package com.bravobex.game.ui.widget;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;

/**
 * An editable text field attached to a widget. The widget's optional {@code Text}/{@code MSG} child holds the field
 * value; when that child is absent the text is drawn on the widget itself.
 */
public class TextField {

	/** The widget this field belongs to; the caret is added to it. */
	public final Widget parent;
	/** The element used for the text and the caret, never null. */
	private final Widget textElement;
	/**
	 * Holds the raw value; password masking and the placeholder are applied only to what draw
	 * renders, never to the buffer.
	 */
	private final StringBuilder buffer = new StringBuilder();

	/**
	 * Enforced by setText truncation and by appendChar; raising or lowering it later does not
	 * change text already in the buffer.
	 */
	public int maxLength = 16;
	/** When non-null, only the listed extra characters are accepted (letters and digits are always accepted). */
	public String allowedChars;
	public boolean password;
	/** Text shown (dimmed) while the field is empty and unfocused. */
	public String placeholder;
	/** Called when ENTER is pressed. */
	public Runnable onEnter;

	boolean focused;
	/**
	 * Seconds accumulated from draw deltas; reset to zero on input so the caret shows immediately
	 * after a keystroke.
	 */
	float blinkTime;

	private Widget caret;

	/**
	 * Static, so one layout is shared by every field and overwritten on each measurement.
	 */
	private static final GlyphLayout layout = new GlyphLayout();

	public TextField(Widget parent, String initialText) {
		this.parent = parent;
		Widget target = parent.child("Text");
		if (target == null) target = parent.child("MSG");
		textElement = target != null ? target : parent;
		setText(initialText);
	}

	public String getText() {
		// Trimmed, so leading or trailing spaces count toward maxLength but are not returned.
		return buffer.toString().trim();
	}

	public void setText(String text) {
		buffer.setLength(0);
		// Truncates to maxLength: with 16, a 20-character text keeps its first 16; null leaves the
		// field empty.
		if (text != null) buffer.append(text, 0, Math.min(text.length(), maxLength));
	}

	/** Handles a typed character. */
	void handleKey(char character) {
		blinkTime = 0;
		if (character == '\b') {
			if (buffer.length() > 0) buffer.setLength(buffer.length() - 1);
		} else if (character == '\n' || character == '\r') {
			if (onEnter != null) onEnter.run();
		} else if (character == '\026') { // CTRL+V
			paste();
		} else {
			appendChar(character);
		}
	}

	/** Pastes the clipboard contents, filtered through the same rules as typing. */
	public void paste() {
		blinkTime = 0;
		String clipboard = Gdx.app.getClipboard().getContents();
		if (clipboard == null) return;
		// Characters rejected by appendChar are skipped and later ones are still tried until
		// maxLength is reached.
		for (char character : clipboard.trim().toCharArray())
			appendChar(character);
	}

	private void appendChar(char character) {
		if (buffer.length() >= maxLength) return;
		// Drops control characters below space and DEL, so tabs or newlines inside pasted text
		// never enter the buffer.
		if (character < ' ' || character == 127) return;
		if (allowedChars != null && !Character.isLetterOrDigit(character) && allowedChars.indexOf(character) < 0)
			return;
		buffer.append(character);
	}

	void draw(UiContext context, float delta) {
		blinkTime += delta;
		boolean showPlaceholder = placeholder != null && !focused && buffer.length() == 0;
		String rendered = password ? "*".repeat(buffer.length()) : buffer.toString();

		BitmapFont font = context.getFont(textElement.template.font);
		// Width is clipped to the part of the parent right of the element's offset: parent x 0,
		// width 200, element x 50, width 300 gives min(300, 150) - 6 = 144.
		float availableWidth = (textElement == parent ? parent.width : Math.min(textElement.width, parent.width - (textElement.x - parent.x))) - 6;

		// Keep the tail of the text visible when it would not fit.
		layout.setText(font, rendered);
		if (availableWidth > 0) {
			int start = 0;
			// Drops leading characters one at a time until the remainder fits; if nothing fits,
			// start reaches the length and rendered becomes empty.
			while (layout.width > availableWidth && start < rendered.length()) {
				start++;
				layout.setText(font, rendered.substring(start));
			}
			rendered = rendered.substring(start);
		}
		// After the loop, layout holds the measurement of the clipped string; an empty result
		// forces zero width.
		float textWidth = rendered.isEmpty() ? 0 : layout.width;

		textElement.text = showPlaceholder ? placeholder : rendered;
		textElement.alpha = showPlaceholder ? 0.5f : 1;

		float lineHeight = font.getCapHeight();
		if (caret == null) {
			// Created on first draw with its height taken from that font's cap height; later font
			// changes do not resize it.
			caret = parent.addChild(new Widget(new Template("Caret").with("type", "Rect", "color", "ffffff",
				"width", "2", "height", String.valueOf(lineHeight * 1.5f))));
			caret.absolute = true;
		}
		// Blink cycle of one second: blinkTime 1.3 gives 0.3 and shows the caret, 1.7 gives 0.7
		// and hides it.
		caret.visible = focused && (blinkTime % 1.0f) < 0.55f && textElement.width > 0;
		if (!caret.visible) return;

		// Position the caret right after the visible text, honouring left/center/right alignment.
		Template template = textElement.template;
		// Centered example: element width 100, text width 40 gives textX 30, so the caret lands at
		// the element's offset + 30 + 40 + 1.
		float textX = template.textAlignX < 0 ? 0 : template.textAlignX > 0 ? textElement.width - textWidth
			: (textElement.width - textWidth) / 2;
		float textY = template.textAlignY < 0 ? 0 : template.textAlignY > 0 ? textElement.height - lineHeight
			: (textElement.height - lineHeight) / 2;
		caret.x = textElement.x - parent.x + textX + textWidth + 1;
		caret.y = textElement.y - parent.y + textY - lineHeight * 0.25f;
	}
}

/*
 * One element of the UI tree, built from a Template (its children are built recursively). layout
 * places it inside its parent in design units with y from the top: width or height -1 fills the
 * parent, alignX/alignY pick the edge, the padding (or setPosition) is the distance from that edge,
 * then offsetX/offsetY shift it. draw paints the element by its template type (Rect, Sprite, Text,
 * Image) and its painter, then its children, with the alpha multiplied down the tree.
 */
package com.bravobex.game.ui.widget;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;

/** Elemento da árvore de UI. */
public class Widget {
	/** Custom drawing inside the widget's rectangle; called with the batch already begun. */
	public interface Painter {
		void paint (UiContext ui, Widget w, float alpha);
	}

	public Template template;
	public Widget parent;
	public final Array<Widget> children = new Array<>();

	/** Absolute rectangle after layout, design units, y from the top. */
	public float x, y, width, height;
	public float offsetX, offsetY;
	public boolean visible = true, enabled = true;
	/** A widget named "Selected" is a selection mark: it is drawn only while this is true. */
	public boolean selected;
	/** x/y are set by hand as an offset from the parent and layout leaves them alone. */
	public boolean absolute;
	/** alpha: fades set by code; opacity: 0..1 from the template. */
	public float alpha = 1, opacity;
	/** null = the template colour. */
	public Color color;
	/** Colours of the "<N>" tags in the text; entry 0 or null = the default colour. */
	public Color[] colorTable;
	/** "TXT_" keys are translated when drawn. */
	public String text;
	public float textScale = 1, scale = 1, textSize;
	public boolean wrapText, shrinkToFit, autoFit, ellipsis, clip;
	/** Set on the score bar's team labels during a clan war, whose text is then the clans' tags. */
	public boolean clanWarFlag;
	/** Overrides the template frame. */
	public String frame;
	public TextureRegion region;
	/** 0..1 horizontal fill. */
	public float value = 1;
	public float rotation;
	public Runnable onClick;
	public Painter painter;

	/** Position set by setPosition, replacing the template padding. */
	private boolean positioned;
	private float positionX, positionY;
	/** Fade state: fadeSpeed > 0 fades in, < 0 fades out. */
	private float fade = 1, fadeSpeed;
	private Runnable fadeDone;

	private static final String SELECTION_MARK = "Selected";
	private static final GlyphLayout glyphs = new GlyphLayout();
	private static final Color tmp = new Color();

	public Widget (Template template) {
		this.template = template;
		opacity = template.opacity / 100f;
		text = template.text;
		for (Template child : template.children) addChild(new Widget(child));
	}

	/** Descendant by template name: direct children first, then deeper. Null when absent. */
	public Widget child (String name) {
		for (Widget c : children)
			if (name.equals(c.template.name)) return c;
		for (Widget c : children) {
			Widget found = c.child(name);
			if (found != null) return found;
		}
		return null;
	}

	/** Sets the text of a descendant, when present; returns this widget for chaining. */
	public Widget setChildText (String childName, String newText) {
		Widget c = child(childName);
		if (c != null) c.text = newText;
		return this;
	}

	public Widget addChild (Widget c) {
		c.parent = this;
		children.add(c);
		return c;
	}

	public void remove () {
		if (parent != null) parent.children.removeValue(this, true);
		parent = null;
	}

	/** Position inside the parent, in place of the template padding. */
	public void setPosition (float px, float py) {
		positioned = true;
		positionX = px;
		positionY = py;
	}

	public boolean contains (float px, float py) {
		float l = left(), t = top();
		return px >= l && px < l + width && py >= t && py < t + height;
	}

	/**
	 * The topmost visible, enabled widget of this subtree with an onClick that contains the point:
	 * later children are drawn over earlier ones and over their parent, so they are tried first.
	 */
	public Widget hit (float px, float py) {
		if (!visible || !enabled) return null;
		for (int i = children.size - 1; i >= 0; i--) {
			Widget found = children.get(i).hit(px, py);
			if (found != null) return found;
		}
		return onClick != null && contains(px, py) ? this : null;
	}

	public void show () {
		visible = true;
		fade = 0;
		fadeSpeed = 5;
		fadeDone = null;
	}

	/** Fades out, hides, then runs done (may be null). */
	public void fadeOut (Runnable done) {
		fadeSpeed = -5;
		fadeDone = done;
	}

	/** Re-lays out this widget and its children (texts are translated on every draw). */
	public void refresh () {
		layout();
	}

	/** Lays out the children inside this widget's current rectangle. */
	public void layout () {
		for (Widget c : children) {
			if (!c.absolute) c.place(this);
			c.layout();
		}
	}

	private void place (Widget p) {
		width = template.width < 0 ? p.width : template.width;
		height = template.height < 0 ? p.height : template.height;
		float px = positioned ? positionX : template.paddingX, py = positioned ? positionY : template.paddingY;
		x = template.alignX < 0 ? p.x + px : template.alignX > 0 ? p.x + p.width - width - px : p.x + (p.width - width) / 2 + px;
		y = template.alignY < 0 ? p.y + py : template.alignY > 0 ? p.y + p.height - height - py : p.y + (p.height - height) / 2 + py;
		x += offsetX;
		y += offsetY;
	}

	/** Absolute left edge; an absolute widget's x is an offset from its parent. */
	private float left () {
		return absolute && parent != null ? parent.x + x : x;
	}

	private float top () {
		return absolute && parent != null ? parent.y + y : y;
	}

	/** Advances fades; called once per frame for the whole tree. */
	void act (float delta) {
		if (fadeSpeed != 0) {
			fade += fadeSpeed * delta;
			if (fade >= 1) {
				fade = 1;
				fadeSpeed = 0;
			} else if (fade <= 0) {
				fade = 0;
				fadeSpeed = 0;
				visible = false;
				Runnable done = fadeDone;
				fadeDone = null;
				if (done != null) done.run();
			}
		}
		for (int i = 0; i < children.size; i++) children.get(i).act(delta);
	}

	/** Draws this widget and its children; the batch is begun with ui.getCombinedMatrix(). */
	public void draw (UiContext ui, float parentAlpha, float pointerX, float pointerY) {
		if (!visible || !selected && SELECTION_MARK.equals(template.name)) return;
		boolean hovered = template.opacityHover >= 0 && contains(pointerX, pointerY);
		float a = parentAlpha * alpha * fade * (hovered ? template.opacityHover / 100f : opacity) * (enabled ? 1 : 0.5f);
		if (a <= 0) return;
		float left = left(), drawY = ui.viewHeight - top() - height;
		SpriteBatch batch = ui.batch;
		String type = template.type;
		if ("Rect".equals(type)) {
			batch.setColor(tmp.set(tint()).mul(1, 1, 1, a));
			batch.draw(ui.whiteRegion, left, drawY, width * value, height);
		} else if ("Sprite".equals(type)) {
			drawSprite(ui, left, drawY, a);
		} else if ("Image".equals(type) && region != null) {
			batch.setColor(tmp.set(tint()).mul(1, 1, 1, a));
			float w = width, h = height;
			if (autoFit) {
				float s = Math.min(width / region.getRegionWidth(), height / region.getRegionHeight());
				w = region.getRegionWidth() * s;
				h = region.getRegionHeight() * s;
			}
			batch.draw(region, left + (width - w) / 2, drawY + (height - h) / 2, w * value, h);
		}
		if ("Text".equals(type) && text != null && !text.isEmpty()) drawText(ui, left, drawY, a);
		batch.setColor(Color.WHITE);
		if (painter != null) painter.paint(ui, this, a);
		if (clip) ui.pushScissor(left, top(), width, height);
		for (int i = 0; i < children.size; i++) children.get(i).draw(ui, a, pointerX, pointerY);
		if (clip) ui.popScissor();
	}

	private Color tint () {
		return color != null ? color : template.color;
	}

	private void drawSprite (UiContext ui, float left, float drawY, float a) {
		Atlas atlas = template.sprite == null ? null : ui.getSprite(template.sprite);
		Atlas.Entry entry = atlas == null ? null : atlas.find(frame != null ? frame : template.frame);
		if (entry == null || entry.width <= 0 || entry.height <= 0) return;
		float sx, sy;
		if (template.stretch) {
			sx = width / entry.width;
			sy = height / entry.height;
		} else if (autoFit) {
			sx = sy = Math.min(width / entry.width, height / entry.height);
		} else {
			sx = sy = atlas.scale * scale;
		}
		// The frame's bounding box is centred in the widget box.
		float boxX = left + (width - entry.width * sx) / 2, boxTop = drawY + height - (height - entry.height * sy) / 2;
		float cx = left + width / 2, cy = drawY + height / 2;
		ui.batch.setColor(tmp.set(tint()).mul(1, 1, 1, a));
		for (Atlas.SpriteFrame piece : entry.frames) {
			TextureRegion r = piece.region;
			float w = r.getRegionWidth() * sx, h = r.getRegionHeight() * sy;
			float px = boxX + (piece.offsetX - entry.minX) * sx, py = boxTop - (piece.offsetY - entry.minY) * sy - h;
			if (value < 1) {
				// Horizontal fill: the part of the piece left of the fill edge.
				float edge = boxX + entry.width * sx * value;
				if (px >= edge) continue;
				float visibleW = Math.min(w, edge - px);
				r = new TextureRegion(r, 0, 0, Math.max(1, Math.round(r.getRegionWidth() * visibleW / w)), r.getRegionHeight());
				w = visibleW;
			}
			ui.batch.draw(r, px, py, cx - px, cy - py, w, h, 1, 1, rotation);
		}
	}

	private void drawText (UiContext ui, float left, float drawY, float a) {
		BitmapFont font = ui.getFont(template.font);
		float baseX = font.getData().scaleX, baseY = font.getData().scaleY;
		float textScaleNow = textScale * scale;
		font.getData().setScale(baseX * textScaleNow, baseY * textScaleNow);
		String shown = Localizer.get(text);
		Color base = tint();
		boolean tagged = shown.indexOf('<') >= 0;
		String plain = tagged ? stripTags(shown) : shown;
		int halign = template.textAlignX < 0 ? Align.left : template.textAlignX > 0 ? Align.right : Align.center;
		glyphs.setText(font, plain, base, width, halign, wrapText);
		if (shrinkToFit && !wrapText && glyphs.width > width && glyphs.width > 0) {
			float fit = width / glyphs.width;
			font.getData().setScale(font.getData().scaleX * fit, font.getData().scaleY * fit);
			glyphs.setText(font, plain, base, width, halign, false);
		} else if (ellipsis && !wrapText && glyphs.width > width) {
			glyphs.setText(font, plain, 0, plain.length(), base, width, halign, false, "...");
		}
		float top = drawY + height;
		float textY = template.textAlignY < 0 ? top : template.textAlignY > 0 ? drawY + glyphs.height
			: top - (height - glyphs.height) / 2;
		if (tagged && colorTable != null && !wrapText) {
			drawRuns(ui, font, shown, left, textY, glyphs.width, base, a);
		} else {
			if (template.textShadow) {
				glyphs.setText(font, plain, tmp.set(0, 0, 0, a * 0.8f), width, halign, wrapText);
				font.draw(ui.batch, glyphs, left + template.shadowOffsetX, textY - template.shadowOffsetY);
			}
			glyphs.setText(font, plain, tmp.set(base).mul(1, 1, 1, a), width, halign, wrapText);
			if (ellipsis && !wrapText && glyphs.width > width)
				glyphs.setText(font, plain, 0, plain.length(), tmp, width, halign, false, "...");
			font.draw(ui.batch, glyphs, left, textY);
		}
		font.getData().setScale(baseX, baseY);
	}

	/** One line of "<N>"-tagged text, each run in its palette colour. */
	private void drawRuns (UiContext ui, BitmapFont font, String shown, float left, float textY, float totalWidth, Color base, float a) {
		float x = left + (template.textAlignX < 0 ? 0 : template.textAlignX > 0 ? width - totalWidth : (width - totalWidth) / 2);
		Color current = base;
		int i = 0;
		while (i < shown.length()) {
			int tag = tagLength(shown, i);
			if (tag > 0) {
				int index = Integer.parseInt(shown.substring(i + 1, i + tag - 1));
				current = index < colorTable.length && index > 0 && colorTable[index] != null ? colorTable[index] : base;
				i += tag;
				continue;
			}
			int end = i + 1;
			while (end < shown.length() && tagLength(shown, end) == 0) end++;
			glyphs.setText(font, shown.substring(i, end), tmp.set(current).mul(1, 1, 1, a), 0, Align.left, false);
			font.draw(ui.batch, glyphs, x, textY);
			x += glyphs.width;
			i = end;
		}
	}

	/** Length of a "<N>" / "<NN>" tag starting at i, or 0. */
	static int tagLength (String s, int i) {
		if (s.charAt(i) != '<') return 0;
		int j = i + 1;
		while (j < s.length() && j - i <= 2 && Character.isDigit(s.charAt(j))) j++;
		return j > i + 1 && j < s.length() && s.charAt(j) == '>' ? j - i + 1 : 0;
	}

	static String stripTags (String s) {
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length();) {
			int tag = tagLength(s, i);
			if (tag > 0) i += tag;
			else out.append(s.charAt(i++));
		}
		return out.toString();
	}
}

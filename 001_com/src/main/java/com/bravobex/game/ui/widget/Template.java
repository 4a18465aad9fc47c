/*
 * The description of one UI element: what it draws (type Sprite, Rect, Text, Image or a plain
 * container), its size, alignment and padding against its parent, its colour and font, and its
 * child templates. Templates come from gwm/Config/UI.xml through UiConfig or are built in code
 * from key/value pairs with BaseScreen.spec; Widget instantiates them. The with* methods return
 * changed copies, so a template shared by the config is never edited in place.
 */
package com.bravobex.game.ui.widget;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.utils.Array;

/** Modelo de um elemento da UI (tipo, tamanho, alinhamento, cor, fonte e filhos). */
public class Template {
	/** "Grupo/Nome" na raiz vinda do UI.xml; nome simples nos filhos. */
	public String name;
	public final Array<Template> children = new Array<>();
	/** "Sprite", "Rect", "Text", "Image" ou null (container). */
	public String type;
	public String sprite, frame, text;
	public String font = "Arial";
	public Color color = new Color(Color.WHITE);
	/** 0..100; opacityHover < 0 = sem efeito de hover. */
	public float opacity = 100, opacityHover = -1;
	/** -1 = ocupa o pai. */
	public float width = -1, height = -1;
	public float paddingX, paddingY;
	/** -1 esquerda/topo, 0 centro, +1 direita/base. */
	public int alignX = -1, alignY = -1, textAlignX = -1, textAlignY = -1;
	public boolean stretch, textShadow;
	public float shadowOffsetX = 1, shadowOffsetY = 1;

	public Template (String name) {
		this.name = name;
	}

	/** Applies one key of the spec format (the UI.xml attribute names). Unknown keys are ignored. */
	public Template set (String key, String value) {
		switch (key) {
		case "name": name = value; break;
		case "type": type = value; break;
		case "sprite": sprite = value; break;
		case "frame": frame = value; break;
		case "text": text = value; break;
		case "font": font = value; break;
		case "color": color = Color.valueOf(value); break;
		case "opacity": opacity = Float.parseFloat(value); break;
		case "opacityHover": opacityHover = Float.parseFloat(value); break;
		case "width": width = Float.parseFloat(value); break;
		case "height": height = Float.parseFloat(value); break;
		case "x":
		case "paddingX": paddingX = Float.parseFloat(value); break;
		case "y":
		case "paddingY": paddingY = Float.parseFloat(value); break;
		case "alignX": alignX = align(value); break;
		case "alignY": alignY = align(value); break;
		case "textAlignX": textAlignX = align(value); break;
		case "textAlignY": textAlignY = align(value); break;
		case "stretch": stretch = Boolean.parseBoolean(value); break;
		case "textShadow": textShadow = Boolean.parseBoolean(value); break;
		case "shadowOffsetX": shadowOffsetX = Float.parseFloat(value); break;
		case "shadowOffsetY": shadowOffsetY = Float.parseFloat(value); break;
		default: break;
		}
		return this;
	}

	/** Left/Top = -1, Center/Middle = 0, Right/Bottom = 1. */
	static int align (String value) {
		switch (value) {
		case "Center": case "Middle": return 0;
		case "Right": case "Bottom": return 1;
		default: return -1;
		}
	}

	/** Deep copy (children included). */
	public Template copy () {
		Template copy = new Template(name);
		copy.type = type; copy.sprite = sprite; copy.frame = frame; copy.text = text; copy.font = font;
		copy.color = new Color(color);
		copy.opacity = opacity; copy.opacityHover = opacityHover;
		copy.width = width; copy.height = height; copy.paddingX = paddingX; copy.paddingY = paddingY;
		copy.alignX = alignX; copy.alignY = alignY; copy.textAlignX = textAlignX; copy.textAlignY = textAlignY;
		copy.stretch = stretch; copy.textShadow = textShadow;
		copy.shadowOffsetX = shadowOffsetX; copy.shadowOffsetY = shadowOffsetY;
		for (Template child : children) copy.children.add(child.copy());
		return copy;
	}

	/** Copy with the given key/value pairs applied. */
	public Template with (String... keyValues) {
		Template copy = copy();
		for (int i = 0; i + 1 < keyValues.length; i += 2) copy.set(keyValues[i], keyValues[i + 1]);
		return copy;
	}

	public Template withWidth (float newWidth) {
		Template copy = copy();
		copy.width = newWidth;
		return copy;
	}

	public Template sized (float newWidth, float newHeight) {
		Template copy = copy();
		copy.width = newWidth;
		copy.height = newHeight;
		return copy;
	}

	/** Direct child template by name, or null. */
	public Template child (String childName) {
		for (Template child : children)
			if (childName.equals(child.name)) return child;
		return null;
	}
}

/*
 * A sprite sheet (.spr): an XML file next to its page images.
 *   <sprite scale="0.5" iconScale="0.6">
 *     <page id="0" file="MenuUI_H.png"/>
 *     <module id="3" page="0" x="0" y="0" w="64" h="32"/>
 *     <frame name="F_BUTTON"><module id="3" x="0" y="0"/></frame>
 *   </sprite>
 * A module is a rectangle cut from a page; a frame is drawn from one or more modules placed at
 * offsets from the frame's anchor (y down). scale converts atlas pixels into design units ("_H"
 * sheets are drawn at half size). A single PNG can also act as an atlas with one frame.
 */
package com.bravobex.game.ui.widget;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.XmlReader;

/** Folha de sprites (.spr) com seus frames nomeados. */
public class Atlas implements Disposable {
	/** One piece of a frame: the region and its offset from the frame's anchor (y down). */
	public static class SpriteFrame {
		public TextureRegion region;
		public float offsetX, offsetY;
	}

	/** A named frame: its pieces and their bounding rectangle, in atlas pixels. */
	public static class Entry {
		public final Array<SpriteFrame> frames = new Array<>();
		/** Top-left of the bounding rectangle relative to the anchor. */
		public float minX, minY;
		public float width, height;
	}

	/** Atlas pixels → design units. */
	public float scale = 1f;
	/** Scale of minimap icons. */
	public float iconScale = 1f;

	private final Array<Texture> textures = new Array<>();
	private final ObjectMap<String, Entry> entries = new ObjectMap<>();
	/** The only frame of an atlas made from a single image; answers every name. */
	private Entry single;

	public Atlas (FileHandle spr) {
		XmlReader.Element root = new XmlReader().parse(spr);
		scale = root.getFloatAttribute("scale", spr.nameWithoutExtension().endsWith("_H") ? 0.5f : 1f);
		iconScale = root.getFloatAttribute("iconScale", scale);
		IntMap<Texture> pages = new IntMap<>();
		for (XmlReader.Element page : root.getChildrenByName("page")) {
			Texture texture = new Texture(spr.sibling(page.getAttribute("file")), true);
			texture.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
			textures.add(texture);
			pages.put(page.getIntAttribute("id", 0), texture);
		}
		IntMap<TextureRegion> modules = new IntMap<>();
		for (XmlReader.Element module : root.getChildrenByName("module")) {
			modules.put(module.getIntAttribute("id"), new TextureRegion(pages.get(module.getIntAttribute("page", 0)),
				module.getIntAttribute("x"), module.getIntAttribute("y"), module.getIntAttribute("w"), module.getIntAttribute("h")));
		}
		for (XmlReader.Element frame : root.getChildrenByName("frame")) {
			Entry entry = new Entry();
			for (XmlReader.Element part : frame.getChildrenByName("module")) {
				SpriteFrame piece = new SpriteFrame();
				piece.region = modules.get(part.getIntAttribute("id"));
				if (piece.region == null) continue;
				piece.offsetX = part.getFloatAttribute("x", 0);
				piece.offsetY = part.getFloatAttribute("y", 0);
				entry.frames.add(piece);
			}
			bound(entry);
			entries.put(frame.getAttribute("name"), entry);
		}
	}

	/** Atlas of one image: every frame name gives the whole picture. */
	public Atlas (FileHandle png, boolean singleImage) {
		Texture texture = new Texture(png, true);
		texture.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
		textures.add(texture);
		single = new Entry();
		SpriteFrame piece = new SpriteFrame();
		piece.region = new TextureRegion(texture);
		single.frames.add(piece);
		bound(single);
	}

	private static void bound (Entry entry) {
		if (entry.frames.isEmpty()) return;
		float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		for (SpriteFrame piece : entry.frames) {
			minX = Math.min(minX, piece.offsetX);
			minY = Math.min(minY, piece.offsetY);
			maxX = Math.max(maxX, piece.offsetX + piece.region.getRegionWidth());
			maxY = Math.max(maxY, piece.offsetY + piece.region.getRegionHeight());
		}
		entry.minX = minX;
		entry.minY = minY;
		entry.width = maxX - minX;
		entry.height = maxY - minY;
	}

	/** Frame by name, or null. */
	public Entry find (String frameName) {
		if (single != null) return single;
		return frameName == null ? null : entries.get(frameName);
	}

	/**
	 * Draws a frame centred on (cx, cyFromTop), a design point with y from the top, scaled and
	 * rotated around that centre.
	 */
	public void drawIcon (SpriteBatch batch, Entry entry, float cx, float cyFromTop, float iconSize, float rotationDeg,
		float viewHeight) {
		if (entry == null) return;
		float cy = viewHeight - cyFromTop;
		float centerX = entry.minX + entry.width / 2f, centerY = entry.minY + entry.height / 2f;
		for (SpriteFrame piece : entry.frames) {
			float w = piece.region.getRegionWidth(), h = piece.region.getRegionHeight();
			// Offset of the piece's bottom-left corner from the frame centre, y up.
			float left = piece.offsetX - centerX, bottom = centerY - (piece.offsetY + h);
			batch.draw(piece.region, cx + left * iconSize, cy + bottom * iconSize, -left * iconSize, -bottom * iconSize,
				w * iconSize, h * iconSize, 1f, 1f, rotationDeg);
		}
	}

	@Override
	public void dispose () {
		for (Texture texture : textures) texture.dispose();
		textures.clear();
	}
}

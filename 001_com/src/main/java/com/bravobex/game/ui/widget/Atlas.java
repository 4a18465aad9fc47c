/*
 * A sprite sheet: a .spr file (XML) names its page images, the modules (rectangles) cut from them
 * and the frames built from modules at offsets; or a single PNG used whole as one frame. Frame
 * offsets are in sheet pixels from the frame's anchor, y down; scale turns sheet pixels into design
 * units ("_H" sheets are drawn at half size).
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

/** Folha de sprites (.spr ou PNG avulso). */
public class Atlas implements Disposable {
    /** Um frame: as partes que o compoem e o retangulo que as envolve (px da folha). */
    public static class Entry {
        public final Array<SpriteFrame> frames = new Array<>();
        public float width, height;
    }

    /** Uma parte de um frame, com o deslocamento a partir da ancora (y para baixo). */
    public static class SpriteFrame {
        public TextureRegion region;
        public float offsetX, offsetY;
    }

    /** Px da folha -> unidades de design. */
    public float scale = 1f;
    /** Escala dos icones do minimapa. */
    public float iconScale = 1f;

    private final Array<Texture> pages = new Array<>();
    private final ObjectMap<String, Entry> entries = new ObjectMap<>();
    /** Frame de uma folha de imagem unica (qualquer nome o encontra). */
    private Entry single;

    public Atlas(FileHandle spr) {
        XmlReader.Element root = new XmlReader().parse(spr);
        scale = root.getFloatAttribute("scale", spr.nameWithoutExtension().endsWith("_H") ? 0.5f : 1f);
        iconScale = root.getFloatAttribute("iconScale", scale);
        IntMap<Texture> byId = new IntMap<>();
        for (XmlReader.Element page : root.getChildrenByName("page")) {
            Texture texture = new Texture(spr.sibling(page.getAttribute("file")));
            texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            pages.add(texture);
            byId.put(page.getIntAttribute("id", 0), texture);
        }
        IntMap<TextureRegion> modules = new IntMap<>();
        for (XmlReader.Element m : root.getChildrenByName("module")) {
            modules.put(m.getIntAttribute("id"), new TextureRegion(byId.get(m.getIntAttribute("page", 0)),
                    m.getIntAttribute("x"), m.getIntAttribute("y"), m.getIntAttribute("w"), m.getIntAttribute("h")));
        }
        for (XmlReader.Element f : root.getChildrenByName("frame")) {
            Entry entry = new Entry();
            float right = 0, bottom = 0;
            for (XmlReader.Element part : f.getChildrenByName("part")) {
                SpriteFrame sf = new SpriteFrame();
                sf.region = modules.get(part.getIntAttribute("module"));
                sf.offsetX = part.getFloatAttribute("x", 0f);
                sf.offsetY = part.getFloatAttribute("y", 0f);
                entry.frames.add(sf);
                right = Math.max(right, sf.offsetX + sf.region.getRegionWidth());
                bottom = Math.max(bottom, sf.offsetY + sf.region.getRegionHeight());
            }
            entry.width = right;
            entry.height = bottom;
            entries.put(f.getAttribute("name"), entry);
        }
    }

    /** Um PNG avulso usado inteiro como um frame. */
    public Atlas(FileHandle png, boolean singleImage) {
        Texture texture = new Texture(png);
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        pages.add(texture);
        single = new Entry();
        SpriteFrame sf = new SpriteFrame();
        sf.region = new TextureRegion(texture);
        single.frames.add(sf);
        single.width = texture.getWidth();
        single.height = texture.getHeight();
    }

    /** O frame com o nome, ou null. */
    public Entry find(String frameName) {
        if (single != null) return single;
        return frameName == null ? null : entries.get(frameName);
    }

    /** Desenha um frame centrado em (cx, cy), cy medido do topo, girado em graus. */
    public void drawIcon(SpriteBatch batch, Entry entry, float cx, float cyFromTop, float scale, float rotationDeg,
                         float viewHeight) {
        if (entry == null) return;
        float s = this.scale * scale;
        float left = cx - entry.width * s / 2f, top = cyFromTop - entry.height * s / 2f;
        for (SpriteFrame part : entry.frames) {
            float w = part.region.getRegionWidth() * s, h = part.region.getRegionHeight() * s;
            float x = left + part.offsetX * s, y = viewHeight - (top + part.offsetY * s) - h;
            batch.draw(part.region, x, y, cx - x, viewHeight - cyFromTop - y, w, h, 1f, 1f, rotationDeg);
        }
    }

    @Override
    public void dispose() {
        for (Texture texture : pages) texture.dispose();
    }
}

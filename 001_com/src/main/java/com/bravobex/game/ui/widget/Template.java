/*
 * The description of one UI element: its type (Sprite, Rect, Text, Image, or a plain container),
 * look, size and alignment in design units, and its child templates. Templates come from
 * gwm/Config/UI.xml through UiConfig or are built in code from key/value pairs; Widget instantiates
 * them. The with* methods return edited copies, so a shared template is never changed.
 */
package com.bravobex.game.ui.widget;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.utils.Array;

/** Modelo de um elemento da UI. */
public class Template {
    public String name;
    public final Array<Template> children = new Array<>();
    /** Sprite, Rect, Text, Image ou null (so agrupa). */
    public String type;
    /** Nome logico da folha de sprites (ou "png:caminho") e o frame dentro dela. */
    public String sprite, frame;
    public String font = "Arial";
    /** Texto inicial (chaves TXT_ sao traduzidas). */
    public String text;
    public final Color color = new Color(Color.WHITE);
    /** 0 a 100; opacityHover < 0 = sem mudanca com o ponteiro em cima. */
    public float opacity = 100f, opacityHover = -1f;
    /** Tamanho em unidades de design; -1 = o do pai. */
    public float width = -1f, height = -1f;
    /** Distancia da borda alinhada. */
    public float paddingX, paddingY;
    /** -1 esquerda/topo, 0 centro, 1 direita/base. */
    public int alignX = -1, alignY = -1, textAlignX = -1, textAlignY;
    public boolean stretch, textShadow;
    public float shadowOffsetX = 1f, shadowOffsetY = 1f;

    public Template() {
    }

    public Template(String name) {
        this.name = name;
    }

    /** Modelo montado de pares chave/valor (as chaves sao os nomes dos campos). */
    public static Template spec(String name, String... keyValues) {
        Template t = new Template(name);
        t.apply(keyValues);
        return t;
    }

    /** Copia profunda. */
    public Template copy() {
        Template t = new Template(name);
        t.type = type;
        t.sprite = sprite;
        t.frame = frame;
        t.font = font;
        t.text = text;
        t.color.set(color);
        t.opacity = opacity;
        t.opacityHover = opacityHover;
        t.width = width;
        t.height = height;
        t.paddingX = paddingX;
        t.paddingY = paddingY;
        t.alignX = alignX;
        t.alignY = alignY;
        t.textAlignX = textAlignX;
        t.textAlignY = textAlignY;
        t.stretch = stretch;
        t.textShadow = textShadow;
        t.shadowOffsetX = shadowOffsetX;
        t.shadowOffsetY = shadowOffsetY;
        for (Template child : children) t.children.add(child.copy());
        return t;
    }

    public Template with(String... keyValues) {
        Template t = copy();
        t.apply(keyValues);
        return t;
    }

    public Template withWidth(float width) {
        Template t = copy();
        t.width = width;
        return t;
    }

    public Template sized(float width, float height) {
        Template t = copy();
        t.width = width;
        t.height = height;
        return t;
    }

    /** O filho com o nome (busca em profundidade), ou null. */
    public Template child(String name) {
        for (Template c : children) if (name.equals(c.name)) return c;
        for (Template c : children) {
            Template found = c.child(name);
            if (found != null) return found;
        }
        return null;
    }

    void apply(String... keyValues) {
        for (int i = 0; i + 1 < keyValues.length; i += 2) set(keyValues[i], keyValues[i + 1]);
    }

    /** Um atributo pelo nome; nomes desconhecidos sao ignorados. */
    void set(String key, String value) {
        switch (key) {
            case "name": name = value; break;
            case "type": type = value; break;
            case "sprite": sprite = value; break;
            case "frame": frame = value; break;
            case "font": font = value; break;
            case "text": text = value; break;
            case "color": color.set(Color.valueOf(value)); break;
            case "opacity": opacity = Float.parseFloat(value); break;
            case "opacityHover": opacityHover = Float.parseFloat(value); break;
            case "width": width = Float.parseFloat(value); break;
            case "height": height = Float.parseFloat(value); break;
            case "paddingX": case "x": paddingX = Float.parseFloat(value); break;
            case "paddingY": case "y": paddingY = Float.parseFloat(value); break;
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
    }

    private static int align(String value) {
        switch (value) {
            case "Left": case "Top": return -1;
            case "Center": case "Middle": return 0;
            case "Right": case "Bottom": return 1;
            default: return Integer.parseInt(value);
        }
    }
}

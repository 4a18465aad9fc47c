/*
 * One element on screen, built from a Template with its children. After layout, x, y, width and
 * height hold the element's rectangle in design units with y from the top. Drawing runs inside the
 * UiContext batch: Rect elements are tinted white, Sprite elements draw their atlas frame, Text
 * elements draw through the template font (TXT_ keys are translated, "<N>" tags pick colours of
 * colorTable), Image elements draw their region, and a Painter draws anything else. Alpha is
 * multiplied down the tree.
 */
package com.bravobex.game.ui.widget;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;

/** Elemento da UI. */
public class Widget {
    /** Desenho proprio de um elemento, dentro do batch ja comecado. */
    public interface Painter {
        void paint(UiContext ui, Widget w, float alpha);
    }

    /** Segundos de um fade de show/fadeOut. */
    static final float FADE_TIME = 0.2f;

    public Template template;
    public Widget parent;
    public final Array<Widget> children = new Array<>();
    /** Retangulo apos o layout (design, y do topo); com absolute, x/y sao relativos ao pai. */
    public float x, y, width, height;
    public float offsetX, offsetY;
    public boolean visible = true, enabled = true, selected, absolute;
    public float alpha = 1f;
    /** 0..1 (o modelo da 0..100). */
    public float opacity;
    /** null = a cor do modelo. */
    public Color color;
    /** Cores das marcas "<N>" no texto; entrada 0 ou nula = cor normal. */
    public Color[] colorTable;
    public String text;
    public float textScale = 1f, scale = 1f;
    public boolean wrapText, shrinkToFit, autoFit, ellipsis, clip;
    /** Troca o frame do modelo. */
    public String frame;
    public TextureRegion region;
    /** Preenchimento horizontal 0..1 de barras. */
    public float value = 1f;
    public float rotation;
    public Runnable onClick;
    public Painter painter;
    /** O ponteiro esta em cima (BaseScreen marca). */
    public boolean hover;

    private boolean positioned;
    private float posX, posY;
    private float fade;
    private Runnable afterFade;
    private static final GlyphLayout glyphs = new GlyphLayout();
    private static final Color tmp = new Color();

    public Widget(Template template) {
        this.template = template;
        opacity = template.opacity / 100f;
        text = template.text;
        for (Template child : template.children) add(new Widget(child));
    }

    /** Um descendente pelo nome do modelo (filhos diretos primeiro), ou null. */
    public Widget child(String name) {
        for (Widget c : children) if (name.equals(c.template.name)) return c;
        for (Widget c : children) {
            Widget found = c.child(name);
            if (found != null) return found;
        }
        return null;
    }

    public Widget findChild(String name) {
        return child(name);
    }

    public Widget find(String name) {
        return child(name);
    }

    public Widget getChild(String name) {
        return child(name);
    }

    /** Muda o texto de um descendente; devolve este elemento. */
    public Widget setChildText(String childName, String text) {
        Widget c = child(childName);
        if (c != null) c.text = text;
        return this;
    }

    public Widget setText(String childName, String text) {
        return setChildText(childName, text);
    }

    public Widget setProperty(String childName, String text) {
        return setChildText(childName, text);
    }

    public Widget setAttribute(String childName, String text) {
        return setChildText(childName, text);
    }

    /** Poe um filho; devolve o filho. */
    public Widget add(Widget child) {
        if (child.parent != null) child.parent.children.removeValue(child, true);
        child.parent = this;
        children.add(child);
        return child;
    }

    public Widget addChild(Widget child) {
        return add(child);
    }

    public void remove() {
        if (parent != null) parent.children.removeValue(this, true);
        parent = null;
    }

    /** Posicao dentro do pai, no lugar das margens do modelo. */
    public void setPosition(float x, float y) {
        positioned = true;
        posX = x;
        posY = y;
    }

    public void setOffset(float x, float y) {
        setPosition(x, y);
    }

    public float screenX() {
        return absolute && parent != null ? parent.screenX() + x : x;
    }

    public float screenY() {
        return absolute && parent != null ? parent.screenY() + y : y;
    }

    /** O ponto (design, y do topo) esta dentro do elemento. */
    public boolean contains(float px, float py) {
        float sx = screenX(), sy = screenY();
        return px >= sx && px <= sx + width && py >= sy && py <= sy + height;
    }

    public void show() {
        visible = true;
        alpha = 0f;
        fade = 1f;
        afterFade = null;
    }

    /** Esmaece, esconde e entao roda done (pode ser null). */
    public void fadeOut(Runnable done) {
        fade = -1f;
        afterFade = done;
    }

    /** Refaz o layout com o tamanho atual do pai. */
    public void refresh() {
        layout();
    }

    public void layout() {
        if (parent == null) layout(0, 0, width, height);
        else layout(parent.x, parent.y, parent.width, parent.height);
    }

    /** Layout dentro do retangulo do pai. */
    public void layout(float px, float py, float pw, float ph) {
        if (!absolute) {
            Template t = template;
            width = t.width < 0 ? pw : t.width;
            height = t.height < 0 ? ph : t.height;
            float lx = positioned ? posX : t.paddingX, ly = positioned ? posY : t.paddingY;
            x = px + (t.alignX < 0 ? lx : t.alignX > 0 ? pw - width - lx : (pw - width) / 2f + lx) + offsetX;
            y = py + (t.alignY < 0 ? ly : t.alignY > 0 ? ph - height - ly : (ph - height) / 2f + ly) + offsetY;
        }
        float cx = screenX(), cy = screenY();
        for (Widget c : children) c.layout(cx, cy, width, height);
    }

    /** Avanca os fades. */
    public void act(float delta) {
        if (fade != 0f) {
            alpha += fade * delta / FADE_TIME;
            if (alpha >= 1f && fade > 0f) {
                alpha = 1f;
                fade = 0f;
            } else if (alpha <= 0f && fade < 0f) {
                alpha = 0f;
                fade = 0f;
                visible = false;
                Runnable done = afterFade;
                afterFade = null;
                if (done != null) done.run();
            }
        }
        for (int i = 0; i < children.size; i++) children.get(i).act(delta);
    }

    /** Desenha este elemento e os filhos; o batch ja esta comecado com a matriz da UI. */
    public void draw(UiContext ui, float parentAlpha) {
        if (!visible) return;
        Template t = template;
        float shown = hover && t.opacityHover >= 0 ? t.opacityHover / 100f : opacity;
        float a = parentAlpha * alpha * shown;
        float sx = screenX(), sy = screenY();
        SpriteBatch batch = ui.batch;
        Color c = tmp.set(color != null ? color : t.color);
        if ("Rect".equals(t.type)) {
            batch.setColor(c.r, c.g, c.b, c.a * a);
            batch.draw(ui.whiteRegion, sx, ui.viewHeight - sy - height, width * value, height);
        } else if ("Sprite".equals(t.type)) {
            drawSprite(ui, c, a, sx, sy);
        } else if ("Image".equals(t.type) && region != null) {
            batch.setColor(c.r, c.g, c.b, c.a * a);
            batch.draw(region, sx, ui.viewHeight - sy - height, width * value, height);
        } else if ("Text".equals(t.type)) {
            drawText(ui, c, a, sx, sy);
        }
        if (painter != null) painter.paint(ui, this, a);
        batch.setColor(Color.WHITE);
        if (clip) ui.pushScissor(sx, sy, width, height);
        for (int i = 0; i < children.size; i++) children.get(i).draw(ui, a);
        if (clip) ui.popScissor();
    }

    private void drawSprite(UiContext ui, Color c, float a, float sx, float sy) {
        Atlas atlas = template.sprite == null ? null : ui.getSprite(template.sprite);
        Atlas.Entry entry = atlas == null ? null : atlas.find(frame != null ? frame : template.frame);
        if (entry == null || entry.width <= 0 || entry.height <= 0) return;
        float kx, ky;
        if (template.stretch) {
            kx = width / entry.width;
            ky = height / entry.height;
        } else if (autoFit) {
            kx = ky = Math.min(width / entry.width, height / entry.height);
        } else {
            kx = ky = atlas.scale * scale;
        }
        float left = sx + (width - entry.width * kx) / 2f, top = sy + (height - entry.height * ky) / 2f;
        ui.batch.setColor(c.r, c.g, c.b, c.a * a);
        for (Atlas.SpriteFrame part : entry.frames) {
            TextureRegion r = part.region;
            float w = r.getRegionWidth() * kx, h = r.getRegionHeight() * ky;
            float px = left + part.offsetX * kx, py = ui.viewHeight - (top + part.offsetY * ky) - h;
            if (value < 1f) {
                // Barras: corta a parte que passa do preenchimento.
                float visibleWidth = Math.max(0f, Math.min(w, left + entry.width * kx * value - px));
                if (visibleWidth <= 0f) continue;
                TextureRegion cut = new TextureRegion(r, 0, 0, Math.round(r.getRegionWidth() * visibleWidth / w),
                        r.getRegionHeight());
                ui.batch.draw(cut, px, py, visibleWidth, h);
            } else {
                ui.batch.draw(r, px, py, sx + width / 2f - px, ui.viewHeight - sy - height / 2f - py, w, h, 1f, 1f, rotation);
            }
        }
    }

    private void drawText(UiContext ui, Color c, float a, float sx, float sy) {
        String shown = Localizer.get(text);
        if (shown.isEmpty()) return;
        BitmapFont font = ui.getFont(template.font);
        float baseScale = font.getData().scaleX;
        float k = baseScale * textScale * scale;
        font.getData().setScale(k);
        int align = template.textAlignX < 0 ? Align.left : template.textAlignX > 0 ? Align.right : Align.center;
        String plain = colorTable != null ? shown.replaceAll("<\\d{1,2}>", "") : shown;
        glyphs.setText(font, plain, c, width, align, wrapText);
        if (shrinkToFit && !wrapText && glyphs.width > width && glyphs.width > 0) {
            font.getData().setScale(k * width / glyphs.width);
            glyphs.setText(font, plain, c, width, align, false);
        }
        if (ellipsis && !wrapText && glyphs.width > width) {
            glyphs.setText(font, plain, 0, plain.length(), c, width, align, false, "...");
        }
        float textHeight = glyphs.height;
        float top = template.textAlignY < 0 ? sy : template.textAlignY > 0 ? sy + height - textHeight
                : sy + (height - textHeight) / 2f;
        float drawY = ui.viewHeight - top;
        if (colorTable != null && !plain.equals(shown)) {
            drawMarkup(ui, font, shown, c, a, sx, drawY, plain);
        } else {
            if (template.textShadow) {
                font.setColor(0f, 0f, 0f, c.a * a * 0.8f);
                font.draw(ui.batch, glyphs, sx + template.shadowOffsetX, drawY - template.shadowOffsetY);
                glyphs.setText(font, plain, c, width, align, wrapText);
            }
            font.setColor(c.r, c.g, c.b, c.a * a);
            font.draw(ui.batch, plain, sx, drawY, 0, plain.length(), width, align, wrapText, ellipsis && !wrapText ? "..." : null);
        }
        font.setColor(Color.WHITE);
        font.getData().setScale(baseScale);
    }

    /** Texto com marcas "<N>": cada trecho na cor da tabela, numa linha. */
    private void drawMarkup(UiContext ui, BitmapFont font, String shown, Color c, float a, float sx, float drawY,
                            String plain) {
        glyphs.setText(font, plain);
        float left = template.textAlignX < 0 ? sx : template.textAlignX > 0 ? sx + width - glyphs.width
                : sx + (width - glyphs.width) / 2f;
        Color current = c;
        int i = 0;
        while (i < shown.length()) {
            int open = shown.indexOf('<', i);
            int close = open < 0 ? -1 : shown.indexOf('>', open);
            String tag = close < 0 ? null : shown.substring(open + 1, close);
            boolean isTag = tag != null && tag.matches("\\d{1,2}");
            int end = isTag ? open : shown.length();
            if (end > i) {
                String part = shown.substring(i, end);
                font.setColor(current.r, current.g, current.b, current.a * a);
                font.draw(ui.batch, part, left, drawY);
                glyphs.setText(font, part);
                left += glyphs.width;
            }
            if (!isTag) break;
            int index = Integer.parseInt(tag);
            Color picked = index > 0 && index < colorTable.length ? colorTable[index] : null;
            current = picked != null ? picked : c;
            i = close + 1;
        }
    }
}

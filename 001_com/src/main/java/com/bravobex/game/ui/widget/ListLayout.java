/*
 * A vertical scrolling list inside a host widget: items (already children of the host) are
 * registered with their place in the list, then update moves them by the scroll, hides those fully
 * outside the host and lets a flick glide to a stop within the list's ends.
 */
package com.bravobex.game.ui.widget;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Array;

/** Lista rolavel dentro de um elemento. */
public class ListLayout {
    /** Perda de velocidade por segundo (fracao) depois de soltar. */
    static final float FRICTION = 4f;

    public final Widget host;
    public float scroll, velocity;
    /** O retangulo do host (design, y do topo). */
    public final Rectangle area = new Rectangle();

    private final Array<Widget> items = new Array<>();
    private final Array<float[]> places = new Array<>();
    private boolean dragging;
    private float content;

    public ListLayout(Widget host, float initialScroll) {
        this.host = host;
        this.scroll = initialScroll;
    }

    /** Registra um item (ja filho do host) em (x, y) da lista, com altura h. */
    public void add(Widget item, float x, float y, float h) {
        items.add(item);
        places.add(new float[]{x, y, h});
        content = Math.max(content, y + h);
    }

    public void addItem(Widget item, float x, float y, float h) {
        add(item, x, y, h);
    }

    public void layout() {
        area.set(host.screenX(), host.screenY(), host.width, host.height);
        scroll = clamp(scroll);
        for (int i = 0; i < items.size; i++) {
            Widget item = items.get(i);
            float[] p = places.get(i);
            item.setPosition(p[0], p[1] - scroll);
            item.layout(host.screenX(), host.screenY(), host.width, host.height);
            item.visible = p[1] - scroll + p[2] > 0 && p[1] - scroll < host.height;
        }
    }

    public void update(float delta) {
        if (!dragging && velocity != 0f) {
            scroll += velocity * delta;
            velocity -= velocity * Math.min(1f, FRICTION * delta);
            if (Math.abs(velocity) < 1f) velocity = 0f;
        }
        float clamped = clamp(scroll);
        if (clamped != scroll) {
            scroll = clamped;
            velocity = 0f;
        }
        layout();
    }

    public void scrollBy(float amount) {
        scroll = clamp(scroll + amount);
    }

    public void beginDrag() {
        dragging = true;
        velocity = 0f;
    }

    /** Arrasta dy unidades (positivo = o conteudo desce). */
    public void drag(float dy) {
        scroll -= dy;
        velocity = -dy * 30f;
    }

    public void endDrag() {
        dragging = false;
    }

    private float clamp(float value) {
        return Math.max(0f, Math.min(value, Math.max(0f, content - host.height)));
    }
}

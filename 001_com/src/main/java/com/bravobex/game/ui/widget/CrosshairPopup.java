/*
 * Builds and drives the crosshair customization popup: a zoomed preview, yes/no switches, a style
 * cycler, four value sliders and a color palette, all placed on the panel's second child. Every
 * control writes straight into the static GameSettings fields and then calls refreshState, which
 * pushes those fields back into slider knobs, the swatch ring and row dimming; syncOptions also
 * rereads switch texts after a reset. Slider dragging is a small state machine: onTouchDown picks
 * activeSlider, onDrag maps x to a value, onTouchUp releases it. Settings are saved only in close,
 * and advanceTime must be fed each frame for the preview pulse to move.
 */
package com.bravobex.game.ui.widget;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.bravobex.game.GameSettings;
import com.bravobex.game.ui.CrosshairRenderer;
import com.bravobex.game.ui.Language;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.Supplier;

/**
 * Popup “Personalizar Mira”: opções (rótulo + switch), sliders, paleta de
 * cores e um preview ampliado. Toda mudança entra no {@link GameSettings}
 * na hora; a gravação acontece ao fechar o popup. O preview é só visual:
 * não muda a precisão da arma.
 */
final class CrosshairPopup {

    private final BaseScreen uiFactory;
    private final Widget panel;
    /**
     * One binding per slider row, in creation order; refreshState walks this list to place every
     * knob, and onTouchDown hit-tests it in the same order.
     */
    private final Array<SliderBinding> sliders = new Array<>();
    /**
     * Indexed exactly like the palette, so position i here is compared against
     * GameSettings.crosshairColor to decide which ring is shown.
     */
    private final Array<Widget> swatches = new Array<>();
    /**
     * Kept only so refreshState can fade these rows when the current style makes them irrelevant.
     */
    private Widget thicknessRow, outlineRow, spreadRow;
    /**
     * Non-null only between a touch that landed on a track and the matching onTouchUp or close;
     * onDrag does nothing while it is null.
     */
    private SliderBinding activeSlider;
    /**
     * Seconds accumulated by advanceTime; the preview uses it as the phase of the spread pulse.
     */
    private float time;

    // --- Coordenadas de design das colunas ---
    private static final float LABEL_COLUMN_X = 340f;
    private static final float VALUE_COLUMN_X = 485f;
    private static final float TOGGLE_X = 12f, SWITCH_X = 150f;

    /**
     * Everything needed to map a knob fraction to a setting and back: the track gives hit area and
     * width, min and max give the range, setter and getter reach the GameSettings field.
     */
    private static final class SliderBinding {
        Widget track;
        float minValue, maxValue;
        Consumer<Float> setter;
        Supplier<Float> getter;
    }

    CrosshairPopup(BaseScreen factory) {
        this.uiFactory = factory;
        this.panel = factory.loadWidget("Option/BG", "Option/Popup");
        // The panel's second child is the content container; syncOptions fetches the same index
        // again, so the panel layout must keep the container there.
        Widget container = panel.children.get(1);
        container.setChildText("Title", Language.localize("PERSONALIZAR MIRA", "CUSTOMIZE CROSSHAIR"));
        // Fundo sólido do painel, inserido logo após o primeiro filho.
        Widget backdrop = new Widget(BaseScreen.spec("Solid",
                "type", "Rect", "width", "684", "height", "376", "color", "2a2e33"));
        backdrop.setPosition(2f, 32f);
        // The parent link is set by hand because the backdrop goes into the children list
        // directly, at index 1, so it comes before every control added afterwards.
        backdrop.parent = container;
        container.children.insert(1, backdrop);
        factory.setAction(factory.addChild("Option/Close", container), this::close);

        // ===== Preview ampliado =====
        Widget preview = container.addChild(new Widget(BaseScreen.spec("Preview",
                "width", "310", "height", "214")));
        preview.setPosition(20f, 44f);
        // The preview has no template content of its own; drawPreview paints it each frame.
        preview.painter = this::drawPreview;
        Widget previewNote = container.addChild(new Widget(BaseScreen.spec("PreviewHint",
                "type", "Text", "font", "Myriad", "color", "9B9B9B", "width", "310", "height", "20",
                "textAlignX", "Center", "textAlignY", "Middle")));
        previewNote.setPosition(20f, 260f); previewNote.scale = .8f;
        previewNote.text = Language.localize("Prévia ampliada. Só visual: não muda a precisão da arma.",
                "Zoomed preview. Visual only: accuracy is not affected.");

        // ===== Opções (rótulo + switch) =====
        createToggleRow(container, TOGGLE_X, SWITCH_X, 296f, Language.localize("PONTO", "DOT"),
                () -> GameSettings.crosshairDot, value -> GameSettings.crosshairDot = value);
        // The outline and spread rows are stored so refreshState can dim them; the dot row never
        // changes opacity.
        outlineRow = createToggleRow(container, TOGGLE_X, SWITCH_X, 334f, Language.localize("CONTORNO", "OUTLINE"),
                () -> GameSettings.crosshairShadow, value -> GameSettings.crosshairShadow = value);
        spreadRow = createToggleRow(container, TOGGLE_X, SWITCH_X, 372f, Language.localize("ABRE AO ATIRAR", "SPREAD"),
                () -> GameSettings.crosshairEffects, value -> GameSettings.crosshairEffects = value);
        createLabel(container, LABEL_COLUMN_X, 48f, Language.localize("FORMATO", "STYLE"));
        createSwitch(container, VALUE_COLUMN_X, 48f, step -> {
            // 6 estilos, em ciclo nos dois sentidos.
            GameSettings.crosshairShape = (GameSettings.crosshairShape + step + 6) % 6;
            // The style controls which rows are dimmed, so the state is pushed before the new
            // label is returned for display.
            refreshState();
            return CrosshairRenderer.shapeLabel(GameSettings.crosshairShape);
        }).text = CrosshairRenderer.shapeLabel(GameSettings.crosshairShape);
        // Sliders start with no knob position; the final refreshState call in this constructor
        // places them from the current values.
        createSliderRow(container, 90f, Language.localize("TAMANHO", "SIZE"), .5f, 2f,
                () -> GameSettings.crosshairSize, value -> GameSettings.crosshairSize = value);
        thicknessRow = createSliderRow(container, 132f, Language.localize("ESPESSURA", "THICKNESS"), .75f, 4f,
                () -> GameSettings.crosshairThickness, value -> GameSettings.crosshairThickness = value);
        createSliderRow(container, 174f, Language.localize("ABERTURA", "GAP"), 0f, 2.5f,
                () -> GameSettings.crosshairSpread, value -> GameSettings.crosshairSpread = value);
        createSliderRow(container, 216f, Language.localize("OPACIDADE", "OPACITY"), .25f, 1f,
                () -> GameSettings.crosshairOpacity, value -> GameSettings.crosshairOpacity = value);

        // ===== Paleta de cores =====
        createLabel(container, LABEL_COLUMN_X, 262f, Language.localize("COR", "COLOR"));
        for (int i = 0; i < CrosshairRenderer.COLOR_HEX.length; i++) {
            final int index = i;
            // Four swatches per row, 43 apart horizontally and 38 apart vertically; for example
            // index 5 lands at x = 485 + 1 * 43 = 528, y = 256 + 38 = 294.
            float x = VALUE_COLUMN_X + (i % 4) * 43f, y = 256f + (i / 4) * 38f;
            Widget swatch = container.addChild(new Widget(BaseScreen.spec("Swatch" + i,
                    "width", "34", "height", "32")));
            swatch.setPosition(x, y);
            // Anel colorido = marcado.
            swatch.addChild(new Widget(BaseScreen.spec("Selected",
                    "type", "Rect", "width", "34", "height", "32", "color", "f47513")));
            // The inner rect is 6 smaller than the ring in each dimension and padded by 3, leaving
            // a 3-unit border of the ring visible around the color.
            Widget inner = swatch.addChild(new Widget(BaseScreen.spec("Inner",
                    "type", "Rect", "width", "28", "height", "26", "paddingX", "3", "paddingY", "3",
                    "color", CrosshairRenderer.COLOR_HEX[i], "opacityHover", "70")));
            inner.color = CrosshairRenderer.colorFor(i);
            // index is a per-iteration final copy, so each swatch's click writes its own palette
            // position.
            factory.setAction(swatch, () -> { GameSettings.crosshairColor = index; refreshState(); });
            swatches.add(swatch);
        }

        // Restaurar padrão sob os swatches.
        Widget reset = factory.setAction(factory.addChild("Option/CustomLayout", container), () -> {
            CrosshairRenderer.resetSettings();
            factory.playSound("sfx_menu_confirm");
            syncOptions();
        });
        reset.setPosition(VALUE_COLUMN_X, 340f);
        reset.setChildText("Title", Language.localize("PADRÃO", "DEFAULT"));
        // Sets the initial knob positions, the selected ring and the row dimming from the settings
        // as they stand when the popup is built.
        refreshState();
    }

    /**
     * Text is right-aligned inside a 130-wide box, so x is the box's left edge and the label ends
     * at x + 130, just left of the value column.
     */
    private Widget createLabel(Widget parent, float x, float y, String text) {
        Widget label = parent.addChild(new Widget(BaseScreen.spec("Label",
                "type", "Text", "font", "Arial", "color", "ffffff", "width", "130", "height", "30",
                "textAlignX", "Right", "textAlignY", "Top")));
        label.setPosition(x, y);
        label.text = text;
        label.scale = .85f;
        return label;
    }

    /** Frame Option/SwitchControl; o callback recebe o sentido (-1/+1) e
     *  devolve o texto. */
    private Widget createSwitch(Widget parent, float x, float y, IntFunction<String> onStep) {
        Widget control = uiFactory.addChild("Option/SwitchControl", parent);
        // Shifted 8 units up so the control lines up with the label, whose text is anchored to the
        // top of its box at y.
        control.setPosition(x, y - 8f);
        Widget value = uiFactory.addChild("Option/SwitchValue", control).child("Value");
        uiFactory.setAction(uiFactory.addChild("Option/SwitchLeft", control),
                () -> value.text = onStep.apply(-1));
        uiFactory.setAction(uiFactory.addChild("Option/SwitchRight", control),
                () -> value.text = onStep.apply(1));
        // Returns the text widget, not the control, so callers can set the initial text and
        // refresh it later.
        return value;
    }

    private Widget createToggleRow(Widget parent, float labelX, float switchX, float y,
                                   String label, BooleanSupplier getter, Consumer<Boolean> setter) {
        Widget row = parent.addChild(new Widget(BaseScreen.spec("Row")));
        createLabel(row, labelX, y, label);
        Widget value = createSwitch(row, switchX, y,
                step -> { setter.accept(!getter.getAsBoolean()); return toggleText(getter.getAsBoolean()); });
        value.text = toggleText(getter.getAsBoolean());
        // Registered so syncOptions can redisplay the value after a reset changes the setting
        // behind this switch.
        refreshers.add(() -> value.text = toggleText(getter.getAsBoolean()));
        return row;
    }

    /**
     * Although declared below the constructor, this initializer runs before the constructor body,
     * so createToggleRow can add to it.
     */
    private final Array<Runnable> refreshers = new Array<>();
    private static final float SLIDER_SNAP = 2.5f;

    private static String toggleText(boolean value) {
        // Maps the boolean to the localized yes or no text.
        return Localizer.get(value ? "TXT_YES" : "TXT_NO");
    }

    private Widget createSliderRow(Widget parent, float y, String label,
                                   float minValue, float maxValue,
                                   Supplier<Float> getter, Consumer<Float> setter) {
        Widget row = parent.addChild(new Widget(BaseScreen.spec("Row")));
        createLabel(row, LABEL_COLUMN_X, y, label);
        Widget track = uiFactory.addChild("Option/Slider", row);
        track.setPosition(VALUE_COLUMN_X, y - 8f);
        SliderBinding binding = new SliderBinding();
        binding.track = track;
        binding.minValue = minValue;
        binding.maxValue = maxValue;
        binding.setter = setter;
        binding.getter = getter;
        // Only the binding is stored; the knob is positioned later by refreshState rather than
        // here.
        sliders.add(binding);
        return row;
    }

    /** Reaplica o estado do GameSettings nos controles — chamado no reset. */
    private void syncOptions() {
        // Reruns every yes/no text refresher registered by createToggleRow.
        for (Runnable refresher : refreshers) refresher.run();
        Widget container = panel.children.get(1);
        // O switch de estilo mostra o nome do estilo, não o valor textual.
        for (Widget row : container.children) {
            if (row.template.name.equals("Option/SwitchControl")) {
                row.child("Value").text = CrosshairRenderer.shapeLabel(GameSettings.crosshairShape);
                break;
            }
        }
        refreshState();
    }

    /** Empurra o estado pra UI: posição dos sliders, anel da cor, dependências. */
    private void refreshState() {
        for (SliderBinding binding : sliders) {
            Widget knob = binding.track.child("Slider");
            // A track without a Slider child is skipped rather than failing.
            if (knob != null)
                knob.value = MathUtils.clamp((binding.getter.get() - binding.minValue)
                        / (binding.maxValue - binding.minValue), 0f, 1f);
        }
        for (int i = 0; i < swatches.size; i++)
            swatches.get(i).child("Selected").selected = i == GameSettings.crosshairColor;
        // Style 0 fades the thickness and outline rows to 35% opacity, and style 4 fades the
        // spread row; the rows still accept input.
        boolean hasPart = GameSettings.crosshairShape != 0;
        thicknessRow.alpha = hasPart ? 1f : .35f;
        outlineRow.alpha = hasPart ? 1f : .35f;
        spreadRow.alpha = GameSettings.crosshairShape == 4 ? .35f : 1f;
    }

    /** Preview: fundo em três áreas e, por cima, a mira desenhada pelo
     *  CrosshairRenderer.drawReticle, recortada no card. O spread aqui é
     *  só visual. */
    private void drawPreview(UiContext ui, Widget widget, float alpha) {
        float x = widget.x, width = widget.width, height = widget.height;
        // Converts the widget's top-based design y to the camera's bottom-based y; with viewHeight
        // 540, y 44 and height 214 the card's bottom is at 282.
        float y = ui.viewHeight - widget.y - height;
        SpriteBatch batch = ui.batch;
        // Fundo: metade clara à esquerda, escura à direita, faixa marrom embaixo.
        batch.setColor(.72f, .74f, .76f, alpha);
        batch.draw(ui.whiteRegion, x, y, width / 2f, height);
        batch.setColor(.13f, .14f, .15f, alpha);
        batch.draw(ui.whiteRegion, x + width / 2f, y, width / 2f, height);
        batch.setColor(.36f, .31f, .24f, alpha);
        // The bottom strip covers 22% of the card height and is drawn last, so it sits over both
        // halves.
        batch.draw(ui.whiteRegion, x, y, width, height * .22f);
        // Com o spread ligado, a abertura pulsa com o tempo.
        float spread = GameSettings.crosshairEffects
                ? Math.max(0f, MathUtils.sin(time * 2.6f)) : 0f;
        // With spread off the gap is 6 * 0.8 = 4.8; at the peak of the pulse it reaches 20 * 0.8 =
        // 16.
        float gap = (6f + 14f * spread) * .8f;
        Atlas game = ui.getSprite("GameUI");
        // Without the GameUI atlas the reticle falls back to a scale of 1.
        float previewScale = game != null ? game.scale * .8f : 1f;
        // The scissor takes design coordinates with Y from the top, so it is given widget.y
        // directly, not the flipped y used for drawing.
        ui.pushScissor(widget.x, widget.y, width, height); // não vaza do card
        float cx = x + width / 2f, cy = y + height / 2f;
        CrosshairRenderer.drawReticle(batch, game, ui.whiteRegion, cx, cy, previewScale, gap, false, 2.5f);
        ui.popScissor();
        // Resets the batch tint so widgets drawn after the preview are not shaded by the last
        // background color.
        batch.setColor(Color.WHITE); // não contaminar o resto da tela
    }

    // --- Entrada: toque, arrasto e soltar ---

    void advanceTime(float delta) { time += delta; }

    /**
     * The popup counts as open exactly while its panel is visible; the touch handlers ignore input
     * otherwise.
     */
    boolean isOpen() { return uiFactory.isShowing(panel); }

    boolean onTouchDown(float x, float y) {
        if (!isOpen()) return false;
        for (SliderBinding binding : sliders) {
            // The first track containing the point becomes the active slider, and onDrag runs
            // right away so a tap alone moves the knob there.
            if (binding.track.contains(x, y)) { activeSlider = binding; onDrag(x); return true; }
        }
        return false;
    }

    boolean onDrag(float x) {
        if (activeSlider == null) return false;
        SliderBinding binding = activeSlider;
        // Position across the track, clamped to 0..1; with the track at x 485 and width 200, a
        // touch at 535 gives t = 0.25, so size becomes 0.5 + 0.25 * 1.5 = 0.875.
        float t = MathUtils.clamp((x - binding.track.x) / binding.track.width, 0f, 1f);
        binding.setter.accept(binding.minValue + t * (binding.maxValue - binding.minValue));
        refreshState();
        return true;
    }

    boolean onTouchUp() {
        // Returns whether a drag was in progress, so the caller knows if the release was consumed.
        if (activeSlider == null) return false;
        activeSlider = null;
        return true;
    }

    void close() {
        // Settings changed while the popup was open reach storage only here.
        GameSettings.save(); // grava uma vez, ao fechar
        // Clears any unfinished drag so a later onDrag cannot change a value while the popup is
        // hidden.
        activeSlider = null;
        uiFactory.playSound("sfx_menu_back_popup");
        uiFactory.dismiss(panel, null);
        uiFactory.dismiss(this);
    }
}

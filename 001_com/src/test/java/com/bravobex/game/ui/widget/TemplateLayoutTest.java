package com.bravobex.game.ui.widget;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessFiles;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Templates from UI.xml, laid out in design units, and the localizer's table. */
class TemplateLayoutTest {

    @BeforeAll
    static void files() {
        if (Gdx.files == null) Gdx.files = new HeadlessFiles();
    }

    @Test
    void templateIsLookedUpAndLaidOutByItsAlignment() {
        UiConfig config = new UiConfig(Gdx.files.internal("gwm/Config/UI.xml"));
        Widget root = new Widget(Template.spec("Root"));
        root.width = 960;
        root.height = 540;
        Widget label = root.add(new Widget(config.get("LoadingUI/LoadingText")));
        label.setChildText("Text", "TXT_WAITPROCESSING");
        Widget corner = root.add(new Widget(Template.spec("Corner", "width", "100", "height", "40",
                "alignX", "Right", "paddingX", "48")));
        root.layout();
        assertEquals((960 - 400) / 2f, label.x);
        assertEquals(540 - 30 - 24, label.y);
        Widget text = label.child("Text");
        assertEquals(label.x, text.x, "a -1 size fills the parent");
        assertEquals(400, text.width);
        assertEquals("TXT_WAITPROCESSING", text.text);
        assertEquals(960 - 100 - 48, corner.x);
        assertTrue(corner.contains(900, 20));
        assertFalse(corner.contains(100, 20));
        corner.setPosition(10, 10);
        root.layout();
        assertEquals(960 - 100 - 10, corner.x, "setPosition replaces the padding");
        assertNull(config.get("LoadingUI/Nothing"));
    }

    @Test
    void localizerReadsTheSheetAndFallsBackToEnglish() {
        Localizer.load(Localizer.PORTUGUESE);
        assertEquals("Carregando...", Localizer.get("TXT_WAITPROCESSING"));
        assertEquals("PADRÃO", Localizer.get("TXT_RESET_DEFAULT"), "the built-in table wins");
        Localizer.load(Localizer.ENGLISH);
        assertEquals("Loading...", Localizer.get("TXT_WAITPROCESSING"));
        assertEquals("LEVEL 3", Localizer.format("TXT_WEAPON_LEVEL", 3));
        assertEquals("plain", Localizer.get("plain"));
    }
}

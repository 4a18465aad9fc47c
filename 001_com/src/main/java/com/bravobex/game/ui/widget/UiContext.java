/*
 * Owns the shared UI drawing state: one SpriteBatch, a camera sized to a design world at least 960
 * wide and 540 tall, lazily filled sprite and font caches, and a scissor stack. resize derives
 * viewWidth and viewHeight from the window, and every screen-to-design conversion, the scissor
 * mapping and the keyboard height depend on those two fields plus offsetY. Scissor rectangles are
 * pushed in design units with Y from the top and are converted to GL pixels only when applied.
 * dispose releases the batch, the white texture and everything held in the caches.
 */
package com.bravobex.game.ui.widget;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.HdpiUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.ObjectMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Contexto compartilhado de desenho da UI: o SpriteBatch, a câmera cuja
 * "tela" é a resolução de design, o cache de sprites (.spr) e fontes
 * (.fnt) e a pilha de tesoura (scissor) pro cropping em runtime.
 *
 * O mundo de design tem no mínimo 960x540: a largura cresce com o aspect
 * ratio da tela e a altura segue a proporção real. Por isso as telas
 * centralizam seus layouts pelo {@code viewWidth/viewHeight} em runtime.
 */
public class UiContext implements Disposable {
    /** Largura de design mínima. */
    public static final float DESIGN_WIDTH = 960f;
    public static final float DESIGN_HEIGHT = 540f;

    /** {nome lógico, arquivo .fnt, tamanho base, tamanho final} */
    private static final String[][] FONT_TABLE = {
            {"Arial", "H_Arial_36.fnt", "36", "19"},
            {"ArialGlow", "H_ArialGlow_36.fnt", "36", "19"},
            {"ArialBold", "H_Arial_42B.fnt", "42", "22"},
            {"Roboto", "M_Roboto_67B.fnt", "67", "33"},
            {"RobotoGlow", "M_RobotoGlow_67B.fnt", "67", "33"},
            {"Myriad", "M_Myriad_36.fnt", "36", "18"}
    };

    /** {nome usado nos frames, arquivo .spr} */
    private static final String[][] SPRITE_TABLE = {
            {"MenuUI", "2D/Sprite/MenuUI_H.spr"},
            {"Dialog", "2D/Sprite/Dialog_H.spr"},
            {"GameUI", "2D/Sprite/InGameUI_H.spr"},
            {"InGameIcon", "2D/Sprite/InGameUIIcon_H.spr"},
            {"Popup", "2D/Sprite/Popup_H.spr"},
            {"Map", "2D/Sprite/Map_H.spr"},
            {"Weapon01", "2D/Sprite/Weapon01_H.spr"},
            {"Weapon02", "2D/Sprite/Weapon02_H.spr"},
            {"Weapon03", "2D/Sprite/Weapon03_H.spr"},
            {"RankIcon", "2D/Sprite/RankIcon_M.spr"},
            {"Consumer01", "2D/Sprite/Consumer01_H.spr"},
            {"EventMessage", "2D/Event/EventMessage_H.spr"},
            {"EventBase", "2D/Event/Event_Base_EN_H.spr"},
            {"Flag", "2D/Sprite/Flag.spr"}
    };

    /**
     * Todos os assets (sprites e fontes, com o prefixo gwm/) que a UI do
     * jogo precisa.
     */
    public static List<String> getAssetPaths() {
        List<String> paths = new ArrayList<>();
        // The gwm/ and font-folder prefixes match those used when the files are actually loaded,
        // so a preloader fetches the same paths.
        for (String[] row : SPRITE_TABLE) paths.add("gwm/" + row[1]);
        for (String[] row : FONT_TABLE) paths.add("gwm/2D/Font/" + row[1]);
        return paths;
    }

    public final SpriteBatch batch = new SpriteBatch();
    public final OrthographicCamera camera = new OrthographicCamera();
    public final UiConfig config;
    /** Textura 1x1 branca — base pros retângulos sólidos. */
    public final TextureRegion whiteRegion;

    /** Tamanho do mundo de design atual (deriva do aspect ratio da tela). */
    public float viewWidth = DESIGN_WIDTH, viewHeight = DESIGN_HEIGHT;
    /** Proporção da tela acima de 1.45 (widescreen). */
    public boolean isWide = true;
    /** Altura atual do teclado virtual, em px da tela. */
    public int keyboardHeight;
    /**
     * Deslocamento vertical do mundo de design, em pontos lógicos: entra
     * na matriz de transform, no Y do toque e na tesoura.
     */
    public float offsetY;

    /**
     * A single reused matrix: getCombinedMatrix overwrites it on every call, so callers must not
     * keep the returned instance across calls.
     */
    private final Matrix4 transform = new Matrix4();
    private final Texture whiteTexture;
    /**
     * May hold null values for names that were looked up but not found, so a miss is not retried.
     */
    private final ObjectMap<String, Atlas> spriteCache = new ObjectMap<>();
    private final ObjectMap<String, BitmapFont> fontCache = new ObjectMap<>();

    public UiContext() {
        config = new UiConfig(Gdx.files.internal("gwm/Config/UI.xml"));

        Pixmap pixel = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixel.setColor(Color.WHITE);
        pixel.fill();
        whiteTexture = new Texture(pixel);
        pixel.dispose();
        whiteRegion = new TextureRegion(whiteTexture);

        // Sets up the design world for the current window size before any screen uses viewWidth or
        // viewHeight.
        resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        // Altura do teclado virtual, nunca negativa.
        Gdx.input.setKeyboardHeightObserver(height -> keyboardHeight = Math.max(0, height));
    }

    /** Recalcula o mundo de design a partir da razão da janela. */
    public void resize(int screenWidth, int screenHeight) {
        // A zero or negative size, for example while the window is minimized, leaves the previous
        // design size in place.
        if (screenWidth <= 0 || screenHeight <= 0) return;
        float aspect = (float) screenWidth / screenHeight;
        viewWidth = computeViewWidth(screenWidth, screenHeight);
        // Height follows the real screen proportion; at 1024x768, width stays 960 and height
        // becomes 960 * 768 / 1024 = 720.
        viewHeight = viewWidth * screenHeight / screenWidth;
        // A 16:9 screen has aspect 1.78 and counts as wide; a 4:3 screen at 1.33 does not.
        isWide = aspect > 1.45f;
        camera.setToOrtho(false, viewWidth, viewHeight);
        camera.update();
    }

    /** Largura do mundo de design: 960 ou mais, conforme a razão da tela
     *  (altura de design fixa em 540). */
    public static float computeViewWidth(int screenWidth, int screenHeight) {
        // Widens the world only for screens wider than 16:9: 1920x1080 gives 540 * 1920 / 1080 =
        // 960, while 2400x1080 gives 1200; the max with 1 keeps a zero height from dividing by
        // zero.
        return Math.max(DESIGN_WIDTH, DESIGN_HEIGHT * screenWidth / Math.max(1, screenHeight));
    }

    /** Pixel de tela (touch/mouse) → coordenada de design. */
    public float toDesignX(int screenX) {
        return screenX * viewWidth / Gdx.graphics.getWidth();
    }

    public float toDesignY(int screenY) { // Y de cima
        // Includes offsetY so touch points line up with the world translated in getCombinedMatrix.
        return toDesignHeight(screenY) + offsetY;
    }

    /** Escala de pixel pra dimensão (sem offset). */
    public float toDesignHeight(int screenHeight) {
        return screenHeight * viewHeight / Gdx.graphics.getHeight();
    }

    /** Matriz de transform pros filhos: a da câmera. */
    public Matrix4 getCombinedMatrix() {
        // Desloca o mundo em Y pelo offsetY.
        return transform.set(camera.combined).translate(0f, offsetY, 0f);
    }

    /**
     * Altura do teclado virtual convertida pra pontos de design.
     */
    public float getKeyboardHeight() {
        // Converts screen pixels into design units by the vertical ratio; the max with 1 guards a
        // zero window height.
        return keyboardHeight * viewHeight / Math.max(1, Gdx.graphics.getHeight());
    }

    /**
     * Pixels do framebuffer por ponto de design.
     */
    public float getPixelRatio() {
        // Uses the back buffer width, so on HiDPI screens it can be larger than the logical window
        // ratio.
        return Gdx.graphics.getBackBufferWidth() / viewWidth;
    }

    // --- Pilha de tesoura (cropping em runtime) ---
    // Retângulos aninhados se intersectam.
    private final FloatArray scissorStack = new FloatArray();

    /** Empilha um retângulo em coordenadas de design (Y de cima). */
    public void pushScissor(float designX, float designY, float width, float height) {
        // Sprites already queued must be drawn under the old scissor before the clip changes.
        batch.flush();
        if (scissorStack.size >= 4) { // já tem tesoura: analisa a INTERSEÇÃO
            float px = scissorStack.get(scissorStack.size - 4);
            float py = scissorStack.get(scissorStack.size - 3);
            float pw = scissorStack.get(scissorStack.size - 2);
            float ph = scissorStack.get(scissorStack.size - 1);
            // Intersects with the current top rectangle so a nested clip never draws outside its
            // parent; disjoint rectangles give a zero width or height, which clips everything.
            float right = Math.min(designX + width, px + pw);
            float top = Math.min(designY + height, py + ph);
            designX = Math.max(designX, px);
            designY = Math.max(designY, py);
            width = Math.max(0f, right - designX);
            height = Math.max(0f, top - designY);
        }
        // Four floats per entry, in the order x, y, width, height; popScissor relies on that
        // layout.
        scissorStack.add(designX, designY, width, height);
        applyScissor(designX, designY, width, height);
    }

    /** Desempilha a tesoura do topo, restaurando a anterior (ou desligando). */
    public void popScissor() {
        batch.flush();
        // Popping an empty stack is ignored rather than going negative.
        if (scissorStack.size >= 4) scissorStack.size -= 4;
        if (scissorStack.size >= 4)
            applyScissor(scissorStack.get(scissorStack.size - 4), scissorStack.get(scissorStack.size - 3),
                    scissorStack.get(scissorStack.size - 2), scissorStack.get(scissorStack.size - 1));
        else
            Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
    }

    private void applyScissor(float designX, float designY, float width, float height) {
        // Scales from design units to logical window pixels; HdpiUtils then handles any
        // back-buffer difference.
        float scaleX = Gdx.graphics.getWidth() / viewWidth;
        float scaleY = Gdx.graphics.getHeight() / viewHeight;
        Gdx.gl.glEnable(GL20.GL_SCISSOR_TEST);
        // Design tem Y de cima; o GL, Y da base da tela.
        HdpiUtils.glScissor(
                Math.round(designX * scaleX),
                Math.round((viewHeight - designY + offsetY - height) * scaleY),
                Math.round(width * scaleX),
                Math.round(height * scaleY));
    }

    /**
     * Instancia um sprite SEM cache. Prefixo {@code png:path} monta um
     * Atlas de um PNG avulso.
     */
    public static Atlas createSprite(String name) {
        if (name == null) return null;
        // A png: name loads the file named after the prefix as a standalone atlas; a missing file
        // yields null.
        if (name.startsWith("png:")) {
            FileHandle file = Gdx.files.internal(name.substring("png:".length()));
            return file.exists() ? new Atlas(file, true) : null;
        }
        for (String[] row : SPRITE_TABLE) {
            if (row[0].equals(name)) {
                FileHandle file = Gdx.files.internal("gwm/" + row[1]);
                return file.exists() ? new Atlas(file) : null;
            }
        }
        return null;
    }

    /** Sprite carregado sob demanda (null = não encontrado, também guardado no cache). */
    public Atlas getSprite(String name) {
        Atlas atlas = spriteCache.get(name);
        // containsKey tells a cached miss, stored as null, apart from a name never requested.
        if (atlas == null && !spriteCache.containsKey(name)) {
            if (name.startsWith("png:")) { // ver createSprite
                FileHandle file = Gdx.files.internal(name.substring("png:".length()));
                if (file.exists()) atlas = new Atlas(file, true);
            }
            for (String[] row : SPRITE_TABLE) {
                if (row[0].equals(name)) {
                    FileHandle file = Gdx.files.internal("gwm/" + row[1]);
                    if (file.exists()) atlas = new Atlas(file);
                }
            }
            // Caches the result even when it is null, so dispose must skip null atlases.
            spriteCache.put(name, atlas);
        }
        return atlas;
    }

    /** Fonte por nome lógico; nome desconhecido usa a primeira da tabela. */
    public BitmapFont getFont(String logicalName) {
        BitmapFont font = fontCache.get(logicalName);
        if (font != null) return font;
        String[] row = FONT_TABLE[0];
        for (String[] entry : FONT_TABLE)
            if (entry[0].equals(logicalName)) row = entry;
        String fileName = row[1];
        float baseSize = Float.parseFloat(row[2]);
        float finalSize = Float.parseFloat(row[3]);
        // Scales the glyphs from the size they were generated at to the size used on screen, for
        // Arial 19 / 36, about 0.53.
        float scale = finalSize / baseSize;

        font = new BitmapFont(Gdx.files.internal("gwm/2D/Font/" + fileName));
        // Filtro linear, posições fracionárias e escala do tamanho base pro final.
        font.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        font.setUseIntegerPositions(false);
        font.getData().setScale(scale);
        font.getData().markupEnabled = false;
        // Cached under the requested name, so an unknown name gets its own copy of the fallback
        // font.
        fontCache.put(logicalName, font);
        return font;
    }

    @Override
    public void dispose() {
        batch.dispose();
        whiteTexture.dispose();
        // Cached null entries, left by names that were not found, are skipped.
        for (Atlas atlas : spriteCache.values()) if (atlas != null) atlas.dispose();
        for (BitmapFont font : fontCache.values()) font.dispose();
    }
}

/*
 * The optional colour grade of the match's picture (GameSettings.screenEffect): 0 draws straight
 * to the screen; 1 (warm) and 2 (cold) draw the world into a frame buffer and put it back tinted.
 */
package com.bravobex.game.world;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.utils.Disposable;

/** Efeito de tela. */
public class ScreenFx implements Disposable {
    /**
     * Indexed by the active effect, so slot 0 stands for no grade and is never drawn; slot 1 is
     * warm, slot 2 cold.
     */
    private static final Color[] TINTS = {Color.WHITE, new Color(1f, 0.92f, 0.8f, 1f), new Color(0.82f, 0.9f, 1f, 1f)};
    private FrameBuffer buffer;
    private SpriteBatch batch;
    private int active;

    public void begin(int effect) {
        // Values outside 1..2, such as 3 or -1, fall back to 0 and draw straight to the screen;
        // end reads active, so each frame must call begin before end.
        active = effect > 0 && effect < TINTS.length ? effect : 0;
        if (active == 0) return;
        int w = Gdx.graphics.getBackBufferWidth(), h = Gdx.graphics.getBackBufferHeight();
        // The buffer is rebuilt when the back buffer size changes, as after a window resize, and
        // is made with a depth attachment so the world still depth-tests inside it.
        if (buffer == null || buffer.getWidth() != w || buffer.getHeight() != h) {
            if (buffer != null) buffer.dispose();
            buffer = new FrameBuffer(Pixmap.Format.RGBA8888, w, h, true);
        }
        buffer.begin();
    }

    public void end() {
        if (active == 0) return;
        buffer.end();
        if (batch == null) batch = new SpriteBatch();
        // Maps the unit square onto the whole screen, so the 0,0 to 1,1 quad below fills it at any
        // pixel size.
        batch.getProjectionMatrix().setToOrtho2D(0, 0, 1, 1);
        batch.begin();
        batch.setColor(TINTS[active]);
        Texture frame = buffer.getColorBufferTexture();
        // Drawn with a vertical flip, because the frame buffer's texture comes out upside down
        // relative to the batch.
        batch.draw(frame, 0, 0, 1, 1, 0, 0, frame.getWidth(), frame.getHeight(), false, true);
        batch.end();
    }

    @Override
    public void dispose() {
        if (buffer != null) buffer.dispose();
        if (batch != null) batch.dispose();
    }
}

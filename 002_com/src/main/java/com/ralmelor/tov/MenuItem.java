/*
 * A menu entry: text drawn at a screen position with a shared font and batch, plus a pointer spot
 * offset from it.
 */
package com.ralmelor.tov;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public class MenuItem {

    // reference from the menu
    private BitmapFont font;
    private SpriteBatch batch;

    // menu text
    public String text;

    // menu position
    public float x;
    public float y;
    public float pointerX;
    public float pointerY;

    public MenuItem(SpriteBatch spriteBatch, BitmapFont bmpFont, String txt, float xPos, float yPos) {

        // reference
        Graphics.DisplayMode dm = Gdx.graphics.getDisplayMode();
        batch = spriteBatch;
        font = bmpFont;

        // text & position
        text = txt;
        x = xPos;
        y = yPos;
        // Offsets of 35 and 34 pixels at 1440x900 scale with the display, e.g. 70 at 2880 wide;
        // integer division truncates.
        pointerX = x - (35 * dm.width / 1440);
        pointerY = y - (34 * dm.height / 900);
    }

    public void draw() {

        // Must run between batch.begin() and batch.end().
        font.draw(batch, text, x, y);
    }

    public void text(String txt) {
        text = txt;
    }

}

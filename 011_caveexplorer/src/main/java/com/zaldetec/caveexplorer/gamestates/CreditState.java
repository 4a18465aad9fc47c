/*
 * Shows a scrolling credits screen. init lays out a column of text items, most of them below the
 * first screen, and starts the credits music. After five seconds, update lowers the camera through
 * the items until its centre reaches the middle of the last one. It then holds and switches to the
 * title state with 1. draw renders every item through the moving camera; input and debug do
 * nothing.
 */
package com.zaldetec.caveexplorer.gamestates;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.zaldetec.caveexplorer.Game;
import com.zaldetec.caveexplorer.MyCamera;
import com.zaldetec.caveexplorer.entities.CreditItem;
import com.zaldetec.caveexplorer.managers.GameStateManager;

public class CreditState extends GameState {

    private MyCamera cam;
    private Array<CreditItem> credits;
    private float time, endHoldTime;
    private String font = "tItems";
    private float descent;

    public CreditState(GameStateManager gsm, String name, long bonus) {
        super(gsm, name, bonus);
    }

    public void init() {
        cam = new MyCamera(Game.SIZE);
        cam.translate(Game.CENTER);
        cam.update();
        time = 0.0f;
        endHoldTime = 0.0f;
        // init runs from the GameState constructor, before this class's field initializers, so it
        // assigns font itself to have it set for the layout below; the initializer then writes the
        // same value again.
        font = "tItems";
        descent = Game.res.getFont(font).getDescent();
        credits = new Array<CreditItem>();
        credits.add(new CreditItem("Thank you for playing!"));
        // The first line sits half its text height above the screen centre, and its Y becomes the
        // spacing unit: each heading sits at a negative multiple of it. For example, a centre of
        // 240 and a text height of 20 give 250, so headings land at -250, -500, -750 and so on.
        credits.get(0).setY(Game.CENTER.y + credits.get(0).textHeight(descent) * 0.5f);
        credits.add(new CreditItem("Developed by:"));
        credits.get(1).setY(-credits.get(0).getY());
        credits.add(new CreditItem("Sam Carter-Lowe"));
        // Each name goes two text heights of the line above below that line.
        credits.get(2).setY(credits.get(1).getY() - credits.get(1).textHeight(descent) * 2.0f);
        credits.add(new CreditItem("Powered by:"));
        credits.get(3).setY(-credits.get(0).getY() * 2.0f);
        credits.add(new CreditItem("libGDX"));
        credits.get(4).setY(credits.get(3).getY() - credits.get(3).textHeight(descent) * 2.0f);
        credits.add(new CreditItem("Story Edited by:"));
        credits.get(5).setY(-credits.get(0).getY() * 3.0f);
        credits.add(new CreditItem("Leo Carter-Lowe"));
        credits.get(6).setY(credits.get(5).getY() - credits.get(5).textHeight(descent) * 2.0f);
        credits.add(new CreditItem("Beta Testers:"));
        credits.get(7).setY(-credits.get(0).getY() * 4.0f);
        credits.add(new CreditItem("Riley Brooks"));
        credits.get(8).setY(credits.get(7).getY() - credits.get(7).textHeight(descent) * 2.0f);
        credits.add(new CreditItem("Jordan Ellis"));
        credits.get(9).setY(credits.get(8).getY() - credits.get(8).textHeight(descent) * 2.0f);
        credits.add(new CreditItem("Special Thanks:"));
        credits.get(10).setY(-credits.get(0).getY() * 5.0f);
        credits.add(new CreditItem("SSHS Game Dev Club"));
        credits.get(11).setY(credits.get(10).getY() - credits.get(10).textHeight(descent) * 2.0f);
        credits.add(new CreditItem("Max Carter-Lowe"));
        credits.get(12).setY(credits.get(11).getY() - credits.get(11).textHeight(descent) * 2.0f);
        credits.add(new CreditItem("Casey Dunn"));
        credits.get(13).setY(credits.get(12).getY() - credits.get(12).textHeight(descent) * 2.0f);
        credits.add(new CreditItem("Taylor-Jean Price-Walsh"));
        credits.get(14).setY(credits.get(13).getY() - credits.get(13).textHeight(descent) * 2.0f);
        credits.add(new CreditItem("Terry the Cave Explorer"));
        // The final two lines are each a full screen height below the one before, so they arrive
        // one screen apart.
        credits.get(15).setY(credits.get(14).getY() - Game.SIZE.y);
        credits.add(new CreditItem("Fin"));
        credits.get(16).setY(credits.get(15).getY() - Game.SIZE.y);
        Game.res.getMusic("credits").play();
    }

    public void update(float dt) {
        time += dt;
        if (time >= 5.0f) {
            // Scrolling continues while the camera centre is above the middle of the last item,
            // which is its Y minus half its text height.
            if (cam.position.y > credits.get(credits.size - 1).getY() - credits.get(credits.size - 1).textHeight(descent) * 0.5f) {
                // The step is one world unit per update call and is not scaled by dt, so the
                // scroll speed follows the frame rate.
                cam.position.y -= 1.0f;
            } else {
                // endHoldTime only counts once scrolling has finished, giving a 5 second hold on the
                // last item.
                endHoldTime += dt;
            }
            cam.update();
        }
        if (endHoldTime >= 5.0f) {
            gsm.setState(gsm.TITLE, 1);
        }
    }

    public void draw(float dt, SpriteBatch sb, ShapeRenderer sr) {
        sb.begin();
        sb.setProjectionMatrix(cam.combined);
        for (CreditItem t : credits) {
            t.draw(sb);
        }
        sb.end();
    }

    public void debug(float dt, SpriteBatch sb, ShapeRenderer sr) {

    }

    public void handleInput() {
    }

    public void resize(Vector2 size) {
        cam.resize(size, true);
    }

    @Override
    public void dispose() {
    }
}

/*
 * Shows a centred "Game Over" title over a dark-grey-to-black gradient while its music plays. Once
 * a 13-second countdown stops, it returns to the title state with 0. init measures the text once
 * and stores its position; update only advances the timer, and draw reuses the stored position
 * each frame.
 */
package com.zaldetec.caveexplorer.gamestates;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;
import com.zaldetec.caveexplorer.Game;
import com.zaldetec.caveexplorer.MyCamera;
import com.zaldetec.caveexplorer.managers.GameStateManager;
import com.zaldetec.caveexplorer.managers.Timer;

public class GameOverState extends GameState {

    private MyCamera cam;
    private Timer timer;
    private String gameOver;
    private float goWidth, goHeight, goX, goY;

    public GameOverState(GameStateManager gsm, String name, long bonus) {
        super(gsm, name, bonus);
    }

    public void dispose() {
    }

    public void init() {
        cam = new MyCamera(Game.SIZE);
        cam.translate(Game.CENTER);
        cam.update();
        gameOver = "Game Over";
        goWidth = new GlyphLayout(Game.res.getFont("Game Over"), gameOver).width;
        // The height subtracts the font's descent from the layout height, and goY adds half of it
        // to the centre because the font draws text downward from its y position.
        goHeight = new GlyphLayout(Game.res.getFont("Game Over"), gameOver).height - Game.res.getFont("Game Over").getDescent();
        goX = Game.CENTER.x - goWidth * 0.5f;
        goY = Game.CENTER.y + goHeight * 0.5f;
        timer = new Timer(13.0f, Timer.TimerType.COUNT_TO_ZERO);
        Game.res.getMusic("Game Over").play();
    }

    public void update(float dt) {
        timer.update(dt);
        if (!timer.isCounting()) {
            gsm.setState(gsm.TITLE, 0);
        }
    }

    public void draw(float dt, SpriteBatch sb, ShapeRenderer sr) {
        sr.begin(ShapeRenderer.ShapeType.Filled);
        sr.setProjectionMatrix(cam.combined);
        // The four colours run counter-clockwise from the lower-left corner, so the bottom edge is
        // dark grey and the top edge black.
        sr.rect(0, 0, Game.SIZE.x, Game.SIZE.y, Color.DARK_GRAY, Color.DARK_GRAY, Color.BLACK, Color.BLACK);
        sr.end();
        sb.begin();
        sb.setProjectionMatrix(cam.combined);
        Game.res.getFont("Game Over").draw(sb, gameOver, goX, goY);
        sb.end();
    }

    public void debug(float dt, SpriteBatch sb, ShapeRenderer sr) {
    }

    public void handleInput() {
    }

    public void resize(Vector2 size) {
        cam.resize(size, true);
    }
}

/*
 * Base for the game's screens. The constructor stops any playing music, logs, and calls the
 * subclass's init before returning. Because of that, init runs before the subclass's own field
 * initializers and constructor body, and any field given an initial value there overwrites what
 * init set.
 */
package com.zaldetec.caveexplorer.gamestates;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Disposable;
import com.zaldetec.caveexplorer.Game;
import com.zaldetec.caveexplorer.managers.GameStateManager;

public abstract class GameState implements Disposable {

    protected GameStateManager gsm;

    public GameState(GameStateManager gsm, String name, long bonus) {
        this.gsm = gsm;
        Game.res.stopMusic();
        Game.log("Initializing " + name + " State");
        init();
        Game.log(name + " State" + " Initialized");
    }

    public abstract void init();
    
    public abstract void update(float dt);
    
    public abstract void draw(float dt, SpriteBatch sb, ShapeRenderer sr);
    
    public abstract void debug(float dt, SpriteBatch sb, ShapeRenderer sr);
    
    public abstract void handleInput();
    
    public abstract void resize(Vector2 size);
}

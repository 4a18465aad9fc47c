/*
 * Holds the one active game screen and passes the frame loop to it: update runs the screen's input
 * handling and then its update, draw renders it, and resize and dispose go straight through.
 * setState swaps screens by integer code and disposes the old one first. Each new screen gets this
 * manager, so it can ask for the next switch. Between update and draw the manager also checks
 * global keys for the debug toggle and for a screenshot.
 */
package com.zaldetec.caveexplorer.managers;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;
import com.zaldetec.caveexplorer.Game;
import com.zaldetec.caveexplorer.gamestates.CreditState;
import com.zaldetec.caveexplorer.gamestates.GameOverState;
import com.zaldetec.caveexplorer.gamestates.GameState;
import com.zaldetec.caveexplorer.gamestates.PlayState;
import com.zaldetec.caveexplorer.gamestates.SplashState;
import com.zaldetec.caveexplorer.gamestates.TitleState;

public class GameStateManager {
	// Fields
	GameState gameState;	
    
	// Game States
	public final int SPLASH = 0;
	public final int TITLE = 1;
	public final int PLAY = 2;
	public final int GAMEOVER = 3;
    public final int CREDITS = 4;
    
    boolean screenshot;
    
	// Constructor
	public GameStateManager() {
		setState(SPLASH, 0);
	}
	
	/**
	 * Disposes the current state before building the next one. bonus is passed unchanged to the new
	 * state's constructor.
	 */
	public void setState(int state, long bonus) {
		// The check covers the first call, made from the constructor, when no screen exists yet.
		if(gameState != null) 
			gameState.dispose();
		if(state == SPLASH)
			gameState = new SplashState(this, "Splash", bonus);
		if(state == TITLE) 
			gameState = new TitleState(this, "Title", bonus);
		if(state == PLAY) 
			gameState = new PlayState(this, "Play", bonus);
		if(state == GAMEOVER)
			gameState = new GameOverState(this, "GameOver", bonus);
        // A code outside 0–4 matches no branch, so gameState keeps the object that was just
        // disposed.
        if(state == CREDITS)
            gameState = new CreditState(this, "Credit", bonus);
    }
	
	// Methods
	public void update(float dt) {		
		gameState.handleInput();
		
		gameState.update(dt);
        
        // Toggle debug mode
        if(MyInput.isPressed(8) || MyController.isPressed(8)) {
            Game.setDebug(!Game.debug);
        }
        
        // Keyboard index 13 is set by F1 or F11 in MyInputProcessor. The flag is stored here and
        // read in draw, so the capture happens after the frame is rendered.
        screenshot = MyInput.isPressed(13) || MyController.isPressed(4);
        
	}
	
	public void draw(float dt, SpriteBatch sb, ShapeRenderer sr) {
		
		gameState.draw(dt, sb, sr);
        
        if(screenshot) Screenshot.saveScreenshot();
        
	}
	
	public void dispose() {
		gameState.dispose();
	}
	
	// Resize
	public void resize(Vector2 r) {
		gameState.resize(r);
	}
	
}

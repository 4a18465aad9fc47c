/*
 * A floating text label that moves with a small random velocity each tick and draws its string in
 * light blue.
 */
package com.badlogic.gdx.baby.entity;

import com.badlogic.gdx.baby.GameScreen;

public class ApoEntityString extends ApoEntity {
	
	private final float color[] = { 0.45098039f, 0.78431374f, 0.98039216f, 1f };
	
	private String function;
	
	
	public ApoEntityString(String function, float x, float y) {
		
		super(null, x, y, 1, 1);
		
		this.function = function;
		
		// vecX is uniform in [-0.0001, 0.0001) and vecY in [0.002, 0.012), both per unit of delta.
		this.setVecX((float)(Math.random() * 0.0002f - 0.0001f));
		this.setVecY((float)(Math.random() * 0.01f + 0.002f));
	}

	
	@Override
    public void think(int delta) {
		
        setX(getX() + getVecX() * delta);
        // Horizontal drift decays slightly on every call, while the vertical speed stays constant.
        setVecX(   getVecX() * 0.99995f);
        
		setY(getY() + getVecY() * delta);
    }
	    

	@Override
	public void render(GameScreen gameScreen, int xMove, int yMove) {
		
			// An empty string draws nothing.
			if (function.length() > 0) {
	        	gameScreen.drawString(function, getX() + xMove, getY() + yMove, color, 1f, GameScreen.font15, true);
	        }						
	}
	

}

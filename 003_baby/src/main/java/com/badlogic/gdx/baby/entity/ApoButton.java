/*
 * A clickable rectangular button entity that tracks hover and press from pointer coordinates and
 * draws itself with the screen's shape renderer and sprite batch. getMove sets or clears hover.
 * getPressed marks the button pressed, and getReleased reports a click only if a press is still
 * held when the release lands inside. While the button is held and bWait is on, think runs a
 * repeat timer. render draws a white rounded fill, an outline whose colour shows the state, and
 * then an optional centred image or a cross, followed by the text.
 */
package com.badlogic.gdx.baby.entity;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.baby.BabyGraphConstants;
import com.badlogic.gdx.baby.GameScreen;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;

public class ApoButton  extends ApoEntity {

	
		/**
		 * RGBA black, used only as the text colour in render.
		 */
		private final float color[] = { 0f, 0f, 0f, 1f }; 

	    /**
	     * Repeat interval for think's hold timer; after 2500 units of holding the step becomes a
	     * fifth of this, so 70 gives 14 by integer division.
	     */
	    private int WAIT_DELAY = 70;
	    /**
	     * Hold time not yet used up by a repeat step, while maxWait is the total hold time;
	     * notOver and getReleased reset both.
	     */
	    private int wait;
	    private int maxWait;
	    
	    private boolean bWait;
	    /**
	     * True until the first 400-unit delay of a hold has passed.
	     */
	    private boolean bFirstWait;

	    private String function;
	    
	    private String text;

	    private boolean bOver;
	    private boolean bPressed;
	    private boolean bSolved;
	    
	    private int stroke;
	    private int rounded;
	    
	    private BitmapFont font;
	    
	    private TextureRegion image;
	    
	    /**
	     * When true, render skips the fill, outline, image and cross, and draws the text only.
	     */
	    private boolean onlyText;
	    

	    /**
	     * The button starts not hovered, pressed or solved, with its timer idle, a 1-pixel stroke
	     * and a corner radius of 5; no image is passed to the superclass.
	     */
	    public ApoButton(int x, int y, int width, int height, String function, String text) {
	        super(null, x, y, width, height);
	        
	        this.function = function;
	        this.text = text;
	        
	        this.bOver = false;
	        this.bPressed = false;
	        this.bSolved = false;

	        super.setBOpaque(false);
	        
	        this.wait = 0;
	        this.maxWait = 0;
	        this.bWait = false;
	        this.bFirstWait = true;
	        
	        this.stroke = 1;
	        this.rounded = 5;
	        
	        this.onlyText = false;
	    }
	    
	    
		public boolean isOnlyText() {
			return onlyText;
		}


		public void setOnlyText(boolean onlyText) {
			this.onlyText = onlyText;
		}


		public TextureRegion getImage() {
			return image;
		}


		public void setImage(TextureRegion image) {
			this.image = image;
		}


		public BitmapFont getFont() {
			return font;
		}


		public void setFont(BitmapFont font) {
			this.font = font;
		}
		

		public int getStroke() {
			return stroke;
		}


		public void setStroke(int stroke) {
			this.stroke = stroke;
		}


		public int getRounded() {
			return rounded;
		}


		public void setRounded(int rounded) {
			this.rounded = rounded;
		}


		public boolean isbSolved() {
			return bSolved;
		}

		
		public void setbSolved(boolean bSolved) {
			this.bSolved = bSolved;
		}


		public boolean isBWait() {
			return bWait;
		}

		
		public void setBWait(boolean bWait) {
			this.bWait = bWait;
		}

		
		public int getWAIT_DELAY() {
			return WAIT_DELAY;
		}

		
		public void setWAIT_DELAY(int wAIT_DELAY) {
			WAIT_DELAY = wAIT_DELAY;
		}


		public boolean isBOver() {
	        return bOver;
	    }
	    
	
	    public void setBOver(boolean bOver) {
	        this.bOver = bOver;
	    }

	    
	    public boolean isBPressed() {
	        return bPressed;
	    }

	    
	    public void setBPressed(boolean bPressed) {
	        this.bPressed = bPressed;
	    }

	    
	    public String getFunction() {
	        return function;
	    }

	    
	    public void setFunction(String function) {
	        this.function = function;
	    }

	    
	    /**
	     * Returns true only when hover changes. Entering needs a visible button, but leaving does
	     * not check visibility.
	     */
	    public boolean getMove(int moveX, int moveY) {
	    	
	        if (!isBOver() && intersects(moveX, moveY) && isBVisible()) {
	        	setBOver(true);
	        	
	            return true;
	        }  else
	        if (isBOver() && !intersects(moveX, moveY) ) {
	        	
	        	notOver();

	            return true;
	        }
	            
	        return false;
	    }
	    

	    /**
	     * Hiding also clears hover, press and the hold timer, so a button shown again does not
	     * start out pressed.
	     */
	    public void setBVisible(boolean bVisible) {
	    	super.setBVisible(bVisible);

	    	if (!bVisible) {
	    		notOver();
	    	}
	    }

	    
	    private void notOver() {
	    	bOver = false;
	    	bPressed = false;
	    	wait = 0;
	    	maxWait = 0;
	    	bFirstWait = true;
	    }


	    /**
	     * A press counts whenever the point is inside a visible button, whatever the hover state.
	     */
	    public boolean getPressed(int pressedX, int pressedY) {
	    	
	        if ((!isBOver() && isBOver()) 
	        		|| !intersects(pressedX, pressedY) || !isBVisible() ) {
	        	return false;
	        }
	            
	        this.setBPressed(true);

	        return true;
	    }

	    
	    /**
	     * On a miss this returns false and leaves bPressed as it was.
	     */
	    public boolean getReleased(int pressedX, int pressedY) {

	        if (!(this.isBPressed() 
	        		&& intersects(pressedX, pressedY) && isBVisible() ) ) {

	        	return false;

	        }
	            
	        this.setBPressed(false);
	        // Clearing hover means the next getMove inside reports a change again.
	        this.setBOver(false);
	        
	        this.wait = 0;
	        this.maxWait = 0;
	        this.bFirstWait = true;

	        return true;
	    }

	    
	    public int getWait() {
	    	return wait;
	    }
	    

	    /**
	     * Each call removes at most one step from wait. With delta 16, after 26 calls wait is 416
	     * and falls to 16, which ends the first delay. After that it drops by 70 each time it
	     * passes 70, or by 14 once maxWait is over 2500.
	     */
	    public void think(int delta) {
	    	
	    	if (!isBWait()) {
	    		return;
	    	}
	    	
	        if (isBPressed()) {
	        	
	        	wait += delta;
	        	maxWait += delta;
	        	
	            if (bFirstWait) {
	            	if (wait > 400) {
	                	wait -= 400;
	            		bFirstWait = false;
	            	} else {
	            		return;
	            	}
	            } else
	            if (maxWait > 2500) {
		        	if (wait > WAIT_DELAY/5) {
	                	wait -= WAIT_DELAY/5;
		        	} else {
		        		return;
		        	}
		        } else {
	                if (wait > WAIT_DELAY) {
	                	wait -= WAIT_DELAY;
	                } else {
	                	return;
	                }
	            }
	        }
	    }

	    
	    public void render(GameScreen gameScreen, int xMove, int yMove) {
	    	
	    	if (!isBVisible()) {
	    		return;
	    	}
	    	

	        if (!isOnlyText()) {

		    	// Insets the shapes by half the stroke so a thick outline stays inside the bounds:
		    	// stroke 4 gives rem 2, which draws at x+2 with width w-5.
		    	int rem = 0;
		    	if (stroke > 1) {
		    		rem = stroke/2;
		    	}
	
		        // The fill is drawn first so the outline ends up on top of it.
		        gameScreen.getRenderer().begin(ShapeRenderer.ShapeType.Filled);
		        gameScreen.getRenderer().setColor(1f, 1f, 1f, 1f);
	            gameScreen.getRenderer().roundedRect(getX() + rem + xMove, getY() + rem + yMove, getWidth() - 1 - rem * 2, getHeight() - 1 - rem * 2, rounded);
		        gameScreen.getRenderer().end();
		    	    	
		        gameScreen.getRenderer().begin(ShapeRenderer.ShapeType.Line);
		        
		        gameScreen.getRenderer().setColor(0f, 0f, 0f, 1f);
		        // Red when pressed or when selected with an image, yellow when hovered, and black
		        // otherwise.
		        if (isBPressed() 
		        	|| (isBSelect() && image != null) 	        	
		        		) {
			        gameScreen.getRenderer().setColor(1f, 0f, 0f, 1f);
		        } else
		        if (isBOver()) {
			        gameScreen.getRenderer().setColor(1f, 1f, 0f, 1f);
				}
		    	if (stroke > 1) {
		    		Gdx.gl20.glLineWidth(stroke);	
		    	}
	            gameScreen.getRenderer().roundedRectLine(getX() + rem + xMove, getY() + rem + yMove, getWidth() - 1 - rem * 2, getHeight() - 1 - rem * 2, rounded);		        
		        
		        
		        gameScreen.getRenderer().end();
				// Line width is global GL state, so it goes back to 1 for later drawing.
				Gdx.gl20.glLineWidth(1);		

				if (image != null) {
			         gameScreen.spriteBatch.begin();
			         gameScreen.spriteBatch.enableBlending();
			         
			         // Centres the region: on a 100-wide button at x 0, a 40-wide image is drawn
			         // at x 30.
			         gameScreen.spriteBatch.draw(image, 
			        		 getX() + xMove + getWidth() / 2 - image.getRegionWidth() / 2,
			        		 getY() + yMove + getHeight() / 2 - image.getRegionHeight() / 2);
		    		
			         gameScreen.spriteBatch.end();
		    	}
		        
				// A selected button with no image shows a cross of two diagonals, inset 5 pixels
				// from each corner.
				if (isBSelect() && image == null) {

			        gameScreen.getRenderer().begin(ShapeRenderer.ShapeType.Line);
			        
			        gameScreen.getRenderer().setColor(0f, 0f, 0f, 1f);
			    	if (stroke > 1) {
			    		Gdx.gl20.glLineWidth(stroke);	
			    	}
			        
			        gameScreen.getRenderer().line(getX() + 5 + xMove, getY() + 5 + yMove, 
			        		getX() + getWidth() - 5 + xMove, getY() + getHeight() - 5 + yMove);

			        gameScreen.getRenderer().line(getX() + 5 + xMove, getY() + getHeight() - 5 + yMove, 
			        		getX() + getWidth() - 5 + xMove, getY() + 5 + yMove);


			    	
			        gameScreen.getRenderer().end();
					Gdx.gl20.glLineWidth(1);		

				}    
	        }
	        
			// Text is drawn even in onlyText mode. The measured layout height shifts y to the
			// vertical middle minus half the text height.
			if (text != null && text.length() > 0) {
				
			     BabyGraphConstants.glyphLayout.setText(font, text);
			     float h = BabyGraphConstants.glyphLayout.height;
			          
		         gameScreen.drawString(text, 
		        		 getX() + xMove + getWidth() / 2, 
		        		 getY() + yMove + getHeight() / 2 - h / 2, color, 1f, font, true);
			}        	
	    }
}

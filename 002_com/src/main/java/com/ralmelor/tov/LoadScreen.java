/*
 * Runs the opening splash screen: the logo fades in from black while a sound plays, an eye
 * animation plays over it, and asset loading begun by Assets.load() runs in the background. Each
 * render call polls Assets.manager.update(), which both advances loading and reports whether it
 * has finished. Once loading is done and enough time has passed, the screen fades back to black,
 * hands control to MainMenuScreen and disposes its own sound and textures. A skip key in
 * InputHandler takes the same exit early, but only after loading has finished.
 */
package com.ralmelor.tov;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

public class LoadScreen implements Screen {
final SevenSages game;
OrthographicCamera camera;
private Viewport viewport;
private Sprite black,eye,logo;
private Animation<TextureRegion> eyeAnim;
/**
 * darkness is the alpha of the black overlay (1 is fully opaque); stateTime counts seconds since
 * the screen started; animTime counts seconds since the eye animation started.
 */
private float darkness,stateTime,animTime;
private boolean ready;
private Music logoSound;
	
	
	public LoadScreen(final SevenSages gam)
	{
		game = gam;
		
		//if app is re-opening, apply user settings
        if (game.settings.pref.exists())
        {
        	game.settings.getSettings();
        	
        }
        
        // setup camera and viewport
        camera = new OrthographicCamera(); 
        // The camera and viewport use the virtual size from settings, so every position below is
        // in those units and not in window pixels.
        camera.setToOrtho(false,game.settings.screenWidth, game.settings.screenHeight)	;
        viewport = new FitViewport(game.settings.screenWidth,game.settings.screenHeight,camera);
       
        //input processor
        Gdx.input.setInputProcessor(new InputHandler());
        
        
        //audio
        logoSound = Gdx.audio.newMusic(Gdx.files.internal("audio/logo.ogg"));
        logoSound.setLooping(false);
        
        //set up images
     
        //black
        darkness = 1f;
        black = new Sprite(new Texture(Gdx.files.internal("images/black.png")));
        black.setPosition(0,0);
        black.setSize(game.settings.screenWidth, game.settings.screenHeight);
        // Starting fully opaque keeps the logo hidden until the fade-in starts at 1.9 seconds.
        black.setAlpha(darkness);
       
        
        //eye
        Texture eyeSheet = new Texture(Gdx.files.internal("images/eye.png"));
        // Each region is a 27x12 strip of the sheet, shown for 0.1 seconds. The y offsets step
        // from 72 down to 0, hold at 0 for a run of frames, then step back up to 72. The final
        // region has zero size, so once the non-looping animation ends nothing visible is drawn.
        eyeAnim = new Animation(0.1f, new TextureRegion(eyeSheet,0,72,27,12),new TextureRegion(eyeSheet,0,60,27,12),new TextureRegion(eyeSheet,0,48,27,12),new TextureRegion(eyeSheet,0,36,27,12),new TextureRegion(eyeSheet,0,24,27,12),new TextureRegion(eyeSheet,0,12,27,12),new TextureRegion(eyeSheet,0,0,27,12),new TextureRegion(eyeSheet,0,0,27,12),new TextureRegion(eyeSheet,0,0,27,12),new TextureRegion(eyeSheet,0,0,27,12),new TextureRegion(eyeSheet,0,0,27,12),new TextureRegion(eyeSheet,0,0,27,12),new TextureRegion(eyeSheet,0,0,27,12),new TextureRegion(eyeSheet,0,0,27,12),new TextureRegion(eyeSheet,0,0,27,12),new TextureRegion(eyeSheet,0,0,27,12),new TextureRegion(eyeSheet,0,0,27,12),new TextureRegion(eyeSheet,0,0,27,12),new TextureRegion(eyeSheet,0,0,27,12),new TextureRegion(eyeSheet,0,0,27,12),new TextureRegion(eyeSheet,0,0,27,12),new TextureRegion(eyeSheet,0,0,27,12),new TextureRegion(eyeSheet,0,0,27,12),new TextureRegion(eyeSheet,0,0,27,12),new TextureRegion(eyeSheet,0,0,27,12),new TextureRegion(eyeSheet,0,12,27,12),new TextureRegion(eyeSheet,0,24,27,12),new TextureRegion(eyeSheet,0,36,27,12),new TextureRegion(eyeSheet,0,48,27,12),new TextureRegion(eyeSheet,0,60,27,12),new TextureRegion(eyeSheet,0,72,27,12),new TextureRegion(eyeSheet,0,0,0,0));
	    // The sprite has no texture yet; render gives it a region each frame before drawing it.
	    eye = new Sprite();
	    eye.setSize(game.settings.x(108),game.settings.y(48));
    	eye.setPosition(game.settings.centerX+game.settings.x(80),game.settings.centerY-game.settings.y(50));
    	
    	animTime = 0;
        
		//logo
		logo = new Sprite(new Texture(Gdx.files.internal("images/ghostlogo.png")));
		logo.setSize(game.settings.x(512),game.settings.y(512));
		logo.setPosition(game.settings.centerX-game.settings.x(245),game.settings.centerY-game.settings.y(256));
	        
        // Resets the shared font's scale, since other screens may leave it changed.
        game.writing1.getData().setScale(1,1);
        
        //variables
        stateTime = 0;
        
        ready = false;
        
        //start loading assets
        Assets.load();
	}
	
	public void render(float delta) {
		//clear the screen (black)
		Gdx.gl.glClearColor(0, 0, 0, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		
		//camera
		camera.update();
		game.batch.setProjectionMatrix(camera.combined);
		
		//does stuff over time
		stateTime += Gdx.graphics.getDeltaTime();
	
		//fade in from black
        if (stateTime > 1.9f && stateTime <3f)
        {
        	// The step is per frame, not per second, so fade speed depends on frame rate. At 60
        	// fps, roughly 66 frames fall in the 1.1 second window, and 66 × 0.0192 ≈ 1.27, so the
        	// value reaches the clamp before 3 seconds.
        	darkness -=0.0192f;
        	if (darkness <= 0)
        	{
        		darkness = 0;
        	}
        	black.setAlpha(darkness);
        }
        
        //decides whether game is ready to load
        if (Assets.manager.update())
        {
        	ready = true;
        }
        //if assets are loaded and 4.4 seconds have passed, fade to black
        if (stateTime > 4.4f && Assets.manager.update())
        {
        	darkness +=0.0192f;
        	if (darkness >=1)
        	{
        		darkness = 1;
        	}
        	black.setAlpha(darkness);
        	// The exact comparison with 1 works only because the clamp above sets darkness to
        	// exactly 1.
        	if (darkness == 1 && stateTime > 7)
        	{
        		// Sets the shared font colour the main menu expects before switching to it.
        		game.writing1.setColor(new Color(60f/255f, 55f/255f, 50f/255f, 1));
        		game.setScreen(new MainMenuScreen(game));
        		// This releases the logo sound and textures after the menu is set.
        		dispose();
        		// Returning here stops the code below from drawing sprites whose textures were
        		// just disposed.
        		return;
        	}
        }
        		
        //plays logo sound if not already playing
        if (!logoSound.isPlaying() && stateTime < 2)
        {
        	// With looping off, this retries play on any frame in the first 2 seconds when the
        	// sound is not playing.
        	logoSound.play();
        }
        
       game.batch.begin();
        //logo and blink
       logo.draw(game.batch);
        
        // The overlay is drawn after the logo, so only the logo is dimmed. The eye is drawn after
        // the overlay and shows at full brightness even while the screen is still dark.
        black.draw(game.batch);
        if (stateTime >= 2)
        {
        	animTime+=Gdx.graphics.getDeltaTime();
        	eye.setRegion(eyeAnim.getKeyFrame(animTime, false));
        	eye.draw(game.batch);
        }
        game.batch.end();
       
		
	}

	//handles input
    private class InputHandler extends com.badlogic.gdx.InputAdapter {
         public boolean keyDown(int keycode) {
        	
            // The skip is ignored until loading reports done, so the menu never opens with assets
            // still loading.
            if (keycode == Keys.SPACE  || keycode == Keys.ESCAPE || keycode == Keys.ENTER || keycode == Keys.D )
            {
            	if (Assets.manager.update())
            	{
            		game.setScreen(new MainMenuScreen(game));
            		dispose();
            	}
            }
            
            // Returning false leaves the key unclaimed in all cases.
            return false;
         }
         
         public boolean keyUp(int keycode) {
           return false;
         }
         public boolean keyTyped(char character) {
             return false;
         }
     
         @Override
         public boolean touchDown(int screenX, int screenY, int pointer, int button) {
                 return false;
         }
     
         @Override
         public boolean touchUp(int screenX, int screenY, int pointer, int button) {
                 return false;
         }
     
         @Override
         public boolean touchDragged(int screenX, int screenY, int pointer) {
                 return false;
         }
     
         @Override
         public boolean mouseMoved(int screenX, int screenY) {
                 return false;
         }
     
         @Override
         public boolean scrolled(float amountX, float amountY) { int amount = (int) amountY;
            // Each scroll unit moves the camera 100 units, upward for negative amounts.
            camera.position.y += (-(amount*100));
             return false;
         }

 	}

	public void resize(int width, int height) 
	{
			// FitViewport keeps the virtual aspect ratio and letterboxes any leftover window
			// space.
			viewport.update(width, height);
	}
	
	@Override
	public void show() {
		
	}

	@Override
	public void hide() {
		
	}

	@Override
	public void pause() {
		
	}

	@Override
	public void resume() {
		
	}

	@Override
	public void dispose() 
	{
		logoSound.dispose();
		black.getTexture().dispose();
		logo.getTexture().dispose();
		// No field holds the eye sheet, so it is reached through the texture of the first key
		// frame. Every region in the animation comes from that sheet.
		eyeAnim.getKeyFrame(0).getTexture().dispose();
	}

	
	
	
}

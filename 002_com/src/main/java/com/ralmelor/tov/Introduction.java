package com.ralmelor.tov;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

/**
 * Intro cutscene. A candle slides left, four pictures fade in and out one after another, and
 * narration types out from the script. When the script ends, or the player skips, the screen fades
 * to black and opens HomeScreen.
 */
public class Introduction implements Screen {
	final SevenSages game;
	private OrthographicCamera camera;
	private Viewport viewport;
	private Animation<TextureRegion> candleanim;
	private Sprite black,flame,candle,civ,pyramid,flood,book;
	private float darkness,startDelay,imageAlpha,imageScale,imageX,imageY,candleX,stateTime,textalpha,textspeed,scriptTimer,waitTimer,textHeight,prevHeight;
	private boolean waiting,transitioning,start,musicStarted,skip;
	private StringBuffer text;
	private char [] script;
	private String words;
	private Music music;
	private int scrollUp,charNum,imageQueue,imageFade;
	
	public Introduction (final SevenSages gam)
	{
		game = gam;
		stateTime = 0;
		waitTimer = 0;
		scriptTimer = 0;
		imageQueue = 0;
		imageAlpha = 0f;
		imageScale = 0.8f;
		candleX = game.settings.centerX-68;
		startDelay = 0;
		  
		//create input processor
        Gdx.input.setInputProcessor(new InputHandler());
        
        // setup camera and viewport
        camera = new OrthographicCamera(); 
        camera.setToOrtho(false,game.settings.screenWidth, game.settings.screenHeight)	;
        viewport = new FitViewport(game.settings.screenWidth,game.settings.screenHeight,camera);
		
		//music
        music = Assets.manager.get("audio/The Seven Sages.mp3",Music.class);
        music.setVolume(1);
				
		//set up images
        //text
        game.writingbig.getData().setScale(game.settings.screenWidth/1920f);
        
        
		//candle
		Texture introimages = Assets.manager.get("images/introimages.png",Texture.class);
		Texture candlesheet = Assets.manager.get("images/candlesheet.png",Texture.class);
		// The still candle is the 86x144 frame at (172,144) in the sheet, drawn four times larger
		// (86*4 = 344, 144*4 = 576).
		candle = new Sprite(new TextureRegion(candlesheet,172,144,86,144));
		candle.setSize(game.settings.x(344), game.settings.y(576));
		candle.setPosition(candleX,0);
		flame = new Sprite();
		flame.setSize(game.settings.x(344), game.settings.y(576));
		flame.setPosition(candleX,0);
	    // There are 21 frames at 0.1 s each, so one loop lasts 2.1 s. The list runs 13 frames in
	    // sheet order, then repeats the first 8.
	    candleanim = new Animation(0.1f, new TextureRegion(candlesheet,0,0,86,144),new TextureRegion(candlesheet,86,0,86,144),new TextureRegion(candlesheet,172,0,86,144),new TextureRegion(candlesheet,258,0,86,144),new TextureRegion(candlesheet,344,0,86,144),new TextureRegion(candlesheet,430,0,86,144),new TextureRegion(candlesheet,516,0,86,144),new TextureRegion(candlesheet,602,0,86,144),new TextureRegion(candlesheet,688,0,86,144),new TextureRegion(candlesheet,774,0,86,144),new TextureRegion(candlesheet,860,0,86,144),new TextureRegion(candlesheet,0,144,86,144),new TextureRegion(candlesheet,86,144,86,144),new TextureRegion(candlesheet,0,0,86,144),new TextureRegion(candlesheet,86,0,86,144),new TextureRegion(candlesheet,172,0,86,144),new TextureRegion(candlesheet,258,0,86,144),new TextureRegion(candlesheet,344,0,86,144),new TextureRegion(candlesheet,430,0,86,144),new TextureRegion(candlesheet,516,0,86,144),new TextureRegion(candlesheet,602,0,86,144));
		
		//pictures
		//set position for opening scene, all pictures share the same position
		imageX = (game.settings.screenWidth*0.1f)+candle.getWidth();
		imageY = game.settings.centerY-game.settings.y(200);
	
		//civilization
		civ = new Sprite(new TextureRegion(introimages,0,0,222,127));
		civ.setSize(game.settings.x(666), game.settings.y(381));
		civ.setPosition(imageX,imageY);
		civ.setAlpha(0);
		
		
		//pyramid
		pyramid = new Sprite(new TextureRegion(introimages,222,0,179,127));
		pyramid.setSize(game.settings.x(537),game.settings.x(381));
		pyramid.setPosition(imageX,imageY);
		pyramid.setAlpha(0);
		
		//flood
		flood = new Sprite(new TextureRegion(introimages,0,127,222,127));
		flood.setSize(game.settings.x(666),game.settings.y(381));
		flood.setPosition(imageX,imageY);
		flood.setAlpha(0);
		
		//book
		book = new Sprite(new TextureRegion(introimages,222,127,179,127));
		book.setSize(game.settings.x(537),game.settings.y(381));
		book.setPosition(imageX,imageY);
		book.setAlpha(0);
		

		//reset all queues
		waiting = false;
		transitioning= false;
		start = false;
		imageFade = 0;
		musicStarted = false;
		skip = false;
		
		//black
		darkness = 1;
		black = new Sprite(new Texture(Gdx.files.internal("images/black.png")));
		black.setPosition(0,0);
		black.setSize(game.settings.screenWidth, game.settings.screenHeight);
		black.setAlpha(darkness);
		

	
		//text
		textspeed = 0.07f;
		textalpha = 1;
		textHeight = (game.settings.centerY-100);
		prevHeight=0;
		scrollUp=0;
		charNum=0;
		// Marker characters: '@' pauses about 0.3 s, '$' fades out and clears the text, and '%'
		// fades out the current picture. '#' ends the script. '~' is appended like text but
		// doesn't reset the timer. There are four '%' markers, which take imageQueue from 1 to 5,
		// and 5 starts the closing fade.
		words = "~~~~~Long ago, before our current era@\n~~~the great civilization of Adom ruled\n~~~~~~over most of the known world.@@@@@@@@@@@@@@@@$@@@~~During this time, humankind experienced \n~a Golden Age,@@ a time that saw unprecedented \n~~~~advances in the sciences and arts%. @@@@@@@@@@@$@@@@@~~~~These achievements were attributed \n~~~~~~~~to seven historical figures.@@@@@\n~~~~They were known as the Seven Sages,@@@\n~~~~the greatest minds of the Golden Ag%e.@@@@@@@@@@@@@@@@$@@@@@@~~~~When a Great Flood ravaged the world,@\n~~~~~~~the civilization of Adom fell@@\n~~~~~~and the Golden Age of humankind \n~~~~~~~~~~~~came to an end.@@@@@\n~~~The knowledge of the Seven Sages was lost \n~~and forgotten,@ and an era of darkness began,@\n~~~~lasting for over one %thousand years@ .@ .@ .@@@@@@$@@@@@~until one fateful day,@ when ancient texts from\n~~~the lost civilization were found,@ and the \n~knowledge of the Golden Age was rediscovered.@@@@\n~~~~~Stories of the seven greatest minds \n~~~~~~~of a lost era began to spread.@@@@\n  \n~~~~~~The Seven Sages became legends.@@@@@%@@@@@@@@@@@@@@@$#";
		script = words.toCharArray();
		text = new StringBuffer("");
				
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
	
		//music
		if (!musicStarted && stateTime > 2)
		{
			 music.play();
			 musicStarted = true;
		}
		
		//controls black fade as scene starts
        if (stateTime > 04.0f && stateTime <12f)
        {
        	darkness -=0.2f*Gdx.graphics.getDeltaTime();
        	if (darkness <= 0)
        	{
        		darkness = 0;
        	}
        	black.setAlpha(darkness);
        }
        
        //move candle to the left
        if (stateTime > 10 && stateTime < 13)
        {
        	// The candle moves left at 250 units per second and stops at 20% of the screen width.
        	candleX -= 250*Gdx.graphics.getDeltaTime();
        	if (candleX <= game.settings.screenWidth*0.2f)
        	{
        		candleX = game.settings.screenWidth*0.2f;
        	}
        	candle.setPosition(candleX,0);
        	flame.setPosition(candleX,0);
        }
        
        // These values are set again every frame for half a second. That does no harm because the
        // assignments repeat the same values.
        if (stateTime > 13 && stateTime < 13.5f)
		{
			start = true;
			imageFade = 1;
			imageQueue = 1;
		}
      
        //increases darkness and transition at the end of the intro
        if (imageQueue == 5 || skip)
        {
        	if (darkness <= 0.3f)
        	{
        		if (skip)
        		{
        			darkness +=0.5f*Gdx.graphics.getDeltaTime();;
        		}
        		else
        		{
        			darkness +=0.3f*Gdx.graphics.getDeltaTime();
        		}
        	}
        	else if (darkness <= 0.5f)
        	{
        		if (skip)
        		{
        			darkness +=0.5f*Gdx.graphics.getDeltaTime();;
        		}
        		else
        		{
        			darkness +=0.2f*Gdx.graphics.getDeltaTime();
        		}
        	}
        	else if (darkness <= 0.9f)
        	{
        		if (skip)
        		{
        			darkness +=0.5f*Gdx.graphics.getDeltaTime();;
        		}
        		else
        		{
        			darkness +=0.1f*Gdx.graphics.getDeltaTime();
        		}
        	}
        	else 
        	{
        		if (skip)
        		{
        			darkness +=0.5f*Gdx.graphics.getDeltaTime();;
        		}
        		else
        		{
        			darkness +=0.05f*Gdx.graphics.getDeltaTime();
        		}
        	}
        	if (darkness >= 1)
        	{
        		darkness = 1;
        	}
        	black.setAlpha(darkness);
        	music.setVolume(1-darkness);
        	
        	// Exact equality works because darkness is clamped to 1 just above. The screen then
        	// waits 3 more seconds in black before switching.
        	if (darkness == 1)
        	{
        		startDelay+=Gdx.graphics.getDeltaTime();
        		if (startDelay > 3)
        		{
            		game.setScreen(new HomeScreen(game));
            	}
        	}
        }
        
        //set up script if start is true
    	if (start)
    	{
    		//add text
            if (stateTime > 0 && !waiting && !transitioning)
            {
            	scriptTimer+=Gdx.graphics.getDeltaTime();
            	// At most one character is read per frame, and only after textspeed has elapsed
            	// since the timer was last reset.
            	if (scriptTimer >= textspeed)
            	{
            		if (script[charNum] == '@')//pause for a bit
            		{
            			waiting = true;
            		}
            		else if (script[charNum] == '$')//transition
            		{
            			transitioning = true;
            		}
            		else if (script[charNum] == '%')//fade out image
            		{
            			imageFade = 2;
            		}
            		else //text
            		{
            			// '#' is never appended and never advanced past, so reading stops on it
            			// and charNum never indexes past the end of the script.
            			if (script[charNum] != '#')
            			{
	            			text.append(script[charNum]);
            			}
            			if (script[charNum] == '\n')
            			{
            				scrollUp = 1;
            			}
            			// Only printed characters other than '~' reset the timer. A run of '~', or
            			// the character after a marker, therefore appears on the very next frame.
            			if (script[charNum] != '~')
            			{
            				scriptTimer = 0;
            			}
            		}
            		//move onto next character
            		if (script[charNum] !='#')
            		{
            			charNum+=1;
            		}
            	}
            }
    		//scrollup text every line
            if (scrollUp == 1 && !waiting && !transitioning)
            {
            	prevHeight =textHeight;
            	scrollUp +=1;
            }
            else if (scrollUp == 2 && !waiting)
            {
            	textHeight+=200*Gdx.graphics.getDeltaTime();
            	if (textHeight-prevHeight >= 40)
            	{
            		textHeight = (prevHeight+40);
            		scrollUp = 0;
            	}
            }
            
            //change transition of text
            if (transitioning)
            {
	            // The text fades over about 1.7 s (1 / 0.6). Then it is cleared and reset to its
	            // starting height and full alpha, and reading resumes.
	            textalpha-=0.6f*Gdx.graphics.getDeltaTime();
	            if (textalpha <= 0)
	            {
	            	textalpha = 1;
	            	textHeight = (game.settings.centerY-100);
	             	text = new StringBuffer("");
	            	transitioning = false;
	            }
            }
            //waiting for a bit
            if (waiting)
            {
            	waitTimer+=Gdx.graphics.getDeltaTime();
            	if (waitTimer>0.3f)
            	{
            		waiting = false;
            		waitTimer = 0;
            	}
            }
    	}
    	
    	//fade in and out images
        
        if (imageFade == 1) //fade in
    	{
    		// At 0.07 per second, fading in to the 0.5 alpha cap takes about 7 s, and fading back
    		// out to 0 takes the same.
    		imageAlpha +=0.07f*Gdx.graphics.getDeltaTime();
    		if (imageAlpha >= 0.5f)
    		{
    			imageAlpha = 0.5f;
    		}    		
    	}
        else if (imageFade == 2) //fade out
        {
        	imageAlpha-=0.07f*Gdx.graphics.getDeltaTime();
        	// Once fully faded out, the next picture starts. Its scale and position are reset, and
        	// it begins at centerY - y(300), while the first picture began at y(200).
        	if (imageAlpha <= 0)
        	{
        		imageAlpha = 0;
        		imageScale = 0.8f;
        		imageX = (game.settings.screenWidth*0.1f)+candle.getWidth();
            	imageY = game.settings.centerY-game.settings.y(300);
        		imageFade = 1;
        		imageQueue += 1;
        		
        	}
        }
        //zoom-in effect
        if (imageQueue >= 1)
    	{
    		// The picture grows slowly while its corner drifts left and down, giving a slow zoom.
    		imageScale += 0.02f*Gdx.graphics.getDeltaTime();
    		imageX -= game.settings.x(5)*Gdx.graphics.getDeltaTime();
    		imageY -= game.settings.y(5)*Gdx.graphics.getDeltaTime();
    	}
        //controls size + position of image
        if (imageQueue == 1)
        {
        	civ.setAlpha(imageAlpha);
        	civ.setSize(game.settings.x(666)*imageScale,game.settings.y(381)*imageScale);
    		civ.setPosition(imageX,imageY);
        }
        else if (imageQueue == 2)
        {
        	pyramid.setAlpha(imageAlpha);
        	pyramid.setSize(game.settings.x(537)*imageScale,game.settings.y(381)*imageScale);
    		pyramid.setPosition(imageX,imageY);
        }
        else if (imageQueue == 3)
        {
        	flood.setAlpha(imageAlpha);
        	flood.setSize(game.settings.x(666)*imageScale,game.settings.y(381)*imageScale);
    		flood.setPosition(imageX,imageY);
        }
        else if (imageQueue == 4)
        {
        	book.setAlpha(imageAlpha);
        	book.setSize(game.settings.x(537)*imageScale,game.settings.y(381)*imageScale);
    		book.setPosition(imageX,imageY);
        }	
        
        //draw everything
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		game.batch.begin();
		
		
		flame.setRegion(candleanim.getKeyFrame(stateTime, true));
		candle.draw(game.batch);
		flame.draw(game.batch);
		
		if (imageQueue == 1)
        {
				civ.draw(game.batch);
        }
        else if (imageQueue == 2)
        {
        	
        	pyramid.draw(game.batch);
        }
        else if (imageQueue == 3)
        {
        	flood.draw(game.batch);
        }
        else if (imageQueue == 4)
        {
        	book.draw(game.batch);
        }
        
        // Once the ending starts, the font colour is no longer set here.
        if (imageQueue !=5 && !skip)
        {
        	game.writingbig.setColor(1,1,1,textalpha);
        }
        
        game.writingbig.draw(game.batch,text,(game.settings.screenWidth*0.1f)+candle.getWidth(),textHeight);
        
		black.setAlpha(darkness);
		black.draw(game.batch);
		
		game.batch.end();
		//text speed is 0.05 after the first frame
		textspeed = 0.05f;
		
	}

	//handles input
   private class InputHandler extends com.badlogic.gdx.InputAdapter {
        public boolean keyDown(int keycode) {	
            if (keycode == Keys.SPACE  || keycode == Keys.ESCAPE || keycode == Keys.ENTER || keycode == Keys.D )
            {
            	// Skipping is accepted only after 4.5 s, once the opening fade from black has
            	// begun.
            	if (stateTime > 4.5)
            	{
            		skip = true;
            	}
            }
            
        	
    		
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
           // Each scroll notch moves the camera 100 units.
           camera.position.y += (-(amount*100));
            return false;
        }

	}
   
	public void resize(int width, int height) 
	{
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
	public void dispose() {
		
	}
}

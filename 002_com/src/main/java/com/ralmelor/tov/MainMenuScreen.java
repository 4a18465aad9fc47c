/*
 * Runs the title and main menu screen: a timed fade-in of a background, title and two layers of
 * scrolling clouds, then a keyboard-driven menu for starting a new game, loading a save slot,
 * changing options, viewing credits or quitting. The constructor loads assets from Assets.manager,
 * cuts sprites out of one title-screen texture, builds every MenuItem and installs
 * MainMenuInputHandler as the input processor. Each frame, render advances a clock, steps alpha
 * fades and cloud positions, and draws everything in one batch. The handler only changes shared
 * fields such as menuFocus, pointerFocus, startingGame and showingCredits, and render then acts on
 * them. A start or credits request fades to black and the theme to silence before render swaps in
 * the next screen.
 */
package com.ralmelor.tov;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

/*	
 **********************************************************************
 *
 *   Screen Class:
 *       MainMenuScreen
 *		
 *   Description:
 *       This is the main menu screen GDX class used
 *       for the menu of the game.
 *
 **********************************************************************
 */
public class MainMenuScreen implements Screen {

	/* Memory and Resource Variables */
	final SevenSages game;
	
	/* General Variables */
    private Viewport viewport;
    /**
     * Looping title theme; its volume is set every frame from the music setting and is scaled down
     * further during an exit fade.
     */
    private Music theme;
    /**
     * Single texture holding the background, title, both cloud images and the pointer as separate
     * rectangles.
     */
    private Texture titleScreen;    
    /**
     * Full-screen overlay whose alpha, held in darkness, rises from 0 to 1 while leaving for the
     * game or the credits.
     */
    private Sprite black;
    private float darkness;
    /**
     * Fade multiplier for the theme, 1.0 at rest; it only drops once a start or credits transition
     * begins, and the transition completes when it reaches exactly 0.
     */
    private float volume;
    
    /* Menu Display Variables */
    private Sprite background;
    private Sprite title;
    private Sprite pointer;
    private Sprite backcloud1;
    private Sprite backcloud2;
    private Sprite frontcloud1;
    private Sprite frontcloud2;
    private Sound error;
    /**
     * Current fade levels of the background, title and all four cloud sprites; each is clamped at
     * 1.0.
     */
    private float bgAlpha;
    private float titleAlpha;
    private float cloudAlpha;
    /**
     * Horizontal positions of the two copies of each cloud layer, kept one screen width apart so
     * one copy fills the gap the other leaves.
     */
    private float bc1X;
    private float bc2X;
    private float fc1X;
    private float fc2X;
    
    /* Menu Item Variables */
    private boolean menuShowing;
    /**
     * While true, render raises all three alphas quickly toward 1, so the menu appears fully lit
     * even if the intro was skipped.
     */
    private boolean alphaSetter;
    /**
     * Set when an option changes, so that leaving the options menu persists the settings once
     * through game.settings.setSettings().
     */
    private boolean settingsChanged;
    private boolean setMusicVolume;
    private boolean setFxVolume;
    /**
     * Seconds since this screen was created, summed from frame deltas; it drives the intro
     * timeline.
     */
    private float stateTime;
    private boolean startingGame;
    private boolean showingCredits;
    /**
     * Which MenuItem the pointer marks, numbered as in getMenuItem: 1 to 5 main menu, 6 and 7 the
     * new-game prompt, 8 to 12 the load menu, 13 to 16 options.
     */
    private int pointerFocus;
    /**
     * Which submenu showMenu draws: 0 main, 1 new-game prompt, 2 load game, 3 options.
     */
    private int menuFocus;
    
    private MenuItem newGame;
    private MenuItem loadGame;
    private MenuItem options;
    private MenuItem credits;
    private MenuItem quit;
    
    private MenuItem startYes;
    private MenuItem startNo;
    	    
    private MenuItem backLoadGame;
    private MenuItem slot1;
    private MenuItem slot2;
    private MenuItem slot3;
    private MenuItem slot4;
    
    private MenuItem backOptions;
    private MenuItem fullScreen;
    private MenuItem music;
    private MenuItem soundFx;
    
    /* Camera and Input Handler */
    OrthographicCamera camera;
	/**
	 * As an inner class, the handler reads and writes this screen's fields directly.
	 */
	MainMenuInputHandler mainHandler;
		
    /**
     * Builds the whole screen ready to render: camera and viewport, input handler, audio, sprites
     * and menu items. The theme starts playing here rather than in show, so the screen is live as
     * soon as it is constructed.
     */
    public MainMenuScreen(final SevenSages gam)
    {
    	// Set up the resources for the game.
        this.game = gam;
        
        // Create the orthographic camera for this screen.
        camera = new OrthographicCamera();
        // y-up orthographic projection sized to the configured screen, so the positions below
        // measure from the bottom-left corner.
        camera.setToOrtho(false, game.settings.screenWidth, game.settings.screenHeight);
        // FitViewport keeps the configured aspect ratio on resize and letterboxes the rest of the
        // window.
        viewport = new FitViewport(game.settings.screenWidth, game.settings.screenHeight, camera);
     
        // Create the input handler for this menu screen.
    	mainHandler = new MainMenuInputHandler();
    	// Replaces any previous processor, so from here on key events go to mainHandler.
    	Gdx.input.setInputProcessor(mainHandler);
    	
    	// Set up basic menu and timer settings.
    	menuShowing = false;
    	alphaSetter = false;
    	
    	menuFocus = 0;
    	// The pointer starts on NEW GAME (1), matching the pointer position set below.
    	pointerFocus = 1;
    	
    	stateTime = 0.0f;
    	volume = 1.0f;
    	settingsChanged = false;
    	startingGame = false;
    	
    	// Get reference to title screen theme.
        theme = Assets.manager.get("audio/Mount Helsus.mp3", Music.class);        
        theme.setLooping(true);
        theme.play();
        
        // Played when a load slot with no save is chosen.
        error = Assets.manager.get("audio/error1.wav", Sound.class);
        
        // The regions cut below are pixel rectangles in this texture: background 480x300 at the
        // origin, title 230x96 below it, back clouds 464x117 and front clouds 457x97 stacked
        // further down, and the 5x7 pointer just right of the background.
        titleScreen = Assets.manager.get("images/darktitlescreen.png", Texture.class);

        // Set up title screen elements.
        // Background
        TextureRegion bgImage = new TextureRegion(titleScreen, 0, 0, 480, 300);
        
        // Title
        TextureRegion titleImage = new TextureRegion(titleScreen, 0, 300, 230, 96);
        
        // Clouds
        TextureRegion backcloud = new TextureRegion(titleScreen, 0, 396, 464, 117);
        TextureRegion cloudImage = new TextureRegion(titleScreen, 0, 513, 457, 97);
        
        // Pointer
        TextureRegion pointerImage = new TextureRegion(titleScreen, 480, 0, 5, 7);
        
        // Background
        background = new Sprite(bgImage);
        // The background is stretched to fill the configured screen regardless of its 480x300
        // source size.
        background.setPosition(0, 0);
        background.setSize(game.settings.screenWidth, game.settings.screenHeight);
        
        // Title
        title = new Sprite(titleImage);
        // Centred on centerX; the bottom edge sits at 54% of the screen height, e.g. 388.8 on a
        // 720-high screen. The 690x288 size is three times the 230x96 region.
        title.setPosition(game.settings.centerX - game.settings.x(690.0f)/2.0f, game.settings.screenHeight - (game.settings.screenHeight * 0.46f));
        title.setSize(game.settings.x(690.0f), game.settings.y(288.0f));

        // Pointer
        pointer = new Sprite(pointerImage);
        // The pointer is placed beside NEW GAME, the initial focus; its 15x21 size is three times
        // the 5x7 region.
        pointer.setPosition(game.settings.centerX - game.settings.x(105.0f), game.settings.centerY - game.settings.y(284.0f));
        pointer.setSize(game.settings.x(15.0f), game.settings.y(21.0f));
        
        // Blackscreen
        black = new Sprite(Assets.manager.get("images/black.png", Texture.class));
        black.setSize(game.settings.screenWidth, game.settings.screenHeight);
        darkness = 0.0f;
        // Starts fully transparent, so it shows nothing until a transition raises darkness.
        black.setAlpha(0.0f);
        
        // Back cloud positions
        bc1X = game.settings.centerX - game.settings.x(1371.0f)/2.0f;
        // The second copy starts exactly one screen width to the right of the first; render relies
        // on this spacing when wrapping.
        bc2X = game.settings.screenWidth + (game.settings.centerX - game.settings.x(1371.0f)/2.0f);
 
        // Front cloud positions
        fc1X = game.settings.centerX - game.settings.x(1371.0f)/2.0f;
        fc2X = game.settings.screenWidth + (game.settings.centerX - game.settings.x(1371.0f)/2.0f);
        
        backcloud1 = new Sprite(backcloud);        
        backcloud1.setPosition(bc1X, game.settings.screenHeight - ((game.settings.screenHeight * 0.03f) + game.settings.y(384.0f)));
        // Back clouds use the 1392x351 size, three times the 464x117 region, while the shared
        // start and wrap positions are based on the 1371 front-cloud width.
        backcloud1.setSize(game.settings.x(1392.0f), game.settings.y(351.0f));
        
        backcloud2 = new Sprite(backcloud);
        backcloud2.setPosition(bc2X, game.settings.screenHeight - ((game.settings.screenHeight * 0.03f) + game.settings.y(384.0f)));
        backcloud2.setSize(game.settings.x(1392.0f), game.settings.y(351.0f));
        
        // FCloud 1
        frontcloud1 = new Sprite(cloudImage);
        // Front clouds sit lower, their top edge 45% of the screen height below the top.
        frontcloud1.setPosition(fc1X, game.settings.screenHeight - ((game.settings.screenHeight * 0.45f) + game.settings.y(291.0f)));
        frontcloud1.setSize(game.settings.x(1371.0f), game.settings.y(291.0f));
        
        // FCloud 2
        frontcloud2 = new Sprite(cloudImage);
        frontcloud2.setPosition(fc2X, game.settings.screenHeight - ((game.settings.screenHeight * 0.45f) + game.settings.y(291.0f)));
        frontcloud2.setSize(game.settings.x(1371.0f), game.settings.y(291.0f));
        
        // Start out the elements at their correct alpha values.
        bgAlpha = 0.0f;
        titleAlpha = 0.0f;
        cloudAlpha = 0.0f;
        // Everything begins invisible and fades in from render.
        background.setAlpha(bgAlpha);
        title.setAlpha(titleAlpha);
        backcloud1.setAlpha(cloudAlpha);
        backcloud2.setAlpha(cloudAlpha);
        frontcloud1.setAlpha(cloudAlpha);
        frontcloud2.setAlpha(cloudAlpha);
        
        // Setup all the MenuItems, from the top down.
        game.font1.getData().setScale(game.settings.x(0.6f), game.settings.y(0.5f));
        // Main menu items are stacked at Y offsets 30 apart below centerY, in the same order as
        // pointerFocus 1 to 5.
        newGame = new MenuItem(game.batch, game.font1, "NEW GAME", game.settings.centerX - game.settings.x(70.0f), game.settings.centerY - game.settings.y(250.0f));
        loadGame = new MenuItem(game.batch, game.font1, "LOAD GAME", game.settings.centerX - game.settings.x(70.0f), game.settings.centerY - game.settings.y(280.0f));
        options = new MenuItem(game.batch, game.font1, "OPTIONS", game.settings.centerX - game.settings.x(70.0f), game.settings.centerY - game.settings.y(310.0f));
        credits = new MenuItem(game.batch, game.font1, "CREDITS", game.settings.centerX - game.settings.x(70.0f), game.settings.centerY - game.settings.y(340.0f));
        quit = new MenuItem(game.batch, game.font1, "QUIT", game.settings.centerX - game.settings.x(70.0f), game.settings.centerY - game.settings.y(370.0f));
        
        // The prompt answers share the Y offsets of LOAD GAME and OPTIONS but start at centerX.
        startYes = new MenuItem(game.batch, game.font1, "YES", game.settings.centerX, game.settings.centerY - game.settings.y(280.0f));
        startNo = new MenuItem(game.batch, game.font1, "NO", game.settings.centerX, game.settings.centerY - game.settings.y(310.0f));
        
        backLoadGame = new MenuItem(game.batch, game.font1, "BACK", game.settings.centerX - game.settings.x(70.0f), game.settings.centerY - game.settings.y(250.0f));
        // Slot labels are read once from the settings' timeStamp indices 0 to 3; the load handler
        // treats a label containing "Empty" as an unused slot.
        slot1 = new MenuItem(game.batch, game.font1, game.settings.timeStamp[0], game.settings.centerX - game.settings.x(50.0f), game.settings.centerY - game.settings.y(280.0f));
        slot2 = new MenuItem(game.batch, game.font1, game.settings.timeStamp[1], game.settings.centerX - game.settings.x(50.0f), game.settings.centerY - game.settings.y(310.0f));
        slot3 = new MenuItem(game.batch, game.font1, game.settings.timeStamp[2], game.settings.centerX - game.settings.x(50.0f), game.settings.centerY - game.settings.y(340.0f));
        slot4 = new MenuItem(game.batch, game.font1, game.settings.timeStamp[3], game.settings.centerX - game.settings.x(50.0f), game.settings.centerY - game.settings.y(370.0f));
        
        backOptions = new MenuItem(game.batch, game.font1, "BACK", game.settings.centerX - game.settings.x(100.0f), game.settings.centerY - game.settings.y(190.0f));
        // Option labels are built from the current settings and rewritten by the input handler
        // whenever a value changes.
        fullScreen = new MenuItem(game.batch, game.font1, "FULLSCREEN: " + game.settings.fullscreenOnOff, game.settings.centerX - game.settings.x(100.0f), game.settings.centerY - game.settings.y(250.0f));
        music = new MenuItem(game.batch, game.font1, "MUSIC: " + game.settings.musicVolume, game.settings.centerX - game.settings.x(100.0f), game.settings.centerY - game.settings.y(280.0f));
        soundFx = new MenuItem(game.batch, game.font1, "SOUND FX: " + game.settings.fxVolume, game.settings.centerX - game.settings.x(100.0f), game.settings.centerY - game.settings.y(310.0f));
    }

    /**
     * Runs once per frame: clears the screen, advances the clock, steps the intro fades, scrolls
     * the clouds, drives any exit fade, then draws. Alphas and positions change by fixed amounts
     * per call, so fade and scroll speeds follow the frame rate rather than elapsed time.
     */
    @Override
    public void render(float delta) 
    {
        // Clear the world buffer before drawing anything to the screen.
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        
        // Tell the spritebatch to render in the coordinate system specified
        // by the camera.
        camera.update();
        // The batch belongs to game and is shared, so this screen sets its own projection before
        // drawing.
        game.batch.setProjectionMatrix(camera.combined);

        // Variables
        stateTime = stateTime + Gdx.graphics.getDeltaTime();  // Keep time       
        // Applies the music setting, e.g. a setting of 75 gives 0.75; during an exit fade the
        // later setVolume call in the same frame overrides this.
        theme.setVolume((float)game.settings.musicVolume / 100);
        
        // Only display title screen sequence if menu isn't showing.
        if (!menuShowing)
        {
	        // Background
	        if (stateTime > 1.0f && stateTime < 6.0f)
	        {
		        // Between 1 and 6 seconds the background gains 0.004 per frame; at 60 frames per
		        // second it reaches the 1.0 clamp after 250 frames, about 4.2 seconds, before the
		        // window closes.
		        bgAlpha = bgAlpha + 0.004f;
		        if (bgAlpha >= 1.0f)
		        	bgAlpha = 1.0f;
		        background.setAlpha(bgAlpha);
	        }
	        
	        // Title
	        if (stateTime > 5.5f && stateTime < 8.0f)
	        {
		        // The title fades twice as fast, 0.008 per frame from 5.5 to 8 seconds; at 60
		        // frames per second it is full after 125 frames, about 2.1 seconds.
		        titleAlpha = titleAlpha + 0.008f;
		        if (titleAlpha >= 1.0f)
		        	titleAlpha = 1.0f;
		        title.setAlpha(titleAlpha);
	        }
	        
	        // Clouds
	        if (stateTime > 1.5f && stateTime < 6.0f)
	        {
		        // Clouds start half a second after the background and fade at the same rate.
		        cloudAlpha = cloudAlpha + 0.004f;
		        if (cloudAlpha >= 1.0f)
		        	cloudAlpha = 1.0f;
		        backcloud1.setAlpha(cloudAlpha);
		        backcloud2.setAlpha(cloudAlpha);
		        frontcloud1.setAlpha(cloudAlpha);
		        frontcloud2.setAlpha(cloudAlpha);
	        }
        }
        
        // Backclouds
        bc1X -= game.settings.x(0.016f);
        bc2X -= game.settings.x(0.016f);
        
        // Set new position
        backcloud1.setX(bc1X);
        // Positions are applied before the wrap check, so a copy that wraps this frame is drawn at
        // its old place once and jumps on the next frame.
        backcloud2.setX(bc2X);
        
        // Check for screen wrap
        if (bc1X <= (game.settings.centerX - game.settings.x(1371.0f)/2.0f) - game.settings.screenWidth)
        	bc1X = game.settings.screenWidth + (game.settings.centerX - game.settings.x(1371.0f)/2.0f); 
        // With B as the start position, centerX minus half the 1371 width, each copy travels from
        // B plus one screen width down to B minus one width and is then reset to B plus one width.
        // The two copies are one width apart, so the reset copy lands just to the right of the
        // other.
        if (bc2X <= (game.settings.centerX - game.settings.x(1371.0f)/2.0f) - game.settings.screenWidth)
        	bc2X = game.settings.screenWidth + (game.settings.centerX - game.settings.x(1371.0f)/2.0f);
        
        // Frontclouds
        fc1X -= game.settings.x(0.24000001f);
        fc2X -= game.settings.x(0.24000001f);
        
        // Set new position
        frontcloud1.setX(fc1X);
        frontcloud2.setX(fc2X);
        
        // Check for screen wrap
        if (fc1X <= (game.settings.centerX - game.settings.x(1371.0f)/2.0f) - game.settings.screenWidth)
        	fc1X = game.settings.screenWidth + (game.settings.centerX - game.settings.x(1371.0f)/2.0f);
        // Same wrap rule as the back clouds, using the same start position B.
        if (fc2X <= (game.settings.centerX - game.settings.x(1371.0f)/2.0f) - game.settings.screenWidth)
        	fc2X = game.settings.screenWidth + (game.settings.centerX - game.settings.x(1371.0f)/2.0f);

        // Fade to black if just starting the game.
        if (startingGame)
        {	
	        // Darkness rises 0.0112 per frame and reaches the 1.0 clamp after 90 frames, so the
	        // screen is black well before the music finishes.
	        darkness = (float) (darkness + 0.011200000531971455);        // Fade to black!
	        if (darkness >= 1.0f)
	        	darkness = 1.0f;
	        black.setAlpha(darkness);
	        
	        // Fade theme music
	        if (volume >= 0.05)
	        	volume = volume - 0.004f;
	        else if (volume < 0.05)
	        	volume = volume - 0.00080000004f;
	        // The theme falls 0.004 per frame while at or above 0.05, then 0.0008 per frame to
	        // stretch the tail. From 1.0 that is about 238 fast frames and 60 slow ones, roughly 5
	        // seconds at 60 frames per second. The clamp makes the exact comparison with 0 below
	        // reliable.
	        if (volume <= 0.0f)
	        	volume = 0.0f;
	        // The fade is scaled by the music setting, so a low setting never gets louder when the
	        // fade begins.
	        theme.setVolume(volume * game.settings.musicVolume / 100.0f);
	        
	        // Finish theme and move on to the game!
	        if (volume == 0.0f) 
	        {
	        	// Once silent, the music stops and the next screen is chosen: a load choice has
	        	// set loadedGame and goes straight to HomeScreen; otherwise the game state is
	        	// reset before the Introduction starts.
	        	theme.stop();
	        	
	        	if(game.settings.loadedGame)
	        		game.setScreen(new HomeScreen(game));   			// Start loaded game from memory
	        	else
	    		{
	    			game.settings.resetState();    					// Clear variables
	    			game.setScreen(new Introduction(game));			// Start a new game
	    		}
	        	
	        	// Called after setScreen has switched away; see dispose for what it releases.
	        	dispose();
	        }
        }
        
        // Fade to black if credits are showing.
        if (showingCredits)
        {	
	        // The credits transition repeats the start fade with the same darkness and volume
	        // steps, and ends on the Credits screen instead.
	        darkness = (float) (darkness + 0.011200000531971455);        // Fade to black!
	        if (darkness >= 1.0f)
	        	darkness = 1.0f;
	        black.setAlpha(darkness);
	        
	        // Fade theme music
	        if (volume >= 0.05)
	        	volume = volume - 0.004f;
	        else if (volume < 0.05)
	        	volume = volume - 0.00080000004f;
	        if (volume <= 0.0f)
	        	volume = 0.0f;
	        theme.setVolume(volume * game.settings.musicVolume / 100.0f);
	        
	        // Finish theme and move on to the credits!
	        if (volume == 0.0f) 
	        {
	        	theme.stop();
	        	game.setScreen(new Credits(game)); 
	        	dispose();
	        }
        }
        
        // Set up the menu if the title screen is done.
        if (stateTime > 8.4f)
        {
        	// After 8.4 seconds the menu appears on its own. This runs every frame from then on,
        	// so alphaSetter is re-armed each frame and the clamped alphas stay at 1.
        	menuShowing = true;
        	alphaSetter = true;
        }

        if (alphaSetter)
        {
	        // Brings any partly faded element up 0.032 per frame; from 0 that takes 32 frames,
	        // since 31 steps give only 0.992.
	        bgAlpha = bgAlpha + 0.032f;
	        if (bgAlpha >= 1.0f)
	        	bgAlpha = 1.0f;
	        background.setAlpha(bgAlpha);
	        
	        titleAlpha = titleAlpha + 0.032f;
	        if (titleAlpha >= 1.0f)
	        	titleAlpha = 1.0f;
	        title.setAlpha(titleAlpha);
	        
	        cloudAlpha = cloudAlpha + 0.032f;
	        if (cloudAlpha >= 1.0f)
	        	cloudAlpha = 1.0f;
	        backcloud1.setAlpha(cloudAlpha);
	        backcloud2.setAlpha(cloudAlpha);
	        frontcloud1.setAlpha(cloudAlpha);
	        frontcloud2.setAlpha(cloudAlpha);        
	        
	        // The title alpha is the finish signal; it clamps to exactly 1.0, so the equality
	        // holds.
	        if (titleAlpha == 1.0f)
	        	alphaSetter = false;
        }
        
        // Begin a new SpriteBatch and draw all title screen elements.
        game.batch.begin();
        // Draw order sets layering: background, back clouds, front clouds, then title, with the
        // menu and black overlay last on top.
        background.draw(game.batch);
        backcloud1.draw(game.batch);
        backcloud2.draw(game.batch);
        frontcloud1.draw(game.batch);
        frontcloud2.draw(game.batch);
        title.draw(game.batch);
        
        if (menuShowing)
        {
        	pointer.draw(game.batch);
        	// The overlay is drawn inside showMenu, so a transition only darkens the screen while
        	// the menu is showing.
        	showMenu(menuFocus);
        }
        
        game.batch.end();  
    }
    
    /**
     * Draws one submenu's items into the batch render has already begun, so it must run between
     * game.batch.begin and end. menuNum values outside 0 to 3 draw nothing.
     */
    public void showMenu(int menuNum)
    {
    	// Main menu.
    	if (menuNum == 0)
    	{
    		newGame.draw();
    		loadGame.draw();
    		options.draw();
    		credits.draw();
    		quit.draw();
    		
            // On the main menu the overlay is drawn only when credits are pending, since a game is
            // only started from the prompt or the load menu.
            if (showingCredits)
            {
	            // Draw the black screen over everything when fading.
	            black.draw(game.batch);   
            }
    	}
    	
    	// New Game
    	if (menuNum == 1)
    	{
    		// The prompt heading is drawn directly with the shared font rather than as a MenuItem,
    		// so it cannot be focused.
    		game.font1.draw(game.batch, "START NEW GAME?", game.settings.centerX - game.settings.x(150.0f), game.settings.centerY - game.settings.y(240.0f));    		
    		startYes.draw();
    		startNo.draw();
    		// The overlay is always drawn here; at darkness 0 it is invisible, and after YES it
    		// covers the prompt as it fades in.
    		black.draw(game.batch);
    	}
    	
    	// Load Game
    	if (menuNum == 2)
    	{
    		backLoadGame.draw();
    		slot1.draw();
    		slot2.draw();
    		slot3.draw();
    		slot4.draw();    	
    		// Same overlay rule as the prompt, covering the load menu once a saved slot is chosen.
    		black.draw(game.batch);
    	}
    	
    	// Options
    	if (menuNum == 3)
    	{
    		// No overlay is drawn here, because no exit transition starts from the options menu.
    		backOptions.draw();
    		fullScreen.draw();
    		music.draw();
    		soundFx.draw();
    	}    	
    }
    
	/**
	 * Turns key presses into changes of the screen's fields; it never draws or switches screens
	 * itself and leaves that to render. A confirm key can reveal the menu early. After that, keys
	 * act only while no start or credits transition is running.
	 */
	public class MainMenuInputHandler extends InputAdapter
	{	
		// Keyboard input switch
		@Override
		public boolean keyDown(int keycode) 
		{		
			// Press a confirm key to show the menu.
			if (!menuShowing && (keycode == Keys.SPACE || keycode == Keys.ENTER || keycode == Keys.D))
			{
				// Any confirm key before the menu shows skips the intro, and alphaSetter brings
				// the partly faded elements up to full.
				menuShowing = true;
	        	alphaSetter = true;
			}			
			else if (!startingGame && !showingCredits && menuShowing)
			{							
				// Select the focused menu item.
				if (keycode == Keys.SPACE || keycode == Keys.ENTER || keycode == Keys.D)
				{						
					// Quit game.
					if (pointerFocus == 5)
						Gdx.app.exit();
				
					// Return to main menu.
					else if (pointerFocus == 7 || pointerFocus == 8 || pointerFocus == 13)
					{												
						// Update settings, if needed.
						if (settingsChanged && pointerFocus == 13)
						{
							// Only leaving through the options BACK item (13) saves. Item 7 is NO
							// on the new-game prompt and 8 is BACK on the load menu; both just
							// return.
							game.settings.setSettings();
							settingsChanged = false;
						}
		    			// Returning always resets focus to NEW GAME and moves the pointer there.
		    			menuFocus = 0;
		    			pointerFocus = 1;
		    			pointer.setPosition(newGame.pointerX, newGame.pointerY);
					}
					
					// Start New Game.
					else if (pointerFocus == 1)
					{
		    			// NEW GAME opens the prompt with YES (6) focused.
		    			menuFocus = 1;
		    			pointerFocus = 6;
						pointer.setPosition(startYes.pointerX, startYes.pointerY);
					}
					
					// Confirm yes on starting a new game.
					else if (pointerFocus == 6)
						startingGame = true;
					
					// Go to Load Game menu.
					else if (pointerFocus == 2)
					{
		    			// LOAD GAME opens the load menu with BACK (8) focused, not the first slot.
		    			menuFocus = 2;
		    			pointerFocus = 8;
						pointer.setPosition(backLoadGame.pointerX, backLoadGame.pointerY);
					}
										
					// Select a file to load.
					else if (pointerFocus > 8 && pointerFocus < 13) 
					{												
						// Check to see if slot is open.
						if (!game.settings.timeStamp[pointerFocus-9].contains("Empty"))
						{
			    			// Slots 9 to 12 map to save indices 0 to 3, e.g. pointerFocus 11
			    			// selects playerSlot 2. Setting loadedGame makes render go to
			    			// HomeScreen when the fade ends.
			    			game.settings.playerSlot = pointerFocus - 9;
			    			game.settings.loadedGame = true;
			    			startingGame = true;
						}
						else
							error.play();
					}
					
					// Go to the options menu.
					else if (pointerFocus == 3)
					{
		    			// OPTIONS opens with its BACK item (13) focused.
		    			menuFocus = 3;
		    			pointerFocus = 13;
						pointer.setPosition(backOptions.pointerX, backOptions.pointerY);
					}

					else if (pointerFocus == 14)
					{
						// Set to windowed mode from fullscreen mode.
						if (game.settings.fullscreen)
						{
							// Confirm on FULLSCREEN flips the mode, keeps the ON/OFF label in
							// step, and catches the mouse cursor only in fullscreen.
							game.settings.fullscreen = false;
							game.settings.fullscreenOnOff = "OFF";
							game.settings.setFullScreen();
							
							// Change mouse pointer at start and finish.
							Gdx.input.setCursorCatched(false);
						}
						// Set to fullscreen mode from windowed mode.
						else
						{
							game.settings.fullscreen = true;
							game.settings.fullscreenOnOff = "ON";
							game.settings.setFullScreen();
							
							// Change mouse pointer at start and finish.
							Gdx.input.setCursorCatched(true);
						}	
						getMenuItem(pointerFocus).text = "FULLSCREEN: " + game.settings.fullscreenOnOff;
						// The change is only persisted when the options menu is left.
						settingsChanged = true;
					}
						
					// Show credits.
					else if (pointerFocus == 4)
						showingCredits = true;
				}	
						
				// Return to main menu and save settings if anything was changed.
				if ((keycode == Keys.S || keycode == Keys.BACKSPACE || keycode == Keys.ESCAPE) && menuFocus > 0 && menuFocus < 4)
				{					
					// Update settings, if needed.
					if (settingsChanged && menuFocus == 3)
					{
						// A back key saves only from the options menu, as the BACK item does. Back
						// keys are ignored at menuFocus 0, so they cannot leave the main menu.
						game.settings.setSettings();
						settingsChanged = false;
					}
					
	    			menuFocus = 0;
	    			pointerFocus = 1;
					pointer.setPosition(newGame.pointerX, newGame.pointerY);
				}
				
				// Move down the selector, main menu.
				if (keycode == Keys.DOWN && menuFocus == 0)
				{		
					// The main menu wraps: down from QUIT (5) goes to NEW GAME (1).
					if (pointerFocus == 5)
						pointerFocus = 1;
					else
						pointerFocus++;
					pointer.setPosition(getMenuItem(pointerFocus).pointerX, getMenuItem(pointerFocus).pointerY);
				}
				
				// Move up the selector, main menu.
				if (keycode == Keys.UP && menuFocus == 0)
				{		
					// Up from NEW GAME wraps to QUIT.
					if (pointerFocus == 1)
						pointerFocus = 5;
					else
						pointerFocus--;
					pointer.setPosition(getMenuItem(pointerFocus).pointerX, getMenuItem(pointerFocus).pointerY);
				}	
				
				// Move down the selector, start new game 
				if (keycode == Keys.DOWN && menuFocus == 1)
				{		
					// The prompt has two items, so down and up both alternate between YES (6) and
					// NO (7).
					if (pointerFocus == 7)
						pointerFocus = 6;
					else
						pointerFocus++;
					pointer.setPosition(getMenuItem(pointerFocus).pointerX, getMenuItem(pointerFocus).pointerY);
				}
				
				// Move up the selector, start new game.
				if (keycode == Keys.UP && menuFocus == 1)
				{		
					if (pointerFocus == 6)
						pointerFocus = 7;
					else
						pointerFocus--;
					pointer.setPosition(getMenuItem(pointerFocus).pointerX, getMenuItem(pointerFocus).pointerY);
				}
				
				// Move down the selector, load game
				if (keycode == Keys.DOWN && menuFocus == 2)
				{		
					// The load menu cycles through BACK (8) and slots 9 to 12, wrapping at either
					// end.
					if (pointerFocus == 12)
						pointerFocus = 8;
					else
						pointerFocus++;
					pointer.setPosition(getMenuItem(pointerFocus).pointerX, getMenuItem(pointerFocus).pointerY);
				}
				
				// Move up the selector, load game.
				if (keycode == Keys.UP && menuFocus == 2)
				{		
					if (pointerFocus == 8)
						pointerFocus = 12;
					else
						pointerFocus--;
					pointer.setPosition(getMenuItem(pointerFocus).pointerX, getMenuItem(pointerFocus).pointerY);
				}	
				
				// Move down the selector, options 
				if (keycode == Keys.DOWN && menuFocus == 3 && !setMusicVolume && !setFxVolume)
				{		
					// Options cycle from 13 to 16; these moves are skipped while setMusicVolume or
					// setFxVolume is true.
					if (pointerFocus == 16)
						pointerFocus = 13;
					else
						pointerFocus++;
					pointer.setPosition(getMenuItem(pointerFocus).pointerX, getMenuItem(pointerFocus).pointerY);
				}
				
				// Move up the selector, options. 
				if (keycode == Keys.UP && menuFocus == 3 && !setMusicVolume && !setFxVolume)
				{		
					if (pointerFocus == 13)
						pointerFocus = 16;
					else
						pointerFocus--;
					pointer.setPosition(getMenuItem(pointerFocus).pointerX, getMenuItem(pointerFocus).pointerY);
				}
				
				// Change settings, options.
				if (menuFocus == 3)
				{
					// In options, RIGHT and LEFT act on the focused item: both toggle FULLSCREEN
					// the same way, while for the volumes RIGHT raises and LEFT lowers.
					if (keycode == Keys.RIGHT)
					{
						// Toggle fullscreen.
						if (pointerFocus == 14)
						{
							// Set to windowed mode from fullscreen mode.
							if (game.settings.fullscreen)
							{
								game.settings.fullscreen = false;
								game.settings.fullscreenOnOff = "OFF";
								game.settings.setFullScreen();
								
								// Change mouse pointer at start and finish.
								Gdx.input.setCursorCatched(false);
							}
							// Set to fullscreen mode from windowed mode.
							else
							{
								game.settings.fullscreen = true;
								game.settings.fullscreenOnOff = "ON";
								game.settings.setFullScreen();
								
								// Change mouse pointer at start and finish.
								Gdx.input.setCursorCatched(true);
							}		
							getMenuItem(pointerFocus).text = "FULLSCREEN: " + game.settings.fullscreenOnOff;
							settingsChanged = true;
						}
						// Set music.
						else if (pointerFocus == 15)
						{
							// Increase music volume.
							if (game.settings.musicVolume < 100)
								game.settings.musicVolume += 5;			
							// The volume rises by 5 only while below 100, so from a multiple of 5
							// it stops at 100. The label and settingsChanged are updated even when
							// the value is already at the limit.
							settingsChanged = true;
							music.text("MUSIC: " + game.settings.musicVolume);
						}				
						// Set fx.
						else if (pointerFocus == 16)
						{
							// Increase fx volume.
							if (game.settings.fxVolume < 100)
								game.settings.fxVolume += 5;			
							settingsChanged = true;
							soundFx.text("SOUND FX: " + game.settings.fxVolume);
						}
					}
					
					if (keycode == Keys.LEFT)
					{
						// Toggle fullscreen.
						if (pointerFocus == 14)
						{
							// Set to windowed mode from fullscreen mode.
							if (game.settings.fullscreen)
							{
								game.settings.fullscreen = false;
								game.settings.fullscreenOnOff = "OFF";
								game.settings.setFullScreen();
								
								// Change mouse pointer at start and finish.
								Gdx.input.setCursorCatched(false);
							}
							// Set to fullscreen mode from windowed mode.
							else
							{
								game.settings.fullscreen = true;
								game.settings.fullscreenOnOff = "ON";
								game.settings.setFullScreen();
								
								// Change mouse pointer at start and finish.
								Gdx.input.setCursorCatched(true);
							}		
							getMenuItem(pointerFocus).text = "FULLSCREEN: " + game.settings.fullscreenOnOff;
							settingsChanged = true;
						}
						// Set music.
						else if (pointerFocus == 15)
						{
							// Decrease music volume.
							if (game.settings.musicVolume > 0)
								game.settings.musicVolume -= 5;			
							// The volume falls by 5 only while above 0, the mirror of the RIGHT
							// case.
							settingsChanged = true;
							music.text("MUSIC: " + game.settings.musicVolume);
						}
						// Set fx.
						else if (pointerFocus == 16)
						{
							// Decrease fx volume.
							if (game.settings.fxVolume > 0)
								game.settings.fxVolume -= 5;			
							settingsChanged = true;
							soundFx.text("SOUND FX: " + game.settings.fxVolume);
						}
					}
				}
			}				
			// Returning false tells libGDX the key was not handled.
			return false;
		}	
	}
	
	/**
	 * Maps a pointerFocus number to its MenuItem and is the one source for the numbering the
	 * handler uses to move the pointer. Numbers outside 1 to 16 return null, so callers pass only
	 * a focus within the current submenu's range.
	 */
	public MenuItem getMenuItem(int focus)
	{
		switch (focus)
		{
		case 1:
			return newGame;
		case 2:
			return loadGame;
		case 3:
			return options;
		case 4:
			return credits;
		case 5:
			return quit;
		case 6:
			return startYes;
		case 7:
			return startNo;
		case 8:
			return backLoadGame;
		case 9:
			return slot1;
		case 10:
			return slot2;
		case 11:
			return slot3;
		case 12:
			return slot4;
		case 13:
			return backOptions;
		case 14:
			return fullScreen;
		case 15:
			return music;
		case 16:
			return soundFx;
		default:
			return null;
		}
	}
    
    @Override
    public void resize(int width, int height) 
    {
        // Recomputes the FitViewport for the new window size; the camera is not moved.
        viewport.update(width, height);       
    }

    /**
     * Empty; all setup, including the input processor, happens in the constructor.
     */
    @Override
    public void show() {
                    
    }

    @Override
    public void hide() 
    {
        
    }

    @Override
    public void pause() 
    {
        
    }

    @Override
    public void resume() 
    {
        
    }

    /**
     * Releases nothing: the textures, sounds and music used here all come from Assets.manager, and
     * none is disposed here.
     */
    @Override
    public void dispose() 
    {
        
    }
}

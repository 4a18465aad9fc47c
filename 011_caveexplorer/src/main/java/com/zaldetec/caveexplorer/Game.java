/*
 * Sets up and drives the libGDX application. create opens a log file, installs keyboard and
 * controller input, loads every sound, music track and font into the shared Content store, then
 * builds the state manager and the two renderers. Each frame, render clears the screen, updates
 * and draws the current state through the GameStateManager, checks the full-screen key, advances
 * the input snapshots and counts frames per second. Screen size, centre, content and log live in
 * public static fields that other classes read directly, so they hold usable values only after
 * create has run. dispose releases what create built and closes the log.
 */
package com.zaldetec.caveexplorer;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.controllers.Controller;
import com.badlogic.gdx.controllers.Controllers;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;
import com.zaldetec.caveexplorer.managers.Content;
import com.zaldetec.caveexplorer.managers.GameStateManager;
import com.zaldetec.caveexplorer.managers.MyController;
import com.zaldetec.caveexplorer.managers.MyControllerProcessor;
import com.zaldetec.caveexplorer.managers.MyInput;
import com.zaldetec.caveexplorer.managers.MyInputProcessor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.Date;

public class Game extends ApplicationAdapter
{
	/**
	 * If the log file cannot be opened, output stays null and log writes only to standard output
	 * and logText.
	 */
	public static File file;
	public static PrintWriter output;
	public static Date date;
	public static String timestamp;
	
	/**
	 * resize changes these vectors in place instead of replacing them, so any reference taken to
	 * them keeps tracking the window size.
	 */
	public static Vector2 SIZE;
	public static Vector2 CENTER;
	public static boolean debug;
	public static float vol;
	
	private GameStateManager gsm;
	
	public static Content res;
	
	private SpriteBatch sb;
	private ShapeRenderer sr;
	
	/**
	 * frames counts frames within the current second, and fps holds the count from the last
	 * completed second.
	 */
	public static int frames;
	public static int fps;
	private float sec;
	
	public static final boolean debugEnabled = false;
	
	public static String logText;
	
	@Override
	public void create()
	{
		logText = "";
		
		// The relative name resolves against the working directory, and PrintWriter(File)
		// truncates any log left by an earlier run.
		file = new File("GameLog.log");
		
		try
		{
			output = new PrintWriter(file);
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		
		log("Initializing Game");
		
		log("Setting Debug");
		setDebug(false);
		
		log("Setting up Input");
		Gdx.input.setInputProcessor(new MyInputProcessor());
		Controllers.addListener(new MyControllerProcessor());
		for(Controller controller : Controllers.getControllers())
		{
			log(controller.getName());
		}
		log("Input Set up");
		
		// Size and centre are set before Content and the state manager are built, so anything
		// created from here on can read them.
		SIZE = new Vector2(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		CENTER = new Vector2(SIZE.x * 0.5f, SIZE.y * 0.5f);
		
		log("Setting up Content");
		res = new Content();
		
		log("Setting up Sound and Music");
		
		vol = 1f;
		
		String sf = "sound";
		String mf = "music";
		
		res.loadSound(sf, "land.ogg", "land");
		res.loadSound(sf, "shoot.ogg", "shoot");
		res.loadSound(sf, "jump.ogg", "jump");
		res.loadSound(sf, "endie.ogg", "endie");
		res.loadSound(sf, "hit.ogg", "hit");
		res.loadSound(sf, "Cursor2.ogg", "cursor");
		res.loadSound(sf, "checkpoint.ogg", "checkpoint");
		res.loadSound(sf, "Decision3.ogg", "ok");
		res.loadSound(sf, "Magic1.ogg", "1up");
		res.loadSound(sf, "Heal1.ogg", "heal");
		
		res.loadMusic(mf, "bloody tears dubstep.mp3", "bloody", true);
		res.loadMusic(mf, "TombstoneSpookyScarySkeletonsRemix-Final-Extended.mp3", "spooky", true);
		
		res.loadMusic(mf, "Dungeon1.ogg", "bgm1", true);
		res.loadMusic(mf, "Dungeon2.ogg", "bgm2", true);
		res.loadMusic(mf, "Dungeon3.ogg", "bgm3", true);
		res.loadMusic(mf, "Dungeon4.ogg", "bgm4", true);
		res.loadMusic(mf, "Dungeon5.ogg", "bgm5", true);
		res.loadMusic(mf, "Dungeon6.ogg", "bgm6", true);
		res.loadMusic(mf, "Dungeon7.ogg", "bgm7", true);
		res.loadMusic(mf, "Dungeon8.ogg", "bgm8", true);
		res.loadMusic(mf, "Dungeon9.ogg", "bgm9", true);
		
		res.loadMusic(mf, "Gameover1.ogg", "Game Over", false);
		
		res.loadMusic(mf, "Theme2.ogg", "title", true);
		res.loadMusic(mf, "Field3.ogg", "credits", true);
		
		// This runs after all the loads so the volume is applied to every sound and track loaded
		// above.
		res.setVolumeAll(vol);
		
		log("Sound and Music set up");
		
		log("Setting up Fonts");
		
		String ff = "fonts";
		// One font file is loaded at several sizes under separate names; "title" and "Ttitle"
		// differ only in colour.
		res.loadBitmapFont(ff, "VL-Gothic-Regular.ttf", "goth", 20, Color.WHITE);
		res.loadBitmapFont(ff, "VL-Gothic-Regular.ttf", "splash", 72, Color.WHITE);
		res.loadBitmapFont(ff, "VL-Gothic-Regular.ttf", "title", 56, Color.WHITE);
		res.loadBitmapFont(ff, "VL-Gothic-Regular.ttf", "Ttitle", 56, Color.BLACK);
		res.loadBitmapFont(ff, "VL-Gothic-Regular.ttf", "tItems", 32, Color.WHITE);
		res.loadBitmapFont(ff, "VL-Gothic-Regular.ttf", "Game Over", 80, Color.WHITE);
		
		log("Fonts set up");
		
		log("Content set up");
		
		log("Setting up GameStatemanager");
		
		gsm = new GameStateManager();
		
		log("GameStateManager set up");
		
		log("Setting up SpriteBatch and ShapeRenderer");
		
		sb = new SpriteBatch();
		sr = new ShapeRenderer();
		
		log("SpriteBatch and ShapeRenderer set up");
		
		frames = 0;
		sec = 0;
		
		log("Game Initialized");
	}

	@Override
	public void render()
	{
		Gdx.gl.glClearColor(0, 0, 0, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		
		// dt is the time in seconds since the previous frame. The same value drives the state
		// update, the draw and the FPS timer.
		float dt = Gdx.graphics.getDeltaTime();
		
		// The state is updated before it is drawn, so each frame shows the results of its own
		// update.
		gsm.update(dt);
		gsm.draw(dt, sb, sr);
		
		// Key 13 toggles full screen
		if(MyInput.isPressed(13))
			toggleFullScreen();
				
		// Update MyController and MyInput
		MyController.update();
		// The full-screen key is read before MyInput.update runs, which is called once per frame
		// after the states have read input.
		MyInput.update();
		
		frames++;
		sec += dt;
		// At 60 FPS, dt is about 0.0167 and sec passes 1 after roughly 60 frames, so fps becomes
		// 60. Resetting sec to 0 drops the overshoot, so each window is slightly longer than a
		// second.
		if(sec >= 1)
		{
			fps = frames;
			sec = 0;
			frames = 0;
		}
		
		// The title is set every frame, but the number in it changes only once per second.
		Gdx.graphics.setTitle("Terry the Cave Explorer | " + fps + " FPS");
	}
	
	@Override
	public void dispose()
	{
		log("Disposing Game");
		
		// Objects built in create are released here before the log is closed, so the final log
		// line still reaches the file.
		gsm.dispose();
		sb.dispose();
		sr.dispose();
		res.removeAll();
		
		log("Game disposed");
		
		if(output != null)
			output.close();
	}
	
	/**
	 * Appends the message to logText, writes it to the file prefixed by a bracketed
	 * Date.toString() with no space after the bracket, and prints it plain to standard output.
	 * File lines are buffered by the PrintWriter and are written out at the latest when dispose
	 * closes it.
	 */
	public static void log(String s)
	{
		logText += "\n" + s;
		
		date = new Date();
		
		timestamp = "[" + date.toString() + "]";
		
		if(output != null)
			output.println(timestamp + s);
		
		System.out.println(s);
	}
	
	@Override
	public void resize(int width, int height)
	{
		// SIZE and CENTER are shared with every reader, so the new values are seen everywhere
		// before the state manager is told to resize.
		SIZE.set(width, height);
		CENTER.set(width * 0.5f, height * 0.5f);
		
		log("Size: " + SIZE.toString());
		log("Center: " + CENTER.toString());
		
		// Call resize in GameStateManager
		gsm.resize(SIZE);
	}
	
	public static void setDebug(boolean debug)
	{
		log("Debugging is disabled");
	}
	
	public static void toggleFullScreen()
	{
		// Leaving full screen always returns to a fixed 800x600 window. Entering it uses the
		// monitor's current display mode.
		if(Gdx.graphics.isFullscreen())
			Gdx.graphics.setWindowedMode(800, 600);
		else
			Gdx.graphics.setFullscreenMode(Gdx.graphics.getDisplayMode());
	}
}

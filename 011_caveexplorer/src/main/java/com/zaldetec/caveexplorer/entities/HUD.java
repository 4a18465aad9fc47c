package com.zaldetec.caveexplorer.entities;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Disposable;
import com.zaldetec.caveexplorer.Game;
import com.zaldetec.caveexplorer.MyCamera;
import com.zaldetec.caveexplorer.managers.Timer;

/**
 * Screen-fixed overlay that draws health, lives, score, timer and pause text with its own camera.
 * It owns liveTex, which dispose() releases.
 */
public class HUD implements Disposable{

	private MyCamera hudCam;

	// health fields
	private String pHealth;
	private Rectangle healthB; // outline of the full bar
	private Rectangle health;  // actual amount depiction
	private float hPX, hPY, hPW;
	private float hBX, hBY, hBW, hBH;
	private float hW;

	// lives fields
	private Rectangle liveImage;
	private Texture liveTex;
	
	private String lives;
	private float lX, lY, lH;
	private float lTW;
	private float lTX, lTY;
	
	// score fields
	private float sX, sY, sW, sH;
	private String score;
	
	// timer fields
	private String time;
	private float tX, tY, tW;

	// pause fields
	private String pause1, pause2, pause3;
	private float p1X,p1Y, p1W;
	private float p2X,p2Y, p2W, p2H;
	private float p3X,p3Y, p3W;
	
	public HUD(Player player) {
		// create the camera
		hudCam = new MyCamera(Game.SIZE.x,Game.SIZE.y);
		// Moving the camera by half the screen size lets the layout below use coordinates measured
		// from the bottom-left corner, such as SIZE.y - 10 for the top.
		hudCam.translate(Game.CENTER);
		hudCam.update();

		// set up the health amount fields
		updateHealthBar(player);

		// set up the lives fields
		liveTex = new Texture("HUD/terry.png");
		// Must exist before updateLives, which only sets fields on it.
		liveImage = new Rectangle();
		updateLives(player);
		
		// set up score fields
		updateScore(player);
		
		// set up pause fields
		updatePaused();
		
	}
	
	/**
	 * Layout is recomputed every frame. updateScore must run before updateTimer because the timer
	 * is placed from sY and sH.
	 */
	public void render(SpriteBatch sb, ShapeRenderer sr, Player player, long ghosts, Timer timer, boolean paused){
		// update the fields
		updateHealthBar(player);
		
		// draw the health bar
		drawHealthBar(sb,sr);

		// update the lives fields
		updateLives(player);
		
		// draw the lives
		drawLives(sb);
		
		// update the score fields
		updateScore(player);
		
		// update the timer
		updateTimer(timer);
		
		// update the pause fields
		updatePaused();
		
		// draw all the text
		drawText(sb, ghosts, paused);
	}
	
	public void debug(ShapeRenderer sr){
		
	}
	
	private void updateHealthBar(Player player){
		// get the check strings for player health
		pHealth = (long)(player.getHealth())+"/"+(long)(player.getMaxHealth());
		// The bar width comes from this fixed text, so the outline keeps one size whatever the
		// current health reads.
		String full = "100.0"+"/"+"100.0";
		
		// the coordinates for the health bar
		hBW = new GlyphLayout(Game.res.getFont("goth"), full).width;
		hBH = 25;
		hBX = 50;
		hBY = Game.SIZE.y - 100;
		
		// the coordinates to place the player health text
		hPW = new GlyphLayout(Game.res.getFont("goth"), pHealth).width;
		// Centres the text under the bar. For example, with hBW 200 and hPW 80, hPX = 50 + 100 -
		// 40 = 110.
		hPX = hBX + hBW*0.5f - hPW*0.5f;
		// BitmapFont draws from the top of the text, so the label starts 10 below the bar's bottom
		// edge.
		hPY = hBY - 10;
		
		// width of data health bar (how much health the player has)
		hW = hBW*(player.getHealth()/player.getMaxHealth());
		
		// create the health bar
		healthB = new Rectangle();
		health = new Rectangle();

		// set the coordinates for the health bar
		healthB.setX(hBX);
		healthB.setY(hBY);
		healthB.setWidth(hBW);
		healthB.setHeight(hBH);
		health.setX(hBX);
		health.setY(hBY);
		health.setWidth(hW);
		health.setHeight(hBH);
	}
	
	private void drawHealthBar(SpriteBatch sb, ShapeRenderer sr){
		// draw the player's health in red
		sr.begin(ShapeRenderer.ShapeType.Filled);
		sr.setProjectionMatrix(hudCam.combined);
		sr.setColor(Color.RED);
		sr.rect(health.x,
				health.y,
				health.width,
				health.height);
		sr.end();

		// draw the outline for player's health bar
		sr.begin(ShapeRenderer.ShapeType.Line);
		sr.setProjectionMatrix(hudCam.combined);
		sr.setColor(Color.WHITE);
		sr.rect(healthB.x,
				healthB.y,
				healthB.width,
				healthB.height);
		sr.end();
	}
	
	private void updateLives(Player player){
		// x and y for live labels
		lTX = 25;
		lTY = 25;
		
		// how many lives the player has left
		lives = player.getLives()+"";
		// This height-minus-descent measure is also used for the score and pause text heights.
		lH = new GlyphLayout(Game.res.getFont("goth"), lives).height - Game.res.getFont("goth").getDescent();

		// bounds and x/y for the image
		liveImage.setHeight(liveTex.getHeight() * 0.5f);
		liveImage.setWidth(liveTex.getWidth() * 0.5f);
		lTW = liveImage.getWidth();
		lX = lTX + lTW + 10;
		// Because text is drawn from its top, adding lH lines the count's base up with the icon's
		// bottom at lTY.
		lY = lTY + lH;
		
		// set the live image x/y
		liveImage.setX(lTX);
		liveImage.setY(lTY);
	}
	
	private void drawLives(SpriteBatch sb){
		// draw the image
		sb.begin();
		sb.setProjectionMatrix(hudCam.combined);
		sb.draw(liveTex,liveImage.x,liveImage.y,liveImage.width,liveImage.height);
		sb.end();
	}
	
	/**
	 * Pads to eight digits. For example, 42 becomes "00000042". Scores of 10,000,000 or more show
	 * unpadded.
	 */
	public void updateScore(Player player){
		// score fields
		score = "";
		if(player.getScore() < 10){
			score+="0000000"+player.scoreToString();
		}else if(player.getScore() < 100){
			score+="000000"+player.scoreToString();
		}else if(player.getScore() < 1000){
			score += "00000"+player.scoreToString();
		}else if(player.getScore() < 10000){
			score += "0000"+player.scoreToString();
		}else if(player.getScore() < 100000){
			score += "000"+player.scoreToString();
		}else if(player.getScore() < 1000000){
			score += "00"+player.scoreToString();
		}else if(player.getScore() < 10000000){
			score += "0"+player.scoreToString();
		}else{
			score += player.scoreToString();
		}
		sW = new GlyphLayout(Game.res.getFont("goth"), score).width;
		sH = new GlyphLayout(Game.res.getFont("goth"), score).height - Game.res.getFont("goth").getDescent();
		// Right-aligned, 10 in from the right and top edges.
		sX = Game.SIZE.x - sW - 10;
		sY = Game.SIZE.y - 10;
	}

	public void updateTimer(Timer timer){
		time = timer.getTime();
		tW = new GlyphLayout(Game.res.getFont("goth"), time).width;
		tX = Game.SIZE.x - tW - 10;
		// Sits 10 below the score line.
		tY = sY - sH - 10;
	}
	
	/**
	 * The middle line is centred vertically, with "Paused" one line height above it and the
	 * Backspace line one below.
	 */
	public void updatePaused(){
		pause2 = "Press Escape or Start to resume game";
		p2W = new GlyphLayout(Game.res.getFont("goth"), pause2).width;
		p2H = new GlyphLayout(Game.res.getFont("goth"), pause2).height - Game.res.getFont("goth").getDescent();
		p2X = Game.CENTER.x - p2W*0.5f;
		p2Y = Game.CENTER.y + p2H*.5f;

		pause1 = "Paused";
		p1W = new GlyphLayout(Game.res.getFont("goth"), pause1).width;
		p1X = Game.CENTER.x - p1W*0.5f;
		p1Y = p2Y + p2H;
		
		pause3 = "Press Backspace or Back to return to Title Screen (All progress will be lost)";
		p3W = new GlyphLayout(Game.res.getFont("goth"), pause3).width;
		p3X = Game.CENTER.x - p3W*0.5f;
		p3Y = p2Y - p2H;
		
		
	}
	
	public void drawText(SpriteBatch sb, long ghosts, boolean paused){
		sb.begin();
		sb.setProjectionMatrix(hudCam.combined);
		Game.res.getFont("goth").draw(sb, pHealth, hPX, hPY);
		Game.res.getFont("goth").draw(sb, score, sX, sY);
		Game.res.getFont("goth").draw(sb, lives, lX, lY);
		Game.res.getFont("goth").draw(sb, time, tX,tY);
		// Pause lines are only drawn while paused, but their layout is kept current every frame.
		if(paused){
			Game.res.getFont("goth").draw(sb, pause1, p1X,p1Y);
			Game.res.getFont("goth").draw(sb, pause2, p2X,p2Y);
			Game.res.getFont("goth").draw(sb, pause3, p3X,p3Y);
		}
		sb.end();
	}
	
	@Override
	public void dispose(){
		liveTex.dispose();
	}

	public void resize(Vector2 size){
		hudCam.resize(size, true);
	}
	
}

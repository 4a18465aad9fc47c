/*
 * Base class for an enemy that walks a patrol, chases the player when it sees them, and takes
 * bullet damage with a short flash. Each update centers a 256 by 256 camera on the ghost as its
 * sight area. It then picks one of three moves: follow when the player is in view and following is
 * enabled, patrol when the ghost stands exactly on its anchor point, and otherwise a step back
 * toward the anchor. draw both renders the animation and sizes bounds from the current frame, so
 * collision size is zero until draw has run once.
 */
package com.zaldetec.caveexplorer.entities;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.zaldetec.caveexplorer.Game;
import com.zaldetec.caveexplorer.MyCamera;
import com.zaldetec.caveexplorer.managers.Timer;

public abstract class Ghost {
	private Timer patrolTimer;
	
	private Rectangle bounds;
	
	private Animation<TextureRegion> left;
	private Animation<TextureRegion> right;
	
	protected Direction dir;
	
	private TextureRegion currentFrame;
	
	private float stateTime;
	
	private float xVel;
	private float yVel;
	
	private boolean damageFlash;
	
	private float health;
	
	private float damageTime;
	private float maxhealth;
	
	private boolean hit;

	private MyCamera cam;
	
	private boolean follow;
	
	private float anchorX;
	private float anchorY;
	
	public  Ghost(float x, float y, float maxHealth, String path, boolean follow) {
		init(x, y, maxHealth, path, follow);
	}
	
	private void init(float x, float y, float maxHealth, String path, boolean follow) {
		// The timer length is a random whole number from 1 to 4, and patrol flips direction each
		// time it runs out, so patrol legs vary in length.
		patrolTimer = new Timer(MathUtils.random(1, 4), Timer.TimerType.COUNT_TO_ZERO);
		
		// load textures and make regions
		Texture righttemp = new Texture(path + "right.png");
		int numRightFrames = 4;
		// Each sheet is one row of four equal frames; at 0.25 s per frame the looping cycle lasts
		// 1 s.
		TextureRegion[] rightframes = TextureRegion.split(righttemp,
				righttemp.getWidth() / numRightFrames,
				righttemp.getHeight())[0];

		Texture lefttemp = new Texture(path + "left.png");
		int numLeftFrames = 4;
		TextureRegion[] leftframes = TextureRegion.split(lefttemp,
				lefttemp.getWidth() / numLeftFrames,
				lefttemp.getHeight())[0];

		// create animation
		right = new Animation<TextureRegion>(0.25f, rightframes);
		left = new Animation<TextureRegion>(0.25f, leftframes);

		// varible init
		stateTime = 0f;
		dir = Direction.LEFT;
		
		xVel = -1;
		
		maxhealth = maxHealth;
		health = maxhealth;
		
		// bounds
		bounds = new Rectangle();
		bounds.setX(x);
		bounds.setY(y);
		
		// patrol coords
		anchorX = x;
		// The anchor is where patrol resumes; patrol moves it along with the ghost, while follow
		// and returnTo leave it fixed.
		anchorY = y;
		
		// area the ghost can see the player in
		cam = new MyCamera(256, 256);
		
		this.follow = follow;
	}

	
	public void update(float dt, Player p, Ground g) {
		patrolTimer.update(dt);
		cam.position.set(bounds.x + bounds.width*0.5f, bounds.y + bounds.height*0.5f,
				0.0f);
		cam.update();
				
		// AI
		if(cam.inView(p.getPos()) && follow) {
			follow(p);
		}else if(bounds.x == anchorX && bounds.y == anchorY) {
			patrol(g);
		}else {
			returnTo();
		}
		
		// Runs on every update, so the flash timer advances whichever movement branch ran.
		setDamage(dt);
	}
	
	private void move() {
		// set direction
		if(xVel > 0) {
			dir = Direction.RIGHT;
		}else {
			dir = Direction.LEFT;
		}
		// move
		bounds.x += xVel;
		bounds.y += yVel;
	}
	
	private void follow(Player p) {
		// Refills the patrol timer with a new random 1 to 4 value on every frame of the chase.
		patrolTimer.setCurrentTime(MathUtils.random(1, 4));
		
		// Steps are 1 unit per axis per update toward the player; e.g. player at (50, 80) and
		// ghost at (60, 80) gives xVel -1 and yVel 0.
		if(p.getX() > bounds.x) xVel = 1;
		
		if(p.getX() < bounds.x) xVel = -1;
		
		if(p.getX() == bounds.x) xVel = 0;
		
		if(p.getY() > bounds.y) yVel = 1;
		
		if(p.getY() < bounds.y) yVel = -1;
		
		if(p.getY() == bounds.y) yVel = 0;
		
		move();
	}
	
	private void patrol(Ground ground) {
		// setting velocity
		// if stopped, resume in the last direction
		if(xVel == 0) {
			if(dir == Direction.RIGHT) {
				xVel = 1;
			}else {
				xVel = -1;
			}
		}
		yVel = 0;
		
		// Patrolling
		if(!patrolTimer.isCounting()) {
			patrolTimer.setCurrentTime(MathUtils.random(1, 4));
			patrolTimer.start();
			xVel *= -1;
		}
		
		// keep inside the map edges
		if(bounds.x < 1) {
			bounds.x = 2;
		}
		if(bounds.x + bounds.width > ground.getWidth() - 1) {
			bounds.x = ground.getWidth() - 2 - bounds.width;
		}
		
		move();
		
		// Moving the anchor with the ghost keeps the equality check in update true, so patrol
		// continues on the next frame.
		anchorX = bounds.x;
		anchorY = bounds.y;
	}
	
	private void returnTo() {
		patrolTimer.setCurrentTime(MathUtils.random(1, 4));
		if(anchorX > bounds.x) xVel = 1;
		
		if(anchorX < bounds.x) xVel = -1;
		
		if(anchorX == bounds.x) xVel = 0;
		
		if(anchorY > bounds.y) yVel = 1;
		
		if(anchorY < bounds.y) yVel = -1;
		
		if(anchorY == bounds.y) yVel = 0;
		
		move();
	}
	
	public void checkBullet(Bullet b) {
		// hit reflects only the latest bullet checked; a later miss clears it.
		if(b.overlaps(bounds)) {
			dealDamage();
			hit = true;
		}else {
			hit = false;
		}
	}
	
	public boolean isHit() {
		return hit;
	}
	
	/**
	 * The flash lasts until damageTime passes 0.25 s. A hit during a flash doesn't restart it.
	 */
	private void setDamage(float dt) {
		if(damageFlash) {
			damageTime += dt;
			if(damageTime > 0.25f) damageFlash = false;
		}else {
			damageTime = 0;
		}
	}
	
	public void dealDamage() {
		Game.res.getSound("hit").play(Game.vol * 0.8f);
		damageFlash = true;
		health -= 5f;
	}
	
	public void draw(SpriteBatch sb, float dt, Texture damage) {
		
		stateTime += dt;

		
		// get current frame and draw it
		if(dir == Direction.LEFT) {
			currentFrame = left.getKeyFrame(stateTime, true);
		}else {
			currentFrame = right.getKeyFrame(stateTime, true);
		}
		
		sb.draw(currentFrame, bounds.x, bounds.y);
		// Bounds take the frame size, with 3 units trimmed off the height, and this is the only
		// place they are resized.
		bounds.setWidth(currentFrame.getRegionWidth());
		bounds.setHeight(currentFrame.getRegionHeight() - 3);
		if(damageFlash)
			sb.draw(damage, bounds.x, bounds.y,
					currentFrame.getRegionWidth(), currentFrame.getRegionHeight());
	}
	
	public void drawHealth(ShapeRenderer sr, MyCamera cam) {
		// The fraction of health left scales the red bar; e.g. 15 of 20 health fills 0.75 of the
		// outline width. Both rectangles sit 10 units below the ghost and are 5 units tall.
		float w = health/maxhealth;
		
		// the actual health bar
		sr.begin(ShapeRenderer.ShapeType.Filled);
		sr.setColor(Color.RED);
		sr.setProjectionMatrix(cam.combined);
		sr.rect(bounds.x, bounds.y - 10, bounds.width * w, 5);
		sr.end();
		
		// the white out line which does not get affected by health
		sr.begin(ShapeRenderer.ShapeType.Line);
		sr.setProjectionMatrix(cam.combined);
		sr.setColor(Color.WHITE);
		sr.rect(bounds.x, bounds.y - 10, bounds.width, 5);
		sr.end();
		
	}
	
	public void debug(ShapeRenderer sr) {
		// Only issues rect calls, so sr must already be begun by the caller. The second rectangle
		// is the sight camera's viewport around its position.
		sr.rect(bounds.x, bounds.y, bounds.width, bounds.height);
		// This bounds visible to the ghost 
		float x = cam.position.x - cam.viewportWidth * 0.5f;
		float y = cam.position.y - cam.viewportHeight * 0.5f;
		sr.rect(x, y, cam.viewportWidth, cam.viewportHeight);
	}
	
	public boolean overlaps(Rectangle r) {
		return bounds.overlaps(r);
	}

	/** Releases the two textures that init loaded for this ghost. */
	public void dispose() {
		left.getKeyFrames()[0].getTexture().dispose();
		right.getKeyFrames()[0].getTexture().dispose();
	}
	
	// Accessors and mutators
	public float 		getHealth() 						{return health;}
	public Rectangle	getBounds()							{return bounds;}
	/**
	 * Both return a new Vector2 on each call, so changing them does not move the ghost.
	 */
	public Vector2		getPosition()						{return new Vector2(bounds.x,bounds.y);}
	public Vector2		getCenter()							{return new Vector2((bounds.x + bounds.width * 0.5f), bounds.y + 
																		bounds.height * 0.5f);}
	
	public void setX(float x) { bounds.x = x;}

}

package com.zaldetec.caveexplorer.entities;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.controllers.PovDirection;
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
import com.zaldetec.caveexplorer.managers.MyController;
import com.zaldetec.caveexplorer.managers.MyInput;
import com.zaldetec.caveexplorer.managers.Timer;

/**
 * Terry. Runs (left/right, A/D, D-pad) and jumps (up/W, Space, Z, pad button 0) on the map's
 * ground tiles; speeds are in units per update, like the ghosts and bullets. Takes pickups, the
 * checkpoint and the clue, and keeps lives, health and score. At zero health a life is lost and
 * Terry starts again at the map start or at the checkpoint once reached.
 */
public class Player extends Entity
{
	private static final float SPEED = 4f;
	private static final float JUMP = 11f;
	private static final float GRAVITY = 0.5f;
	private static final float MAX_FALL = 15f;
	private static final float MAX_HEALTH = 100f;
	private static final float GHOST_DAMAGE = 5f;
	private static final float HEAL = 25f;
	
	private Ground ground;
	private MyCamera cam;
	
	private Animation<TextureRegion> left;
	private Animation<TextureRegion> right;
	private float stateTime;
	
	private Direction dir;
	private MovementType movement;
	private float xVel;
	private float yVel;
	private boolean onGround;
	private boolean camMovingX;
	private boolean camMovingY;
	
	private int lives;
	private float health;
	private long score;
	private boolean damageFlash;
	private float damageTime;
	
	private int map;
	private Vector2 spawn;
	private boolean checkpointReached;
	private boolean shouldEnd;
	
	public Player(Ground ground, Direction startDir)
	{
		// Entity's constructor has already run init().
		this.ground = ground;
		dir = startDir;
		map = 1;
		toStart();
	}
	
	/**
	 * Runs before the constructor body, so it sets up only what does not need the ground.
	 */
	@Override
	public void init()
	{
		// Each image is one row of four equal frames, like the ghosts.
		Texture r = new Texture("entities/terry/right.png");
		Texture l = new Texture("entities/terry/left.png");
		right = new Animation<TextureRegion>(0.1f, TextureRegion.split(r, r.getWidth() / 4, r.getHeight())[0]);
		left = new Animation<TextureRegion>(0.1f, TextureRegion.split(l, l.getWidth() / 4, l.getHeight())[0]);
		bounds = new Rectangle(0, 0, r.getWidth() / 4, r.getHeight());
		spawn = new Vector2();
		movement = MovementType.IDLE;
		lives = 3;
		health = MAX_HEALTH;
		score = 0;
	}
	
	/** Start of the map: the top of the ground under the second column. */
	private void toStart()
	{
		spawn.set(bounds.width, 0);
		for(Rectangle r : ground.getBounds())
			if(r.x <= spawn.x && r.x + r.width > spawn.x)
				spawn.y = Math.max(spawn.y, r.y + r.height);
		bounds.setPosition(spawn);
		xVel = 0;
		yVel = 0;
	}
	
	@Override
	public void update(float dt, Timer t, MyCamera cam)
	{
		this.cam = cam;
		handleInput();
		update(dt);
		followCamera();
	}
	
	@Override
	public void update(float dt, BackgroundImage bgi, Timer t, MyCamera cam)
	{
		update(dt, t, cam);
	}
	
	@Override
	public void handleInput()
	{
		PovDirection pov = MyController.getDPAD();
		boolean l = MyInput.isDown(2) || pov == PovDirection.west || pov == PovDirection.northWest || pov == PovDirection.southWest;
		boolean r = MyInput.isDown(3) || pov == PovDirection.east || pov == PovDirection.northEast || pov == PovDirection.southEast;
		// A knockback faster than running is left to slow down before input takes over again.
		if(Math.abs(xVel) <= SPEED)
		{
			if(l && !r)
			{
				xVel = -SPEED;
				dir = Direction.LEFT;
			}
			else if(r && !l)
			{
				xVel = SPEED;
				dir = Direction.RIGHT;
			}
			else
				xVel = 0;
		}
		if(onGround && (MyInput.isPressed(0) || MyInput.isPressed(5) || MyInput.isPressed(12) || MyController.isPressed(0)))
		{
			Game.res.getSound("jump").play(Game.vol * 0.8f);
			yVel = JUMP;
			onGround = false;
			movement = MovementType.JUMP;
		}
	}
	
	/**
	 * Moves and collides one axis at a time against the ground tiles, then handles falling out of
	 * the map, lost lives, pickups, the checkpoint and the clue.
	 */
	@Override
	public void update(float dt)
	{
		if(Math.abs(xVel) > SPEED)
			xVel *= 0.9f;
		yVel = Math.max(yVel - GRAVITY, -MAX_FALL);
		
		bounds.x += xVel;
		for(Rectangle r : ground.getBounds())
		{
			if(!bounds.overlaps(r)) continue;
			if(xVel > 0) bounds.x = r.x - bounds.width;
			else if(xVel < 0) bounds.x = r.x + r.width;
		}
		bounds.x = MathUtils.clamp(bounds.x, 0, ground.getWidth() - bounds.width);
		
		onGround = false;
		bounds.y += yVel;
		for(Rectangle r : ground.getBounds())
		{
			if(!bounds.overlaps(r)) continue;
			if(yVel < 0)
			{
				bounds.y = r.y + r.height;
				onGround = true;
			}
			else
				bounds.y = r.y - bounds.height;
			yVel = 0;
		}
		if(onGround && movement == MovementType.JUMP)
			Game.res.getSound("land").play(Game.vol * 0.8f);
		movement = onGround ? MovementType.IDLE : MovementType.JUMP;
		
		// damage flash, as long as a ghost's
		if(damageFlash)
		{
			damageTime += dt;
			if(damageTime > 0.25f) damageFlash = false;
		}
		else
			damageTime = 0;
		
		if(bounds.y + bounds.height < 0)
			health = 0;
		if(health <= 0)
		{
			lives--;
			health = MAX_HEALTH;
			bounds.setPosition(spawn);
			xVel = 0;
			yVel = 0;
		}
		
		for(int i = 0; i < ground.getHealth().size; i++)
		{
			if(ground.getHealth().get(i).overlaps(bounds))
			{
				Game.res.getSound("heal").play(Game.vol * 0.8f);
				health = Math.min(MAX_HEALTH, health + HEAL);
				ground.getHealth().removeIndex(i--);
			}
		}
		for(int i = 0; i < ground.getOneUp().size; i++)
		{
			if(ground.getOneUp().get(i).overlaps(bounds))
			{
				Game.res.getSound("1up").play(Game.vol * 0.8f);
				lives++;
				ground.getOneUp().removeIndex(i--);
			}
		}
		if(!checkpointReached && ground.getCheckpoint().overlaps(bounds))
		{
			Game.res.getSound("checkpoint").play(Game.vol * 0.8f);
			checkpointReached = true;
			spawn.set(ground.getCp().x - bounds.width * 0.5f, ground.getCp().y);
		}
		if(ground.getClue().overlaps(bounds))
			nextMap();
	}
	
	/**
	 * The clue leads to the next map, with its own music where there is one. After the last map
	 * the game goes back to the title.
	 */
	private void nextMap()
	{
		if(!Gdx.files.internal("maps/map" + (map + 1) + ".tmx").exists())
		{
			shouldEnd = true;
			return;
		}
		map++;
		ground.newMap(map);
		checkpointReached = false;
		toStart();
		Music m = Game.res.getMusic("bgm" + map);
		if(m != null)
		{
			Game.res.stopMusic();
			m.play();
		}
	}
	
	/** Centres the camera on Terry, kept inside the map. */
	private void followCamera()
	{
		float hw = cam.viewportWidth * 0.5f;
		float hh = cam.viewportHeight * 0.5f;
		float x = MathUtils.clamp(bounds.x + bounds.width * 0.5f, hw, Math.max(hw, ground.getWidth() - hw));
		float y = MathUtils.clamp(bounds.y + bounds.height * 0.5f, hh, Math.max(hh, ground.getHeight() - hh));
		camMovingX = x != cam.position.x;
		camMovingY = y != cam.position.y;
		cam.position.set(x, y, 0);
		cam.update();
	}
	
	/** The caller must have begun sb. */
	@Override
	public void draw(float dt, SpriteBatch sb, Texture damage)
	{
		stateTime += dt;
		Animation<TextureRegion> anim = dir == Direction.LEFT ? left : right;
		// Running plays the strip; standing or jumping shows its first frame.
		TextureRegion frame = anim.getKeyFrame(xVel != 0 && onGround ? stateTime : 0, true);
		sb.draw(frame, bounds.x, bounds.y);
		if(damageFlash)
			sb.draw(damage, bounds.x, bounds.y, bounds.width, bounds.height);
	}
	
	/** The caller must have begun sr. */
	@Override
	public void debug(float dt, ShapeRenderer sr)
	{
		sr.rect(bounds.x, bounds.y, bounds.width, bounds.height);
	}
	
	/** Debug line from Terry to the clue; begins and ends sr itself. */
	public void drawLine(ShapeRenderer sr)
	{
		Rectangle c = ground.getClue();
		sr.begin(ShapeRenderer.ShapeType.Line);
		sr.setProjectionMatrix(cam.combined);
		sr.setColor(Color.YELLOW);
		sr.line(bounds.x + bounds.width * 0.5f, bounds.y + bounds.height * 0.5f, c.x + c.width * 0.5f, c.y + c.height * 0.5f);
		sr.end();
	}
	
	public void dealDamage()
	{
		damageFlash = true;
		health -= GHOST_DAMAGE;
	}
	
	/** Where a bullet starts: beside Terry at half height, on the side he faces. */
	public Vector2 getBulletSpawn()
	{
		float y = bounds.y + bounds.height * 0.5f;
		if(dir == Direction.LEFT)
			return new Vector2(bounds.x - 5, y);
		return new Vector2(bounds.x + bounds.width, y);
	}
	
	public void incrementScore(int s) { score += s; }
	public String scoreToString() { return Long.toString(score); }
	
	public void setX(float x) { bounds.x = x; }
	public void setY(float y) { bounds.y = y; }
	public void setVel(float x, float y) { xVel = x; yVel = y; }
	
	public float getX() { return bounds.x; }
	public float getY() { return bounds.y; }
	public Vector2 getPos() { return new Vector2(bounds.x, bounds.y); }
	public float getXVel() { return xVel; }
	public float getYVel() { return yVel; }
	public boolean isCamMovingX() { return camMovingX; }
	public boolean isCamMovingY() { return camMovingY; }
	public Direction getDirection() { return dir; }
	public int getLives() { return lives; }
	public float getHealth() { return health; }
	public float getMaxHealth() { return MAX_HEALTH; }
	public long getScore() { return score; }
	public boolean isShouldEnd() { return shouldEnd; }
}

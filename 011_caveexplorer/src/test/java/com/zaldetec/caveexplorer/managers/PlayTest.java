/*
 * Runs real frames of the play state headlessly. Each test builds a fresh GameStateManager in PLAY
 * and takes the state's Ground and Player by field name. It then steps gsm.update, gsm.draw and
 * MyInput.update together through frames. Input goes through the static MyInput, so its flags
 * outlive a test, which is why setup calls MyInput.update first. The checks cover landing, running
 * and jumping, pickups, checkpoint respawn, ghost and boss kills, and the moves to the credit,
 * game-over and title states.
 */
package com.zaldetec.caveexplorer.managers;

import static org.junit.jupiter.api.Assertions.*;

import java.io.PrintWriter;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;
import com.zaldetec.caveexplorer.Game;
import com.zaldetec.caveexplorer.entities.Bullet;
import com.zaldetec.caveexplorer.entities.Direction;
import com.zaldetec.caveexplorer.entities.FinalBoss;
import com.zaldetec.caveexplorer.entities.Ghost;
import com.zaldetec.caveexplorer.entities.Ground;
import com.zaldetec.caveexplorer.entities.Player;
import com.zaldetec.caveexplorer.entities.WeakGhost;
import com.zaldetec.caveexplorer.gamestates.CreditState;
import com.zaldetec.caveexplorer.gamestates.GameOverState;
import com.zaldetec.caveexplorer.gamestates.PlayState;
import com.zaldetec.caveexplorer.gamestates.TitleState;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Plays maps/map1.tmx through GameStateManager and PlayState, as Game.render does each frame. */
class PlayTest {
	/**
	 * One 60 fps frame, the step every frames call passes to update and draw.
	 */
	static final float DT = 1 / 60f;
	/**
	 * Batch and renderer are built once, after Headless.start, and reused by every test's draw
	 * calls.
	 */
	static SpriteBatch sb;
	static ShapeRenderer sr;
	GameStateManager gsm;
	Ground g;
	Player p;

	@BeforeEach
	void play() throws Exception {
		Headless.start();
		if(sb == null) {
			sb = new SpriteBatch();
			sr = new ShapeRenderer();
		}
		MyInput.update();
		gsm = new GameStateManager();
		gsm.setState(gsm.PLAY, 0);
		g = Headless.get(gsm.gameState, "g");
		p = Headless.get(gsm.gameState, "p");
	}

	/**
	 * Same order as a game frame: update, draw, then MyInput.update, so one-frame input flags end
	 * with the frame they belong to.
	 */
	void frames(int n) {
		for(int i = 0; i < n; i++) {
			gsm.update(DT);
			gsm.draw(DT, sb, sr);
			MyInput.update();
		}
	}

	@Test
	void playerLandsRunsJumpsAndTakesPickups() {
		// With the ghost list empty, only ground, pickups and input move or hurt the player.
		g.getGhosts().clear();
		frames(30);
		assertEquals(64, p.getY(), 0.001f, "stands on the ground tiles");
		// Key 3 held ten frames carries the player to x 72; key 12, the index Z maps to in
		// MyInputTest, makes it jump.
		MyInput.setKey(3, true);
		frames(10);
		assertEquals(72, p.getX(), 0.001f);
		MyInput.setKey(3, false);
		MyInput.setKey(12, true);
		frames(10);
		assertTrue(p.getY() > 64, "jumps");
		MyInput.setKey(12, false);
		frames(60);
		assertEquals(64, p.getY(), 0.001f, "lands again");

		// The health pickup at (320, 64) heals; the 1up on the platform adds a life.
		while(p.getHealth() > 50) p.dealDamage();
		// Health was pushed to 50 or below so the pickup has room to raise it.
		float hurt = p.getHealth();
		int healthUps = g.getHealth().size;
		// x 316 puts the player's bounds over the pickup at 320; one frame collects it.
		p.setX(316);
		frames(1);
		assertTrue(p.getHealth() > hurt);
		assertEquals(healthUps - 1, g.getHealth().size);
		// Dropped from y 170 onto the platform, the player takes the 1up, so lives go from the
		// starting 3 counted in the game-over test to 4.
		p.setX(570);
		p.setY(170);
		frames(30);
		assertEquals(160, p.getY(), 0.001f, "stands on the platform");
		assertEquals(4, p.getLives());
		assertEquals(0, g.getOneUp().size);

		// Once the checkpoint is touched, a lost life starts there.
		p.setX(g.getCheckpoint().x);
		p.setY(64);
		frames(1);
		while(p.getHealth() > 0) p.dealDamage();
		// One frame on the checkpoint came first; this frame at zero health costs a life, 4 to 3,
		// and respawns the player at getCp().x less half its width, within 1 unit.
		frames(1);
		assertEquals(3, p.getLives());
		assertEquals(g.getCp().x - p.getBounds().width / 2, p.getX(), 1);
	}

	@Test
	void shotGhostLosesHealthAndDiesForScore() {
		Ghost w = null;
		for(Ghost gh : g.getGhosts()) if(w == null && gh instanceof WeakGhost) w = gh;
		frames(1);
		int ghosts = g.getGhosts().size;
		// A right-moving bullet 2 units left of the ghost's bounds and 5 up hits it, leaving 15
		// health; three more dealDamage calls kill it.
		Bullet b = new Bullet(Direction.RIGHT, new Vector2(w.getBounds().x - 2, w.getBounds().y + 5));
		w.checkBullet(b);
		assertTrue(w.isHit());
		assertEquals(15, w.getHealth(), 0.001f);
		for(int i = 0; i < 3; i++) w.dealDamage();
		// Counted just before the frame that removes the ghost, so the drop shows only what that
		// removal frees.
		int textures = Texture.getNumManagedTextures();
		frames(1);
		assertEquals(ghosts - 1, g.getGhosts().size);
		assertEquals(textures - 2, Texture.getNumManagedTextures(), "the dead ghost's two textures are released");
		assertEquals(1, g.getGhostsKilled());
		assertEquals(100, p.getScore());
		assertTrue(gsm.gameState instanceof PlayState);
	}

	@Test
	void killingTheFinalBossShowsTheCredits() {
		Ghost boss = null;
		for(Ghost gh : g.getGhosts()) if(gh instanceof FinalBoss) boss = gh;
		// 79 hits leave the boss alive through a frame; the 80th switches to CreditState on the
		// next frame.
		for(int i = 0; i < 79; i++) boss.dealDamage();
		frames(1);
		assertTrue(gsm.gameState instanceof PlayState);
		boss.dealDamage();
		frames(1);
		assertTrue(gsm.gameState instanceof CreditState);
	}

	@Test
	void losingAllLivesIsGameOverThenTitle() {
		// Each round drains health and runs one frame, taking lives from 3 to 0.
		for(int life = 3; life > 0; life--) {
			assertTrue(gsm.gameState instanceof PlayState);
			while(p.getHealth() > 0) p.dealDamage();
			frames(1);
		}
		assertEquals(0, p.getLives());
		assertTrue(gsm.gameState instanceof GameOverState);
		// A single 14-second update is enough for GameOverState to hand over to TitleState.
		gsm.update(14);
		assertTrue(gsm.gameState instanceof TitleState);
	}

	/** GameLog.log could not be created, so Game.output stays null: states still start and log to standard out. */
	@Test
	void statesStartAndLogWithoutALogFile() {
		// Game.output is static, so it is put back in finally for the tests that follow.
		PrintWriter file = Game.output;
		Game.output = null;
		try {
			gsm.setState(gsm.TITLE, 0);
			assertTrue(gsm.gameState instanceof TitleState);
			assertTrue(Game.logText.endsWith("\nTitle State Initialized"), Game.logText);
		} finally {
			Game.output = file;
		}
	}
}

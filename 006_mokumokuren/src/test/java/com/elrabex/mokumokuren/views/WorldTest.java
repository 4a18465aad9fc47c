package com.elrabex.mokumokuren.views;

import static org.junit.jupiter.api.Assertions.*;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.math.Vector2;
import com.elrabex.mokumokuren.MokumokurenGame;
import com.elrabex.mokumokuren.model.Mokumokuren;
import com.elrabex.mokumokuren.screens.EndScreen;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.concurrent.CountDownLatch;

/** World's rules on the headless backend; the game records the screen the world hands on. */
class WorldTest {
	private static HeadlessApplication app;

	static class RecordingGame extends MokumokurenGame {
		Screen next;

		@Override
		public void setScreen(Screen screen) {
			next = screen;
		}
	}

	private final RecordingGame game = new RecordingGame();

	@BeforeAll
	static void start() {
		app = new HeadlessApplication(new ApplicationAdapter() {});
	}

	@AfterAll
	static void stop() {
		app.exit();
	}

	@Test
	void touchScoresAndRemovesAnEnemyButNotAnExpiredOne() {
		World world = new World(game);
		// Far from where the world spawns its own enemies.
		Mokumokuren enemy = new Mokumokuren(new Vector2(-1000, -1000), 0);
		world.addMokumokuren(enemy);
		world.setTouchedArea(new Vector2(-990, -990));
		world.update(0.1f);
		assertEquals(1, world.getScore());
		assertFalse(world.getMokumokuren().contains(enemy, true));
		assertEquals(0, world.getMissed());

		world.setTouchedArea(new Vector2(-5000, -5000));
		Mokumokuren late = new Mokumokuren(new Vector2(-1000, -1000), 0.1f);
		world.addMokumokuren(late);
		world.update(1.45f);
		assertTrue(world.getMokumokuren().contains(late, true));
		// Touched only once it is older than 1.5 s: missed, not scored.
		world.setTouchedArea(new Vector2(-990, -990));
		world.update(0.1f);
		assertFalse(world.getMokumokuren().contains(late, true));
		assertEquals(1, world.getScore());
		assertEquals(1, world.getMissed());
	}

	@Test
	void anEyeThatAppearsOverTheLastClickAfterTheReleaseIsNotHit() throws InterruptedException {
		World world = new World(game);
		// The press as InputHandler.touchDown hands it on (it needs the renderer's camera), then the
		// release; the headless input drops the processor the world installs, so the test makes it.
		world.setTouchedArea(new Vector2(-990, -990));
		new InputHandler(world).touchUp(0, 0, 0, Input.Buttons.LEFT);
		// The release takes effect on the application's loop; wait for a later runnable there.
		CountDownLatch loopRan = new CountDownLatch(1);
		Gdx.app.postRunnable(loopRan::countDown);
		loopRan.await();
		Mokumokuren enemy = new Mokumokuren(new Vector2(-1000, -1000), 0);
		world.addMokumokuren(enemy);
		world.update(0.1f);
		assertEquals(0, world.getScore());
		assertTrue(world.getMokumokuren().contains(enemy, true));
	}

	@Test
	void theEleventhMissEndsTheGame() {
		World world = new World(game);
		world.setTouchedArea(new Vector2(-5000, -5000));
		while (game.next == null) {
			assertTrue(world.getMissed() <= 10);
			world.update(0.05f);
		}
		assertEquals(11, world.getMissed());
		assertInstanceOf(EndScreen.class, game.next);
	}
}

/*
 * Drives GameScreen's rules directly through keyDown and update, without calling show, so no
 * graphics objects are created. Each test gets a fresh screen, already restarted by its
 * constructor. Food is parked at (0,0), off the test's paths, except where eating is tested.
 */
package com.jalnetor.game;

import static org.junit.jupiter.api.Assertions.*;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.math.GridPoint2;
import org.junit.jupiter.api.Test;

/** The snake's rules through GameScreen's own key handling and steps; they need no graphics. */
class GameScreenTest {
	private final GameScreen screen = new GameScreen();

	/**
	 * Exactly STEP_TIME gives exactly one step.
	 */
	private void step() {
		screen.update(GameScreen.STEP_TIME);
	}

	private void putFoodAway() {
		screen.food.set(0, 0);
	}

	@Test
	void movesOneCellPerStepAndRefusesTurningBack() {
		putFoodAway();
		GridPoint2 head = new GridPoint2(screen.snake.first());
		// Halving a float is exact, so the two halves add up to STEP_TIME. The first half moves
		// nothing; the second moves the snake.
		screen.update(GameScreen.STEP_TIME / 2);
		assertEquals(head, screen.snake.first());
		screen.update(GameScreen.STEP_TIME / 2);
		assertEquals(new GridPoint2(head.x + 1, head.y), screen.snake.first());
		assertEquals(3, screen.snake.size);

		screen.keyDown(Keys.LEFT); // straight back: refused
		step();
		assertEquals(new GridPoint2(head.x + 2, head.y), screen.snake.first());

		screen.keyDown(Keys.UP);
		screen.keyDown(Keys.LEFT); // back against the last step, even after UP was pressed
		step();
		assertEquals(new GridPoint2(head.x + 2, head.y + 1), screen.snake.first());
		assertFalse(screen.gameOver);
	}

	@Test
	void eatsAndGrows() {
		GridPoint2 head = screen.snake.first();
		screen.food.set(head.x + 1, head.y);
		step();
		assertEquals(4, screen.snake.size);
		assertEquals(1, screen.score);
		// The new food must be somewhere the snake does not cover.
		assertFalse(screen.snake.contains(screen.food, false));
	}

	@Test
	void wallEndsTheRoundAndSpaceRestarts() {
		putFoodAway();
		// From x = 10, nine steps reach x = 19, and the tenth hits the wall.
		for (int i = 0; i < GameScreen.COLS && !screen.gameOver; i++) step();
		assertTrue(screen.gameOver);
		assertEquals(GameScreen.COLS - 1, screen.snake.first().x);
		// Once the game is over, further steps leave the snake in place.
		step();
		assertEquals(GameScreen.COLS - 1, screen.snake.first().x);

		screen.keyDown(Keys.SPACE);
		assertFalse(screen.gameOver);
		assertEquals(0, screen.score);
		assertEquals(3, screen.snake.size);
		assertEquals(new GridPoint2(GameScreen.COLS / 2, GameScreen.ROWS / 2), screen.snake.first());
	}

	@Test
	void ownBodyEndsTheRoundButTheLeavingTailDoesNot() {
		putFoodAway();
		screen.snake.clear();
		// Head (5,5) moving right. UP, LEFT, DOWN drive the head into (4,5), which is not the
		// leaving tail, so the round ends.
		for (int x = 5; x > 0; x--) screen.snake.add(new GridPoint2(x, 5));
		screen.keyDown(Keys.UP);
		step();
		screen.keyDown(Keys.LEFT);
		step();
		screen.keyDown(Keys.DOWN);
		step();
		assertTrue(screen.gameOver);

		screen.keyDown(Keys.SPACE);
		// restart placed the food at random, so it is parked again.
		putFoodAway();
		screen.snake.clear();
		// In this closed square the head (5,5) moves up into (5,6), the tail cell being vacated in
		// the same step.
		screen.snake.addAll(new GridPoint2(5, 5), new GridPoint2(4, 5), new GridPoint2(4, 6), new GridPoint2(5, 6));
		screen.keyDown(Keys.UP); // into the cell the tail leaves in this same step
		step();
		assertFalse(screen.gameOver);
		assertEquals(new GridPoint2(5, 6), screen.snake.first());
	}
}

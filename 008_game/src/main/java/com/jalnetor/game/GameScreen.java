/*
 * A snake game on a 20 by 15 grid that is both the screen and its own input processor. keyDown
 * only records the next direction. update runs one step per 0.15 s of accumulated time. Each step
 * first adopts that direction, then moves the head, tests walls and body, and then either drops
 * the tail or grows and places new food. Game over stops the steps until SPACE calls restart. The
 * rules need no graphics; show creates the drawing objects.
 */
package com.jalnetor.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.GridPoint2;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ScreenUtils;

/**
 * The snake game: the snake moves one cell each step, turns with the arrow keys, eats the food,
 * grows and scores; a wall or its own body ends the round, and SPACE starts a new one.
 */
public class GameScreen extends InputAdapter implements Screen {
	/**
	 * These give a 640 by 480 pixel board.
	 */
	public static final int COLS = 20, ROWS = 15, CELL = 32;
	static final float STEP_TIME = 0.15f;

	/** The snake's cells, head first. */
	final Array<GridPoint2> snake = new Array<GridPoint2>();
	final GridPoint2 food = new GridPoint2();
	int score;
	boolean gameOver;

	private int dirX, dirY, nextX, nextY;
	private float timer;

	private ShapeRenderer shapes;
	private SpriteBatch batch;
	private BitmapFont font;

	public GameScreen() {
		restart();
	}

	void restart() {
		snake.clear();
		// The snake starts at (10,7), (9,7), (8,7), heading right.
		for (int i = 0; i < 3; i++) snake.add(new GridPoint2(COLS / 2 - i, ROWS / 2));
		// Setting both the current and the next direction makes the first step go right.
		dirX = nextX = 1;
		dirY = nextY = 0;
		score = 0;
		timer = 0;
		gameOver = false;
		placeFood();
	}

	private void placeFood() {
		// Draws again until it lands on a cell outside the snake. contains with false compares by
		// equals, not by identity.
		do {
			food.set(MathUtils.random(COLS - 1), MathUtils.random(ROWS - 1));
		} while (snake.contains(food, false));
	}

	@Override
	public boolean keyDown(int keycode) {
		// During game over every key is consumed, but only SPACE acts.
		if (gameOver) {
			if (keycode == Keys.SPACE) restart();
			return true;
		}
		switch (keycode) {
		case Keys.UP: turn(0, 1); break;
		case Keys.DOWN: turn(0, -1); break;
		case Keys.LEFT: turn(-1, 0); break;
		case Keys.RIGHT: turn(1, 0); break;
		// Unhandled keys return false, so another processor may take them.
		default: return false;
		}
		return true;
	}

	/** A turn straight back against the last step is refused. */
	private void turn(int x, int y) {
		// The test uses dirX/dirY, the direction of the last step taken. So while moving right, UP
		// then LEFT leaves UP pending.
		if (x == -dirX && y == -dirY) return;
		nextX = x;
		nextY = y;
	}

	void update(float delta) {
		timer += delta;
		// A long frame runs several steps: a delta of 0.4 gives two steps with 0.1 carried over.
		// Game over stops the rest.
		while (!gameOver && timer >= STEP_TIME) {
			timer -= STEP_TIME;
			step();
		}
	}

	private void step() {
		dirX = nextX;
		dirY = nextY;
		GridPoint2 head = snake.first();
		GridPoint2 next = new GridPoint2(head.x + dirX, head.y + dirY);
		boolean eats = next.equals(food);
		// Without food, the tail cell empties this step and is left out: for size 4, only indices
		// 0 to 2 are checked.
		int body = eats ? snake.size : snake.size - 1; // the tail moves away unless the snake grows
		boolean hit = next.x < 0 || next.x >= COLS || next.y < 0 || next.y >= ROWS;
		for (int i = 0; i < body && !hit; i++) hit = snake.get(i).equals(next);
		// On a hit nothing moves, so the head stays on its last legal cell.
		if (hit) {
			gameOver = true;
			return;
		}
		if (!eats) snake.pop();
		snake.insert(0, next);
		if (eats) {
			score++;
			// Food is placed after the new head is inserted, so it can never land on the head.
			placeFood();
		}
	}

	@Override
	public void show() {
		shapes = new ShapeRenderer();
		batch = new SpriteBatch();
		font = new BitmapFont();
		Gdx.input.setInputProcessor(this);
	}

	@Override
	public void render(float delta) {
		update(delta);
		ScreenUtils.clear(0.1f, 0.1f, 0.1f, 1);
		shapes.begin(ShapeRenderer.ShapeType.Filled);
		shapes.setColor(Color.RED);
		// Food is inset 2 pixels on each side, snake cells 1 pixel, so neighbouring cells stay
		// visibly apart.
		shapes.rect(food.x * CELL + 2, food.y * CELL + 2, CELL - 4, CELL - 4);
		for (int i = 0; i < snake.size; i++) {
			shapes.setColor(i == 0 ? Color.LIME : Color.GREEN);
			shapes.rect(snake.get(i).x * CELL + 1, snake.get(i).y * CELL + 1, CELL - 2, CELL - 2);
		}
		shapes.end();
		batch.begin();
		font.draw(batch, "Score: " + score, 8, ROWS * CELL - 8);
		// Starts 120 pixels left of the centre, at (200, 240).
		if (gameOver) font.draw(batch, "Game over - score " + score + " - press SPACE", COLS * CELL / 2 - 120, ROWS * CELL / 2);
		batch.end();
	}

	@Override
	public void resize(int width, int height) {
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void hide() {
		// Clearing the processor stops key events reaching this screen while it is hidden.
		Gdx.input.setInputProcessor(null);
	}

	@Override
	public void dispose() {
		// dispose may run without show ever having been called, and then nothing was created.
		if (shapes == null) return;
		shapes.dispose();
		batch.dispose();
		font.dispose();
	}
}

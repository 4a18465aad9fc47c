package com.ralmelor.tov;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

/**
 * The game itself, in Aedus's home. It starts from the state the callers left in the Settings T
 * fields: a chosen save slot (loadedGame), the state kept while the credits ran (loadedState), or
 * the new-game state from resetState. Aedus walks about the room with the configured keys, carries
 * the lantern, writes notes, and saves or leaves through the in-game menu.
 */
public class HomeScreen extends ScreenAdapter {
	final SevenSages game;
	OrthographicCamera camera;
	private Viewport viewport;
	HomeInputHandler handler;

	/* Game state, in the 1440x900 layout; handed back to Settings on save */
	int hoursPlayed, minPlayed, secPlayed, notesTotalPages, notesCurrentPage;
	float x, y;
	String notePages[];
	int bookSlot[], shelfContents[][];
	boolean candlelit[], checkpoint[], lanternon;

	/* Screen state */
	boolean paused, notesShowing, menuShowing, slotsShowing;
	// 0 save, 1 credits, 2 main menu
	int menuFocus, slotFocus;
	private float stateTime, secTimer, savedTimer;
	// Sheet row the player faces: 0 down, 1 left, 2 right, 3 up.
	private int facing;
	private boolean walking;

	private Music music;
	private Sound click, page, save, beep;
	private Sprite home, homeOver, player, light, light2, darkness, notes;
	private TextureRegion frames[][];

	private static final String MENU[] = {"SAVE GAME", "CREDITS", "MAIN MENU"};

	public HomeScreen(final SevenSages gam) {
		game = gam;
		Settings s = game.settings;

		// A chosen save slot is read now, over the new-game state; otherwise the T fields already
		// hold the state.
		if (s.loadedGame) {
			s.resetState();
			s.loadGame();
		}
		s.loadedGame = false;
		s.loadedState = false;

		hoursPlayed = s.hoursPlayedT;
		minPlayed = s.minPlayedT;
		secPlayed = s.secPlayedT;
		x = s.xT;
		y = s.yT;
		notesTotalPages = s.notesTotalPagesT;
		notesCurrentPage = s.notesCurrentPageT;
		notePages = s.notePagesT;
		// An empty page loads back as no text at all.
		for (int i = 0; i < notesTotalPages; i++) {
			if (notePages[i] == null) {
				notePages[i] = "";
			}
		}
		bookSlot = s.bookSlotT;
		shelfContents = s.shelfContentsT;
		candlelit = s.candlelitT;
		lanternon = s.lanternonT;
		checkpoint = s.checkpointT;

		handler = new HomeInputHandler();
		Gdx.input.setInputProcessor(handler);

		camera = new OrthographicCamera();
		camera.setToOrtho(false, s.screenWidth, s.screenHeight);
		viewport = new FitViewport(s.screenWidth, s.screenHeight, camera);

		music = Assets.manager.get("audio/Grandfather's Books.ogg", Music.class);
		music.setLooping(true);
		music.setVolume(s.musicVolume / 100f);
		music.play();
		click = Assets.manager.get("audio/click.wav", Sound.class);
		page = Assets.manager.get("audio/page.wav", Sound.class);
		save = Assets.manager.get("audio/save.wav", Sound.class);
		beep = Assets.manager.get("audio/beep1.wav", Sound.class);

		home = new Sprite(Assets.manager.get("images/AedusHome.png", Texture.class));
		home.setBounds(0, 0, s.screenWidth, s.screenHeight);
		homeOver = new Sprite(Assets.manager.get("images/AedusHomeOVER.png", Texture.class));
		homeOver.setBounds(0, 0, s.screenWidth, s.screenHeight);

		// Four rows of four 16x24 walking frames, drawn three times larger.
		frames = TextureRegion.split(Assets.manager.get("images/spriteSheet.png", Texture.class), 16, 24);
		player = new Sprite(frames[0][0]);
		player.setSize(s.x(48), s.y(72));

		light = new Sprite(Assets.manager.get("data/light.png", Texture.class));
		light.setSize(s.x(384), s.x(384));
		light2 = new Sprite(Assets.manager.get("data/light2.png", Texture.class));
		light2.setSize(s.x(384), s.x(384));
		darkness = new Sprite(Assets.manager.get("images/black.png", Texture.class));
		darkness.setBounds(0, 0, s.screenWidth, s.screenHeight);

		notes = new Sprite(Assets.manager.get("images/Notes.png", Texture.class));
		notes.setBounds(s.centerX - s.x(240), s.centerY - s.y(300), s.x(480), s.y(600));
	}

	@Override
	public void render(float delta) {
		Gdx.gl.glClearColor(0, 0, 0, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		camera.update();
		game.batch.setProjectionMatrix(camera.combined);

		float dt = Gdx.graphics.getDeltaTime();
		Settings s = game.settings;
		if (!paused) {
			stateTime += dt;
			countTime(dt);
			walking = false;
			if (!notesShowing && !menuShowing) {
				float speed = Gdx.input.isKeyPressed(s.keyRun) ? 300 : 150;
				if (Gdx.input.isKeyPressed(s.keyUp)) { y += speed * dt; facing = 3; walking = true; }
				if (Gdx.input.isKeyPressed(s.keyDown)) { y -= speed * dt; facing = 0; walking = true; }
				if (Gdx.input.isKeyPressed(s.keyLeft)) { x -= speed * dt; facing = 1; walking = true; }
				if (Gdx.input.isKeyPressed(s.keyRight)) { x += speed * dt; facing = 2; walking = true; }
				x = Math.max(0, Math.min(x, 1440 - 48));
				y = Math.max(0, Math.min(y, 900 - 72));
			}
		}
		if (savedTimer > 0) {
			savedTimer -= dt;
		}

		player.setRegion(frames[facing][walking ? (int) (stateTime / 0.15f) % 4 : 0]);
		player.setPosition(s.x(x), s.y(y));

		game.batch.begin();
		home.draw(game.batch);
		player.draw(game.batch);
		homeOver.draw(game.batch);

		// The room lies in the dark; gamma sets how dark.
		darkness.setAlpha(s.gamma);
		darkness.draw(game.batch);
		if (lanternon) {
			// The lantern light flickers between its two images and adds to what lies beneath.
			Sprite glow = (int) (stateTime * 8) % 2 == 0 ? light : light2;
			glow.setCenter(player.getX() + player.getWidth() / 2, player.getY() + player.getHeight() / 2);
			game.batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
			glow.draw(game.batch);
			game.batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		}

		if (notesShowing) {
			notes.draw(game.batch);
			game.writing1.draw(game.batch, notePages[notesCurrentPage - 1], notes.getX() + s.x(40),
					notes.getY() + notes.getHeight() - s.y(50), notes.getWidth() - s.x(80), Align.left, true);
			game.font2darkgrey.draw(game.batch, notesCurrentPage + " / " + notesTotalPages, s.centerX - s.x(20),
					notes.getY() + s.y(40));
		}

		if (menuShowing) {
			darkness.setAlpha(0.6f);
			darkness.draw(game.batch);
			// SAVE GAME lists the four slots by their time stamps in place of the menu.
			String items[] = slotsShowing ? s.timeStamp : MENU;
			for (int i = 0; i < items.length; i++) {
				String item = i == 0 && !slotsShowing ? MENU[i] + " (SLOT " + (s.playerSlot + 1) + ")" : items[i];
				(i == (slotsShowing ? slotFocus : menuFocus) ? game.font2white : game.font2grey).draw(game.batch, item,
						s.centerX - s.x(100), s.centerY + s.y(60) - s.y(40) * i);
			}
			if (savedTimer > 0) {
				game.font2.draw(game.batch, "SAVED: " + s.timeStamp[s.playerSlot], s.centerX - s.x(100),
						s.centerY - s.y(100));
			}
		}

		if (paused) {
			game.font2red.draw(game.batch, "PAUSED", s.centerX - s.x(100), s.centerY + s.y(30));
		}
		game.batch.end();
	}

	/**
	 * Play time counts in whole seconds, carried into minutes and hours.
	 */
	private void countTime(float dt) {
		secTimer += dt;
		while (secTimer >= 1) {
			secTimer -= 1;
			secPlayed++;
			if (secPlayed == 60) {
				secPlayed = 0;
				minPlayed++;
			}
			if (minPlayed == 60) {
				minPlayed = 0;
				hoursPlayed++;
			}
		}
	}

	private void play(Sound sound) {
		sound.play(game.settings.fxVolume / 100f);
	}

	/**
	 * Runs the chosen in-game menu item.
	 */
	void select(int item) {
		Settings s = game.settings;
		if (item == 0) {
			// The slot chooser opens on the current slot.
			slotsShowing = true;
			slotFocus = s.playerSlot;
		} else if (item == 1) {
			// Credits come back to a new HomeScreen with this state.
			s.saveState(hoursPlayed, minPlayed, secPlayed, x, y, notesTotalPages, notesCurrentPage, notePages,
					bookSlot, shelfContents, candlelit, lanternon, checkpoint);
			music.stop();
			game.setScreen(new Credits(game));
		} else {
			music.stop();
			game.setScreen(new MainMenuScreen(game));
		}
	}

	/**
	 * Keys come from the key bindings in Settings. While the notes are open, typed characters go
	 * onto the current page.
	 */
	class HomeInputHandler extends InputAdapter {
		@Override
		public boolean keyDown(int keycode) {
			Settings s = game.settings;
			if (slotsShowing) {
				if (keycode == s.keyUp || keycode == s.keyDown) {
					slotFocus = (slotFocus + (keycode == s.keyUp ? 3 : 1)) % 4;
					play(beep);
				} else if (keycode == s.keyExamine || keycode == Keys.ENTER) {
					// The chosen slot becomes the current one; its time-stamp label lives in the
					// preferences file.
					slotsShowing = false;
					s.playerSlot = slotFocus;
					s.saveGame(hoursPlayed, minPlayed, secPlayed, x, y, notesTotalPages, notesCurrentPage, notePages,
							bookSlot, shelfContents, candlelit, lanternon, checkpoint);
					s.setSettings();
					play(save);
					savedTimer = 2;
				} else if (keycode == s.keyCancel || keycode == s.keyMenu) {
					slotsShowing = false;
				}
			} else if (menuShowing) {
				if (keycode == s.keyUp || keycode == s.keyDown) {
					menuFocus = (menuFocus + (keycode == s.keyUp ? MENU.length - 1 : 1)) % MENU.length;
					play(beep);
				} else if (keycode == s.keyExamine || keycode == Keys.ENTER) {
					select(menuFocus);
				} else if (keycode == s.keyCancel || keycode == s.keyMenu) {
					menuShowing = false;
				}
			} else if (notesShowing) {
				if (keycode == s.keyNotes || keycode == s.keyMenu) {
					notesShowing = false;
				} else if (keycode == s.keyLeft && notesCurrentPage > 1) {
					notesCurrentPage--;
					play(page);
				} else if (keycode == s.keyRight && (notesCurrentPage < notesTotalPages || notesTotalPages < notePages.length)) {
					// Paging past the last page starts a new, empty one.
					if (notesCurrentPage == notesTotalPages) {
						notePages[notesTotalPages] = "";
						notesTotalPages++;
					}
					notesCurrentPage++;
					play(page);
				} else if (keycode == Keys.BACKSPACE) {
					String text = notePages[notesCurrentPage - 1];
					if (text.length() > 0) {
						notePages[notesCurrentPage - 1] = text.substring(0, text.length() - 1);
					}
				}
			} else if (keycode == s.keyPause) {
				paused = !paused;
				if (paused) {
					music.pause();
				} else {
					music.play();
				}
			} else if (paused) {
				return false;
			} else if (keycode == s.keyMenu) {
				menuShowing = true;
				menuFocus = 0;
			} else if (keycode == s.keyLantern) {
				lanternon = !lanternon;
				play(click);
			} else if (keycode == s.keyNotes) {
				notesShowing = true;
			}
			return false;
		}

		@Override
		public boolean keyTyped(char character) {
			// The notes key's own character, typed by the press that opens the notes, stays off the page.
			if (notesShowing && Keys.valueOf(String.valueOf(Character.toUpperCase(character))) != game.settings.keyNotes) {
				if (character == '\r' || character == '\n') {
					character = '\n';
				} else if (character < 32 || character == 127) {
					return false;
				}
				notePages[notesCurrentPage - 1] += character;
			}
			return false;
		}
	}

	@Override
	public void resize(int width, int height) {
		viewport.update(width, height);
	}
}

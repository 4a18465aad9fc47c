/*
 * Runs the game as a libGDX listener that owns the player info, the campaign list and one active
 * screen, and passes lifecycle calls on to that screen. Each frame updates the screen in fixed
 * 0.03-second steps, then renders it once with the real frame time. Switching screens draws the
 * outgoing screen into an offscreen framebuffer before disposing it, so the next screen can reuse
 * that picture through getPreviousFb.
 */
package com.norlenex.borstal;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.utils.Json;
import com.norlenex.borstal.campaign.CampaignManager;
import com.norlenex.borstal.player.PlayerInfo;
import com.norlenex.borstal.screens.AbstractScreen;
import com.norlenex.borstal.screens.GameScreen;
import com.norlenex.borstal.screens.TitleScreen;

public class Borstal implements ApplicationListener {
	public static Json json = new Json();
	public static AssetManager am;

	public static int TITLE_SCREEN = 0;
	public static int INTRO_SCREEN = 1;
	public static int GAME_SCREEN = 2;
	public static int GAME_WIN_SCREEN = 3;
	public static int GAME_LOSE_SCREEN = 4;

	/**
	 * Prepended to the campaigns folder path by CampaignManager.
	 */
	public static String FILE_PREFIX = "";

	float accumulator;
	float stepTime = 0.03f;

	public AbstractScreen currentScreen;
	public CampaignManager campaigns;
	public PlayerInfo playerInfo;
	protected FrameBuffer previous;

	@Override
	public void create() {
		playerInfo = new PlayerInfo();
		am = new AssetManager();
		campaigns = new CampaignManager();
		setCurrentScreen(new TitleScreen(this));
		// Made after the first screen is set; that call has no outgoing screen, so renderToFb is
		// not reached before this buffer exists.
		previous = new FrameBuffer(Pixmap.Format.RGBA8888, Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), false);
	}

	public void setCurrentScreen(AbstractScreen screen) {
		// if same screen, just do nothing
		if (screen != currentScreen) {
			if (currentScreen != null) {
				// The snapshot must be taken before dispose, while the outgoing screen's resources
				// still exist.
				renderToFb(currentScreen);
				currentScreen.dispose();
			}

			if (screen != null) {
				screen.create();
			}

			currentScreen = screen;
		}
	}

	public void renderToFb(AbstractScreen screen) {
		previous.begin();

		Gdx.gl.glClearColor(.2f, .2f, .1f, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		// render the outgoing screen into the framebuffer
		if (screen instanceof GameScreen) {
			((GameScreen) screen).renderer.renderForNextScreen();
		} else {
			screen.render(0);
		}

		previous.end();
	}

	public FrameBuffer getPreviousFb() {
		return previous;
	}

	public CampaignManager getCampaigns() {
		return campaigns;
	}

	@Override
	public void dispose() {
		if (currentScreen != null) {
			currentScreen.dispose();
		}
		previous.dispose();
		am.dispose();
	}

	@Override
	public void render() {
		float delta = Gdx.graphics.getDeltaTime();
		accumulator += delta;

		// Example: with stepTime 0.03 and 0.07 seconds accumulated, update runs twice and 0.01
		// carries into the next frame; a long frame runs many updates in a row.
		while (accumulator >= stepTime) {
			if (currentScreen != null) {
				currentScreen.update(stepTime);
			}

			accumulator -= stepTime;
		}

		if (currentScreen != null) {
			currentScreen.render(delta);
		}
	}

	@Override
	public void resize(int width, int height) {
		if (currentScreen != null) {
			currentScreen.resize(width, height);
		}
	}

	@Override
	public void pause() {
		if (currentScreen != null) {
			currentScreen.pause();
		}
	}

	@Override
	public void resume() {
		if (currentScreen != null) {
			currentScreen.resume();
		}
	}
}

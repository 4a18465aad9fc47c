/*
 * Shows a logo splash, then a flash screen with a bottom progress bar while queued load tasks run
 * one per frame, then opens the main menu. The constructor queues every task in a fixed order and
 * hides the loading widgets. During the splash, update only advances the timer. Once the splash
 * ends, update runs tasks and sets the bar from the share of tasks finished. draw picks the logo
 * or the flash image from the same introDone flag, so the two methods always agree on the phase.
 */
package com.bravobex.game.menu;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.bravobex.game.GameSettings;
import com.bravobex.game.MainGame;
import com.bravobex.game.assets.AssetList;
import com.bravobex.game.assets.AssetLoader;
import com.bravobex.game.data.CharacterDef;
import com.bravobex.game.data.MapInfo;
import com.bravobex.game.data.Weapon;
import com.bravobex.game.ui.widget.BaseScreen;
import com.bravobex.game.ui.widget.Widget;

/** Loading screen: fades a logo in and out, then shows a flash screen with a progress bar that fills as the
 * load tasks run one per frame, then switches to the main menu. */
public class LoadingScreen extends BaseScreen {
	/** Logo splash duration, seconds. */
	private static final float SPLASH_DURATION = 2.6f;

	private final Texture logoTexture, flashTexture;
	private final TextureRegion flashRegion;
	/**
	 * FIFO work queue: update removes and runs index 0, and retryUntilReady puts itself back at
	 * index 0, so tasks run strictly in insertion order.
	 */
	private final Array<Runnable> pendingTasks = new Array<Runnable>();
	/**
	 * Queue size captured once after all tasks are added; it is the denominator of the progress
	 * fraction and is not changed by retries.
	 */
	private final int totalTasks;
	private final Widget progressTrack, progressBar, loadingLabel;
	/**
	 * elapsed times the logo splash; fadeTime only starts counting on the frame after the splash
	 * ends and times the flash fade, task start and menu switch.
	 */
	private float elapsed, fadeTime;
	private boolean introDone, loadTimeLogged;
	private long startNanos;

	public LoadingScreen (MainGame mainGame) {
		super(mainGame);
		logoTexture = new Texture(Gdx.files.internal("gwm/2D/Sprite/SkylichtLogoH.png"), true);
		logoTexture.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
		flashTexture = new Texture(Gdx.files.internal("gwm/2D/Screen/Flashscreen_1_16_9_H.png"), true);
		flashTexture.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
		// Uses only the 1920x1080 area of the texture, which draw scales as a 16:9 image.
		flashRegion = new TextureRegion(flashTexture, 0, 0, 1920, 1080);
		// Full-width, 4-unit-high translucent black track along the bottom; the bar is added after
		// it, so it draws on top.
		progressTrack = new Widget(spec(
			"barBg", "type", "Rect", "width", "-1", "height", "4", "alignY", "Bottom", "color", "000000", "opacity", "70"
		));
		progressBar = new Widget(spec(
			"bar", "type", "Rect", "width", "-1", "height", "4", "alignY", "Bottom", "color", "ff9000"
		));
		root.addChild(progressTrack);
		root.addChild(progressBar);

		loadingLabel = find("LoadingUI/LoadingText");
		loadingLabel.setChildText("Text", "TXT_WAITPROCESSING");

		// Hidden for the splash; update makes them visible when the intro ends.
		Widget[] loadingWidgets = {progressTrack, progressBar, loadingLabel};
		for (Widget widget : loadingWidgets)
			widget.visible = false;

		// Task order matters: sprite sheets, fonts and data tables load before
		// the menu character's model, which looks up CharacterDef data loaded two tasks earlier. The loop
		// variables are final so each lambda captures its own name.
		for (final String sheet : new String[] {"MenuUI", "Dialog", "Map", "Weapon01", "Weapon02", "GameUI"})
			pendingTasks.add(() -> ui.getSprite(sheet));
		for (final String font : new String[] {"Arial", "ArialBold", "Roboto", "RobotoGlow", "Myriad", "ArialGlow"})
			pendingTasks.add(() -> ui.getFont(font));
		pendingTasks.add(Weapon::all);
		pendingTasks.add(CharacterDef::all);
		pendingTasks.add(MapInfo::all);
		pendingTasks.add(() -> WeaponSceneRenderer.loadEntityAsset(CharacterDef.get(GameSettings.character)));
		for (final String asset : AssetList.names())
			pendingTasks.add(() -> AssetLoader.preload(asset));

		// On mobile the last task keeps polling the game loader, so the bar holds at one remaining
		// task until the loader reports completion.
		if (mainGame.isMobile())
			pendingTasks.add(this::retryUntilReady);

		// Start of the load-time measurement logged in update.
		startNanos = System.nanoTime();
		totalTasks = pendingTasks.size;
	}

	/** Re-queues itself at the front until the loader reports it is done. */
	private void retryUntilReady () {
		// If the loader is not done, this task is re-queued at the front, so the queue never
		// empties and no other task runs ahead of it.
		if (!game.getSoundPlayer().waitUntilReady(50000000L)) {
			pendingTasks.insert(0, this::retryUntilReady);
		}
	}

	@Override
	public void show () {
		super.show();
		game.startLoading();
	}

	@Override
	protected boolean isFinished () {
		// True only once the intro is over and the flash fade has run for more than 1.2 seconds.
		return introDone && fadeTime > 1.2f;
	}

	@Override
	protected boolean onInput (float x, float y) {
		// Jumping elapsed to the splash length makes the next update end the intro.
		if (!introDone) elapsed = SPLASH_DURATION; // input skips the splash
		return true;
	}

	@Override
	protected void update (float delta) {
		elapsed += delta;
		// The intro ends on this frame and update returns early, so fadeTime starts on the next
		// frame.
		if (!introDone && elapsed >= SPLASH_DURATION) {
			introDone = true;
			Widget[] loadingWidgets = {progressTrack, progressBar, loadingLabel};
			for (Widget widget : loadingWidgets)
				widget.visible = true;
			loadingLabel.refresh();
			return;
		}
		if (!introDone) return;
		fadeTime += delta;
		// No task runs in the first 0.4 s of the flash; after that exactly one task runs per
		// frame.
		if (fadeTime > 0.4f && pendingTasks.notEmpty()) pendingTasks.removeIndex(0).run();
		// Worked example: with 30 tasks and 12 left, the bar is 1 - 12/30 = 0.6.
		progressBar.value = 1 - pendingTasks.size / (float)totalTasks;
		// The flag ensures the load time is logged once, on the first frame the queue is empty.
		if (pendingTasks.isEmpty() && !loadTimeLogged) {
			loadTimeLogged = true;
			Gdx.app.log("CARREGAMENTO", "abertura: " + totalTasks + " etapas em " + ((System.nanoTime() - startNanos) / 1000000L) + " ms");
		}
		// The menu opens only when the queue is empty and at least 1.6 s of flash have passed;
		// this screen's textures are then released.
		if (pendingTasks.isEmpty() && fadeTime > 1.6f) {
			game.setScreen(new MainMenu(game));
			dispose();
		}
	}

	@Override
	protected void draw (float delta) {
		ui.batch.setProjectionMatrix(ui.camera.combined);
		ui.batch.begin();
		if (!introDone) {
			// Fade in, hold, fade out
			float alpha = elapsed < 0.6f ? elapsed / 0.6f
				: elapsed > SPLASH_DURATION - 0.6f ? (SPLASH_DURATION - elapsed) / 0.6f : 1;
			ui.batch.setColor(1, 1, 1, Interpolation.smooth.apply(MathUtils.clamp(alpha, 0, 1)));
			// The logo is a square 90% of the screen height, centered on the screen.
			float size = ui.viewHeight * 0.9f;
			ui.batch.draw(logoTexture, (ui.viewWidth - size) / 2, (ui.viewHeight - size) / 2, size, size);
		} else {
			// Flash screen fading in and slowly zooming, sized at 16:9 to cover the whole screen.
			float alpha = MathUtils.clamp(fadeTime / 0.5f, 0, 1);
			float zoom = 1 + fadeTime * 0.01f;
			// The larger of the screen width and a height-derived 16:9 width ensures both
			// dimensions cover the screen. For example, at 1280x1024 the width is max(1280,
			// 1820.4), so the image overflows horizontally. zoom grows by 1% per second of
			// fadeTime.
			float width = Math.max(ui.viewWidth, ui.viewHeight * 16 / 9f) * zoom;
			float height = width * 9 / 16f;
			ui.batch.setColor(1, 1, 1, alpha);
			ui.batch.draw(flashRegion, (ui.viewWidth - width) / 2, (ui.viewHeight - height) / 2, width, height);
		}
		// Resets the batch tint so later drawing is not faded.
		ui.batch.setColor(1, 1, 1, 1);
		ui.batch.end();
	}

	@Override
	public void dispose () {
		logoTexture.dispose();
		flashTexture.dispose();
	}
}

package com.badlogic.gdx.baby;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.baby.game.BabyGraphPanel;
import com.badlogic.gdx.graphics.GL20;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import sec.ExpressionCompiler;

/** Headless app (GL calls answered by a proxy), preferences in a temp folder, panel built as the start does. */
class BabyTestSupport {

	static void start() throws Exception {
		if (Gdx.app != null) {
			return;
		}
		HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
		// headless preferences lie below the user's home: point them at a temp folder
		config.preferencesDirectory = Paths.get(System.getProperty("user.home"))
				.relativize(Files.createTempDirectory("babygraph").toAbsolutePath()).toString();
		new HeadlessApplication(new ApplicationAdapter() {}, config);
		Gdx.gl = Gdx.gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] { GL20.class },
				(proxy, method, args) -> {
					Class<?> type = method.getReturnType();
					if (args != null && args.length > 2 && args[2] instanceof IntBuffer) {
						((IntBuffer) args[2]).put(0, 1);	// compile and link status
					}
					if (type == int.class) {
						return method.getName().equals("glGetError") ? 0 : 1;
					}
					return type == boolean.class ? false : type == String.class ? "" : null;
				});
		on(() -> {
			AssetLoader.load();
			return null;
		});
	}

	/** a new panel on fresh preferences unless keep, built like BabyGraphMain.create */
	static BabyGraphPanel panel(boolean keepPreferences) throws Exception {
		start();
		return on(() -> {
			if (!keepPreferences) {
				Gdx.app.getPreferences("BabyGraph").clear();
				Gdx.app.getPreferences("BabyGraph").flush();
			}
			if (System.getProperty("babygraph.levelhost") == null) {
				System.setProperty("babygraph.levelhost", "http://127.0.0.1:1");
			}
			BabyGraphPanel panel = new BabyGraphPanel();
			panel.ec = new ExpressionCompiler();
			panel.setMenu();
			return panel;
		});
	}

	/** runs on the app's thread, like the game's render loop */
	static <T> T on(Callable<T> call) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<T>();
		Gdx.app.postRunnable(() -> {
			try {
				result.complete(call.call());
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		return result.get(20, TimeUnit.SECONDS);
	}

	static ScreenModel model(GameScreen screen) {
		return screen.model;
	}

	/** thinks in steps of 10 ms until the run stops, at most maxTicks */
	static void run(BabyGraphPanel panel, int maxTicks) throws Exception {
		on(() -> {
			for (int i = 0; i < maxTicks && panel.bRun; i++) {
				panel.think(Constants.THINK_TIME);
			}
			return null;
		});
	}
}

package com.norlenex.borstal;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl.LwjglFiles;
import com.badlogic.gdx.backends.lwjgl.LwjglPreferences;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.norlenex.borstal.campaign.Campaign;
import com.norlenex.borstal.campaign.CampaignManager;
import com.norlenex.borstal.events.Event;
import com.norlenex.borstal.player.PlayerInfo;
import com.norlenex.borstal.screens.GameScreen;

/**
 * libGDX 0.9.9 has no headless backend and LWJGL2 has no natives on every machine: the tests set
 * Gdx.files (plain Java) and a Gdx.app that logs and keeps preferences in a temporary folder.
 */
class BorstalTestSupport {
	static File prefsDir;

	static void initGdx() throws Exception {
		Gdx.files = new LwjglFiles();
		if (prefsDir == null) prefsDir = Files.createTempDirectory("borstal-prefs").toFile();
		Gdx.app = (Application) Proxy.newProxyInstance(Application.class.getClassLoader(), new Class[] {Application.class},
				(proxy, m, a) -> {
					switch (m.getName()) {
						case "getPreferences": return new LwjglPreferences(new FileHandle(new File(prefsDir, (String) a[0])));
						case "getType": return Application.ApplicationType.Desktop;
						case "log": case "error": case "debug": System.out.println(a[0] + ": " + a[1]); return null;
						default: return null;
					}
				});
	}

	/** The game screen without its renderer: it records the events it is asked to show. */
	static class TestScreen extends GameScreen {
		Array<Event> shown = new Array<Event>();

		TestScreen(Borstal main) {
			super(main);
		}

		@Override public void showEvent(Event event) { shown.add(event); }
		@Override public void updateEvent(Event event) { shown.add(event); }
		@Override public void updateInventoryUI() {}
		@Override public void updateIcons() {}
	}

	/** Title screen's second click, then what GameScreen.create joins, less the renderer. */
	static TestScreen startGame(String id) throws Exception {
		initGdx();
		Borstal main = new Borstal();
		main.playerInfo = new PlayerInfo();
		main.campaigns = new CampaignManager();
		Campaign campaign = main.campaigns.create(id);
		TestScreen screen = new TestScreen(main);
		campaign.setGameScreen(screen);
		screen.eventManager = campaign.eventManager;
		screen.itemManager = campaign.itemManager;
		screen.world = campaign.world;
		screen.fog = campaign.fog;
		screen.time = campaign.time;
		screen.weather = campaign.weather;
		screen.player = campaign.player;
		return screen;
	}
}

/*
 * Starts the game in a desktop window. Options: --lang pt|en (the language), --room NAME (join the
 * LAN room of that name), --server HOST[:PORT] (join the room at that address), --user NAME and
 * --token SECRET (the account login; -Dgwm.account=HOST:PORT names the account server) and
 * --screen SECTION (the main menu section to open, e.g. inventory). Scripted runs: --action NAME
 * (the debug action, e.g. autofire, sniperhold, latejoin, score, clantag, inventory, longtext,
 * invite), --screenshot FILE (the PNG the finished screen is saved to before the game closes),
 * --weapon NAME (the weapon held in the match), --spawn X,Y,Z,YAW,PITCH (where the player spawns)
 * and --bench true (an fps log every 5 s). The window icons come from gwm/Icon through
 * MainGame.iconConsumer.
 */
package com.bravobex.game.desktop;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Graphics;
import com.bravobex.game.MainGame;

/** Inicia o jogo numa janela. */
public final class DesktopLauncher {
	private DesktopLauncher () {
	}

	public static void main (String[] args) {
		for (int i = 0; i + 1 < args.length; i += 2) {
			String value = args[i + 1];
			switch (args[i]) {
			case "--lang": MainGame.pendingLanguage = value; break;
			case "--room": MainGame.pendingRoom = value; break;
			case "--server": MainGame.pendingServer = value; break;
			case "--user": MainGame.loginUser = value; break;
			case "--token": MainGame.loginToken = value; break;
			case "--screen": MainGame.startScreen = value; break;
			case "--action": MainGame.debugAction = value; break;
			case "--screenshot": MainGame.screenshotPath = value; break;
			case "--weapon": MainGame.debugWeapon = value; break;
			case "--spawn": MainGame.debugSpawn = floats(value.split(",")); break;
			case "--bench": MainGame.bench = Boolean.parseBoolean(value); break;
			default: throw new IllegalArgumentException("opcao desconhecida: " + args[i]);
			}
		}
		MainGame.iconConsumer = icons -> ((Lwjgl3Graphics)Gdx.graphics).getWindow().setIcon(icons);
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("GWM");
		int width = MainGame.pendingWidth > 0 ? MainGame.pendingWidth : 1280;
		int height = MainGame.pendingHeight > 0 ? MainGame.pendingHeight : 720;
		if (MainGame.fullscreen) config.setFullscreenMode(Lwjgl3ApplicationConfiguration.getDisplayMode());
		else config.setWindowedMode(width, height);
		config.useVsync(true);
		config.setForegroundFPS(60);
		new Lwjgl3Application(new MainGame(), config);
	}

	private static float[] floats (String[] parts) {
		float[] values = new float[parts.length];
		for (int i = 0; i < parts.length; i++) values[i] = Float.parseFloat(parts[i].trim());
		return values;
	}
}

/*
 * Starts a dedicated room server: a headless libGDX application (maps are read through Gdx.files)
 * that hosts one GameServer on Network's ports until the process is stopped. Options are given as
 * "name=value": map, mode, score, time, name, password, players, bots, botlevel, lan (true/false).
 */
package com.bravobex.game.desktop;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.bravobex.game.net.GameServer;
import com.bravobex.game.net.Network;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

/** Servidor de sala dedicado, sem janela. */
public final class DedicatedServer {
    private DedicatedServer() {
    }

    public static void main(String[] args) {
        Map<String, String> options = new HashMap<>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq > 0) options.put(arg.substring(0, eq).toLowerCase(), arg.substring(eq + 1));
        }
        GameServer server = new GameServer(options.getOrDefault("map", "Warehouse"),
                Integer.parseInt(options.getOrDefault("mode", "0")),
                Integer.parseInt(options.getOrDefault("score", "30")));
        server.dedicated = true;
        server.timeLimit = Integer.parseInt(options.getOrDefault("time", String.valueOf(GameServer.DEFAULT_TIME_LIMIT)));
        server.roomName = options.getOrDefault("name", server.roomName);
        server.password = options.getOrDefault("password", "");
        server.maxPlayers = Integer.parseInt(options.getOrDefault("players", String.valueOf(server.maxPlayers)));
        server.bots = Integer.parseInt(options.getOrDefault("bots", "0"));
        server.botLevel = Integer.parseInt(options.getOrDefault("botlevel", "-1"));
        server.announceLan = Boolean.parseBoolean(options.getOrDefault("lan", "true"));
        HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
        config.updatesPerSecond = 1;
        new HeadlessApplication(new ApplicationAdapter() {
            @Override
            public void create() {
                try {
                    server.start(Network.TCP_PORT, Network.UDP_PORT);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                Runtime.getRuntime().addShutdownHook(new Thread(server::stop, "StopServer"));
            }
        }, config);
    }
}

package com.belsanix.creepycraftlauncher.player;

import com.belsanix.creepycraftlauncher.helpers.logger.LauncherLogger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** The player's own JVM arguments for the game, kept in player_args.txt in the game folder. */
public class PlayerManager {
    private static final String ARGS_FILE = "player_args.txt";

    /** The saved arguments, or null when none were saved. */
    public static String playerArgs(Path mcDir) {
        Path file = mcDir.resolve(ARGS_FILE);
        try {
            return Files.exists(file) ? Files.readString(file).trim() : null;
        } catch (IOException e) {
            LauncherLogger.errorL("PLAYER_ARGS", "Cannot read player args", e);
            return null;
        }
    }

    public static void savePlayerSettings(String args, Path mcDir) {
        try {
            Files.writeString(mcDir.resolve(ARGS_FILE), args);
        } catch (IOException e) {
            LauncherLogger.errorL("PLAYER_ARGS", "Cannot save player args", e);
        }
    }
}

/*
 * Keeps one remembered session as JSON in the game folder. loadSession, saveSession and
 * clearSession all work on the same file under the folder passed in, and each logs its failures
 * instead of throwing.
 */
package com.belsanix.creepycraftlauncher.player;

import com.belsanix.creepycraftlauncher.helpers.logger.LauncherLogger;
import com.belsanix.creepycraftlauncher.player.data.SessionData;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Keeps the remembered session in session.json in the game folder. */
public class SessionManager {
    private static final String SESSION_FILE = "session.json";

    /** The saved session, or null when there is none or it cannot be read. */
    public static SessionData loadSession(Path mcDir) {
        Path file = mcDir.resolve(SESSION_FILE);
        // A missing file is the normal no-session case and is not logged.
        if (!Files.exists(file)) return null;
        try {
            // Gson also returns null for an empty file, so callers must expect null in either
            // case.
            return new Gson().fromJson(Files.readString(file), SessionData.class);
        } catch (IOException | JsonParseException e) {
            LauncherLogger.errorL("SESSION", "Cannot read session", e);
            return null;
        }
    }

    public static void saveSession(SessionData data, Path mcDir) {
        try {
            // Overwrites any session saved earlier.
            Files.writeString(mcDir.resolve(SESSION_FILE), new Gson().toJson(data));
        } catch (IOException e) {
            LauncherLogger.errorL("SESSION", "Cannot save session", e);
        }
    }

    public static void clearSession(Path mcDir) {
        try {
            // Clearing when no session was saved is not an error.
            Files.deleteIfExists(mcDir.resolve(SESSION_FILE));
        } catch (IOException e) {
            LauncherLogger.errorL("SESSION", "Cannot clear session", e);
        }
    }
}

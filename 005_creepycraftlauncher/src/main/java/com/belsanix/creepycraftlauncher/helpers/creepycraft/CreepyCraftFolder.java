package com.belsanix.creepycraftlauncher.helpers.creepycraft;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Folders of the launcher. The game folder is the system property "creepycraft.dir", else the
 * environment variable CREEPYCRAFT_DIR, else ".creepycraft" in the user's application data folder.
 */
public class CreepyCraftFolder {
    public static Path getMinecraftDir() {
        String dir = System.getProperty("creepycraft.dir", System.getenv("CREEPYCRAFT_DIR"));
        Path path;
        if (dir != null && !dir.isBlank()) {
            path = Path.of(dir);
        } else {
            String os = System.getProperty("os.name").toLowerCase();
            String home = System.getProperty("user.home");
            if (os.contains("win") && System.getenv("APPDATA") != null) path = Path.of(System.getenv("APPDATA"), ".creepycraft");
            else if (os.contains("mac")) path = Path.of(home, "Library", "Application Support", "creepycraft");
            else path = Path.of(home, ".creepycraft");
        }
        try {
            Files.createDirectories(path);
        } catch (IOException e) {
            System.err.println("[CREEPYCRAFT_FOLDER] Cannot create " + path + ": " + e);
        }
        return path.toAbsolutePath();
    }

    /** The launcher's own files (its logs) live in "launcher" inside the game folder. */
    public static Path getLauncherPath() {
        return getMinecraftDir().resolve("launcher");
    }
}

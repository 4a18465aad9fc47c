/*
 * Edits options.txt in the launcher's Minecraft directory so the game starts windowed at the given
 * size. Each line is matched by key prefix. Existing fullscreen, overrideWidth and overrideHeight
 * lines are replaced in place, and any key that was not found is appended at the end. The whole
 * list is then written back. If the file is absent nothing is created, and read or write failures
 * are logged instead of thrown.
 */
package com.belsanix.creepycraftlauncher.helpers.minecraft.helper;

import com.belsanix.creepycraftlauncher.helpers.creepycraft.CreepyCraftFolder;
import com.belsanix.creepycraftlauncher.helpers.logger.LauncherLogger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class MinecraftOptionsPatcher {
    public static void patchOptions(int width, int height) {
        Path optionsFile = CreepyCraftFolder.getMinecraftDir().resolve("options.txt");

        boolean hasWidth = false;
        boolean hasHeight = false;
        boolean hasFullscreen = false;

        try {
            // A missing options.txt is left missing; this method never creates one.
            if (!Files.exists(optionsFile)) return;

            if (Files.exists(optionsFile)) {
                List<String> lines = Files.readAllLines(optionsFile);

                // Every line with a matching prefix is rewritten, so duplicate keys all get the
                // new value. For example, "overrideWidth:854" with width 1280 becomes
                // "overrideWidth:1280".
                for (int i = 0; i < lines.size(); i++) {
                    String line = lines.get(i);

                    if (line.startsWith("fullscreen:")) {
                        lines.set(i, "fullscreen:false");
                        hasFullscreen = true;
                    }

                    if (line.startsWith("overrideWidth:")) {
                        lines.set(i, "overrideWidth:" + width);
                        hasWidth = true;
                    }

                    if (line.startsWith("overrideHeight:")) {
                        lines.set(i, "overrideHeight:" + height);
                        hasHeight = true;
                    }
                }

                // Missing keys are appended in the order width, height, fullscreen.
                if (!hasWidth) lines.add("overrideWidth:" + width);
                if (!hasHeight) lines.add("overrideHeight:" + height);
                if (!hasFullscreen) lines.add("fullscreen:false");

                // Files.write with no options truncates the file and rewrites every line.
                Files.write(optionsFile, lines);
            }
        } catch (IOException e) {
            LauncherLogger.errorL("MINECRAFT_OPTIONS", "Cannot read file: \n", e);
        }
    }
}

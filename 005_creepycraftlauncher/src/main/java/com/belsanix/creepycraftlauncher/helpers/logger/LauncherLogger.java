/*
 * Writes launcher log lines to a file per launcher session and to the console. init must run
 * first: it creates the logs folder and a file named after the current second. It then deletes all
 * but the newest log files. Until init succeeds, logFile is null and messages go only to the
 * console. infoL, warnL and errorL all funnel into log, which formats one line and appends it to
 * the file.
 */
package com.belsanix.creepycraftlauncher.helpers.logger;

import com.belsanix.creepycraftlauncher.helpers.creepycraft.CreepyCraftFolder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.stream.Stream;

public class LauncherLogger {
    /**
     * Null before init and after a failed init; log checks this before writing.
     */
    private static Path logFile;
    /**
     * Includes the file just created by init, so nine earlier logs survive pruning.
     */
    private static int keptLogCount = 10;

    private enum LevelType {INFO, WARN, ERROR}

    public static void init() {
        Path logPath = CreepyCraftFolder.getLauncherPath().resolve("logs");

        LocalDateTime now = LocalDateTime.now();

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

        String nowStr = formatter.format(now);

        try {
            if (!Files.exists(logPath)) {
                Files.createDirectories(logPath);
            }

            String name = "launcher_" + nowStr + ".log";

            // Fails if a file with this name exists, such as after two inits in the same second;
            // the error is logged and logFile stays null.
            logFile = Files.createFile(logPath.resolve(name));

            // Runs after logFile is set, so pruning errors already reach the new file.
            pruneOldLogs();
        } catch (IOException e) {
            errorL("LAUNCHER_LOGGER", "cannot create file!", e);
        }
    }


    public static void infoL(String tag, String message) {
        log(LevelType.INFO, tag, message, null);
    }

    public static void warnL(String tag, String message) {
        log(LevelType.WARN, tag, message, null);
    }

    public static void errorL(String tag, String message, Throwable throwable) {
        log(LevelType.ERROR, tag, message, throwable);
    }

    /**
     * The same second-resolution timestamp format as the file name; the throwable is appended
     * through its toString only, without a stack trace.
     */
    private static void log(LevelType level, String tag, String message, Throwable throwable) {
        LocalDateTime now = LocalDateTime.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
        String nowStr = formatter.format(now);

        String logInfo = "[" + nowStr + "] " + "[" + level + "] [" + tag + "] " + message;

        if (throwable != null) {
            logInfo += " " + throwable;
        }

        if (logFile != null) {
            try {
                // APPEND without CREATE needs the file to exist; if it was removed, writing fails
                // and the message reaches only the console.
                Files.writeString(logFile, logInfo + "\n", StandardOpenOption.APPEND);
            } catch (IOException e) {
                // Not routed through log() again, which would fail the same way and recurse
                System.err.println("[LAUNCHER_LOGGER] CANNOT WRITE STRING! " + e);
            }
        }

        // ERROR lines go to stderr and all other levels to stdout, alongside the file copy.
        if (level == LevelType.ERROR) System.err.println(logInfo);
        else System.out.println(logInfo);
    }

    // Keeps only the newest log files in the logs directory
    private static void pruneOldLogs() {
        if (Files.exists(logFile)) {
            try (Stream<Path> files = Files.list(logFile.getParent())) {
                files
                        .filter(Files::isRegularFile)
                        .sorted(Comparator.comparingLong((Path p) -> p.toFile().lastModified()).reversed())
                        .skip(keptLogCount)
                        .forEach(oldLog -> {
                            try {
                                Files.deleteIfExists(oldLog);
                            } catch (IOException e) {
                                errorL("LAUNCHER_LOGGER", "Cannot delete files! ", e);
                            }
                        });

            } catch (IOException e) {
                errorL("LAUNCHER_LOGGER", "Cannot stream files! ", e);
            }
        }
    }

}

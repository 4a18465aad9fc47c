/*
 * Self-update flow in three steps meant to run in order: getJarPath finds the running launcher
 * jar, downloadLauncher fetches the new jar as update_temp.jar beside it, and runUpdater starts
 * updater.jar with the bundled JRE and then exits the launcher. The first two steps signal failure
 * by yielding null instead of throwing. The directory of the running jar is the shared anchor: the
 * temp jar, updater.jar and the jre folder are all resolved against it.
 */
package com.belsanix.creepycraftlauncher.update;

import com.badlogic.gdx.Gdx;
import com.belsanix.creepycraftlauncher.helpers.creepycraft.MinecraftDownloader;
import com.belsanix.creepycraftlauncher.helpers.logger.LauncherLogger;
import com.belsanix.creepycraftlauncher.helpers.minecraft.helper.WindowsPathBuilder;
import com.belsanix.creepycraftlauncher.update.data.UpdateData;

import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class UpdateInstaller {
    /**
     * Get current (old) jar file path
     */
    public Path getJarPath() {
        try {
            URL jarUrl = UpdateInstaller.class.getProtectionDomain().getCodeSource().getLocation();
            String sysName = System.getProperty("os.name").toLowerCase();
            // URLDecoder turns a literal plus into a space, so pluses are escaped first:
            // "/a+b/x.jar" becomes "/a%2Bb/x.jar" and decodes back to "/a+b/x.jar", while UTF-8
            // percent escapes such as Cyrillic folder names decode to their characters.
            String cyrillicPath = URLDecoder.decode(jarUrl.getPath().replace("+", "%2B"), StandardCharsets.UTF_8);

            if (sysName.contains("win")) {
                if (!cyrillicPath.endsWith(".jar")) return null;
                // A Windows URL path looks like "/C:/games/launcher.jar"; dropping the leading
                // slash gives "C:/games/launcher.jar", which Paths.get accepts.
                if (cyrillicPath.startsWith("/")) cyrillicPath = cyrillicPath.substring(1);

                String safePath = WindowsPathBuilder.getShortPath(cyrillicPath);
                return Paths.get(safePath);
            } else {
                Path path = Paths.get(cyrillicPath);
                // Running from a class directory rather than a jar gives a path without ".jar", so
                // null is returned and no update can be placed.
                if (path.toString().endsWith(".jar")) return path;
                return null;
            }
        } catch (Exception e) {
            LauncherLogger.errorL("LAUNCHER_INSTALLER", "Cannot find path: \n", e);
            return null;
        }
    }

    /**
     * Async update download (update_temp.jar)
     * @param updateData:  UpdateData
     * @param currentJarPath: Path
     * @return CompletableFuture<Path>
     */
    public CompletableFuture<Path> downloadLauncher(UpdateData updateData, Path currentJarPath) {
        // Precondition: currentJarPath must be non-null and have a parent folder, since the temp
        // jar is written next to it.
        Path targetJarPath = currentJarPath.getParent().resolve("update_temp.jar");

        return MinecraftDownloader
                .downloadFile(updateData.getUrl(), targetJarPath)
                .thenApply(isDownloaded -> {
                    // The download future's boolean decides the result: true yields the temp path,
                    // false yields null after a warning.
                    if (isDownloaded) return targetJarPath;
                    else {
                        LauncherLogger.warnL("LAUNCHER_INSTALLER", "Cannot download file.");
                        return null;
                    }
                });
    }

    /**
     * Run the updater tool jar and close the main launcher
     * @param newJarPath: Path
     * @param oldJarPath: Path
     */
    public void runUpdater(Path oldJarPath, Path newJarPath) {
        String sysName = System.getProperty("os.name").toLowerCase();

        Path updaterJarPath = oldJarPath.getParent().resolve("updater.jar");
        // Uses the JRE shipped in a jre folder beside the jar, javaw.exe on Windows so no console
        // window opens, plain java elsewhere.
        Path javaExePath = oldJarPath.getParent().resolve("jre").resolve("bin").resolve(
                sysName.contains("win") ? "javaw.exe" : "java"
        );

        // The updater receives its arguments by position: old jar, new jar, then the Java
        // executable; reordering them breaks the hand-off.
        List<String> command = new ArrayList<>();

        command.add(javaExePath.toString());
        command.add("-jar");
        command.add(updaterJarPath.toString());
        command.add(oldJarPath.toString());
        command.add(newJarPath.toString());
        command.add(javaExePath.toString());

        try {
            // The child process is started without waiting for it, so the updater runs on while
            // this launcher shuts down.
            new ProcessBuilder(command).start();
        } catch (IOException e) {
            LauncherLogger.errorL("LAUNCHER_INSTALLER", "Cannot run the process: \n", e);
            // If the updater cannot start, the method returns before exiting, leaving the launcher
            // running on the old jar.
            return;
        }

        Gdx.app.exit();
    }
}

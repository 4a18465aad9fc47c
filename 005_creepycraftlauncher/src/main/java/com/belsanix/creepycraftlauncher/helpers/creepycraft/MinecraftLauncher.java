/*
 * Starts the Fabric game client as a child JVM and tracks whether it is still running.
 * launchFabricMinecraft builds the classpath, the JVM options and the game arguments into one
 * command list. It refuses to start when isRunning is set and otherwise starts the process in the
 * Minecraft directory. Three background threads then follow the process: one waits for exit,
 * clears isRunning and completes processDoneFuture, and two copy stdout and stderr into the
 * launcher log. Callers wait for the game to close through getProcessDoneFuture, which must be
 * read after the launch call because each launch replaces the future.
 */
package com.belsanix.creepycraftlauncher.helpers.creepycraft;

import com.belsanix.creepycraftlauncher.helpers.fabric.data.FabricProfile;
import com.belsanix.creepycraftlauncher.helpers.logger.LauncherLogger;
import com.belsanix.creepycraftlauncher.helpers.minecraft.MinecraftClasspathBuilder;
import com.belsanix.creepycraftlauncher.helpers.minecraft.data.MinecraftVersion;
import com.belsanix.creepycraftlauncher.helpers.minecraft.helper.MinecraftOptionsPatcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public class MinecraftLauncher {
    /**
     * Static and volatile because the waiter thread clears it while other threads read it; it is
     * shared by all launcher instances.
     */
    public static volatile boolean isRunning = false;
    // Done while no game runs, so a caller waiting on it after a failed start is not left waiting.
    private CompletableFuture<Void> processDoneFuture = CompletableFuture.completedFuture(null);

    /**
     * Runs synchronously up to process start and returns without waiting for the game; start
     * failures are logged, not thrown.
     */
    public void launchFabricMinecraft(MinecraftVersion minecraftVersion, FabricProfile profile, String username, String javaArgs, String launchToken) {
        String classpath =
                MinecraftClasspathBuilder.buildFabricClasspath(
                        minecraftVersion,
                        profile
                );

        String mainClass = profile.getMainClass();

        try {
            LauncherLogger.infoL("FABRIC_LAUNCH", "Fabric classpath: " + classpath);

            MinecraftOptionsPatcher.patchOptions(1280, 720);

            // Uses the launcher's own Java runtime to run the game, adding the ".exe" suffix on
            // Windows.
            Path java = Path.of(System.getProperty("java.home"), "bin",
                    System.getProperty("os.name").toLowerCase().contains("win") ? "java.exe" : "java");

            Path nativesDir = CreepyCraftFolder.getMinecraftDir().resolve("bin/natives");


            String preUuid = "OfflinePlayer:" + username;
            // Name-based UUID over "OfflinePlayer:" plus the name, so the same username always
            // gets the same UUID on every launch and machine.
            UUID uuid = UUID.nameUUIDFromBytes(preUuid.getBytes(StandardCharsets.UTF_8));

            List<String> commands = new ArrayList<>();
            commands.add(java.toString());

            // User JVM options are split on runs of whitespace; "-Xmx2G  -Xms1G" becomes two
            // separate arguments.
            if (javaArgs != null && !javaArgs.isEmpty()) {
                String[] args = javaArgs.split("\\s+");
                commands.addAll(Arrays.asList(args));
            }

            // JVM options must come before -cp and the main class; everything added after
            // mainClass is passed to the game, not to the JVM.
            commands.add("-Dlauncher.token=" + launchToken);
            commands.add("-Djava.library.path=" + nativesDir.toAbsolutePath());
            commands.add("-cp");
            commands.add(classpath);
            commands.add(mainClass);

            commands.add("--assetsDir");
            commands.add(CreepyCraftFolder.getMinecraftDir().resolve("assets").toString());

            commands.add("--assetIndex");
            commands.add(minecraftVersion.getAssetIndex().getId());

            commands.add("--version");
            commands.add("1.20.1");

            commands.add("--accessToken");
            // The access token, xuid and clientId below are fixed "0" values, and userType is
            // "legacy".
            commands.add("0");

            commands.add("--username");
            commands.add(username);

            commands.add("--uuid");
            commands.add(uuid.toString());

            commands.add("--userType");
            commands.add("legacy");

            commands.add("--xuid");
            commands.add("0");

            commands.add("--clientId");
            commands.add("0");

            // The check comes after the command is built, so a rejected launch still patches
            // options and logs the classpath.
            if (isRunning) {
                LauncherLogger.warnL("LAUNCH_MINECRAFT", "Minecraft is already running!");
                return;
            }

            // Replaced before start so a caller never receives the previous, already completed
            // future for this launch.
            processDoneFuture = new CompletableFuture<>();
            Process process = new ProcessBuilder(commands)
                    .directory(CreepyCraftFolder.getMinecraftDir().toFile())
                    .start();

            // Set only after start succeeded; if start throws, the catch below completes the new
            // future and isRunning stays false.
            isRunning = true;

            // Ожидание завершения процесса
            Thread processWaiter = new Thread(() -> {
                try {
                    process.waitFor();
                } catch (InterruptedException e) {
                    LauncherLogger.errorL("MINECRAFT_WAIT", "Interrupted while waiting for Minecraft", e);
                }
                // Cleared even after an interrupt, so a new launch is then allowed although the
                // process may still be alive.
                isRunning = false;
                processDoneFuture.complete(null);
            });
            processWaiter.start();

            // Поток для stdout
            Thread outputThread = new Thread(() -> {
                // Both output streams are read on their own threads so the child cannot stall on a
                // full pipe buffer.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        LauncherLogger.warnL("MINECRAFT_OUTPUT", line);
                    }
                } catch (IOException e) {
                    LauncherLogger.errorL("MINECRAFT_OUTPUT_IOE", "Error reading stdout", e);
                }
            });
            outputThread.start();

            // Поток для stderr
            Thread errorThread = new Thread(() -> {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        LauncherLogger.warnL("MINECRAFT_ERROR", line);
                    }
                } catch (IOException e) {
                    LauncherLogger.errorL("MINECRAFT_ERROR_IOE", "Error reading stderr", e);
                }
            });
            errorThread.start();

        } catch (IOException e) {
            LauncherLogger.errorL("LAUNCH_MINECRAFT_IOE","CANNOT START MINECRAFT!",e);
            // Completes the future replaced above, or the initial one if the failure came earlier,
            // so waiting callers are released.
            processDoneFuture.complete(null);
        }
    }

    public CompletableFuture<Void> getProcessDoneFuture() {
        return processDoneFuture;
    }
}

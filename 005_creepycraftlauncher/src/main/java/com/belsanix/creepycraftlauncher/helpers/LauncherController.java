/*
 * Turns a play request into a running game. startGame downloads all game files, reads the
 * resulting install status, checks file integrity, repairs mods when problems are found, and then
 * launches Fabric Minecraft with the player's name and launch token. A new or updated install gets
 * the full integrity check, while an install that is already current gets the quick check. An
 * error status, or any other status, returns the result without launching. The single
 * MinecraftLauncher field is shared by launchMinecraft and getProcessDoneFuture, so the process
 * future belongs to the game this controller started.
 */
package com.belsanix.creepycraftlauncher.helpers;

import com.belsanix.creepycraftlauncher.helpers.LoaderStatus.InstallStatus;
import com.belsanix.creepycraftlauncher.helpers.creepycraft.CreepyCraftFolder;
import com.belsanix.creepycraftlauncher.helpers.creepycraft.IntegrityChecker;
import com.belsanix.creepycraftlauncher.helpers.creepycraft.MinecraftLauncher;
import com.belsanix.creepycraftlauncher.helpers.data.GameHelper;
import com.belsanix.creepycraftlauncher.helpers.logger.LauncherLogger;
import com.belsanix.creepycraftlauncher.player.PlayerManager;

import java.util.concurrent.CompletableFuture;

public class LauncherController {
    private final MinecraftLauncher minecraftLauncher = new MinecraftLauncher();

    /**
     * The returned future completes with the download result after any launch. If downloading,
     * checking or repairing fails, it completes exceptionally and the game is not launched.
     */
    public CompletableFuture<GameHelper> startGame(
            String username,
            DownloadProgressListener listener, String launchToken) {

        return GameDownloader.downloadAll(listener).thenCompose(
                result -> {
                    InstallStatus status = result.getStatus();
                    IntegrityChecker checker = new IntegrityChecker();
                    LauncherLogger.infoL("LAUNCHER_CONTROLLER", "Status of downloading: " + status);

                    if (status == InstallStatus.UPDATE || status == InstallStatus.INSTALL) {
                        System.out.println("Start Update/install");
                        return checker.checkIntegrity().thenCompose(
                                problems -> {
                                    System.out.println("checkIntegrity");
                                    // Repair output is dropped so that both branches yield a Void
                                    // future, and the launch waits for the repair in either case.
                                    CompletableFuture<Void> repairFuture = problems.isEmpty() ?
                                            CompletableFuture.completedFuture(null) :
                                            checker.repairMods().thenAccept(ignored -> {});
                                    System.out.println("repairMods.thenAccept");
                                    // Launching happens inside thenApply, on the thread that
                                    // completes the check or repair, or on the calling thread if
                                    // that had already finished.
                                    return repairFuture.thenApply(
                                            ignored -> {
                                                System.out.println("repairFuture.thenApply");
                                                LauncherLogger.infoL("LAUNCHER_CONTROLLER", "Status: " + status);
                                                System.out.println("LL.i + status");
                                                launchMinecraft(result, username, launchToken);
                                                System.out.println("Execute launchMinecraft(1): " + result);
                                                return result;
                                            });
                                });
                    } else if (status == InstallStatus.ERROR) {
                        LauncherLogger.infoL("LAUNCHER_CONTROLLER", "Status: " + status);
                        return CompletableFuture.completedFuture(result);
                    } else if (status == InstallStatus.ALREADY_CURRENT) {
                        System.out.println("ALREADY_CURR");
                        // An install that is already up to date gets only the quick check before
                        // the same repair-and-launch step.
                        return checker.quickCheckIntegrity().thenCompose(problems ->
                        {
                            System.out.println("quickCheck");
                            CompletableFuture<Void> repairFuture = problems.isEmpty() ?
                                    CompletableFuture.completedFuture(null) :
                                    checker.repairMods().thenAccept(ignored-> {});
                            System.out.println("endQuickCheck");
                            return repairFuture.thenApply(
                                    ignored -> {
                                        System.out.println("ingnored-repair-future");
                                        LauncherLogger.infoL("LAUNCHER_CONTROLLER", "Status: " + status);
                                        System.out.println("ALREADY_CURR" + status);
                                        launchMinecraft(result, username, launchToken);
                                        System.out.println("Execute launchMinecraft(1): " + result);
                                        return result;
                                    });
                        });
                    } else {
                        return CompletableFuture.completedFuture(result);
                    }
                }
        );
    }

    private void launchMinecraft(GameHelper helper, String username, String launchToken) {
        System.out.println("Execute launchMinecraft");
        // Arguments saved for the active player, when PlayerManager returns any, take precedence
        // over the game's default Java arguments from GameHelper.
        String activeArgs = PlayerManager.playerArgs(CreepyCraftFolder.getMinecraftDir());

        if (activeArgs != null) {
            minecraftLauncher.launchFabricMinecraft(
                    helper.getMinecraftVersion(),
                    helper.getProfile(),
                    username,
                    activeArgs,
                    launchToken);
        } else {
            minecraftLauncher.launchFabricMinecraft(
                    helper.getMinecraftVersion(),
                    helper.getProfile(),
                    username,
                    helper.getJavaArgs(),
                    launchToken);
        }
    }
    /**
     * Delegates to the launcher used by launchMinecraft, so it must be asked of the same
     * controller that started the game.
     */
    public CompletableFuture<Void> getProcessDoneFuture() {
        return minecraftLauncher.getProcessDoneFuture();
    }

}

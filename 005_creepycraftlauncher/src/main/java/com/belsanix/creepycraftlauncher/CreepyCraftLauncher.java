/*
 * Acts as the libGDX game root. create sets up logging and skins, builds every screen once, then
 * checks a saved session and asks for a launcher update. Results from those checks arrive in
 * callbacks and become screen switches or field writes through Gdx.app.postRunnable, so they
 * happen on the render thread. The class also holds state that other code reads and writes: the
 * logged-in username, the launch token, the platform services and any non-critical pending update.
 * startUpdateProcess downloads a new jar, hands it to the updater, and then leaves the update
 * screen when the update is critical.
 */
package com.belsanix.creepycraftlauncher;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.belsanix.creepycraftlauncher.helpers.LauncherScreens;
import com.belsanix.creepycraftlauncher.helpers.SkinManager;
import com.belsanix.creepycraftlauncher.helpers.creepycraft.CreepyCraftFolder;
import com.belsanix.creepycraftlauncher.helpers.logger.LauncherLogger;
import com.belsanix.creepycraftlauncher.player.SessionManager;
import com.belsanix.creepycraftlauncher.screens.helpers.auth.AuthHelper;
import com.belsanix.creepycraftlauncher.update.UpdateInstaller;
import com.belsanix.creepycraftlauncher.update.UpdateManager;
import com.belsanix.creepycraftlauncher.update.data.UpdateData;

import java.nio.file.Path;

public class CreepyCraftLauncher extends Game {
    private AuthHelper authHelper;
    private LauncherScreens launcherScreens;
    private String currentUsername;
    private final PlatformServices platformServices;
    private String currentLaunchToken;
    private UpdateManager updateManager;
    private UpdateInstaller updateInstaller;
    private UpdateData pendingUpdate;

    public CreepyCraftLauncher(PlatformServices platformServices) {
        this.platformServices = platformServices;
    }

    @Override
    public void create() {
        LauncherLogger.init();
        SkinManager.init();

        authHelper = new AuthHelper();
        launcherScreens = new LauncherScreens(this);
        // All screens are built here once, after the logger and skin are ready, and are reused by
        // name afterwards.
        launcherScreens.register();//screen cache

        updateManager = new UpdateManager();
        updateInstaller = new UpdateInstaller();

        var data = SessionManager.loadSession(CreepyCraftFolder.getMinecraftDir());
        // A session file with a token is checked. On success the login and launch token are stored
        // and the main menu is posted; on failure the saved session is removed and the login
        // screen is posted.
        if (data != null && data.getSessionToken() != null) {
            AuthHelper.checkSession(data.getSessionToken(),
                    (success, message, login, sessionToken, launchToken) -> {
                        if (success) {
                            setCurrentUsername(login);
                            setCurrentLaunchToken(launchToken);

                            Gdx.app.postRunnable(() -> launcherScreens.switchScreen("main_menu"));
                        } else {
                            SessionManager.clearSession(CreepyCraftFolder.getMinecraftDir());
                            Gdx.app.postRunnable(() -> launcherScreens.switchScreen("login_screen"));
                        }
                    }
            );
        }
        // Runs whether or not a session was found, so login is shown first; any switch posted by
        // the check above runs in a later frame and replaces it.
        launcherScreens.switchScreen("login_screen");

        updateManager.checkForUpdate().thenAccept(updateData -> {
            if (updateData == null){
                return;
            }

            // A critical update takes over the window with the update screen and starts
            // downloading at once; other updates are only stored for later.
            if (updateData.isCritical()) {
                Gdx.app.postRunnable(() -> launcherScreens.switchScreen("launcher_update"));
                startUpdateProcess(updateData);

            } else {
                LauncherLogger.infoL("UPDATE_DEBUG", "Saving pending update: " + updateData.getVersion());
                // Storing through postRunnable makes the write on the render thread instead of the
                // thread that completed the future.
                Gdx.app.postRunnable(() -> setPendingUpdate(updateData));
            }
        });
    }

    public AuthHelper getAuthHelper() {return authHelper;}
    public String getCurrentUsername() {
        return currentUsername;
    }
    public void setCurrentUsername(String currentUsername) {
        this.currentUsername = currentUsername;
    }
    public LauncherScreens getLauncherScreens() {
        return launcherScreens;
    }
    public PlatformServices getPlatformServices() {return platformServices;}
    public String getCurrentLaunchToken() {
        return currentLaunchToken;
    }
    public void setCurrentLaunchToken(String currentLaunchToken) {
        this.currentLaunchToken = currentLaunchToken;
    }
    public UpdateData getPendingUpdate(){return pendingUpdate;}
    public void setPendingUpdate(UpdateData updateData){pendingUpdate = updateData;}

    /**
     * Downloads the new jar and hands off to the updater. Does nothing for null data or when
     * getJarPath returns null; a critical update then leaves the update screen.
     */
    public void startUpdateProcess(UpdateData updateData) {
        if (updateData == null){
            LauncherLogger.infoL("LAUNCHER_UPDATE", "No updates for launcher. Skipped.");
            return;
        }
        Path currentJar = updateInstaller.getJarPath();
        if (currentJar == null){
            LauncherLogger.infoL("LAUNCHER_UPDATE", "It's IDE, skipped.");
            leaveUpdateScreen(updateData);
            return;}
        // The version is recorded and the updater started only when the download returns a path;
        // leaveUpdateScreen runs in both cases.
        updateInstaller.downloadLauncher(updateData, currentJar).thenAccept(newJarPath -> {
            if (newJarPath != null){
                updateManager.setLauncherVersion(updateData.getVersion());
                updateInstaller.runUpdater(currentJar, newJarPath);
            }
            leaveUpdateScreen(updateData);
        });
    }

    /** A critical update that was not installed leaves the update screen for the menu, or login when no one is logged in. */
    private void leaveUpdateScreen(UpdateData updateData) {
        // The username is read when the posted runnable runs, so a login that finished in the
        // meantime sends the user to the main menu.
        if (updateData.isCritical()) Gdx.app.postRunnable(() -> launcherScreens.switchScreen(
                getCurrentUsername() != null ? "main_menu" : "login_screen"));
    }
}

/*
 * End-to-end tests of each launcher job against a local StandInServer. Each test gets a fresh
 * temporary game folder through creepycraft.dir and a freshly started server whose address is set
 * as creepycraft.baseUrl, so every https url the launcher builds is served locally. setUp sets the
 * folder property before LauncherLogger.init so that logs go to the temporary folder, and tearDown
 * stops the server after every test.
 */
package com.belsanix.creepycraftlauncher;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.belsanix.creepycraftlauncher.helpers.GameDownloader;
import com.belsanix.creepycraftlauncher.helpers.LauncherController;
import com.belsanix.creepycraftlauncher.helpers.LoaderStatus.InstallStatus;
import com.belsanix.creepycraftlauncher.helpers.creepycraft.IntegrityChecker;
import com.belsanix.creepycraftlauncher.helpers.logger.LauncherLogger;
import com.belsanix.creepycraftlauncher.player.PlayerManager;
import com.belsanix.creepycraftlauncher.player.SessionManager;
import com.belsanix.creepycraftlauncher.player.data.SessionData;
import com.belsanix.creepycraftlauncher.screens.helpers.auth.AuthData;
import com.belsanix.creepycraftlauncher.screens.helpers.auth.AuthHelper;
import com.belsanix.creepycraftlauncher.update.UpdateInstaller;
import com.belsanix.creepycraftlauncher.update.UpdateManager;
import com.belsanix.creepycraftlauncher.update.data.UpdateData;
import launcherserver.StandInServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/** Each job of the launcher through its own classes against the stand-in server on 127.0.0.1. */
class LauncherJobsTest {
    @TempDir
    Path dir;
    /**
     * Replaced inside a test when the server must report a different launcher version.
     */
    StandInServer server;

    /**
     * Port 0 lets the system pick a free port. The server is given one account, the launcher
     * version to report and the bytes it serves as a new launcher jar.
     */
    StandInServer start(String launcherVersion) throws IOException {
        StandInServer s = new StandInServer(0, "Steve:steve@example.org:creeper", launcherVersion, false, "new jar".getBytes());
        // Set on every start because the base includes the newly chosen port.
        System.setProperty("creepycraft.baseUrl", s.getBase());
        return s;
    }

    @BeforeEach
    void setUp() throws IOException {
        System.setProperty("creepycraft.dir", dir.toString());
        LauncherLogger.init();
        server = start("1.0.4");
    }

    @AfterEach
    void tearDown() {
        server.stop();
    }

    @Test
    void downloadGivesInstallThenCurrentThenUpdateAndErrorWhenOffline() throws IOException {
        // A one-element array lets the progress lambda record the last fraction it saw, and the
        // first run must end at 1.
        float[] last = {-1};
        var result = GameDownloader.downloadAll((status, fraction) -> last[0] = fraction).join();
        assertEquals(InstallStatus.INSTALL, result.getStatus());
        assertEquals(1f, last[0]);
        assertEquals("5", result.getMinecraftVersion().getAssetIndex().getId());
        assertEquals("launcherserver.game.GameMain", result.getProfile().getMainClass());
        Path lib = dir.resolve("libraries/com/mojang/brigadier/1.1.8/brigadier-1.1.8.jar");
        for (Path p : List.of(dir.resolve("versions/1.20.1/1.20.1.jar"), lib, dir.resolve("assets/indexes/5.json"),
                dir.resolve("libraries/net/fabricmc/fabric-loader/0.14.21/fabric-loader-0.14.21.jar"))) {
            assertTrue(Files.isRegularFile(p), p.toString());
        }
        // A first install must store exactly two asset objects and unpack at least one native
        // file.
        assertEquals(2, Files.list(dir.resolve("assets/objects")).count());
        assertTrue(Files.list(dir.resolve("bin/natives")).findAny().isPresent());

        // A second run with everything in place gives ALREADY_CURRENT. Deleting one library makes
        // the next run report UPDATE and restore that file.
        assertEquals(InstallStatus.ALREADY_CURRENT, GameDownloader.downloadAll((s, p) -> {}).join().getStatus());
        Files.delete(lib);
        assertEquals(InstallStatus.UPDATE, GameDownloader.downloadAll((s, p) -> {}).join().getStatus());
        assertTrue(Files.exists(lib));

        // With the server stopped, startGame must report ERROR and still complete the process-done
        // future, because no game process starts.
        server.stop();
        LauncherController offline = new LauncherController();
        assertEquals(InstallStatus.ERROR, offline.startGame("Steve", (s, p) -> {}, "T").join().getStatus());
        assertTrue(offline.getProcessDoneFuture().isDone(), "nothing runs, so the hidden window comes back");
    }

    @Test
    void integrityChecksFindAndRepairBadMods() throws IOException {
        IntegrityChecker checker = new IntegrityChecker();
        List<String> all = List.of("creepy-core.jar", "creepy-mobs.jar");
        // On an empty folder both mods are missing, so the quick check lists both and repair
        // downloads both. After that, the full hash check finds none.
        assertEquals(all, checker.quickCheckIntegrity().join());
        assertEquals(all, checker.repairMods().join());
        assertEquals(List.of(), checker.checkIntegrity().join());

        Path mod = dir.resolve("mods/creepy-mobs.jar");
        byte[] bytes = Files.readAllBytes(mod);
        // Flipping one bit keeps the file size, so only the SHA-256 check catches it. Writing a
        // shorter text changes the size, so the quick check catches that too.
        bytes[bytes.length / 2] ^= 1;
        Files.write(mod, bytes);
        assertEquals(List.of(), checker.quickCheckIntegrity().join(), "same size passes the quick check");
        assertEquals(List.of("creepy-mobs.jar"), checker.checkIntegrity().join());

        Files.writeString(mod, "broken");
        assertEquals(List.of("creepy-mobs.jar"), checker.quickCheckIntegrity().join());
        assertEquals(List.of("creepy-mobs.jar"), checker.repairMods().join());
        assertEquals(List.of(), checker.checkIntegrity().join());
    }

    @Test
    void playDownloadsRepairsPatchesOptionsAndLaunchesTheGame() throws Exception {
        // Seeds options.txt and the player's arguments so the launch can be checked for patched
        // options and for those arguments on the command line.
        Files.write(dir.resolve("options.txt"), List.of("fullscreen:true", "guiScale:2"));
        PlayerManager.savePlayerSettings("-Xmx300m -Dplayer.arg=1", dir);
        assertEquals("-Xmx300m -Dplayer.arg=1", PlayerManager.playerArgs(dir));

        LauncherController controller = new LauncherController();
        // Full play path: install, launch with token TOKEN123, then wait for the game process to
        // end.
        var result = controller.startGame("Steve", (s, p) -> {}, "TOKEN123").get(60, TimeUnit.SECONDS);
        assertEquals(InstallStatus.INSTALL, result.getStatus());
        controller.getProcessDoneFuture().get(60, TimeUnit.SECONDS);
        Thread.sleep(300); // output threads finish writing the log

        // fullscreen is forced to false, existing lines keep their order, and the window size
        // lines are appended.
        assertEquals(List.of("fullscreen:false", "guiScale:2", "overrideWidth:1280", "overrideHeight:720"),
                Files.readAllLines(dir.resolve("options.txt")));
        assertTrue(Files.exists(dir.resolve("mods/creepy-core.jar")));
        String log;
        try (Stream<Path> logs = Files.list(dir.resolve("launcher/logs"))) {
            log = Files.readString(logs.findFirst().orElseThrow());
        }
        // Classpath entries are joined with the platform path separator, ; on Windows and :
        // elsewhere.
        String sep = System.getProperty("path.separator");
        assertTrue(log.contains("Fabric classpath: " + Path.of("libraries/com/mojang/brigadier/1.1.8/brigadier-1.1.8.jar")), log);
        assertTrue(log.contains(Path.of("versions/1.20.1/1.20.1.jar") + sep + Path.of("libraries/net/fabricmc")), log);
        assertTrue(log.contains("token=TOKEN123"), log);
        // The player's arguments must come before the launch token property.
        assertTrue(log.contains("-Xmx300m -Dplayer.arg=1 -Dlauncher.token=TOKEN123"), log);
        assertTrue(log.contains("--username Steve --uuid "), log);
    }

    @Test
    void loginRefusedOrAcceptedAndSessionCheckedSavedAndCleared() throws Exception {
        // Auth callbacks are posted to Gdx.app, so a headless application must be running for them
        // to fire.
        HeadlessApplication app = new HeadlessApplication(new ApplicationAdapter() {});
        try {
            CompletableFuture<Object[]> wrong = new CompletableFuture<>();
            new AuthHelper().login(new AuthData("Steve", "nope", "steve@example.org", true,
                    (ok, msg, login, token, launch) -> wrong.complete(new Object[]{ok, token})));
            // A wrong password completes with success false.
            assertEquals(false, wrong.get(10, TimeUnit.SECONDS)[0]);

            CompletableFuture<String[]> right = new CompletableFuture<>();
            new AuthHelper().login(new AuthData("Steve", "creeper", "steve@example.org", true,
                    (ok, msg, login, token, launch) -> right.complete(ok ? new String[]{login, token, launch} : null)));
            String[] answer = right.get(10, TimeUnit.SECONDS);
            assertEquals("Steve", answer[0]);
            assertNotNull(answer[2]);

            // The token from a successful login is saved, read back and accepted by the session
            // check, while an unknown token is refused.
            SessionManager.saveSession(new SessionData("Steve", "steve@example.org", answer[1]), dir);
            String saved = SessionManager.loadSession(dir).getSessionToken();
            CompletableFuture<Boolean> check = new CompletableFuture<>();
            AuthHelper.checkSession(saved, (ok, msg, login, token, launch) -> check.complete(ok && "Steve".equals(login)));
            assertTrue(check.get(10, TimeUnit.SECONDS));
            CompletableFuture<Boolean> refused = new CompletableFuture<>();
            AuthHelper.checkSession("stale", (ok, msg, login, token, launch) -> refused.complete(ok));
            assertFalse(refused.get(10, TimeUnit.SECONDS));

            // After clearing, loadSession finds no file and returns null.
            SessionManager.clearSession(dir);
            assertNull(SessionManager.loadSession(dir));
        } finally {
            app.exit();
        }
    }

    @Test
    void updateIsOfferedOnlyForANewerLauncherAndDownloaded() throws IOException {
        UpdateManager manager = new UpdateManager();
        // With equal versions no update is offered, and the check writes the current version into
        // launcher_version.txt.
        assertNull(manager.checkForUpdate().join());
        assertEquals("1.0.4", Files.readString(dir.resolve("launcher_version.txt")));

        server.stop();
        // Restarts the server so that it reports 1.0.10, which must count as newer than 1.0.4;
        // plain string order would rank it lower.
        server = start("1.0.10");
        UpdateData data = manager.checkForUpdate().join();
        assertEquals("1.0.10", data.getVersion());
        Path newJar = new UpdateInstaller().downloadLauncher(data, dir.resolve("launcher.jar")).join();
        // The downloaded jar must hold the bytes the server was started with.
        assertEquals("new jar", Files.readString(newJar));
        // Once the stored version matches the offered one, no update is offered.
        manager.setLauncherVersion(data.getVersion());
        assertNull(manager.checkForUpdate().join());
    }

    /** A file named "launcher" keeps init() from creating the logs folder: the launcher still starts and logs. */
    @Test
    void logsWithoutALogFileWhenTheLogsFolderCannotBeCreated() throws Exception {
        // A regular file named launcher sits where the launcher folder would go, so the logs
        // folder below it cannot be created.
        Path blocked = Files.createDirectory(dir.resolve("blocked"));
        Files.createFile(blocked.resolve("launcher"));
        System.setProperty("creepycraft.dir", blocked.toString());
        // logFile is cleared through reflection so that init behaves as it does on a first start.
        Field logFile = LauncherLogger.class.getDeclaredField("logFile");
        logFile.setAccessible(true);
        logFile.set(null, null); // as on a fresh start, before any log file was made
        assertDoesNotThrow(LauncherLogger::init);
        assertDoesNotThrow(() -> LauncherLogger.errorL("TEST", "still logged", null));
    }
}

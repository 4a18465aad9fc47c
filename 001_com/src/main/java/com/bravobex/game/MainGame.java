/*
 * Runs the application lifecycle and holds state that the rest of the program reads through static
 * fields. create() first closes the previous instance's connection and server, then loads fonts,
 * audio and settings and lays the pending overrides over the loaded settings. It then opens
 * MissingAssetsScreen, MainMenu or LoadingScreen. Each render() frame optionally throttles on
 * mobile, copies account data from accountClient into the tables and settings, and sends back any
 * settings that changed. It then draws the current screen, warms match sounds on mobile menus and
 * shows friend notices. Menu music cycles through a fixed track list until stopMusic or dispose.
 */
package com.bravobex.game;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.bravobex.game.data.SoundPlayer;
import com.bravobex.game.core.AssetCheck;
import com.bravobex.game.core.AudioSystem;
import com.bravobex.game.data.LevelTable;
import com.bravobex.game.core.MusicSource;
import com.bravobex.game.core.Prefs;
import com.bravobex.game.core.ShopTable;
import com.bravobex.game.assets.AssetLoader;
import com.bravobex.game.resources.Fonts;
import com.bravobex.game.resources.ResourceInit;
import com.bravobex.game.menu.GameScreen;
import com.bravobex.game.menu.LoadingScreen;
import com.bravobex.game.menu.MainMenu;
import com.bravobex.game.menu.MatchLoadingScreen;
import com.bravobex.game.menu.MenuScreen;
import com.bravobex.game.menu.MissingAssetsScreen;
import com.bravobex.game.menu.WeaponSceneRenderer;
import com.bravobex.game.net.AccountClient;
import com.bravobex.game.net.AccountNetwork;
import com.bravobex.game.net.GameServer;
import com.bravobex.game.ui.TouchControls;
import com.bravobex.game.ui.NotificationPanel;
import com.bravobex.game.ui.SkinFactory;
import com.bravobex.game.ui.widget.Localizer;
import com.bravobex.game.ui.widget.UiContext;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * Classe principal que gerencia o ciclo do aplicativo, sistemas essenciais como áudio, rede e
 * interfaces de usuário.
 *
 * Garante a interação entre menus, configurações e o jogo, enquanto controla recursos compartilhados
 * como música e visual.
 */
public class MainGame extends Game {
    /**
     * Passes the country part of the JVM default locale through AccountNetwork.country, so the
     * result is whatever that method maps it to.
     */
    public static String countryCode() {
        return AccountNetwork.country(java.util.Locale.getDefault().getCountry());
    }

    public static boolean online;

    public static boolean hosting;

    public static int openDialogs;
    public static boolean paused;
    public static String sessionCode;
    /**
     * The value -1 means no requested value, the same convention the other numeric pending fields
     * use.
     */
    public static int pendingWidth = -1;

    public static int pendingHeight = -1;

    public static String pendingRoom;
    public static String pendingServer;
    public static String pendingLocale;
    public static Consumer<Pixmap[]> iconConsumer;

    public static Runnable onReady;

    /**
     * create() copies this only when it is 0 or more, so -1 keeps the quality loaded from
     * GameSettings.
     */
    public static int pendingQuality = -1;

    /**
     * This and pendingScale are applied only when greater than zero, so -1 or 0 leaves the saved
     * value in place.
     */
    public static float pendingSpeed = -1f;

    public static float pendingScale = -1f;

    /**
     * A comma list of room index, server index and flag. For example, "2, 1, 1" sets roomIndex 2,
     * serverIndex 1 and enabled true. A non-integer part makes Integer.parseInt throw inside
     * create().
     */
    public static String pendingSettings;

    /**
     * Any value other than "en", compared without case, is stored as "pt".
     */
    public static String pendingLanguage;

    public static boolean debugEnabled;

    public static String startScreen;

    public static float[] frameTimes;
    public static String loginUser;
    public static String loginToken;
    public static String debugAction;

    public static float cameraSensitivity = 2.5f;

    /** Demo runs: where a finished screen is saved as a PNG before the game closes (null = no demo). */
    public static String screenshotPath;

    /** Debug runs of the match: the weapon held, the spawn (x, y, z, yaw, pitch) and an fps log every 5 s. */
    public static String debugWeapon;
    public static float[] debugSpawn;
    public static boolean bench;

    /** A scripted run (a debug action or a screenshot) leaves the player's saved stats alone. */
    public static boolean isTestRun() {
        return debugAction != null || screenshotPath != null;
    }

    /** Desktops load every sound with the match; phones load each on first use. */
    public static boolean shouldPreloadSounds() {
        return !isMobile();
    }

    /** Demo runs: seconds the lobby waits before it counts as finished. */
    public static float demoDelay = 3f;

    public static boolean fullscreen;

    public static int mobileFlag() {
        if (isMobile()) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Returns false until Gdx.app exists, so static callers can run before the backend starts. It
     * returns true only on Android or iOS.
     */
    public static boolean isMobile() {
        if (Gdx.app == null) {
            return false;
        } else if (Gdx.app.getType() != Application.ApplicationType.Android) {
            return Gdx.app.getType() == Application.ApplicationType.iOS;
        } else {
            return true;
        }
    }

    /**
     * openDialogs counts only when every session and login field is clear and neither online nor
     * hosting is set.
     */
    public static boolean hasPendingState() {
        if (online
            || hosting
            || pendingRoom != null
            || pendingServer != null
            || loginUser != null
            || loginToken != null
            || debugAction != null) {
            return true;
        } else {
            return openDialogs > 0;
        }
    }

    /**
     * applyFpsLimit reads this once into a local, so a concurrent change to null between the check
     * and the call cannot reach accept.
     */
    public static volatile java.util.function.IntConsumer fpsLimiter;

    public static void applyFpsLimit() {
        IntConsumer limiter = fpsLimiter;
        if (limiter != null && isMobile()) {
            limiter.accept(GameSettings.fpsLimit);
        }
    }

    public UiContext stage;
    public Skin skin;
    public SoundPlayer soundPlayer;

    /**
     * A separate player from soundPlayer, created on the first getSoundPlayer call. render() uses
     * it to preload match sounds, and dispose() frees both players.
     */
    private SoundPlayer soundPlayerLazy;

    public SoundPlayer getSoundPlayer() {
        if (soundPlayerLazy == null) {
            soundPlayerLazy = new SoundPlayer();
        }
        return soundPlayerLazy;
    }

    /**
     * The value 0 means no frame has been timed yet, so the first throttled frame never sleeps.
     */
    private long lastFrameTime;

    /**
     * Set once, on the first frame where the menu preload check runs. The log line measures
     * elapsed time from this point.
     */
    private long loadStartTime;
    public static boolean started;

    public GameServer server;

    public AccountClient accountClient;

    public final NotificationPanel notifications = new NotificationPanel();

    /**
     * The settings state last sent or accepted from the server. Null never equals a current state,
     * so the next logged-in frame sends a sync.
     */
    private String lastSyncedState;

    private static final String[] menuTracks = {
            "MenuTrackMachinesOfWar.wav",
            "MenuTrackConvergeceOriginalMix.wav",
            "MenuTrackProgenitorOriginalMix.wav"};

    private Music music;
    /**
     * Grows by one per finished track and is taken modulo the list length. For example, 4 selects
     * menuTracks[1].
     */
    private int trackIndex;

    /**
     * Inicializa o aplicativo configurando o locale, carregando ícones, preferências e verificando
     * arquivos de recursos necessários antes de exibir a tela inicial.
     */
    @Override
    public void create() {
        // create() can run again on a new MainGame. The older instance's account connection and
        // server are closed before this one replaces it.
        if (instance != null && instance != this) {
            instance.releasePreviousInstance();
        }
        instance = this;
        WeaponSceneRenderer.initAssets();
        MenuScreen.clearIconCache();
        Fonts.load();
        ResourceInit.setup();
        AudioSystem.init();
        if (pendingLocale != null) {
            Prefs.applyLocale(pendingLocale);
        }
        loadIcons();
        if (onReady != null) {
            onReady.run();
        }
        // Settings are loaded before the pending overrides below, so command values win over
        // stored ones. applyFpsLimit uses the freshly loaded fpsLimit.
        GameSettings.load();
        applyFpsLimit();
        if (pendingQuality >= 0) {
            GameSettings.quality = pendingQuality;
        }
        if (pendingSpeed > 0f) {
            GameSettings.speed = pendingSpeed;
        }
        if (pendingScale > 0f) {
            GameSettings.uiScale = pendingScale;
        }
        if (pendingSettings != null) {
            String[] parts = pendingSettings.split(",");
            GameSettings.roomIndex = Integer.parseInt(parts[0].trim());
            if (parts.length > 1) {
                GameSettings.serverIndex = Integer.parseInt(parts[1].trim());
            }
            if (parts.length > 2) {
                GameSettings.enabled = parts[2].trim().equals("1");
            }
        }
        if (isMobile()) {
            TouchControls.isTouch = true;
        }
        // The early return happens before stage, skin, soundPlayer and accountClient are built, so
        // they stay null. render() and dispose() check each of them for null.
        if (!AssetCheck.isComplete()) {
            setScreen(new MissingAssetsScreen());
            return;
        }
        if (pendingLanguage != null) {
            GameSettings.language = pendingLanguage.equalsIgnoreCase("en") ? "en" : "pt";
        }
        Localizer.load(GameSettings.language);
        stage = new UiContext();
        skin = SkinFactory.createSkin();
        soundPlayer = new SoundPlayer();
        if (isMobile()) {
            SoundPlayer.maxVoices = 6;
            SoundPlayer.cacheSize = 24;
        }
        soundPlayer.volume = GameSettings.sfxVolume;
        accountClient = new AccountClient();
        accountClient.login(loginUser, loginToken);
        // A loginUser of "splash" always leads to LoadingScreen. Otherwise being online, a pending
        // room or any login user goes straight to MainMenu.
        boolean autoConnected = !"splash".equals(loginUser) && (online || pendingRoom != null || loginUser != null);
        setScreen(autoConnected ? new MainMenu(this) : new LoadingScreen(this));
    }

    /**
     * Returns early while a track is playing. A missing file leaves music null without error. The
     * completion listener advances trackIndex and posts playMenuMusic back to the render thread.
     * By then the track has stopped playing, so the next one starts.
     */
    public void playMenuMusic() {
        if (music != null && music.isPlaying()) {
            return;
        }
        stopMusic();
        com.badlogic.gdx.files.FileHandle file
                = Gdx.files.internal("gwm/Music/"
                + menuTracks[trackIndex % menuTracks.length]);
        if (!file.exists()) {
            return;
        }
        music = Gdx.audio.newMusic(MusicSource.open(file, true));
        music.setVolume(GameSettings.musicVolume);
        music.setOnCompletionListener(done -> {
            trackIndex++;
            Gdx.app.postRunnable(this::playMenuMusic);
        });
        music.play();
    }

    public void stopMusic() {
        if (music != null) {
            music.stop();
            music.dispose();
            music = null;
        }
    }

    /**
     * The volume is stored even when no music exists, so the next track opened by playMenuMusic
     * starts at it.
     */
    public void setMusicVolume(float volume) {
        GameSettings.musicVolume = volume;
        if (music != null) {
            music.setVolume(volume);
        }
    }

    /**
     * Records the new screen's class name for DebugInfo, with a host suffix while a server object
     * exists.
     */
    @Override
    public void setScreen(Screen screen) {
        DebugInfo.screenLabel = (screen == null ? "-" : screen.getClass().getSimpleName())
                + (server != null ? " (anfitriao da sala)" : "");
        super.setScreen(screen);
    }

    /**
     * Game.setScreen only hides the old screen, so it is disposed here first. showSection runs
     * after setScreen, so the menu's show() has already run.
     */
    public void goToScreen(String section) {
        stopServer();
        if (screen != null) {
            screen.dispose();
        }
        MainMenu menu = new MainMenu(this);
        setScreen(menu);
        if (section != null) {
            menu.showSection(section);
        }
    }

    /** Back to the main menu, telling the player why (null: no message). */
    public void returnToMenu(String reason) {
        goToScreen(null);
        if (reason != null && screen instanceof MenuScreen) {
            ((MenuScreen) screen).showMessage(reason);
        }
    }

    /** On mobile the match sounds are queued while the menus run; render loads a little each frame. */
    public void startLoading() {
        if (isMobile()) {
            for (String id : getSoundPlayer().ids()) {
                getSoundPlayer().preload(id);
            }
        }
    }

    public void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    @Override
    public void resume() {
        AudioSystem.resume();
        super.resume();
    }

    @Override
    public void render() {
        // Example: with fpsLimit 60, frameNanos is 16,666,666. The wait keeps a 1,000,000 ns
        // margin before the target time. It sleeps only when a previous frame exists and the wait
        // lies between 0 and one full frame.
        if (isMobile() && GameSettings.fpsLimit < 120) {
            long frameNanos = 1_000_000_000L / GameSettings.fpsLimit;
            long now = System.nanoTime();
            long wait = (lastFrameTime + frameNanos) - now - 1_000_000L;
            if (lastFrameTime != 0 && wait > 0 && wait < frameNanos) {
                try {
                    // Sleep takes milliseconds plus a nanosecond remainder. After an interruption
                    // the interrupted flag is set again, so the signal is not lost.
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
            }
            lastFrameTime = System.nanoTime();
        }
        MouseDelta.update();
        // The take methods hand over whatever the client has received since the last frame, and
        // this runs every frame. After a fresh login, lastSyncedState becomes the applied state.
        // If the profile was not applied it becomes null, which forces the local state to be sent.
        if (accountClient != null) {
            LevelTable.apply(accountClient.takeLevels());
            ShopTable.apply(accountClient.takeShop());
            AccountNetwork.Profile profile = accountClient.takeProfile();
            if (profile != null) {
                boolean fresh = accountClient.takeLogin();
                boolean applied = GameSettings.applyProfile(profile, fresh);
                if (fresh) {
                    lastSyncedState = applied ? GameSettings.currentState() : null;
                }
            }
            GameSettings.save();
            // Sends only when the state string differs from the last one synced, so an unchanged
            // state produces no message.
            if (accountClient.loggedIn()
                    && !GameSettings.currentState().equals(lastSyncedState)) {
                lastSyncedState = GameSettings.currentState();
                accountClient.send(GameSettings.buildSyncMessage());
            }
        }
        super.render();
        // Runs on mobile outside match screens while match sounds are loading. Each such frame
        // waitUntilReady is called with 4_000_000, and the load time is logged when it reports ready.
        if (isMobile() && !(screen instanceof GameScreen)
                && !(screen instanceof MatchLoadingScreen)
                && (soundPlayerLazy != null && soundPlayerLazy.isLoading())) {
            if (loadStartTime == 0) {
                loadStartTime = System.nanoTime();
            }
            if (getSoundPlayer().waitUntilReady(4_000_000L)) {
                Gdx.app.log("CARREGAMENTO", "sons da partida prontos no menu em "
                        + ((System.nanoTime() - loadStartTime) / 1_000_000L) + " ms");
            }
        }
        // Drains every queued friend notice and plays a confirm sound for each. It then advances
        // the panel by this frame's delta.
        if (accountClient != null && stage != null) {
            AccountNetwork.FriendNotice notice;
            while ((notice = accountClient.pollNotice()) != null) {
                notifications.add(notice);
                if (soundPlayer != null) {
                    soundPlayer.playSound("sfx_menu_confirm");
                }
            }
            notifications.update(stage, Gdx.graphics.getDeltaTime());
        }
        if (soundPlayer != null) {
            soundPlayer.update();
        }
    }

    /**
     * Icons are tried from the largest size down and missing files are skipped. The pixmaps are
     * disposed right after accept returns, so the consumer must copy any pixel data it keeps.
     */
    private static void loadIcons() {
        if (iconConsumer == null) {
            return;
        }
        int[] sizes = new int[]{128, 64, 32, 16};
        com.badlogic.gdx.utils.Array<Pixmap> loaded = new com.badlogic.gdx.utils.Array<>();
        for (int size : sizes) {
            com.badlogic.gdx.files.FileHandle file
                    = Gdx.files.internal("gwm/Icon/icon" + size + ".png");
            if (file.exists()) {
                loaded.add(new Pixmap(file));
            }
        }
        if (loaded.isEmpty()) {
            return;
        }
        iconConsumer.accept(loaded.toArray(Pixmap.class));
        for (Pixmap pixmap : loaded) {
            pixmap.dispose();
        }
    }

    /**
     * The most recently created MainGame. create() compares it with this to find an older instance
     * still holding resources.
     */
    private static MainGame instance;

    /**
     * A RuntimeException here is logged and swallowed, so the new instance's create() continues.
     */
    private void releasePreviousInstance() {
        try {
            if (accountClient != null) {
                accountClient.close();
            }
            stopServer();
        } catch (RuntimeException ignored) {
            Gdx.app.error("MainGame", "liberando a instancia anterior", ignored);
        }
    }

    /**
     * Preferences are flushed first, before anything else is released. The stage is disposed last,
     * after the screen, skin, sound players and loaded assets.
     */
    @Override
    public void dispose() {
        Prefs.flush();
        if (accountClient != null) {
            accountClient.close();
        }
        stopServer();
        stopMusic();
        if (screen != null) {
            screen.dispose();
        }
        if (skin != null) {
            skin.dispose();
        }
        if (soundPlayer != null) {
            soundPlayer.dispose();
        }
        if (soundPlayerLazy != null) {
            soundPlayerLazy.dispose();
        }
        AssetLoader.disposeAll();
        if (stage != null) {
            stage.dispose();
        }
    }
}

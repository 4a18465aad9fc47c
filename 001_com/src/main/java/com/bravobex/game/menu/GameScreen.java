/*
 * Runs one online match on the client. Each update drains the session's messages into local and
 * remote player state, then reads input and moves the local player. It drives weapons, grenades,
 * melee, zoom and aim assist, and sends position updates to the server over UDP at a fixed rate.
 * Shots and melee hits are tested locally by raycast and sent as claims, while health, kills,
 * spawns and picks come back as messages that override local values. Weapons live in a five-entry
 * slot array indexed by activeSlot, and previousSlot records the weapon to return to after a
 * grenade or the bomb. A MatchEnd message starts a chain of timers that shows the winner, boxes
 * and results, then switches to ResultScreen and disposes this screen.
 */
package com.bravobex.game.menu;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.IntSet;
import com.badlogic.gdx.utils.ScreenUtils;
import com.badlogic.gdx.utils.Timer;
import com.bravobex.game.GameSettings;
import com.bravobex.game.KeyBindings;
import com.bravobex.game.MainGame;
import com.bravobex.game.MouseDelta;
import com.bravobex.game.data.SoundPlayer;
import com.bravobex.game.data.CharacterDef;
import com.bravobex.game.data.GearItem;
import com.bravobex.game.data.MapData;
import com.bravobex.game.data.Rarity;
import com.bravobex.game.data.Weapon;
import com.bravobex.game.entity.Player;
import com.bravobex.game.entity.PlayerEntity;
import com.bravobex.game.net.AccountNetwork;
import com.bravobex.game.net.GameClient;
import com.bravobex.game.net.GameServer;
import com.bravobex.game.net.Network;
import com.bravobex.game.net.Session;
import com.bravobex.game.ui.TouchControls;
import com.bravobex.game.ui.Language;
import com.bravobex.game.ui.TextFormatter;
import com.bravobex.game.ui.widget.BaseScreen;
import com.bravobex.game.ui.widget.Localizer;
import com.bravobex.game.ui.widget.Template;
import com.bravobex.game.ui.widget.TextField;
import com.bravobex.game.ui.widget.UiContext;
import com.bravobex.game.ui.widget.Widget;
import com.bravobex.game.weapon.AmmoTracker;
import com.bravobex.game.weapon.WeaponView;
import com.bravobex.game.world.BulletHoles;
import com.bravobex.game.world.Effects;
import com.bravobex.game.world.ShotEffects;
import com.bravobex.game.world.Footsteps;
import com.bravobex.game.world.GrenadeSystem;
import com.bravobex.game.world.ModelTint;
import com.bravobex.game.world.MuzzleFlash;
import com.bravobex.game.world.ScreenFx;
import com.bravobex.game.world.TrailRenderer;
import com.bravobex.game.world.WeaponDrops;
import com.bravobex.game.world.World;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.IntFunction;
import java.util.function.Supplier;

/**
 * Partida online: manda a posicao do jogador por UDP, recebe a dos outros pelos
 * snapshots, mostra o HUD e, ao fim, vai para a tela de resultados.
 */
public class GameScreen extends BaseScreen {

    /**
     * Length given to every shot raycast, both for local pellets in fireWeapon and for replaying
     * other players' shots in handleShotFired. A player only counts as hit when the ray meets them
     * closer than the wall distance this raycast returns.
     */
    private static final float MAX_SHOT_RANGE = 300f;
    /**
     * 1/30 s between position sends, so at most 30 updates per second. Ping refresh is counted in
     * these intervals too: every send adds this value to pingTimer, so the ping is refreshed about
     * every 61 sends.
     */
    private static final float SEND_INTERVAL = 1f / 30f;
    /**
     * Interval for the late-join debug log in update; the timer resets to zero each time it passes
     * this value.
     */
    private static final float HALF_SECOND = 0.5f;
    /**
     * ROUND_DELAY is how long a player who joined mid-round waits before spectating starts.
     * MATCH_END_DELAY runs from the winner banner to the results panel. ROUND_SHOW_TIME is added
     * after the box animation length when that animation stretches the results timer.
     */
    private static final float ROUND_DELAY = 1.5f, ROUND_WAIT = 30f, MATCH_END_DELAY = 3.5f, ROUND_SHOW_TIME = 3f;

    /**
     * Single channel to the match: poll() yields queued incoming messages for
     * processNetworkMessages, and send() carries every outgoing request.
     */
    private final Session session;
    private final Network.MatchStart matchStart;
    /**
     * Cached once from the session and compared against every id in incoming messages to tell our
     * own events from other players' events.
     */
    private final int myId;

    private final PerspectiveCamera camera;
    private final World world;
    /**
     * Local player body: its position, yaw and pitch drive the camera, and its health, armor and
     * alive flag are overwritten by server messages.
     */
    private final PlayerEntity player;
    /**
     * First-person weapon view. Besides drawing, it reports reload time, throw and melee
     * durations, fire recovery and the muzzle position that the weapon logic reads back.
     */
    private final WeaponView weaponRenderer;
    private final SoundPlayer soundPlayer;
    private final Footsteps footsteps = new Footsteps();

    private final InGameHud hud;
    /**
     * Both fields are created only in round-based modes and stay null otherwise, so every use
     * below checks for null first.
     */
    private BombHud bombHud;
    private SpectatorCamera spectatorCamera;

    private final ShotEffects shotEffects;
    /**
     * Gear bonuses read once for the whole match. damageBonus goes on every AmmoTracker,
     * healthBonus into maxHealth, and speedBonus into player.speedScale.
     */
    private final GearItem.GearStats gearStats = GameSettings.gearStats();
    /** Estrelas apanhadas nesta partida. */
    private int starCount;
    private MedalDecalRenderer medalRenderer;
    private final ScreenFx screenFx = new ScreenFx();
    private final BulletHoles bulletHoles;
    private final TrailRenderer trails = new TrailRenderer();
    private final MuzzleFlash tracers = new MuzzleFlash();

    // Vetores reusados para os tracers dos outros jogadores.
    private final Vector3 tmpFrom = new Vector3();
    private final Vector3 tmpTo = new Vector3();
    private final Vector3 tmpDir = new Vector3();

    /**
     * Other players keyed by id. addRemotePlayer never stores myId, so loops over this map never
     * meet the local player.
     */
    private final IntMap<Player> remotePlayers = new IntMap<>();

    // slots: [0] primaria, [1] secundaria, [2] faca, [3] granada, [4] bomba.
    private final AmmoTracker[] weaponSlots = new AmmoTracker[5];
    private static final int BOMB_SLOT = 4;
    private Weapon defaultWeapon;
    private boolean loadoutChanged;   // trocou de bolsa morto: aplica no proximo nascimento
    private boolean respawnHintShown; // dica de escolha de bolsa ja mostrada

    private WeaponDrops weaponDrops;
    /**
     * Counts down every frame. pickUpWeapon sets it to 0.5 s so repeated presses don't flood the
     * server, and a confirmed pick clears it.
     */
    private float pickupCooldown;

    private final Effects fragEffects = new Effects();
    private GrenadeSystem grenadeSystem;
    /**
     * Index into weaponSlots of the weapon in hand; 3 means holding a grenade and 4 means holding
     * the bomb.
     */
    private int activeSlot;

    private Widget pauseMenu;
    private Widget scoreBoard;
    private Widget chatPanel;
    private TextField chatField;
    private boolean chatClosed;    // evita reabrir o chat no mesmo quadro em que fechou

    private final TouchControls inputProcessor;
    private boolean hasSpawned;
    private boolean matchOver;
    private boolean hasRenderedFirstFrame;

    // Ignora snapshots antigos (reordenados).
    private int lastTick = Integer.MIN_VALUE;
    /**
     * Tick of our most recent PlayerSpawn. Snapshots at or before it can't change our health or
     * alive state. It stays MIN_VALUE until the first spawn, which the late-join spectator check
     * relies on.
     */
    private int spawnTick = Integer.MIN_VALUE;
    /** Tempo desde o ultimo snapshot recebido. */
    private float tcpIdleTime;
    private static final float TCP_FALLBACK_DELAY = 2f;
    /**
     * Counts up after load while we haven't spawned in a round mode; once past ROUND_DELAY it is
     * set to -1 so spectating starts only once.
     */
    private float respawnWaitTimer;

    /**
     * Copied from each accepted snapshot; they feed the regen and shield tints in
     * updateHealthAndStamina and block kit use while regen runs.
     */
    private boolean regenActive, shielded;
    /**
     * healthKitPending is true while the account hasn't answered a kit request. kitUsed allows one
     * kit per life and is reset on spawn. hitFlashOn records that a tint was applied last frame,
     * so one more call can clear it.
     */
    private boolean healthKitPending, hitFlashOn, kitUsed;
    private final ModelTint.Pulse shieldPulse = new ModelTint.Pulse();
    /** Segundos desde que o kit foi pedido; destrava o pedido se a conta nao responder. */
    private float kitTimer;
    private final ModelTint.Ramp regenRamp = new ModelTint.Ramp();

    /**
     * updateSendTimer paces UDP sends, pingTimer paces ping refresh, and screenshotTimer is the
     * debug clock that dispatchDebugAction compares against.
     */
    private float updateSendTimer, pingTimer, screenshotTimer;
    private float matchEndTimer;
    /**
     * Pre-incremented before each send, so the first update carries seq 1.
     */
    private int updateSeq;

    // Carregamento da partida: tempo por etapa.
    private long loadStartNanos, firstLoadNanos;

    private static GameScreen unusedInstance;

    // Por jogador: {espera ate o proximo som de acerto, atraso do grito de dor}.
    private final IntMap<float[]> hitFlashTimers = new IntMap<>();
    /**
     * Winner code from MatchEnd, kept for the delayed banner and sounds; the encoding is described
     * on isWinner.
     */
    private int winner;
    private boolean announcing;

    /**
     * End-of-match timers. A value of -1 means idle; each one counts down only while it is >= 0
     * and acts once, on the frame it drops below zero.
     */
    private float resultDelay = -1, matchResultTimer = -1, matchCloseTimer = -1;
    private float scoreRefreshTimer;
    /**
     * leaveRequested stops updateMatchEnd from running again after the screen switch.
     * continueRequested ends the match screen early. continueArmed is set by a debug action.
     * boxesReady marks box results still waiting to be shown.
     */
    private boolean leaveRequested, continueRequested, continueArmed, boxesReady;

    private static final int GREEN_UNUSED = 10;
    private static final float AIM_BLEND_MAX = 0.35f;
    /**
     * Inner aim zone as a fraction of screen size, measured from the center on each side. On a
     * 1280x720 screen that is 40 px horizontally and 30 px vertically.
     */
    private static final float AIM_ZONE_X = 0.03125f, AIM_ZONE_Y = 0.041666668f;
    private static final float AIM_SNAP_DISTANCE = 8f;
    /**
     * Largest yaw or pitch step per millisecond of frame time. NEAR and FAR bound the pull on a
     * target inside the inner zone, and FAR down to MIN bound it in the outer band.
     */
    private static final float AIM_SPEED_NEAR = 0.03f, AIM_SPEED_FAR = 0.015f, AIM_SPEED_FAR_ALT = 0.015f, AIM_SPEED_MIN = 0.005f;

    /**
     * Scratch vectors reused every frame. targetPoint is overwritten with screen coordinates by
     * camera.project, so it can't be read as a world point after that call.
     */
    private final Vector3 aimPoint = new Vector3(), targetPoint = new Vector3();
    /**
     * Set once the yaw settles inside the dead zone. While set and the target stays in the inner
     * zone, aimAt snaps yaw straight to the target; manual look or losing the target clears it.
     */
    private boolean aimLocked;
    /**
     * Tracker whose fire press is pending in hold-to-fire mode; the shot goes off on release, and
     * the pending press is dropped if the slot changes or starts reloading.
     */
    private AmmoTracker fireHoldSlot;
    private float fireHoldTime;
    private boolean zoomFromHold;
    /**
     * Zoom state: zoomActive is true while zoom is engaged, zoomStage indexes the weapon's
     * zoomFovs, and zoomDelay delays the zoom taking effect after a shot.
     */
    private boolean zoomActive;
    private int zoomStage;
    private float zoomDelay;

    /**
     * Below zero means no FOV has been applied yet; the first updateFov snaps straight to the
     * target instead of easing from -1.
     */
    private float currentFov = -1f;
    private float latejoinLogTimer;
    /**
     * First team spawn point, copied once before our first spawn and cleared afterwards.
     */
    private Vector3 spawnPoint;
    private static final float MELEE_WINDUP = 0.3f;
    /**
     * Grenade throw state. grenadeHeld covers the whole throw animation, grenadeReleased marks
     * that the grenade left the hand, and grenadeQueued means we return to previousSlot
     * afterwards.
     */
    private boolean grenadeHeld, grenadeReleased, grenadeQueued;
    private float grenadeHoldTime, grenadeHoldMax;
    /**
     * Last ordinary weapon slot (0 to 2). switchWeapon never stores 3 or 4 here, so throws and
     * bomb drops can return to it.
     */
    private int previousSlot;

    /**
     * Callbacks from grenadeSystem.update. An owner id of -1 only comes from the debug thrower,
     * which logs and explodes locally without telling the server; any other owner sends a
     * GrenadeExplode with the point.
     */
    private final GrenadeSystem.Listener grenadeListener = new GrenadeSystem.Listener() {
        @Override
        public void onExplode(GrenadeSystem.Grenade grenade, Vector3 point) {
            if (grenade.ownerId == -1) {
                Gdx.app.log("GRANADA", "explodiu em " + point);
                explodeGrenade(point);
                return;
            }
            Network.GrenadeExplode explode = new Network.GrenadeExplode();
            explode.x = point.x;
            explode.y = point.y;
            explode.z = point.z;
            session.send(explode);
            explodeGrenade(point);
        }

        @Override
        public void onBounce(GrenadeSystem.Grenade grenade, Vector3 point) {
            if (grenade.ownerId == -1) Gdx.app.log("GRANADA", "bateu em " + point);
            playSoundAtPosition("sfx_grenade_bounce", point, 0.8f);
        }
    };
    private static final float GRENADE_BOUNCE = 1.6f;
    private static final float GRENADE_FUSE = 50f;

    private boolean punchActive;
    private boolean heavyAttack;
    /**
     * Melee phase counter from 0 to 2. Hit testing runs only while it is 1, and a new swing resets
     * it to 0.
     */
    private int hitCount;           // fase do combo corpo a corpo
    /**
     * Set to 0.5 s by startMelee and counted down in updateMeleeAttack; the punch sound plays
     * on the frame it drops below zero, then it stays negative until the next swing.
     */
    private float punchDelay = -1f; // atraso ate o som do soco
    // Alvos ja atingidos no golpe atual.
    private final IntSet meleeHitIds = new IntSet();
    private Widget messageBox;

    private static final GlyphLayout glyphLayout = new GlyphLayout();
    /**
     * Scoreboard layout in UI units. Header height plus padding is subtracted from the board
     * height before it is split among rows when there are many players.
     */
    private static final float SCORE_NAME_WIDTH = 225f, SCORE_ROW_HEIGHT = 30f, SCORE_HEADER_HEIGHT = 65f, SCORE_PADDING = 8f, SCORE_VIP_WIDTH = 26f, SCORE_MIN_ROW = 20f;
    private boolean quitRequested;
    private boolean scoreboardCursorMode;
    private Widget scoreMenu;
    private final Array<Object[]> scoreboardRows = new Array<>(); // {linha, PlayerInfo}
    /**
     * One flag per touch pointer 0 to 9. A row reacts only on the frame a finger goes down, not on
     * every frame it stays down.
     */
    private final boolean[] touchHeld = new boolean[10];
    /**
     * Floating player menu: the box is 220 wide and 30 + 38 per option high, so two options give a
     * 106-unit box.
     */
    private static final float MENU_WIDTH = 220f, MENU_ROW_BASE = 30f, MENU_ROW_HEIGHT = 38f;

    /**
     * Profile popup wired to this screen's UI, game, panel builder, dismiss animation and sound
     * player. It is ticked at the top of update and blocks other menu input while open.
     */
    private final UserInfoPopup profilePopup = new UserInfoPopup(new UserInfoPopup.UserInfoHost() {
        @Override
        public UiContext getStage() { return ui; }

        @Override
        public MainGame getGame() { return game; }

        @Override
        public Widget loadActor(String... names) { return loadWidget(names); }

        @Override
        public void openPopup(Widget popup, Runnable after) { dismiss(popup, after); }

        @Override
        public boolean isShowing(Widget popup) { return GameScreen.this.isShowing(popup); }

        @Override
        public void playSound(String sound) { GameScreen.this.playSound(sound); }
    }, true);

    // Benchmark: media de fps e piores quadros a cada 5 s.
    private float benchTime, benchWorstFrame;
    private int benchFrames, benchSlowFrames;
    /**
     * Debug scope loop state. scopeElapsed starts at 99 so early frames aren't reported as if a
     * toggle had just happened.
     */
    private long lastScopeTime;
    private float grenadeDropTimer;
    private float scopeDelay;
    private float scopeElapsed = 99f;
    private int scopeCount;
    /**
     * Debug bomb action waiting for the bomb slot to appear; updateBombState consumes it.
     */
    private String pendingBombAction;

    public GameScreen(MainGame game, Session session, Network.MatchStart start) {
        super(game);
        this.session = session;
        this.matchStart = start;
        this.myId = session.myId;
        // Drops box results left from an earlier match on both the session and the account, so
        // applyMatchBoxes only sees boxes that arrive for this match.
        session.boxes = null;
        if (game.accountClient != null) game.accountClient.takeMatchBoxes(); // descarta caixas pendentes
        // Start of the load clock; logLoadStep measures each step from here and moves it forward.
        loadStartNanos = System.nanoTime();

        camera = new PerspectiveCamera(GameSettings.fieldOfView, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        // Near plane 0.05 keeps close walls from clipping; far plane 600 is twice MAX_SHOT_RANGE.
        camera.near = 0.05f;
        camera.far = 600f;

        MapData map = MapData.load(start.map);
        // Mode 2 skips map props; every other mode loads them before the world is built.
        if (start.mode != Network.MODE_BOMB) map.loadProps();
        logLoadStep("mapa (LevelData)");
        world = new World(map, camera);
        logLoadStep("mundo (GameWorld)");
        player = new PlayerEntity(world, camera);
        CharacterDef myClass = CharacterDef.get(GameSettings.character);
        // Character radius and height are scaled by 10 before going onto the body, so a radius of
        // 0.04 becomes 0.4.
        player.bodyRadius = myClass.radius * 10f;
        player.bodyHeight = myClass.height * 10f;

        soundPlayer = game.getSoundPlayer();
        bulletHoles = new BulletHoles(soundPlayer);
        shotEffects = new ShotEffects(bulletHoles);
        soundPlayer.volume = GameSettings.sfxVolume;
        // Preloading is optional; finishLoading blocks until every sound id is ready, and that
        // time lands in the "sons" step.
        if (MainGame.shouldPreloadSounds()) { for (String id : soundPlayer.ids()) soundPlayer.preload(id); soundPlayer.finishLoading(); }
        logLoadStep("sons");
        // Debug weapon replaces the bag primary. setLoadout must run before chooseDefaultSlot and
        // weaponRenderer.equip, which read the slots it fills.
        setLoadout(MainGame.debugWeapon != null ? GameSettings.equippedVariant(Weapon.byName(MainGame.debugWeapon)) : GameSettings.loadoutPrimary());

        Weapon grenadeWeapon = Weapon.grenade();
        // The grenade system is still built without a grenade weapon; it then gets a null model.
        grenadeSystem = new GrenadeSystem(world, grenadeWeapon == null ? null : grenadeWeapon.model);
        weaponDrops = new WeaponDrops(world);
        weaponRenderer = new WeaponView(world, CharacterDef.get(GameSettings.character), soundPlayer);
        weaponRenderer.muzzleFlash = tracers;

        // Both indices start on the default slot, so the first grenade throw has a valid slot to
        // return to.
        activeSlot = previousSlot = chooseDefaultSlot();
        weaponRenderer.equip(weaponSlots[activeSlot].weapon);
        logLoadStep("armas, granadas e arma na mao");

        hud = new InGameHud(ui, root, session, start);
        // HUD needs the same maximum health the server computes, so the bar scale matches the
        // health values in snapshots.
        hud.baseHealth = maxHealth();

        // Scope button appears if any loadout slot has a scope; update enables it again whenever
        // the weapon in hand has one.
        for (AmmoTracker slotTracker : weaponSlots)
            if (slotTracker != null && slotTracker.weapon.hasScope()) hud.enableScopeButton();

        setAction(hud.hpRegen, this::useHealthKit);

        inputProcessor = new TouchControls(ui, (dx, dy) -> onLookDrag(dx, dy));
        // Swap toggles between slots 0 and 1; switchWeapon ignores the request when the other slot
        // is empty.
        inputProcessor.onSwap = () -> { if (canSwitchWeaponNow()) switchWeapon(activeSlot == 0 ? 1 : 0); };
        inputProcessor.onCycle = direction -> cycleWeapon(direction, false);
        inputProcessor.autoAim = start.autoAim;
        // Releasing the scope control drops a pending hold-to-fire shot and closes any open zoom
        // with a click sound.
        inputProcessor.onScopeRelease = () -> {
            fireHoldSlot = null;
            if (zoomActive) { closeZoom(); soundPlayer.play("sfx_switch_weapon", 0.35f, 0f); }
        };

        // Round modes get the bomb HUD and the spectator camera; the last constructor argument is
        // true only for mode 2.
        if (Network.rounds(start.mode)) {
            bombHud = new BombHud(ui, root, world, session, soundPlayer, hud, start.mode == Network.MODE_BOMB);
            bombHud.setEffects(fragEffects);
            if (TouchControls.isTouch)
                setAction(bombHud.actionWidget, () -> {});
            spectatorCamera = new SpectatorCamera(ui, root, world);
        }

        // Liga/desliga o tiro automatico (so em salas com mira automatica).
        inputProcessor.onAutoShootToggle = () -> {
            // In rooms without auto aim, the toggle only shows a notice and leaves the setting
            // untouched.
            if (!start.autoAim) {
                hud.showMessage(Language.choose("MIRA AUTOM\u00c1TICA DESLIGADA NESTA SALA: SEM TIRO AUTOM\u00c1TICO", "AUTO AIM IS OFF IN THIS ROOM: NO AUTOSHOOT"), Color.LIGHT_GRAY);
                return;
            }
            // The toggle is saved at once, so it carries into later matches.
            GameSettings.autoShoot = !GameSettings.autoShoot;
            GameSettings.save();
            soundPlayer.play("sfx_switch_weapon", 0.5f, 0f);
            hud.showMessage(GameSettings.autoShoot ? Language.choose("TIRO AUTOM\u00c1TICO LIGADO", "AUTOSHOOT ON")
                    : Language.choose("TIRO AUTOM\u00c1TICO DESLIGADO", "AUTOSHOOT OFF"), Color.LIGHT_GRAY);
        };

        // Touch-only buttons. Pickup on touch reads the button through TouchControls, and Continue on
        // the results screen calls requestContinue.
        if (TouchControls.isTouch) {
            setAction(hud.pauseRoot, this::openPauseMenu);
            setAction(hud.scoreRoot, () -> {});
            setAction(hud.chatPanel, this::openChat);
            hud.pickupPressed = () -> TouchControls.isPressed(KeyBindings.KeyAction.PICKUP);
            hud.onContinue = this::requestContinue;
        }

        // Stats individuais da partida.
        session.bestStreak = 0;
        // Per-match counters are reset here; startXp is kept so the result screen can compare XP
        // before and after the match.
        session.rewards.reset();
        session.startXp = GameSettings.exp;
        GameSettings.matchStat = 0;

        {
            // The server learns the starting weapon right away, before any switch, so other
            // players see the right model.
            Network.ChangeWeapon change = new Network.ChangeWeapon();
            change.weapon = weaponSlots[activeSlot].weapon.id;
            session.send(change);
        }

        logLoadStep("HUD e controles");

        // Players already in the session are added now; later arrivals come in as PlayerInfo
        // messages.
        for (Network.PlayerInfo info : session.players.values()) addRemotePlayer(info);
        logLoadStep("outros jogadores (" + session.players.size + ")");
    }

    /** Loga o tempo gasto em cada etapa do carregamento. */
    private void logLoadStep(String step) {
        // Each call logs the time since the previous call, then moves the start forward.
        // firstLoadNanos keeps the very first start so render can log the total load time.
        long now = System.nanoTime();
        if (firstLoadNanos == 0L) firstLoadNanos = loadStartNanos;
        Gdx.app.log("CARREGAMENTO", String.format(Locale.ROOT, "%-32s %6d ms", step, (now - loadStartNanos) / 1_000_000L));
        loadStartNanos = now;
    }

    private void addRemotePlayer(Network.PlayerInfo info) {
        // Ignores our own id and ids already present, so a repeated PlayerInfo never creates a
        // second model.
        if (info.id != myId && !remotePlayers.containsKey(info.id))
            remotePlayers.put(info.id, new Player(info, world));
    }

    private void removeRemotePlayer(int id, String leftName) {
        // The model is disposed as it leaves the map. A null leftName skips the feed line, and
        // session.leftKicked picks the kicked wording over the normal quit text.
        Player gone = remotePlayers.remove(id);
        if (gone != null) gone.dispose();
        if (leftName != null)
            hud.addLogLine(session.leftKicked
                    ? Language.choose(leftName + " foi expulso pelo dono da sala", leftName + " was kicked by the room owner")
                    : Localizer.format("TXT_PLAYER_QUITTED", leftName), Color.WHITE);
    }

    // Mensagens de rede

    private void processNetworkMessages() {
        Object msg;
        while ((msg = session.poll()) != null) {
            if (msg instanceof Network.Kicked) {
                if (!quitRequested) {
                    quitRequested = true;
                    final String reason = ((Network.Kicked) msg).reason;
                    // Posted to run after the current frame, so the screen change doesn't happen
                    // in the middle of this loop.
                    Gdx.app.postRunnable(() -> game.returnToMenu(reason));
                }
                return;
            }
            if (msg == GameClient.DISCONNECTED || msg instanceof Network.RoomClosed) {
                if (!quitRequested) {
                    quitRequested = true;
                    String why = msg instanceof Network.RoomClosed
                            ? Language.choose("O dono fechou a sala.", "The room owner closed the room.")
                            : Language.choose("A conex\u00e3o com a sala caiu.", "The connection to the room was lost.");
                    // The reward note is added only when the match wasn't over, we are a remote
                    // client (session.client set) and this game isn't hosting a server.
                    if (!matchOver && session.client != null && game.server == null) {
                        why += Language.choose("\nVoc\u00ea recebe a recompensa do que fez na partida at\u00e9 aqui (partida com 2+ jogadores e 1+ minuto).", "\nYou get the rewards for what you did in the match so far (match with 2+ players and 1+ minute).");
                    }
                    final String reason = why;
                    Gdx.app.postRunnable(() -> game.returnToMenu(reason));
                }
                return;
            } else if (msg instanceof Network.Snapshot) {
                Network.Snapshot snap = (Network.Snapshot) msg;
                // The idle timer resets even for stale snapshots, since any snapshot proves the
                // link is alive.
                tcpIdleTime = 0f;
                // Reordered packets are dropped: with lastTick 120, a snapshot with tick 118 or
                // 120 changes nothing.
                if (snap.tick <= lastTick) continue; // snapshot antigo
                lastTick = snap.tick;

                for (Network.PlayerState s : snap.players) {
                    if (s.id == myId) {
                        // Our own state is taken only from snapshots newer than our last spawn; an
                        // older one could still say we are dead and undo the spawn.
                        if (snap.tick > spawnTick) { // snapshots anteriores ao nascimento nao valem
                            regenActive = s.regen;
                            shielded = s.shielded;
                            player.health = s.health;
                            // Body and head armor are combined into one value, the same way
                            // PlayerSpawn and PlayerDamaged do it.
                            player.armor = s.armor + s.headArmor;
                            // Snapshots can only mark us dead; coming back to life happens only
                            // through PlayerSpawn.
                            if (!s.alive) player.alive = false;
                        }
                        continue;
                    }

                    Player p = remotePlayers.get(s.id);
                    if (p != null) p.applyState(s);
                }
                continue;
            } else if (msg instanceof Network.PlayerInfo) {
                Network.PlayerInfo info = (Network.PlayerInfo) msg;
                // When the session marks this info as a new player, a model is added and non-bots
                // get a join line; otherwise the existing remote just takes the updated info.
                if (session.newPlayer) {
                    addRemotePlayer(info);
                    if (!info.bot) hud.addLogLine(Localizer.format("TXT_PLAYER_JOINED MATCH", Network.displayName(info)), Color.WHITE);
                } else {
                    Player p = remotePlayers.get(info.id);
                    if (p != null) p.applyInfo(info);
                }

            } else if (msg instanceof Network.PlayerLeft) {
                removeRemotePlayer(((Network.PlayerLeft) msg).id, session.leftName);

            } else if (msg instanceof Network.SetPosition) {
                Network.SetPosition set = (Network.SetPosition) msg;
                // Server position corrections apply only while alive; a dead player's camera
                // belongs to the spectator or death view.
                if (player.alive) player.setPosition(new Vector3(set.x, set.y, set.z));

            } else if (msg instanceof Network.PlayerSpawn) {
                Network.PlayerSpawn spawn = (Network.PlayerSpawn) msg;
                if (spawn.id == myId) {
                    // spawnTick is set before health is applied, so snapshots from before this
                    // spawn are rejected from now on.
                    spawnTick = spawn.tick;
                    kitUsed = false; // vida nova: o kit libera de novo
                    player.spawn(new Vector3(spawn.x, spawn.y, spawn.z), spawn.yaw);
                    player.health = spawn.health;
                    // Debug preset holds x, y, z, yaw and pitch, and replaces the server spawn
                    // point after the normal spawn.
                    float[] presetPos = MainGame.debugSpawn;
                    if (presetPos != null) {
                        player.spawn(new Vector3(presetPos[0], presetPos[1], presetPos[2]), presetPos[3]);
                        player.pitch = presetPos[4];
                    }
                    // maxArmor is set on every spawn from the server's body-plus-head armor.
                    player.armor = player.maxArmor = spawn.armor + spawn.headArmor;
                    // A bag chosen while dead is applied here: the slots are rebuilt, the default
                    // slot is picked again and the server is told.
                    if (loadoutChanged) {
                        loadoutChanged = false;
                        setLoadout(GameSettings.loadoutPrimary());
                        activeSlot = previousSlot = chooseDefaultSlot();
                        sendWeaponChange();
                    }
                    // O servidor manda a primaria que ficou com o jogador.
                    Weapon kept = spawn.keptWeapon != 0 ? Weapon.byId(spawn.keptWeapon) : null;
                    Weapon primary = kept != null && kept.id == spawn.keptWeapon ? kept
                            : defaultWeapon;
                    // Slot 0 is replaced only when the weapon differs. A null slot with a non-null
                    // primary gets a new tracker, and a matching weapon keeps its tracker.
                    if (weaponSlots[0] == null ? primary != null : weaponSlots[0].weapon != primary) {
                        weaponSlots[0] = primary == null ? null : new AmmoTracker(primary);
                        if (weaponSlots[0] != null) weaponSlots[0].damageBonus = gearStats.damageBonus;
                        // When slot 0 is in hand, the server is told about the new weapon; if slot
                        // 0 became empty, the default slot is picked first.
                        if (activeSlot == 0) {
                            if (weaponSlots[0] == null) activeSlot = chooseDefaultSlot();
                            sendWeaponChange();
                        }
                    }
                    // previousSlot may point at a slot that the loadout change emptied, so it is
                    // repaired before any return to it.
                    if (weaponSlots[previousSlot] == null) previousSlot = chooseDefaultSlot();
                    // Every weapon is refilled on each spawn, including a kept primary.
                    for (AmmoTracker slot : weaponSlots) {
                        if (slot != null) slot.reset();
                    }
                    grenadeHeld = false;
                    grenadeQueued = false;
                    // A spawn while holding the grenade slot returns to the previous weapon.
                    if (activeSlot == 3) switchWeapon(previousSlot);
                    // On the first spawn the constructor has already equipped the weapon, so equip
                    // runs only on later spawns.
                    if (hasSpawned) weaponRenderer.equip(weaponSlots[activeSlot].weapon);
                    hasSpawned = true;
                    hud.clearTransientPanels();

                } else {
                    Player p = remotePlayers.get(spawn.id);
                    if (p != null) p.spawnAt(spawn.x, spawn.y, spawn.z, spawn.yaw);
                }

            } else if (msg instanceof Network.PlayerDamaged) {
                Network.PlayerDamaged dmg = (Network.PlayerDamaged) msg;
                // Our own damage sets health and combined armor and points the damage indicator at
                // the attacker; a null attacker is passed when the attacker isn't a remote player.
                if (dmg.targetId == myId) {
                    player.health = dmg.health;
                    player.armor = dmg.armor + dmg.headArmor;
                    hud.setBloodTarget(remotePlayers.get(dmg.attackerId));
                } else if (dmg.attackerId == myId) {
                    hud.flashCrosshair();
                }
                // Runs for every target, ourselves included; flashBodyHit throttles it per player.
                flashBodyHit(dmg.targetId);

            } else if (msg instanceof Network.PlayerKilled) {
                Network.PlayerKilled kill = (Network.PlayerKilled) msg;
                // The kill goes into the feed first, then the voice gender is set, because
                // announceKill reads femaleVoice.
                hud.onPlayerKilled(kill, soundPlayer);
                // The announcer voice follows our own character, not the killer's.
                hud.femaleVoice = isFemale(myId);
                hud.onLocalKill(kill, soundPlayer);
                playKillSound(kill);
                if (kill.victimId == myId) {
                    player.alive = false;
                    hud.showDeathLog(kill.killerId, kill.weapon, kill.killerHealth, kill.killerArmor, kill.killerMaxArmor);
                    // The bag hint is shown only on the first death of the match.
                    if (!respawnHintShown) {
                        respawnHintShown = true;
                        if (TouchControls.isTouch)
                            hud.showMessage(Language.choose("Toque em 1 ou 2: escolha a bolsa para renascer", "Tap 1 or 2: choose the bag to respawn with"), Color.LIGHT_GRAY);
                        else
                            hud.showMessage(Language.choose("Teclas " + KeyBindings.keyName(KeyBindings.KeyAction.WEAPON_1) + " e " + KeyBindings.keyName(KeyBindings.KeyAction.WEAPON_2)
                                    + ": escolha a bolsa para renascer", "Keys " + KeyBindings.keyName(KeyBindings.KeyAction.WEAPON_1) + " and "
                                    + KeyBindings.keyName(KeyBindings.KeyAction.WEAPON_2) + ": choose the bag to respawn with"), Color.LIGHT_GRAY);
                    }
                }
                Player victim = remotePlayers.get(kill.victimId);
                if (victim != null) {
                    Player killer = remotePlayers.get(kill.killerId);
                    // Ragdoll force comes from our position when we killed, the killer's position
                    // when known, or no source. Weapon -2 gives zero force, and any other id is
                    // looked up for its impactForce.
                    victim.die(kill.killerId == myId ? player.position() : killer != null ? killer.position() : null,
                            kill.weapon == Network.FALL_WEAPON ? 0f : Weapon.byId(kill.weapon).impactForce, kill.headshot);
                }
                // The death cry plays at the victim's head, or as a plain sound when the victim is
                // us or unknown.
                playSoundAt(isFemale(kill.victimId) ? "sfx_female_death" : "sfx_male_death", kill.victimId);

            } else if (msg instanceof Network.GrenadeThrow) {
                handleGrenadeThrow((Network.GrenadeThrow) msg);

            } else if (msg instanceof Network.GrenadeExplode) {
                handleGrenadeExplode((Network.GrenadeExplode) msg);

            } else if (msg instanceof Network.ShotFired) {
                handleShotFired((Network.ShotFired) msg);

            } else if (msg instanceof Network.WeaponDrop)         weaponDrops.add((Network.WeaponDrop) msg);
            else if (msg instanceof Network.WeaponDropRemoved)    weaponDrops.remove(((Network.WeaponDropRemoved) msg).id);
            else if (msg instanceof Network.WeaponPicked)         handleWeaponPicked((Network.WeaponPicked) msg);
            else if (msg instanceof Network.ScoreUpdate)          hud.onScoreUpdate((Network.ScoreUpdate) msg);
            else if (msg instanceof Network.StarDrop)             hud.stars.put(((Network.StarDrop) msg).id,
                    new Vector3(((Network.StarDrop) msg).x, ((Network.StarDrop) msg).y, ((Network.StarDrop) msg).z));
            else if (msg instanceof Network.StarPicked) {
                // The star is removed whoever took it; our counter grows only when we took it and
                // it was still in the map.
                Vector3 star = hud.stars.remove(((Network.StarPicked) msg).id);
                if (((Network.StarPicked) msg).playerId == myId && star != null) {
                    starCount++;
                    hud.showNotice(Language.choose("+1 ESTRELA (" + starCount + " nesta partida)", "+1 STAR (" + starCount + " this match)"));
                    soundPlayer.play("sfx_menu_cash_reward");
                }
            } else if (msg instanceof Network.BombState) {
                // Bomb updates are ignored outside bomb modes; the camera position is passed along
                // with the state.
                if (bombHud != null) bombHud.applyState((Network.BombState) msg, camera.position);
            } else if (msg instanceof Network.MatchEnd) endMatch(((Network.MatchEnd) msg).winner);
            else if (msg instanceof Network.ChatMessage) {
                Network.ChatMessage chat = (Network.ChatMessage) msg;
                hud.addChatFromPlayer(chat.playerId, chat.text);
            } else if (msg instanceof Network.ChangeWeapon) {
                Network.ChangeWeapon change = (Network.ChangeWeapon) msg;
                Player remote = remotePlayers.get(change.playerId);
                if (remote != null) remote.setWeapon(Weapon.byId(change.weapon));
            } else if (msg instanceof Network.PlayerAction) {
                Network.PlayerAction act = (Network.PlayerAction) msg;
                Player remote = remotePlayers.get(act.playerId);
                // Action codes match the ones sent here: 1 from reloadWeapon, and 2 (light) or 3
                // (heavy) from startMelee.
                if (remote != null && act.type == Network.ACTION_RELOAD) remote.playReload();
                if (remote != null && (act.type == Network.ACTION_MELEE || act.type == Network.ACTION_MELEE_HEAVY))
                    remote.playMelee(act.type == Network.ACTION_MELEE_HEAVY, act.combo);
            }
        }
    }

    /** Tiro de outro jogador: som, e em 40 % dos tiros o rastro e o impacto. */
    private void handleShotFired(Network.ShotFired shot) {
        Vector3 origin = new Vector3(shot.ox, shot.oy, shot.oz);
        soundPlayer.playAt(Weapon.byId(shot.weapon).fireSound, origin, camera, 1f);

        Vector3 dir = new Vector3(shot.dx, shot.dy, shot.dz);
        Vector3 impact = new Vector3();
        // The raycast fills impact with the wall hit. The normal and material are read straight
        // after, since the next raycast would replace them.
        world.raycast(origin, dir, MAX_SHOT_RANGE, impact);
        Vector3 normal = world.hasHitNormal() ? world.hitNormal(new Vector3()) : null;
        int wallPart = world.hitMaterial();

        Player shooter = remotePlayers.get(shot.playerId);
        if (shooter != null) shooter.weaponModel.onFire();
        // Sound and muzzle animation play on every shot, but the trace and impact effect appear on
        // about 40 % of them, chosen by MathUtils.random.
        if (MathUtils.random() < 0.4f) {
            int zone = -1;
            // Search distance starts at the wall hit, so a player behind the wall is never chosen.
            float bestDist = origin.dst(impact);
            boolean[] headshot = new boolean[1];
            Ray ray = new Ray(new Vector3(origin), new Vector3(dir).nor());
            for (Player target : remotePlayers.values()) {
                if (target == shooter) continue;
                float d = target.intersect(ray, headshot);
                // Nearest player along the ray wins. Its hit point replaces the wall point and the
                // normal is cleared, so the effect is body-hit rather than wall-aligned.
                if (d >= 0f && d < bestDist) {
                    bestDist = d;
                    impact.set(ray.direction).scl(d).add(ray.origin);
                    zone = hitZone(target, impact, headshot[0]);
                    normal = null;
                }
            }

            // When the shot starts at the shooter's own origin, the flag is passed to spawnShot;
            // otherwise the start is moved 0.1 forward along the ray.
            boolean selfCentric = shooter != null && shooter.isShotOrigin(origin);
            if (!selfCentric) origin.mulAdd(dir.nor(), 0.1f);
            shotEffects.spawnShot(origin, impact, Weapon.byId(shot.weapon).impactEffect, 0.06f, 2.5f,
                    selfCentric, normal, zone, wallPart);
        }
    }

    /** Zona do acerto: 2 = cabeca; abaixo de 45 % da altura, 1 ou 2 ao acaso; senao 0. */
    private static int hitZone(Player target, Vector3 at, boolean headshot) {
        // Headshots are zone 2. Otherwise the hit height is taken relative to the feet: with a
        // 1.8-tall target hit 0.7 above its feet, 0.7 / 1.8 ≈ 0.39 < 0.45, so zone is 1 or 2 at
        // random; a hit at 1.2 gives zone 0.
        if (headshot) return 2;
        return (at.y - target.position().y) / target.height() < 0.45f
                ? MathUtils.random(1, 2) : 0;
    }

    /** Acerto confirmado num jogador: som do impacto na hora e grito de dor 0,1 s depois. */
    private void flashBodyHit(final int id) {
        // Per player, slot 0 is the cooldown and slot 1 is the cry delay; -1 in slot 1 means no
        // cry is pending.
        float[] r = hitFlashTimers.get(id);
        if (r == null) { r = new float[]{0f, -1f}; hitFlashTimers.put(id, r); }
        // Further hits on the same player within 0.5 s of the last sound are silent.
        if (r[0] > 0f) return;
        playSoundAt("sfx_body_base_hit", id);
        r[0] = 0.5f;
        r[1] = 0.1f;
    }

    private void updateHitFlash(final float dt) {
        // Cooldowns keep falling below zero without harm. The cry fires once, on the frame its
        // delay crosses zero, and then stays at or below zero until the next hit.
        for (IntMap.Entry<float[]> e : hitFlashTimers) {
            e.value[0] -= dt;
            if (e.value[1] > 0f) {
                e.value[1] -= dt;
                if (e.value[1] <= 0f)
                    playSoundAt(isFemale(e.key) ? "sfx_female_hurt" : "sfx_male_hurt", e.key);
            }
        }
    }

    /** Voz em 3a pessoa de quem matou (nao toca quando eu matei ou foi suicidio). */
    private void playKillSound(Network.PlayerKilled kill) {
        // No third-person line for our own kills, suicides, or weapon -2.
        if (kill.killerId == myId || kill.killerId == kill.victimId
                || kill.weapon == Network.FALL_WEAPON) return;
        Weapon usedWeapon = Weapon.byId(kill.weapon);
        boolean femalePlayer = isFemale(kill.killerId);
        String sound;
        // Melee kills use the special line only for male killers; female melee kills fall through
        // to the headshot or normal kill lines.
        if (usedWeapon != null && usedWeapon.isMelee && !femalePlayer) {
            sound = "sfx_male_spycho_show";
        } else if (kill.headshot) {
            sound = femalePlayer ? "sfx_female_headshot_3rd" : "sfx_male_headshot_3rd";
        } else {
            sound = femalePlayer ? "sfx_female_kill_3rd" : "sfx_male_kill_3rd";
        }
        playSoundAt(sound, kill.killerId);
    }

    /** Genero do personagem de um jogador. */
    private boolean isFemale(int playerId) {
        // Unknown players fall back to our own chosen character.
        Network.PlayerInfo info = playerId == myId ? session.me()
                : remotePlayers.containsKey(playerId) ? remotePlayers.get(playerId).info : null;
        return CharacterDef.get(info != null ? info.character : GameSettings.character).female;
    }

    private void playSoundAt(String id, int playerId) {
        Player remote = remotePlayers.get(playerId);
        // Our own sounds and unknown ids play without position; remote sounds play 1.5 above the
        // player's feet.
        if (playerId == myId || remote == null) soundPlayer.play(id, 1f, 0f);
        else soundPlayer.playAt(id, new Vector3(remote.position()).add(0f, 1.5f, 0f), camera, 1f);
    }

    private int myTeam() {
        Network.PlayerInfo info = session.me();
        // A missing session entry counts as team 0.
        return info == null ? 0 : info.team;
    }

    private boolean isBot(int playerId) {
        Network.PlayerInfo info = session.players.get(playerId);
        return info != null && info.bot;
    }

    /**
     * Runs once per match. It stores our reward entry and starts the 30 s end timer. It also
     * schedules the winner banner after 0.5 s, closes open menus and forces the scoreboard open.
     */
    private void endMatch(int winnerTeam) {
        if (matchOver) return;
        matchOver = true;
        session.rewards.set(rewardFor(session.result, myId));
        matchEndTimer = 30.0f;
        this.winner = winnerTeam;
        // If the HUD is still announcing when the match ends, the personal victory or defeat voice
        // is skipped.
        announcing = hud.isAnnouncing();
        resultDelay = 0.5f;
        matchResultTimer = -1;
        closeMenus();
        setScoreboardVisible(true);
    }

    private void updateMatchEnd(final float dt) {
        // Timeline from MatchEnd: at 0.5 s the banner and music start and two more timers are set.
        // The voice then plays at about 2.0 s and the results panel opens at about 4.0 s, unless
        // box results extend that wait.
        if (resultDelay >= 0f && (resultDelay -= dt) < 0f) {
            hud.showMatchResult(winner);
            boolean win = isWinner(session, winner);
            soundPlayer.play(win ? "mus_mp_match_win" : "mus_mp_match_lose");
            matchResultTimer = 1.5f;
            matchCloseTimer = MATCH_END_DELAY;
        }
        // Checked every frame so boxes arriving late from the account are still shown.
        applyMatchBoxes();
        if (matchCloseTimer >= 0f && (matchCloseTimer -= dt) < 0f) {
            hud.showResults();
        }
        if (matchResultTimer >= 0f && (matchResultTimer -= dt) < 0f && !announcing) {
            boolean win = isWinner(session, winner);
            soundPlayer.play("sfx_" + (isFemale(myId) ? "female" : "male")
                    + (win ? "_victory" : "_defeat"));
        }
        // While the match is over and no player menu is open, the scoreboard is rebuilt once a
        // second so pings and late updates show.
        if ((scoreRefreshTimer -= dt) <= 0f && scoreMenu == null) { scoreRefreshTimer = 1f; rebuildScoreboard(); }
        // Debug continue fires 2 s into the end screen.
        if (continueArmed && matchEndTimer < 28f) {
            MainGame.loginUser = "result";
            requestContinue();
        }
        // Ends after 30 s or on Continue. leaveRequested stops further calls from update, and
        // dispose runs right after the new screen is set.
        if ((matchEndTimer -= dt) <= 0f || continueRequested) {
            leaveRequested = true;
            game.setScreen(new ResultScreen(game, session));
            dispose();
        }
    }

    /** Caixas ganhas na partida (chegam pela conta): animacao no resultado ou linha no feed. */
    private void applyMatchBoxes() {
        if (game.accountClient != null) {
            // Fresh boxes from the account replace any on the session; both nick and box arrays
            // must be present.
            AccountNetwork.MatchBoxes fresh = game.accountClient.takeMatchBoxes();
            if (fresh != null && fresh.nicks != null && fresh.boxes != null) {
                session.boxes = fresh; boxesReady = true;
            }
        }
        // Boxes wait until the winner banner is up (resultDelay below zero).
        if (!boxesReady || resultDelay >= 0f) return;
        boxesReady = false;
        final AccountNetwork.MatchBoxes drop = session.boxes;
        // If the results panel hasn't opened yet, the boxes are animated and the close timer is
        // pushed out. For example, 1 s left and a 4 s animation give 4 + 3 = 7 s.
        if (matchCloseTimer >= 0f) {
            float finalDuration = hud.showRewards(drop.nicks, drop.boxes, soundPlayer);
            matchCloseTimer = Math.max(matchCloseTimer, finalDuration + ROUND_SHOW_TIME);
            return;
        }
        // Once the results panel is up, each box becomes a feed line instead; only as many pairs
        // as the shorter array holds are shown.
        for (int i = 0; i < Math.min(drop.nicks.length, drop.boxes.length); i++)
            hud.showMessage(drop.nicks[i] + Language.choose(" ganhou ", " got ") + boxName(drop.boxes[i]),
                    InGameHud.YELLOW);
    }

    /** Nome do tipo de caixa. */
    static String boxName(int index) {
        return Rarity.name(index);
    }

    /** "CONTINUAR" na tela de fim de partida. */
    private void requestContinue() {
        // Only the first press counts; updateMatchEnd sees the flag on its next frame and leaves.
        if (continueRequested) return;
        continueRequested = true;
        soundPlayer.play("sfx_menu_confirm");
        soundPlayer.update();
    }

    /**
     * Finds our entry in the match rewards; null when the match result, its list or our entry is
     * missing.
     */
    private static Network.PlayerReward rewardFor(Network.MatchEnd end, int playerId) {
        if (end != null && end.rewards != null) {
            for (Network.PlayerReward reward : end.rewards) {
                if (reward.playerId == playerId) return reward;
            }
            return null;
        }
        return null;
    }

    /** Vencedor positivo = time; negativo = id do jogador; 0 e 3 = sem vencedor. */
    static boolean isWinner(Session session, int winner) {
        // For example, winner 2 is a win when our team is 2, and winner -7 is a win when our id is
        // 7. Codes 0 and 3 always count as a loss.
        if (winner != 0 && winner != Network.WINNER_DRAW) {
            Network.PlayerInfo info = session.me();
            return winner > 0 ? info != null && info.team == winner : -winner == session.myId;
        }
        return false;
    }

    // Envio de posicao

    private void sendPlayerUpdate(float dt) {
        // While dead, the timer keeps growing without resetting, so the first frame after spawning
        // sends at once.
        updateSendTimer += dt;
        if (updateSendTimer < SEND_INTERVAL) return;
        if (!player.alive) return;
        updateSendTimer = 0f;

        Network.PlayerUpdate update = new Network.PlayerUpdate();
        update.seq = ++updateSeq;
        // The player's double clock is narrowed to float for the message.
        update.time = (float) player.time;
        Vector3 pos = player.position();
        update.x = pos.x;
        update.y = pos.y;
        update.z = pos.z;
        update.yaw = player.yaw;
        update.pitch = player.pitch;
        update.crouch = player.crouch;
        update.moving = player.moving;
        // Primary ammo rides along with each update only when slot 0 holds a weapon.
        if (weaponSlots[0] != null) {
            update.primary = weaponSlots[0].weapon.id;
            update.primaryMagazine = weaponSlots[0].magAmmo;
            update.primaryReserve = weaponSlots[0].reserveAmmo;
        }
        session.client.sendUDP(update);

        // The ping counter uses the send interval, not dt, so it advances only on frames that
        // actually send.
        pingTimer += SEND_INTERVAL;
        if (pingTimer > 2f) {
            pingTimer = 0f;
            session.client.updatePing();
        }
    }

    private boolean canUseHealthKit() {
        // Same rules useHealthKit checks, used for the button state. With max health 100, a kit is
        // refused from 90 up and allowed at 89.
        return player.alive && !matchOver && !regenActive && !healthKitPending && !kitUsed
                && GameSettings.regenCount > 0
                && player.health < maxHealth() - 10;
    }

    /** Vida maxima: a mesma conta do servidor. */
    private int maxHealth() {
        // Delegates to the server's own formula so both sides agree on the maximum.
        return GameServer.maxHealth(GameSettings.character, gearStats.back);
    }

    private void useHealthKit() {
        // Checks run in order so each refusal can show its own message; active regen refuses
        // silently.
        if (!player.alive || matchOver || healthKitPending) return;
        if (GameSettings.regenCount <= 0) {
            hud.showMessage(Language.choose("Sem kits de vida (LOJA > Consum\u00edveis)", "No health kits (SHOP > Consumer)"),
                    Color.LIGHT_GRAY);
            return;
        }
        if (regenActive) return;
        if (kitUsed) {
            hud.showMessage(Language.choose("S\u00f3 1 kit de vida por vida", "Only 1 health kit per life"), Color.LIGHT_GRAY);
            return;
        }
        if (player.health >= maxHealth() - 10) {
            hud.showMessage(Language.choose("Vida quase cheia: o kit n\u00e3o precisa ser usado", "Health almost full: no need for a kit"),
                    Color.LIGHT_GRAY);
            return;
        }
        // Logado: a conta debita o kit; sem conta, o consumo e local.
        if (game.accountClient != null && game.accountClient.loggedIn()) {
            // Logged in, the kit is only sent to the match after the account confirms it; the
            // timer lets the request expire after 5 s.
            healthKitPending = true;
            kitTimer = 0f;
            game.accountClient.send(new AccountNetwork.UseHealthKit());
        } else {
            // Offline, the count drops locally and the heal is sent at once.
            GameSettings.regenCount--;
            sendUseHealthKit();
        }
    }

    private void sendUseHealthKit() {
        // kitUsed is set when the heal is sent, whichever path got here.
        kitUsed = true;
        Network.UseHealthKit kit = new Network.UseHealthKit();
        kit.heal = GameSettings.regenHeal;
        session.send(kit);
    }

    private void updateHealthAndStamina(float dt) {
        if (game.accountClient != null) {
            // The account's reply overwrites the local kit count with its own number.
            AccountNetwork.UseHealthKitResult kitResult = game.accountClient.takeHealthKitResult();
            if (kitResult != null) {
                boolean pending = healthKitPending;
                healthKitPending = false;
                GameSettings.regenCount = kitResult.left;
                // If we died while waiting, a confirmed kit isn't sent.
                if (kitResult.ok && player.alive) {
                    sendUseHealthKit();
                } else if (!kitResult.ok && pending && kitResult.left > 0) {
                    hud.showMessage(Language.choose("N\u00e3o deu para usar o kit agora (ele n\u00e3o foi gasto)", "Could not use the kit now (it was not spent)"),
                            Color.LIGHT_GRAY);
                }
            }
        }
        // Sem resposta da conta em 5 s: destrava o pedido.
        if (healthKitPending && (kitTimer += dt) > 5f) healthKitPending = false;

        // Both tints ease in and out over time. The shield has priority and reuses the regen
        // strength with the shield color.
        float regen = regenRamp.update(dt, regenActive && player.alive);
        float shield = shieldPulse.update(dt, shielded && player.alive);
        Color tint = ModelTint.COLOR_REGEN;

        if (shield > 0f) { regen = shield; tint = ModelTint.COLOR_SHIELD; }
        // After a tint has been applied, one more call with strength 0 clears it; then hitFlashOn
        // goes false and the tint calls stop.
        if (regen > 0f || hitFlashOn) {
            weaponRenderer.tint(regen * 0.35f, tint);
            hitFlashOn = regen > 0f;
        }
        hud.regenReady = canUseHealthKit();
    }

    private boolean isAutoAimActive() {
        // Auto-fire needs touch input, the player's setting and a room with auto aim, all three.
        return TouchControls.isTouch && GameSettings.autoShoot && matchStart.autoAim;
    }

    /**
     * Mira assistida: um alvo perto do centro da tela puxa a mira mais rapido;
     * um alvo na faixa maior puxa devagar.
     */
    /** Toque: arrastar no lado direito gira o olhar, como o mouse. */
    private void onLookDrag(float dx, float dy) {
        if (!player.alive || hasPauseOpen() || matchOver) return;
        float scale = 0.25f * GameSettings.sensitivity * player.fovScale;
        player.yaw -= dx * scale;
        player.pitch = MathUtils.clamp(player.pitch - dy * scale, -88f, 88f);
    }

    private void updateAim(final float dt, boolean autoAim) {
        // The sight flag is cleared first so every early return leaves it off.
        hud.targetInSight = false;
        final Weapon aimedWeapon = weaponSlots[activeSlot] == null ? null : weaponSlots[activeSlot].weapon;
        if (!player.alive || matchOver || !matchStart.autoAim || aimedWeapon == null || aimedWeapon.isMelee
                || aimedWeapon.isGrenade || aimedWeapon.isBomb) {
            aimLocked = false;
            return;
        }
        Network.PlayerInfo myInfo = session.me();
        float width = Gdx.graphics.getWidth();
        float height = Gdx.graphics.getHeight();
        Player aimTarget = null, slowTarget = null;
        float aimTargetDist = Float.MAX_VALUE, slowTargetDist = Float.MAX_VALUE;
        float aimCloseness = 0f, slowCloseness = 0f;
        // Picks the nearest enemy in the inner zone, plus the nearest one in the outer band as a
        // fallback. Dead or untargetable players, allies in team modes, targets behind the camera
        // and targets behind walls are all skipped.
        for (Player candidate : remotePlayers.values()) {
            if (!candidate.isTargetable()) continue;
            if (Network.teams(matchStart.mode) && myInfo != null && candidate.info.team == myInfo.team)
                continue; // aliado
            headPosition(candidate, targetPoint);
            float dist = targetPoint.dst(camera.position);
            if (camera.direction.dot(aimPoint.set(targetPoint).sub(camera.position)) <= 0f)
                continue; // atras da camera
            // A wall more than 0.3 short of the head point blocks the target.
            if (world.raycast(camera.position, aimPoint.nor(), dist, null) < dist - 0.3f)
                continue; // parede no caminho
            camera.project(targetPoint);
            // Screen offsets as fractions of the screen. On a 1280-wide screen, a head at x 660
            // gives dx = 20 / 1280 ≈ 0.0156, inside the zone, with closeness 0.0156 / 0.03125 =
            // 0.5.
            float dx = Math.abs(targetPoint.x - width / 2f) / width;
            float dy = Math.abs(targetPoint.y - height / 2f) / height;
            if (dx < AIM_ZONE_X && dy < AIM_ZONE_Y) {
                if (dist < aimTargetDist) {
                    aimTarget = candidate; aimTargetDist = dist; aimCloseness = dx / AIM_ZONE_X;
                }
            } else if (dx < 0.25f && dy < 1f / 3f && dist < slowTargetDist) {
                slowTarget = candidate; slowTargetDist = dist; slowCloseness = (dx - AIM_ZONE_X) / (0.25f - AIM_ZONE_X);
            }
        }
        hud.targetInSight = aimTarget != null;

        // With a Sniper-category weapon, the sight flag still works for auto-fire, but the view is
        // never pulled.
        if ("Sniper".equals(aimedWeapon.category)) { aimLocked = false; return; }

        // The autoAim argument is the gameplay-controls flag, so with controls off only the sight
        // flag is updated.
        if (!autoAim) return;

        final boolean manualLook = TouchControls.isTouch
                ? TouchControls.isLooking() : MouseDelta.getDeltaX() != 0 || MouseDelta.getDeltaY() != 0;
        if (aimTarget != null) {
            if (manualLook) aimLocked = false;
            // Inner-zone pull runs from 0.03 at the center to 0.015 at the zone edge; a closeness
            // of 0.5 gives 0.0225.
            aimAt(aimTarget,
                    MathUtils.lerp(AIM_SPEED_NEAR, AIM_SPEED_FAR, MathUtils.clamp(aimCloseness, 0f, 1f)),
                    aimLocked, dt);
        } else if (slowTarget != null) {
            aimLocked = false;
            // Outer-band pull eases from 0.015 at the inner edge to 0.005 at the outer edge and
            // never snaps.
            aimAt(slowTarget,
                    MathUtils.lerp(AIM_SPEED_FAR, AIM_SPEED_MIN, MathUtils.clamp(slowCloseness, 0f, 1f)),
                    false, dt);
        } else aimLocked = false;
    }

    /** Ponto de mira no alvo: 72 % da altura, menos 0,1. */
    private static Vector3 headPosition(Player target, Vector3 reuse) {
        // For a 1.8-tall target, the aim point is 1.8 × 0.72 − 0.1 = 1.196 above the feet.
        return reuse.set(target.position()).add(0f, target.height() * 0.72f - 0.1f, 0f);
    }

    private void aimAt(Player target, float maxAngularStepPerMs, boolean directIfOnTarget, float dt) {
        headPosition(target, aimPoint).sub(camera.position);
        // Distance is scaled by 100 to match the ranges used for the dead zones below.
        float dist = aimPoint.len() * 100f;
        float horizontalDist = (float) Math.sqrt(aimPoint.x * aimPoint.x + aimPoint.z * aimPoint.z);
        // Yaw 0 faces −z; a target straight along −x gives atan2(1, 0), which is 90 degrees.
        float wantYaw = MathUtils.atan2(-aimPoint.x, -aimPoint.z) * MathUtils.radiansToDegrees;
        float wantPitch = MathUtils.atan2(aimPoint.y, horizontalDist) * MathUtils.radiansToDegrees;

        // Frame time is capped at 50 ms, so one long frame can't swing the view far. At 60 fps and
        // 0.03 per ms, the step is about 0.5 degrees.
        float maxStep = maxAngularStepPerMs * Math.min(dt * 1000f, 50f);
        // Dead zones narrow with distance: yaw from 1 degree at 400 to 0.5 at 6000, and pitch from
        // 2 to 0.5 between 200 and 6000.
        final float yawDead = lerpRange(dist, 400f, 6000f, 1f, 0.5f);
        final float pitchDead = lerpRange(dist, 200f, 6000f, 2f, 0.5f);
        // Yaw difference wrapped to [−180, 180). For want 170 and yaw −170, ((340 % 360) + 540) %
        // 360 − 180 = −20, so the turn goes 20 degrees the short way.
        float yawTo = ((wantYaw - player.yaw) % 360f + 540f) % 360f - 180f;
        if (directIfOnTarget) player.yaw = wantYaw;
        else {
            player.yaw += MathUtils.clamp(yawTo, -maxStep, maxStep);
            // Locking is checked after the step; the next frame then snaps yaw directly while the
            // target stays in the inner zone.
            if (Math.abs(((wantYaw - player.yaw) % 360f + 540f) % 360f - 180f) < yawDead) aimLocked = true;
        }
        float pitchStep = wantPitch - player.pitch;
        // Pitch moves only outside its dead zone, which keeps small vertical jitter out.
        if (Math.abs(pitchStep) > pitchDead)
            player.pitch += MathUtils.clamp(pitchStep, -maxStep, maxStep);
    }

    /** Mapeia "dist" de [nearDist..farDist] para [near..far], saturando fora dos extremos. */
    private static float lerpRange(float dist, float nearDist, float farDist, float near, float far) {
        // For example, dist 3200 between 400 and 6000 gives t = 0.5, so the yaw dead zone is 0.75.
        float t = MathUtils.clamp((dist - nearDist) / (farDist - nearDist), 0f, 1f);
        return near + (far - near) * t;
    }

    private void setLoadout(Weapon p) {
        // Rebuilds slots 0 to 3 from the current settings; slot 4 (bomb) is left as it is.
        weaponSlots[0] = p == null ? null : new AmmoTracker(p);
        defaultWeapon = p;
        weaponSlots[1] = GameSettings.isSlotEmpty(1) ? null
                : new AmmoTracker(GameSettings.loadoutSecondary());
        weaponSlots[2] = new AmmoTracker(Weapon.melee(GameSettings.loadout[GameSettings.selectedBag][2]));
        Weapon grenade = Weapon.grenade();
        // The grenade slot is filled only when the bag's grenade slot holds the game's grenade.
        weaponSlots[3] = grenade != null && grenade.id == GameSettings.loadout[GameSettings.selectedBag][3]
                ? new AmmoTracker(grenade) : null;
        for (AmmoTracker slot : weaponSlots) if (slot != null) slot.damageBonus = gearStats.damageBonus;
    }

    private int chooseDefaultSlot() {
        // Melee-only modes always start on the knife; otherwise primary, then secondary, then
        // knife.
        if (Network.meleeOnly(matchStart.mode)) return 2;
        return weaponSlots[0] != null ? 0 : weaponSlots[1] != null ? 1 : 2;
    }

    private void selectLoadoutSlot(int slot) {
        // Choosing the bag already in use does nothing. A second bag that isn't owned shows a
        // notice instead.
        if (slot == GameSettings.selectedBag) return;
        if (slot == 1 && !GameSettings.bag2Owned) {
            hud.showMessage(Language.choose("Compre a BOLSA 2 no menu (CASA ou LOJA)", "Buy BAG 2 in the menu (HOME or SHOP)"),
                    Color.LIGHT_GRAY);
            return;
        }
        GameSettings.selectBag(slot);
        // The new bag isn't applied until the next PlayerSpawn reads this flag.
        loadoutChanged = true;
        soundPlayer.play("sfx_switch_weapon");
        hud.refreshWeaponBag();
        session.send(Network.SelectLoadout.of(GameSettings.loadoutPrimary(), GameSettings.loadoutSecondary()));
    }

    private void updateWeapons(float dt, boolean allowInput) {
        // All trackers tick every frame so reloads and cooldowns keep running while holstered;
        // only the weapon in hand updates spread.
        for (AmmoTracker slot : weaponSlots) if (slot != null) slot.updateTimers(dt);
        weaponSlots[activeSlot].updateAim(dt, player.moving && player.alive);

        // While dead, the weapon keys pick the bag for the next life; keycodes 145 and 146 are
        // accepted as well.
        if (allowInput && !player.alive && !matchOver) {
            // Morto: escolhe a bolsa do proximo nascimento.
            if (KeyBindings.justPressed(KeyBindings.KeyAction.WEAPON_1) || Gdx.input.isKeyJustPressed(Input.Keys.NUMPAD_1))
                selectLoadoutSlot(0);
            if (KeyBindings.justPressed(KeyBindings.KeyAction.WEAPON_2) || Gdx.input.isKeyJustPressed(Input.Keys.NUMPAD_2))
                selectLoadoutSlot(1);
        }
        if (!allowInput || !player.alive) return;

        if (KeyBindings.justPressed(KeyBindings.KeyAction.WEAPON_1)) switchWeapon(0);
        if (KeyBindings.justPressed(KeyBindings.KeyAction.WEAPON_2)) switchWeapon(1);
        if (KeyBindings.justPressed(KeyBindings.KeyAction.MELEE)) switchWeapon(2);
        // On touch, a grenade press queues a throw that fires when the button is released, then
        // returns to the previous weapon.
        if (KeyBindings.justPressed(KeyBindings.KeyAction.GRENADE)) {
            if (TouchControls.isTouch && weaponSlots[3] != null && weaponSlots[3].magAmmo > 0 && !grenadeHeld)
                grenadeQueued = true;
            throwGrenade();
        }
        if (KeyBindings.justPressed(KeyBindings.KeyAction.SWAP_WEAPON)) switchWeapon(activeSlot == 0 ? 1 : 0);
        if (KeyBindings.justPressed(KeyBindings.KeyAction.BOMB)) switchWeapon(4);
        if (KeyBindings.justPressed(KeyBindings.KeyAction.HEALTH_KIT)) useHealthKit();

        AmmoTracker slot = weaponSlots[activeSlot];
        // Grenade, bomb, busy animation and melee each return before the gun code, so none of them
        // can fire or reload here.
        if (slot.weapon.isGrenade) {
            updateGrenadeThrow(slot, dt);
            return;
        }
        if (slot.weapon.isBomb) return;
        // The knife reads its swing's progress while the swing plays, so it comes before the busy test.
        if (slot.weapon.isMelee) {
            updateMeleeAttack(slot.weapon, dt);
            return;
        }
        if (weaponRenderer.isBusy()) return;
        if (KeyBindings.justPressed(KeyBindings.KeyAction.RELOAD)) reloadWeapon(slot);
        // The aim key steps the zoom through updateZoomInput, but not while reloading.
        if (KeyBindings.justPressed(KeyBindings.KeyAction.AIM) && !slot.isReloading()) updateZoomInput(slot.weapon);
        // Hold-fire weapons fire on release, except when auto-fire is active; then they use the
        // normal path so auto-fire can trigger them.
        if (slot.isScoped() && !isAutoAimActive()) { updateFiring(slot, dt); return; }
        fireHoldSlot = null;
        // Semi-auto fires once per press; full-auto fires every frame the button is held and
        // canFire allows.
        boolean fireHeld = slot.isSemiAuto() ? KeyBindings.justPressed(KeyBindings.KeyAction.FIRE)
                : KeyBindings.isPressed(KeyBindings.KeyAction.FIRE);
        if ("autofire".equals(MainGame.debugAction)) fireHeld = true;
        // Tiro automatico: atira sozinho com um alvo na mira.
        if (isAutoAimActive() && hud.targetInSight) fireHeld = true;
        // Pressing fire with an empty magazine starts a reload instead.
        if (fireHeld && slot.canFire()) fireWeapon(slot);
        else if (fireHeld && slot.magAmmo == 0) reloadWeapon(slot);
    }

    /** Tiro ao soltar o botao; segurando, abre a luneta. */
    private void updateFiring(AmmoTracker slot, float dt) {
        boolean held = KeyBindings.isPressed(KeyBindings.KeyAction.FIRE)
                || "sniperhold".equals(MainGame.debugAction);
        // A pending press is dropped when the weapon changed or a reload began.
        if (fireHoldSlot != null && (fireHoldSlot != slot || slot.isReloading())) fireHoldSlot = null;

        // With nothing pending, only a fresh press starts a hold. An empty magazine reloads
        // instead.
        if (fireHoldSlot == null) {
            if (!KeyBindings.justPressed(KeyBindings.KeyAction.FIRE)
                    && !("sniperhold".equals(MainGame.debugAction) && held)) return;
            if (slot.canFire()) { fireHoldSlot = slot; fireHoldTime = 0f; }
            else if (slot.magAmmo == 0) reloadWeapon(slot);
            return;
        }

        if (held) {
            fireHoldTime += dt;
            // Holding past 0.1 s (touch) or 0.2 s opens the zoom. zoomFromHold is set so
            // fireWeapon closes the zoom again after the shot. Sprinting while moving prevents it.
            if (fireHoldTime >= (TouchControls.isTouch ? 0.1f : 0.2f) && !zoomActive
                    && slot.weapon.hasScope() && (!player.sprinting || !player.moving)) {
                zoomActive = true;
                zoomStage = 0;
                zoomDelay = 0f;
                zoomFromHold = true;
            }
            return;
        }

        // Releasing fires the pending shot if the weapon can still fire.
        fireHoldSlot = null;
        if (slot.canFire()) fireWeapon(slot);
    }

    /** Abre a luneta, avanca o zoom ou fecha. */
    private void updateZoomInput(Weapon weapon) {
        // Weapons without a scope can still zoom when the weapon view allows it.
        if (weapon.isMelee || weapon.isGrenade || (!weapon.hasScope() && !weaponRenderer.hasScopeAnimation())) return;
        // Steps through off, stage 0, up to the last stage of zoomFovs, then off. With two zoom
        // levels: off, 0, 1, off.
        if (!zoomActive) {
            zoomActive = true;
            zoomStage = 0;
        } else if (weapon.hasScope() && zoomStage + 1 < weapon.zoomFovs.length) {
            zoomStage++;
        } else {
            zoomActive = false;
        }
        // A manual toggle takes effect at once and isn't treated as a hold-started zoom.
        zoomDelay = 0f;
        zoomFromHold = false;
        soundPlayer.play("sfx_switch_weapon", 0.35f, 0f);
    }

    private void closeZoom() { zoomActive = false; zoomDelay = 0f; zoomFromHold = false; }

    /**
     * Zoom only counts once zoomDelay has run out; FOV, spread and input all read this.
     */
    private boolean isZoomReady() { return zoomActive && zoomDelay <= 0f; }

    /** FOV da camera segue o zoom da arma. */
    private void updateFov(float dt) {
        final Weapon heldWeapon = weaponSlots[activeSlot].weapon;
        // Death, match end, reloading, sprint-moving or a melee weapon close the zoom every frame
        // they hold true.
        if (zoomActive && (!player.alive || matchOver || weaponSlots[activeSlot].isReloading()
                || (player.sprinting && player.moving) || heldWeapon.isMelee)) closeZoom();
        if (zoomDelay > 0f) zoomDelay -= dt;
        boolean fovActive = isZoomReady();
        boolean scopedView = fovActive && heldWeapon.hasScope();
        // The stage index is clamped to the last entry of zoomFovs.
        float targetFov = fovActive
                ? heldWeapon.zoomFovs[Math.min(zoomStage, heldWeapon.zoomFovs.length - 1)]
                : GameSettings.fieldOfView;
        if (currentFov < 0f) currentFov = targetFov;
        // Scoped weapons switch FOV instantly. Others ease at 14 per second: at 60 fps, each frame
        // closes about 23 % of the remaining gap.
        currentFov = scopedView ? targetFov : MathUtils.lerp(currentFov, targetFov, Math.min(1f, dt * 14f));
        camera.fieldOfView = currentFov;
        camera.update();
        // Ratio to the base FOV, scaling look speed while zoomed.
        player.fovScale = currentFov / GameSettings.fieldOfView;
        weaponRenderer.setAiming(fovActive && !heldWeapon.hasScope());
        weaponRenderer.disabled = scopedView;
        hud.scopeEnabled = scopedView;
        hud.scopeZoom = fovActive ? heldWeapon.scopedSpread : 1f;
    }

    private void reloadWeapon(AmmoTracker slot) {
        // Nothing happens if the tracker refuses to start a reload; otherwise the zoom closes and
        // the animation plays.
        if (!slot.startReload(weaponRenderer.reloadDuration(slot))) return;
        closeZoom();
        weaponRenderer.startReload();
        // The one-shot reload sound plays only when shellReloadTime is negative; Shotgun-category
        // weapons use their own clip.
        if (slot.weapon.shellReloadTime < 0f)
            soundPlayer.play("Shotgun".equals(slot.weapon.category) ? "sfx_sg_reload01" : "sfx_reload01", 0.8f, 0f);
        Network.PlayerAction act = new Network.PlayerAction();
        // Code 1 tells other clients to play the reload animation on our model.
        act.type = Network.ACTION_RELOAD;
        session.send(act);
    }

    private void switchWeapon(int index) {
        // Selecting the current slot or an empty slot does nothing, as does anything but the knife
        // in melee-only modes or an empty grenade slot.
        if (index == activeSlot || weaponSlots[index] == null) return;
        if (Network.meleeOnly(matchStart.mode) && index != 2) return;
        if (index == 3 && weaponSlots[3].magAmmo <= 0) return;
        closeZoom();
        grenadeHeld = false;
        // Switching to the grenade keeps grenadeQueued; switching anywhere else clears it.
        if (index != 3) grenadeQueued = false;
        // Guarda so armas comuns para voltar depois da granada/bomba.
        if (activeSlot != 3 && activeSlot != 4) previousSlot = activeSlot;
        punchActive = false;
        // The old tracker and the weapon view are both holstered before the index changes and the
        // new weapon is equipped.
        weaponSlots[activeSlot].cancelReload();
        weaponRenderer.cancelReload();
        activeSlot = index;
        weaponRenderer.equip(weaponSlots[index].weapon);
        soundPlayer.play("sfx_switch_weapon", 0.7f, 0f);
        Network.ChangeWeapon change = new Network.ChangeWeapon();
        change.weapon = weaponSlots[index].weapon.id;
        session.send(change);
    }

    /** Rolagem troca de arma. */
    @Override
    protected boolean onScroll(float amountY) {
        // Scrolling positive moves to the next slot, negative to the previous. The bomb slot is
        // included here, unlike keyboard cycling.
        return amountY != 0f && cycleWeapon(amountY > 0 ? 1 : -1, true);
    }

    /**
     * Pause, chat, match end, death or a throw in progress all block weapon cycling.
     */
    private boolean canSwitchWeaponNow() {
        return !hasPauseOpen() && !hasChatOpen() && !matchOver
                && player.alive && !grenadeHeld;
    }

    /** Passa para a proxima arma disponivel; sem includeBomb, so os tres primeiros slots. */
    private boolean cycleWeapon(int direction, boolean includeBomb) {
        if (!canSwitchWeaponNow()) return false;
        int count = includeBomb ? weaponSlots.length : 3;
        // While holding the grenade or bomb outside the cycled range, cycling counts from
        // previousSlot.
        int current = activeSlot < count ? activeSlot : previousSlot;
        for (int step = 1; step <= count; step++) {
            // Wraps both ways. With count 3, current 0 and direction −1, step 1 gives ((−1 % 3) +
            // 3) % 3 = 2.
            int candidate = ((current + direction * step) % count + count) % count;
            if (weaponSlots[candidate] == null || candidate == activeSlot) continue;
            // Landing on the grenade slot starts a throw instead of just equipping it, and is
            // skipped when no grenades are left.
            if (candidate == 3) {
                if (weaponSlots[3].magAmmo <= 0) continue;
                throwGrenade();
            } else {
                switchWeapon(candidate);
            }
            return true;
        }
        return false;
    }

    private void updateSounds(float dt) {
        // One step sound id is fetched per frame and used for every player's footsteps.
        String footstep = Footsteps.stepSound();
        if (footsteps.tick(dt, player.isWalking()))
            soundPlayer.play(footstep, 0.45f, 0f);
        for (Player remote : remotePlayers.values())
            if (remote.footsteps.tick(dt, remote.isWalking()))
                soundPlayer.playAt(footstep, remote.position(), camera, 0.8f);
    }

    private static boolean isLateJoin() {
        return "latejoin".equals(MainGame.debugAction);
    }

    /** Antes do primeiro nascimento, segura o jogador no primeiro ponto de nascimento do time. */
    private void updateSpawnPoint() {
        // Before the first spawn, the player is pinned each frame to the team's first spawn point.
        // The point is copied once; after spawning it is cleared.
        if (hasSpawned) {
            spawnPoint = null;
            return;
        }
        if (spawnPoint == null) {
            Array<MapData.SpawnPoint> spawnPoints = world.map.spawnPoints(myTeam());
            // A map without spawn points for the team leaves the player where it is.
            if (spawnPoints.isEmpty()) return;
            MapData.SpawnPoint firstPoint = spawnPoints.first();
            spawnPoint = new Vector3(firstPoint.position);
            player.yaw = firstPoint.yaw;
        }
        player.setPosition(spawnPoint);
    }

    private void applyFallDamage() {
        // Only landings faster than 0.6 make a sound and may cause damage.
        if (player.landingSpeed() <= 0.6f || !player.alive) return;
        soundPlayer.play(Footsteps.stepSound(), 0.6f, 0f);
        int damage = PlayerEntity.fallDamage(player.fallHeight);
        // Damage is reported only after spawning and before match end; the server applies it.
        if (damage > 0 && !matchOver && hasSpawned) {
            Network.FallDamage fall = new Network.FallDamage();
            fall.damage = damage;
            session.send(fall);
        }
    }

    // Granadas

    private void throwGrenade() {
        // No grenade slot or no grenades left: the request is ignored.
        if (weaponSlots[3] == null || weaponSlots[3].magAmmo <= 0) return;
        switchWeapon(3);
    }

    /** Granada na mao: puxa o pino, solta a granada no meio da animacao e volta para a arma anterior. */
    private void updateGrenadeThrow(AmmoTracker slot, float dt) {
        // First phase: waits for the view to be idle, then a queued throw with its key released or
        // a fresh fire press pulls the pin.
        if (!grenadeHeld) {
            if (weaponRenderer.isBusy()) return;
            boolean grenadeInput = (grenadeQueued && !KeyBindings.isPressed(KeyBindings.KeyAction.GRENADE))
                    || KeyBindings.justPressed(KeyBindings.KeyAction.FIRE);
            if (grenadeInput && slot.magAmmo > 0) {
                grenadeHeld = true;
                grenadeReleased = false;
                grenadeHoldTime = 0f;
                // Throw length comes from the weapon view's animation.
                grenadeHoldMax = weaponRenderer.throwWeapon();
                soundPlayer.play("sfx_grenade_throw01", 0.8f, 0f);
            }
            return;
        }

        grenadeHoldTime += dt;
        // The grenade leaves the hand at half the animation, but never later than 0.3 s: a 0.8 s
        // animation releases at 0.3 s, a 0.4 s one at 0.2 s.
        float releaseTime = Math.min(0.3f, grenadeHoldMax * 0.5f);
        if (!grenadeReleased && grenadeHoldTime >= releaseTime) {
            grenadeReleased = true;
            slot.fire();
            weaponRenderer.removeScenes();
            // Aim is tilted up by 0.1 before normalizing, so throws arc a little above the
            // crosshair.
            Vector3 dir = player.direction(new Vector3());
            dir.y += 0.1f;
            dir.nor();
            // The start point is 0.45 forward, 0.12 along dir × Y and 0.1 down from the camera.
            Vector3 side = new Vector3(dir).crs(Vector3.Y).nor();
            Vector3 start = new Vector3(camera.position).mulAdd(dir, 0.45f)
                    .mulAdd(side, 0.12f)
                    .add(0f, -0.1f, 0f);
            // The local copy is spawned with our id and true; the server then gets start and
            // direction for the other clients.
            grenadeSystem.spawn(myId, true, start, dir);
            soundPlayer.play("sfx_grenade_throw02", 0.9f, 0f);
            Network.GrenadeThrow msg = new Network.GrenadeThrow();
            msg.x = start.x; msg.y = start.y; msg.z = start.z;
            msg.dx = dir.x; msg.dy = dir.y; msg.dz = dir.z;
            session.send(msg);
        }
        // At the end of the animation, a queued throw or the last grenade returns to previousSlot;
        // otherwise the grenade is shown in hand again.
        if (grenadeHoldTime >= grenadeHoldMax) {
            grenadeHeld = false;
            boolean returnToPrevious = grenadeQueued || slot.magAmmo <= 0;
            grenadeQueued = false;
            if (returnToPrevious) switchWeapon(previousSlot);
            else weaponRenderer.equip(slot.weapon);
        }
    }

    private void handleGrenadeThrow(Network.GrenadeThrow msg) {
        Vector3 pos = new Vector3(msg.x, msg.y, msg.z);
        // Remote grenades are simulated locally from the start and direction in the message.
        grenadeSystem.spawn(msg.playerId, false, pos, new Vector3(msg.dx, msg.dy, msg.dz));
        Player thrower = remotePlayers.get(msg.playerId);
        if (thrower != null) thrower.playThrow();
        playSoundAtPosition("sfx_grenade_throw02", pos, 0.9f);
    }

    private void handleGrenadeExplode(Network.GrenadeExplode msg) {
        Vector3 pos = new Vector3(msg.x, msg.y, msg.z);
        // The remote grenade is detonated in the system, and the explosion effect and sound play
        // at the reported point.
        grenadeSystem.detonate(msg.playerId, new Vector3());
        explodeGrenade(pos);
    }

    private void explodeGrenade(Vector3 point) {
        fragEffects.spawn("FragEx", point);
        playSoundAtPosition("sfx_grenade", point, 1f);

        Weapon grenade = Weapon.grenade();
        // Radius falls back to 10 without a grenade weapon.
        float radius = grenade == null ? 10f : grenade.radius;
        float distance = camera.position.dst(point);
        // Within 70 % of the radius, the daze sound gets louder closer in: radius 10 gives a 7
        // threshold, and distance 3.5 plays it at 0.5 volume.
        if (player.alive && distance < radius * 0.7f)
            soundPlayer.play("sfx_dazzle", 1f - distance / (radius * 0.7f), 0f);
    }

    private void playSoundAtPosition(final String sound, final Vector3 pos, float vol) {
        soundPlayer.playAt(sound, pos, camera, vol);
    }

    // Corpo a corpo

    /** Faca: botao de tiro = golpe leve, botao de mira = golpe pesado; ate tres fases de combo. */
    private void updateMeleeAttack(Weapon weapon, float dt) {
        boolean fireHeld = KeyBindings.isPressed(KeyBindings.KeyAction.FIRE);
        boolean aimHeld = KeyBindings.isPressed(KeyBindings.KeyAction.AIM);

        // The delayed punch sound is counted down here, even while no swing is active.
        if (punchDelay >= 0f) {
            punchDelay -= dt;
            if (punchDelay < 0f)
                soundPlayer.play(heavyAttack ? "sfx_combat_punch_big" : "sfx_combat_punch_medium", 0.9f, 0f);
        }

        // Fire starts a light swing and aim starts a heavy one; fire wins when both are held.
        if (!punchActive) {
            if (fireHeld) startMelee(false);
            else if (aimHeld) startMelee(true);
            return;
        }

        float progress = weaponRenderer.meleeProgress();
        // Hit tests run only during phase 1, with a valid progress.
        if (hitCount == 1 && progress >= 0f) hitTargetsMelee(weapon);
        // At the end of a phase, the next phase follows if the view has a duration for it, up to
        // phase 2. After that, holding the same button swings again; otherwise the attack stops.
        if (progress < 0f || progress >= 1f) {
            if (hitCount < 2 && weaponRenderer.meleeAttack(heavyAttack, hitCount + 1) > 0f) hitCount++;
            else if (heavyAttack ? aimHeld : fireHeld) startMelee(heavyAttack);
            else punchActive = false;
        }
    }

    private void startMelee(boolean heavy) {
        // A weapon view without a swing for this kind leaves the attack off.
        if (weaponRenderer.meleeAttack(heavy, 0) <= 0f) { punchActive = false; return; }
        punchActive = true;
        heavyAttack = heavy;
        hitCount = 0;
        // The target set is cleared per swing, so one swing hits each player at most once.
        meleeHitIds.clear();
        punchDelay = 0.5f;
        Network.PlayerAction msg = new Network.PlayerAction();
        // Code 3 is heavy and 2 is light; other clients play the matching swing.
        msg.type = heavy ? Network.ACTION_MELEE_HEAVY : Network.ACTION_MELEE;
        session.send(msg);
    }

    /** Acerta inimigos a ate 1,95 m num cone de 50 graus a frente, uma vez por golpe. */
    private void hitTargetsMelee(Weapon weapon) {
        Network.PlayerInfo myInfo = session.me();
        Vector3 toTarget = new Vector3();
        for (Player target : remotePlayers.values()) {
            // Skips untargetable players, players already hit this swing, and allies in team
            // modes.
            if (!target.isTargetable() || meleeHitIds.contains(target.info.id)) continue;
            if (Network.teams(matchStart.mode) && myInfo != null && target.info.team == myInfo.team)
                continue;
            // Aim point at 60 % of the target's height.
            Vector3 aim = new Vector3(target.position()).add(0f, target.height() * 0.6f, 0f);
            toTarget.set(aim).sub(camera.position);
            float dist = toTarget.len();
            if (dist > 1.95f) continue;
            toTarget.scl(1f / Math.max(0.001f, dist));
            // Cone check: cos 50° ≈ 0.643, so a target more than 50 degrees off the view direction
            // is missed.
            if (toTarget.dot(camera.direction) < MathUtils.cosDeg(50f)) continue;
            // A wall more than 0.3 short of the target blocks the hit.
            if (world.raycast(camera.position, toTarget, dist, null) < dist - 0.3f) continue;
            meleeHitIds.add(target.info.id);
            Network.HitClaim claim = new Network.HitClaim();
            claim.targetId = target.info.id;
            claim.weapon = weapon.id;
            claim.distance = target.position().dst(player.position());
            claim.heavy = heavyAttack;
            session.send(claim);
            // Hit decal placed 0.35 back from the aim point toward the camera.
            Vector3 holePos = new Vector3(aim).mulAdd(toTarget, -0.35f);
            bulletHoles.add(holePos, toTarget, 0, camera);
        }
    }

    /** Tiro local: um raio por projetil, pede o acerto ao servidor e aplica o recuo. */
    private void fireWeapon(AmmoTracker slot) {
        Weapon weapon = slot.weapon;
        float spread = slot.currentSpread();
        // Zoom, once it counts, scales spread by the weapon's scopedSpread.
        if (isZoomReady()) spread *= weapon.scopedSpread;
        boolean aimReject = isZoomReady() && weapon.unscopeOnFire;

        slot.fire();
        soundPlayer.play(weapon.fireSound, 1f, 0f);
        weaponRenderer.fire();
        // Semi-auto weapons wait out the view's recovery time before the next shot.
        if (slot.isSemiAuto()) slot.setFireCooldown(weaponRenderer.fireInterval());

        // A zoom opened by holding fire closes after the shot. A toggled zoom stays but pauses for
        // the longer of recovery and scope delay.
        if (aimReject && zoomFromHold) closeZoom();
        else if (aimReject) zoomDelay = Math.max(weaponRenderer.fireInterval(), weapon.scopeDelay());

        Vector3 origin = new Vector3(camera.position);
        Vector3 baseDir = player.direction(new Vector3());
        boolean[] headshot = new boolean[1];
        Network.PlayerInfo myInfo = session.me();
        Network.ShotFired firstPelletMsg = null;
        // Claims are gathered per pellet and sent only after the ShotFired message.
        Array<Network.HitClaim> hits = new Array<>(false, weapon.pellets);
        for (int i = 0; i < weapon.pellets; i++) {
            Vector3 dir = new Vector3(baseDir);
            if (spread > 0f) {
                // √u scaling spreads pellets evenly over the cone's disk instead of bunching them
                // at the center.
                float sample = spread * (float) Math.sqrt(MathUtils.random());
                // Rotation axis is the camera's up vector turned a random angle around the view
                // direction, so the deviation can point any way.
                dir.rotate(new Vector3(camera.up).rotate(camera.direction,
                        MathUtils.random(360f)), sample);
            }

            Vector3 hitPoint = new Vector3();
            // Each pellet starts with the wall distance; a player farther than that isn't hit.
            float best = world.raycast(origin, dir, MAX_SHOT_RANGE, hitPoint);
            Vector3 hitNormal = world.hasHitNormal() ? world.hitNormal(new Vector3()) : null;
            int wallPart = world.hitMaterial();
            Ray ray = new Ray(origin, dir);
            Player hitPlayer = null;
            boolean hitHeadshot = false;
            // Allies are skipped in team modes, so pellets pass through teammates to whatever is
            // behind.
            for (Player target : remotePlayers.values()) {
                if (Network.teams(matchStart.mode) && myInfo != null
                        && target.info.team == myInfo.team) continue;
                float d = target.intersect(ray, headshot);
                if (d >= 0f && d < best) {
                    best = d;
                    hitPlayer = target;
                    hitHeadshot = headshot[0];
                }
            }

            if (hitPlayer != null) {
                Network.HitClaim hit = new Network.HitClaim();
                hit.targetId = hitPlayer.info.id;
                hit.weapon = weapon.id;
                hit.distance = hitPlayer.position().dst(player.position());
                hit.headshot = hitHeadshot;
                hits.add(hit);
                // Body hits move the effect point onto the body and drop the wall normal.
                hitPoint.set(dir).scl(best).add(origin);
                hitNormal = null;
            }
            int zone = hitPlayer == null ? -1 : hitZone(hitPlayer, hitPoint, hitHeadshot);
            // Local effects start at the muzzle, not the camera, so the trace leaves the gun
            // barrel.
            shotEffects.spawnShot(weaponRenderer.aimPoint(new Vector3()), hitPoint,
                    weapon.impactEffect, 0.03f, 3f, true, hitNormal, zone, wallPart);
            // Only the first pellet's direction goes to other clients; they replay one trace per
            // shot.
            if (i == 0) {
                Network.ShotFired shot = new Network.ShotFired();
                shot.weapon = weapon.id;
                shot.ox = origin.x; shot.oy = origin.y; shot.oz = origin.z;
                shot.dx = dir.x; shot.dy = dir.y; shot.dz = dir.z;
                firstPelletMsg = shot;
            }
        }
        if (firstPelletMsg != null) session.send(firstPelletMsg);
        for (Network.HitClaim hit : hits) session.send(hit);

        // Recuo.
        player.pitch = Math.min(88f, player.pitch + MathUtils.random(0.4f, 0.9f)
                * (slot.isBoltOrPump() ? 3f : 1f));
        // Recoil climbs pitch 0.4 to 0.9 degrees per shot (three times that for heavy recoil),
        // capped at 88, with a small random yaw jitter.
        player.yaw += MathUtils.random(-0.3f, 0.3f);
    }

    // Chat / Menu

    private boolean hasPauseOpen() {
        return pauseMenu != null;
    }

    private boolean hasChatOpen() {
        return chatPanel != null;
    }

    private void updateCursorCatch() {
        // Desktop only: the cursor is captured during plain play and freed by any menu, chat, the
        // match end or scoreboard cursor mode.
        Gdx.input.setCursorCatched(!TouchControls.isTouch && !hasPauseOpen()
                && !hasChatOpen() && !matchOver && !scoreboardCursorMode);
    }

    private void openPauseMenu() {
        // Does nothing if already open or after the match ends.
        if (hasPauseOpen() || matchOver) return;
        soundPlayer.play("sfx_igm_pause");
        pauseMenu = loadWidget("IGM/BG", "IGM/Popup");
        // Child 0 is the background and child 1 the popup that holds the tabs.
        Widget popup = pauseMenu.children.get(1);

        Widget popupInterface = addChild("IGM/Canvas1", popup);
        setAction(addChild("IGM/Resume", popupInterface), this::closePauseMenu);
        setAction(addChild("IGM/Quit", popupInterface), this::openQuitConfirm);
        setAction(addChild("IGM/Close", popup), this::closePauseMenu);

        Widget audio = addChild("IGM/AudioCanvas", popup);
        // The audio tab's labels are reused for field of view and crosshair.
        audio.child("Interface").text = Language.choose("VIS\u00c3O (FOV)", "FIELD OF VIEW");
        audio.child("Sfx").text = Language.choose("MIRA", "CROSSHAIR");
        Widget customLayoutFov = setAction(addChild("IGM/CustomLayout", audio),
                () -> openCrosshairEditor());
        customLayoutFov.setPosition(120f, 107f);
        customLayoutFov.setChildText("Title", Language.choose("PERSONALIZAR", "CUSTOMIZE"));
        // Volume steps by 0.1 between 0 and 1, and game and menu sounds share the value.
        addSwitchControl(audio, 70f, () -> percentText(GameSettings.sfxVolume), direction -> {
            GameSettings.sfxVolume = MathUtils.clamp(GameSettings.sfxVolume + direction * 0.1f, 0f, 1f);
            soundPlayer.volume = game.soundPlayer.volume = GameSettings.sfxVolume;
            return percentText(GameSettings.sfxVolume);
        });
        addSwitchControl(audio, 150f, () -> percentText(GameSettings.musicVolume), direction -> {
            game.setMusicVolume(MathUtils.clamp(GameSettings.musicVolume + direction * 0.1f, 0f, 1f));
            return percentText(GameSettings.musicVolume);
        });
        // FOV steps 3 degrees between 45 and 90. updateFov then eases currentFov toward the new
        // base on later frames.
        addSwitchControl(audio, 190f, () -> String.valueOf(Math.round(GameSettings.fieldOfView)), direction -> {
            GameSettings.fieldOfView = MathUtils.clamp(GameSettings.fieldOfView + direction * 3f, 45f, 90f);
            camera.fieldOfView = GameSettings.fieldOfView;
            return String.valueOf(Math.round(GameSettings.fieldOfView));
        });

        Widget control = addChild("IGM/ControlCanvas", popup);
        // On desktop, the control-type row becomes the invert-Y switch.
        if (!TouchControls.isTouch)
            control.child("ControlType").text = Language.choose("INVERTER Y", "INVERT Y");
        control.child("DPad").visible = TouchControls.isTouch;
        control.child("Shootpad").visible = TouchControls.isTouch;
        if (TouchControls.isTouch) {
            addSwitchControl(control, 150f, () -> Localizer.get(GameSettings.dpadLarge ? "TXT_LARGE" : "TXT_SMALL"), direction -> {
                GameSettings.dpadLarge = !GameSettings.dpadLarge;
                return Localizer.get(GameSettings.dpadLarge ? "TXT_LARGE" : "TXT_SMALL");
            });
            addSwitchControl(control, 190f, () -> Localizer.get(GameSettings.shootpadLarge ? "TXT_LARGE" : "TXT_SMALL"), direction -> {
                GameSettings.shootpadLarge = !GameSettings.shootpadLarge;
                return Localizer.get(GameSettings.shootpadLarge ? "TXT_LARGE" : "TXT_SMALL");
            });
            setAction(addChild("IGM/CustomLayout", control),
                    () -> editControlLayout(inputProcessor, null))
                    .setChildText("Title", Localizer.get("TXT_CHANGE_POSITION"));
        }
        if (TouchControls.isTouch)
            addSwitchControl(control, 70f, () -> Localizer.get(GameSettings.dynamicControls ? "TXT_DYNAMIC" : "TXT_BASIC"), direction -> {
                GameSettings.dynamicControls = !GameSettings.dynamicControls;
                inputProcessor.relayout();
                return Localizer.get(GameSettings.dynamicControls ? "TXT_DYNAMIC" : "TXT_BASIC");
            });
        else
            addSwitchControl(control, 70f, () -> Localizer.get(GameSettings.invertY ? "TXT_YES" : "TXT_NO"), direction -> {
                GameSettings.invertY = !GameSettings.invertY;
                return Localizer.get(GameSettings.invertY ? "TXT_YES" : "TXT_NO");
            });
        // Sensitivity steps by 0.1 between 0.1 and 4, shown with one decimal.
        addSwitchControl(control, 110f, () -> String.format("%.1f", GameSettings.sensitivity), direction -> {
            GameSettings.sensitivity = MathUtils.clamp(GameSettings.sensitivity + direction * 0.1f, 0.1f, 4f);
            return String.format("%.1f", GameSettings.sensitivity);
        });
        updateCursorCatch();
    }

    private static String percentText(float value) {
        return Math.round(value * 100f) + "%";
    }

    private void addSwitchControl(Widget panel, float y,
            Supplier<String> current, IntFunction<String> change) {
        Widget row = addChild("IGM/SwitchControl", panel);
        // Rows sit at x 120, 8 units above the given y.
        row.setPosition(120f, y - 8f);
        Widget value = addChild("IGM/SwitchValue", row).child("Value");
        value.text = current.get();
        // Each arrow passes −1 or +1 to the change function and shows the text it returns.
        setAction(addChild("IGM/SwitchLeft", row), () -> value.text = change.apply(-1));
        setAction(addChild("IGM/SwitchRight", row), () -> value.text = change.apply(1));
    }

    /** Toque: os botoes passam a seguir o dedo, numa camada que os desenha, ate um toque fora deles. */
    private void editControlLayout(TouchControls config, Runnable done) {
        closePauseMenu();
        config.editing = true;
        Widget layer = root.addChild(new Widget(spec("ControlLayout", "width", "-1", "height", "-1")));
        layer.painter = (context, widget, alpha) -> config.drawControls();
        config.onEditDone = () -> {
            layer.remove();
            if (done != null) done.run();
        };
    }

    private void closePauseMenu() {
        if (!hasPauseOpen()) return;

        // Closing the pause menu also closes any quit prompt and saves the settings changed in it.
        closeQuitConfirm();
        GameSettings.save();
        soundPlayer.play("sfx_igm_unpause");
        Widget menu = pauseMenu;
        pauseMenu = null;
        // The field is cleared before the dismiss animation, so input sees the menu as closed at
        // once.
        dismiss(menu, null);
        updateCursorCatch();
    }

    private void openQuitConfirm() {
        if (messageBox != null) return;
        // Only one quit prompt at a time.
        final Widget panel = messageBox = loadWidget("MessageBox/BG", "MessageBox/Popup");
        Widget popup = panel.children.get(1);
        popup.child("Message").wrapText = true;
        popup.setChildText("Message", Localizer.get("TXT_QUESTION_QUIT_ROOM_PLAYING"));
        setAction(addChild("MessageBox/YES", popup), () -> {
            // The field is cleared before the dismiss, and quitMatch runs once the animation ends.
            messageBox = null;
            dismiss(panel, this::quitMatch);
        });
        setAction(addChild("MessageBox/NO", popup), this::closeQuitConfirm);
    }

    private void closeQuitConfirm() {
        if (messageBox == null) return;
        final Widget panel = messageBox;
        messageBox = null;
        dismiss(panel, null);
    }

    private void openChat() {
        // No chat while chat or pause is open; some platforms use the popup form instead.
        if (hasChatOpen() || hasPauseOpen()) return;
        if (InGameHud.isMobileBuild()) {
            openChatInput();
            return;
        }
        // Caixa de chat no canto inferior esquerdo, sem pausar a cena.
        chatPanel = root.addChild(new Widget(spec("ChatInput",
                new String[]{"width", String.valueOf(430), "height", "24", "alignX", "Left", "alignY", "Bottom",
                "paddingX", "15", "paddingY", String.valueOf(40)})));
        chatPanel.addChild(new Widget(spec("BG",
                new String[]{"type", "Rect", "width", "-1", "height", "-1", "color", "000000", "opacity", "75"})));
        chatPanel.addChild(new Widget(spec("Prompt",
                new String[]{"type", "Text", "width", "60", "height", "22", "alignX", "Left", "alignY", "Top",
                "paddingX", "6", "paddingY", "3", "textAlignX", "Left", "textAlignY", "Top",
                "font", "Myriad", "color", "ff9000", "textShadow", "true", "shadowOffsetX", "-1", "shadowOffsetY", "1"})))
                .text = Language.choose("Dizer:", "Say:");
        chatPanel.addChild(new Widget(spec("Text",
                new String[]{"type", "Text", "width", String.valueOf(368), "height", "22", "alignX", "Left", "alignY", "Top",
                "paddingX", "56", "paddingY", "3", "textAlignX", "Left", "textAlignY", "Top",
                "font", "Myriad", "color", "ffffff", "textShadow", "true", "shadowOffsetX", "-1", "shadowOffsetY", "1"})));
        // Chat messages are limited to 120 characters, and Enter sends them.
        chatField = addTextField(chatPanel, "");
        chatField.maxLength = 120;
        chatField.onEnter = this::sendChat;
        setFocus(chatField);
        hud.setChatOpen(true);
        updateCursorCatch();
    }

    /** Chat em popup (fundo + caixa + Enviar/Cancelar). */
    private void openChatInput() {
        chatPanel = loadWidget("InputChat/BG", "InputChat/Popup");
        Widget popup = chatPanel.children.get(1);
        chatField = addTextField(addChild("InputChat/ChatEdit", popup), "");
        chatField.maxLength = 120;
        chatField.onEnter = this::sendChat;
        setAction(addChild("InputChat/Send", popup), this::sendChat);
        setAction(addChild("InputChat/Cancel", popup), this::closeChat);
        setFocus(chatField);
        hud.setChatOpen(true);
        updateCursorCatch();
    }

    private void sendChat() {
        // Blank or all-space text isn't sent, but the chat closes either way.
        if (chatField == null) return;
        String text = chatField.getText().trim();
        if (!text.isEmpty()) {
            Network.ChatMessage msg = new Network.ChatMessage();
            msg.text = text;
            session.send(msg);
        }
        closeChat();
    }

    private void closeChat() {
        if (chatPanel == null) return;
        // Focus is dropped and the field unregistered before the panel goes away.
        setFocus(null);
        removeTextField(chatField);
        if (InGameHud.isMobileBuild()) dismiss(chatPanel, null);
        else chatPanel.remove();
        chatPanel = null;
        chatField = null;
        hud.setChatOpen(false);
        // Keeps the same key press from opening the chat or pause menu again on the next frame.
        chatClosed = true;
        updateCursorCatch();
    }

    // Placar

    private void setScoreboardVisible(boolean visible) {
        // Nothing happens when the board is already in the requested state.
        if (visible == (scoreBoard != null)) return;
        if (!visible) {
            scoreBoard.remove();
            scoreBoard = null;
            return;
        }
        scoreBoard = root.addChild(new Widget(template("ScoreBoard")));
        refreshScoreboard();
    }

    private void refreshScoreboard() {
        // Appends the background and dialog. Callers must start from an empty board: a fresh one,
        // or one cleared by rebuildScoreboard.
        scoreBoard.addChild(new Widget(ui.config.get("ScoreUI/BG")));
        Widget dialog = scoreBoard.addChild(new Widget(scoreDialogTemplate(ui, session.players.size)));
        scoreboardRows.clear();
        scoreMenu = null;
        fillScoreboard(ui, dialog, session, remotePlayers, player.alive, (row, info) -> {
            scoreboardRows.add(new Object[]{row, info});
            // Rows are clickable only in cursor mode or after the match, and never for ourselves
            // or bots.
            if ((scoreboardCursorMode || matchOver) && isSelectable(info))
                setAction(row, () -> openPlayerMenu(info, ui.toDesignX(Gdx.input.getX()), ui.toDesignY(Gdx.input.getY())));
        });
        // After the match, both Close and Continue lead to requestContinue and the hint is left
        // out.
        if (matchOver) {
            setAction(dialog.addChild(new Widget(ui.config.get("ScoreUI/Close"))), this::requestContinue);
            setAction(scoreBoard.addChild(new Widget(ui.config.get("ScoreUI/Continue"))), this::requestContinue);
            return;
        }
        if (scoreboardCursorMode) {
            setAction(dialog.addChild(new Widget(ui.config.get("ScoreUI/Close"))),
                    this::closeScoreMenu);
        }
        // The hint sits 4 units below the dialog's bottom edge.
        Widget hint = dialog.addChild(new Widget(spec("PickHint",
                new String[]{"type", "Text", "font", "Arial", "color", "ffffff",
                "width", String.valueOf(dialog.template.width), "height", "24",
                "paddingY", String.valueOf(dialog.template.height + 4f),
                "textAlignX", "Center", "textAlignY", "Middle"})));
        hint.textScale = 0.8f;
        hint.text = scoreboardCursorMode
                ? TouchControls.isTouch
                ? Language.choose("Toque num jogador para ver as op\u00e7\u00f5es", "Tap a player to see the options")
                : Language.choose("Clique num jogador para ver as op\u00e7\u00f5es", "Click a player to see the options")
                : TouchControls.isTouch
                ? Language.choose("Toque num jogador com outro dedo: op\u00e7\u00f5es", "Tap a player with another finger: options")
                : Language.choose("Clique para escolher um jogador", "Click to pick a player");
    }

    private void rebuildScoreboard() {
        if (scoreBoard == null) return;
        scoreBoard.children.clear();
        refreshScoreboard();
    }

    /** Com mais de 11 jogadores, a altura do quadro cresce com o numero de linhas. */
    static Template scoreDialogTemplate(UiContext ui, int playerCount) {
        Template base = ui.config.get("ScoreUI/Dialog");
        // For example, 14 players give 65 + 14 × 26 + 8 = 437. Up to 11 players, or when the base
        // is already taller, the base template is kept.
        float newHeight = 65f + playerCount * 26f + 8f;
        if (playerCount <= 11 || newHeight <= base.height) return base;
        Template resized = base.sized(base.width, newHeight);
        for (int i = 0; i < resized.children.size; i++) {
            Template child = resized.children.get(i);
            // The BG child is stretched by the same amount, so its margin around the dialog stays.
            if ("BG".equals(child.name))
                resized.children.set(i, child.sized(child.width, newHeight + (child.height - base.height)));
        }
        return resized;
    }

    /** Cabecalho do time no placar. */
    private static void addTeamHeader(UiContext ui, Widget board, Session session, int team, float y) {
        Widget row = board.addChild(new Widget(ui.config.get("ScoreUI/Item").sized(670f, 20f)));
        row.offsetY = y;
        for (String part : new String[]{"Avatar", "Text2", "Text3", "Text4", "Text5", "Death", "MVP", "VIP"})
            row.child(part).visible = false;
        Widget band = row.child("BG");
        band.color = Color.BLACK;
        band.opacity = 0.6f;
        Widget name = row.child("Text1");
        name.offsetX = -25f;
        name.text = session.teamName(team);
        // Team 1 gets cyan and every other team red.
        name.color = team == 1 ? Color.valueOf("39d1e8") : Color.valueOf("ff4d6d");
    }

    static void fillScoreboard(final UiContext ui, final Widget board,
                               final Session session, final IntMap<Player> remotePlayers, final boolean selfAlive) {
        fillScoreboard(ui, board, session, remotePlayers, selfAlive, null);
    }

    /** Linhas do placar (ate 16), ordenadas por time, abates e mortes; onRow recebe cada linha montada. */
    static void fillScoreboard(final UiContext ui, final Widget board,
                               final Session session, final IntMap<Player> remotePlayers,
                               final boolean selfAlive,
                               final BiConsumer<Widget, Network.PlayerInfo> onRow) {
        board.setChildText("KD", "TXT_KILLDEATH");
        board.setChildText("Rank", "#");
        board.child("Equipment").visible = false;
        Array<Network.PlayerInfo> players = new Array<>();
        for (Network.PlayerInfo info : session.players.values()) players.add(info);
        final boolean grouped = Network.teams(session.lobby.mode);
        // Team modes group by team in ascending order; within a group, more kills first, then
        // fewer deaths.
        players.sort((first, second) -> grouped && first.team != second.team
                ? first.team - second.team
                : second.kills != first.kills ? second.kills - first.kills
                : first.deaths - second.deaths);
        int topKills = 0;
        for (Network.PlayerInfo info : players) topKills = Math.max(topKills, info.kills);
        int groupRank = 0, shownTeam = -1;
        float y = 0f;
        // Com muitos jogadores sem times, as linhas encolhem (minimo 20) para caber no quadro.
        final float rowHeight = !grouped && players.size > 11
                ? Math.max(SCORE_MIN_ROW, Math.min(SCORE_ROW_HEIGHT,
                (float) Math.floor((board.template.height - SCORE_HEADER_HEIGHT - SCORE_PADDING) / players.size)))
                : SCORE_ROW_HEIGHT;
        final Template itemTemplate = rowHeight == SCORE_ROW_HEIGHT ? ui.config.get("ScoreUI/Item")
                : ui.config.get("ScoreUI/Item").sized(ui.config.get("ScoreUI/Item").width, rowHeight);
        // At most 16 rows are drawn.
        for (int i = 0; i < players.size && i < 16; i++) {
            final Network.PlayerInfo info = players.get(i);
            // Each new team restarts the rank count; in team modes a 20-high header goes in first.
            if (info.team != shownTeam) {
                groupRank = 0;
                shownTeam = info.team;
                if (grouped) { addTeamHeader(ui, board, session, info.team, y); y += SCORE_MIN_ROW; }
            }
            groupRank++;
            Widget line = board.addChild(new Widget(itemTemplate));
            line.offsetY = y;
            y += rowHeight;
            Widget name = line.child("Text1");
            // The name cell is replaced by a copy 225 units wide.
            line.children.removeValue(name, true);
            line.addChild(new Widget(name.template.withWidth(SCORE_NAME_WIDTH)));
            line.setChildText("Text1", TextFormatter.formatPlayer(info));
            line.child("Text1").colorTable = TextFormatter.COLOR_TABLE;
            line.child("Text2").visible = false;
            line.setChildText("Text3", String.valueOf(groupRank));
            line.setChildText("Text4", info.kills + " / " + info.deaths);
            line.setChildText("Text5", info.bot ? "-" : String.valueOf(info.ping));
            Widget bg = line.child("BG");
            bg.color = grouped ? info.team == 1 ? Color.valueOf("228ea9") : Color.valueOf("ed1a4c")
                    : Color.DARK_GRAY;
            // Our row's band is stronger and our name orange.
            bg.opacity = info.id == session.myId ? 0.55f : 0.35f;
            if (info.id == session.myId) line.child("Text1").color = Color.valueOf("ff9000");
            // Our row uses the flag the caller passes; others count as alive when there's no
            // remote map or no model for them.
            boolean aliveRow = info.id == session.myId
                    ? selfAlive : remotePlayers == null
                    || remotePlayers.get(info.id) == null
                    || remotePlayers.get(info.id).alive;
            line.child("Death").visible = !aliveRow;
            line.child("Death").setPosition(20f, 3f);
            // MVP mark for alive players with the top kill count, as long as it is above zero;
            // ties all show it.
            line.child("MVP").visible = aliveRow && info.kills > 0 && info.kills == topKills;
            line.child("MVP").setPosition(20f, 3f);
            line.child("Avatar").visible = false;
            float rankSize = Math.min(24f, rowHeight - 4f);
            Template rankBoxTemplate = MenuScreen.spec("RankBox",
                    new String[]{"width", String.valueOf(rankSize), "height", String.valueOf(rankSize),
                    "paddingX", "55", "paddingY", String.valueOf((rowHeight - rankSize) / 2f)});
            MenuScreen.addRankIcon(ui, line.addChild(new Widget(rankBoxTemplate)), info.level, rankSize);
            Widget textLevel = line.child("Text1");
            textLevel.ellipsis = true;
            textLevel.offsetX = 28f;
            // rightX is the x just past the drawn name plus 6, where the VIP and platform icons
            // go.
            float rightX = textLevel.template.paddingX + textLevel.offsetX
                    + TextFormatter.fitTextWidth(ui.getFont(textLevel.template.font), textLevel.text == null ? "" : textLevel.text, textLevel.template.width) + 6f;
            // Icone VIP logo depois do nome.
            Widget vipIcon = line.child("VIP");
            vipIcon.visible = info.vip && !info.bot;
            vipIcon.frame = GameSettings.vipFrame(info.vipLevel);
            if (vipIcon.visible) {
                vipIcon.setPosition(rightX, 3f);
                rightX += SCORE_VIP_WIDTH;
            }
            if (!info.bot)
                MenuScreen.addPlatformIcon(line.addChild(new Widget(MenuScreen.spec("PlatformBox",
                        new String[]{"width", "20", "height", "24", "paddingX", String.valueOf(rightX), "paddingY", "3"}))),
                        info.platform, 18f);
            if (onRow != null) onRow.accept(line, info);
        }
    }

    /** Fecha chat, pausa, menu do placar e placar. */
    private void closeMenus() {
        // Every menu is closed and the board cleared; updateMatchEnd opens the board again
        // afterwards.
        closeChat();
        if (hasPauseOpen()) closePauseMenu();
        closeScoreMenuAndBoard();
        scoreboardCursorMode = false;
        setScoreboardVisible(false);
        updateCursorCatch();
    }

    /** Sai da partida: fecha a sessao e volta ao menu. */
    private void quitMatch() {
        // Only the first call does anything. The session closes on the next frame, then the game
        // returns to the menu with no message.
        if (quitRequested) return;
        quitRequested = true;
        Gdx.app.postRunnable(() -> {
            session.close();
            game.returnToMenu(null);
        });
    }

    // Input

    private void handleInput() {
        if (hasChatOpen()) {
            // While chat is open it keeps focus, unless the menu key, match end or a lost
            // connection closes it.
            if (!isMenuKeyJustPressed() && !matchOver && session.client.isConnected())
                setFocus(chatField);
            else
                closeChat();
            return;
        }
        // No game input while the touch layout editor is open.
        if (inputProcessor.editing) return;
        boolean suppressMenuInput = chatClosed;
        chatClosed = false;

        // An open profile popup takes all input; the menu key closes it only when it allows
        // dismissal.
        if (profilePopup.isOpen()) {
            if (isMenuKeyJustPressed() && profilePopup.isShowing()) profilePopup.close();
            return;
        }
        if (matchOver) return;
        if (scoreboardCursorMode) {
            // Touch state is recorded while in cursor mode so fingers already down don't count as
            // new taps when it ends.
            snapshotTouchState();
            if (isMenuKeyJustPressed() || KeyBindings.justPressed(KeyBindings.KeyAction.SCOREBOARD))
                closeScoreMenu();
            return;
        }
        // The menu key closes the quit prompt first, then the pause menu, and otherwise opens
        // pause.
        if (isMenuKeyJustPressed() && !suppressMenuInput) {
            if (messageBox != null) closeQuitConfirm();
            else if (hasPauseOpen()) closePauseMenu();
            else openPauseMenu();
        } else if (!hasPauseOpen() && !suppressMenuInput && KeyBindings.justPressed(KeyBindings.KeyAction.CHAT)) {
            openChat();
        }

        // The score and clantag debug actions keep the board open themselves, so the held-key
        // logic is skipped for them.
        if (MainGame.debugAction == null || !MainGame.debugAction.equals("score") && !MainGame.debugAction.startsWith("clantag"))
            setScoreboardVisible(!hasPauseOpen()
                    && (KeyBindings.isPressed(KeyBindings.KeyAction.SCOREBOARD) || isScoreboardKeyHeld()));
        handleTouchScoreboard();
    }

    /** Placar aberto: clique (desktop) ou toque numa linha (touch) abre o menu do jogador. */
    private void handleTouchScoreboard() {
        if (scoreBoard == null || hasPauseOpen()) {
            snapshotTouchState();
            return;
        }
        if (!TouchControls.isTouch) {
            // On desktop, a left or right click while the board is open switches to cursor mode.
            if (Gdx.input.isButtonJustPressed(Input.Buttons.LEFT)
                    || Gdx.input.isButtonJustPressed(Input.Buttons.RIGHT))
                openPlayerMenu(null);
            return;
        }
        for (int finger = 0; finger < touchHeld.length; finger++) {
            boolean touched = Gdx.input.isTouched(finger);
            // A row reacts on the frame a finger goes down; later frames don't repeat it.
            if (touched && !touchHeld[finger]) {
                float pointerX = ui.toDesignX(Gdx.input.getX(finger));
                float pointerY = ui.toDesignY(Gdx.input.getY(finger));
                Network.PlayerInfo info = findScoreRowAt(pointerX, pointerY);
                if (info != null) {
                    touchHeld[finger] = true;
                    openPlayerMenu(info);
                    openPlayerMenu(info, pointerX, pointerY);
                    return;
                }
            }
            touchHeld[finger] = touched;
        }
    }

    private void snapshotTouchState() {
        for (int finger = 0; finger < touchHeld.length; finger++) touchHeld[finger] = Gdx.input.isTouched(finger);
    }

    /** Linha selecionavel sob o ponto, ou null. */
    private Network.PlayerInfo findScoreRowAt(float screenX, float screenY) {
        for (Object[] entry : scoreboardRows) {
            Network.PlayerInfo info = (Network.PlayerInfo) entry[1];
            if (isSelectable(info) && ((Widget) entry[0]).contains(screenX, screenY)) return info;
        }
        return null;
    }

    private boolean isSelectable(Network.PlayerInfo info) {
        // Ourselves, bots and null never get a player menu.
        return info != null && info.id != session.myId && !info.bot;
    }

    /** Entra no modo cursor do placar (linhas clicaveis). */
    private void openPlayerMenu(Network.PlayerInfo info) {
        // Enters cursor mode and rebuilds the board, so rows become clickable.
        scoreboardCursorMode = true;
        clearInputState();
        setScoreboardVisible(true);
        rebuildScoreboard();
        updateCursorCatch();
    }

    private void closeScoreMenu() {
        closeScoreMenuAndBoard();
        scoreboardCursorMode = false;
        setScoreboardVisible(false);
        updateCursorCatch();
    }

    private void closeScoreMenuAndBoard() {
        if (scoreMenu != null) scoreMenu.remove();
        scoreMenu = null;
    }

    private void openPlayerMenu(Network.PlayerInfo info, float x, float y) {
        // Logado: perfil do jogador (com expulsar para o dono da sala).
        if (game.accountClient != null && game.accountClient.loggedIn()) {
            // Logged in, the profile popup replaces the floating menu; Kick is offered only to the
            // room owner before match end.
            closeScoreMenuAndBoard();
            final boolean canKick = session.isOwner() && !matchOver;
            profilePopup.requestProfile(info.name, canKick
                    ? () -> { Network.KickPlayer kick = new Network.KickPlayer();
                        kick.id = info.id;
                        session.send(kick); }
                    : null);
            return;
        }
        // Not logged in, a floating menu is built with Kick for the room owner and friend entries
        // as the account allows.
        List<String> options = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        if (session.isOwner()) {
            options.add(Language.choose("EXPULSAR DA SALA", "KICK FROM ROOM"));
            actions.add(() -> confirmKick(info, x, y));
        }
        int friendStatus = game.accountClient != null && game.accountClient.loggedIn() ? game.accountClient.friendState(info.name) : -1;
        if (friendStatus == 0) {
            options.add(Language.choose("J\u00c1 \u00c9 SEU AMIGO", "ALREADY FRIENDS"));
            actions.add(null);
        } else if (friendStatus == 2) {
            options.add(Language.choose("PEDIDO ENVIADO", "REQUEST SENT"));
            actions.add(null);
        } else if (friendStatus >= 0 || game.accountClient != null && game.accountClient.loggedIn()) {
            options.add(Language.choose("ADICIONAR AMIGO", "ADD FRIEND"));
            actions.add(() -> {
                AccountNetwork.AddFriend req = new AccountNetwork.AddFriend();
                req.nick = info.name;
                game.accountClient.send(req);
                hud.showMessage(Language.choose("Pedido de amizade enviado a " + info.name, "Friend request sent to " + info.name), Color.LIGHT_GRAY);
                closeScoreMenuAndBoard();
            });
        }
        // An empty list still shows one disabled entry.
        if (options.isEmpty()) {
            options.add(Language.choose("SEM OP\u00c7\u00d5ES", "NO OPTIONS"));
            actions.add(null);
        }
        showScoreMenu(info.name, options, actions, x, y);
    }

    /** Confirmacao de expulsao no mesmo menu. */
    private void confirmKick(final Network.PlayerInfo info, float x, float y) {
        // Yes sends the kick and closes; No only closes.
        List<String> options = Arrays.asList(Language.choose("SIM, EXPULSAR", "YES, KICK"), Language.choose("N\u00c3O", "NO"));
        List<Runnable> actions = Arrays.<Runnable>asList(() -> {
            Network.KickPlayer kick = new Network.KickPlayer();
            kick.id = info.id;
            session.send(kick);
            closeScoreMenuAndBoard();
        }, this::closeScoreMenuAndBoard);
        showScoreMenu(Language.choose("Expulsar " + info.name + "?", "Kick " + info.name + "?"), options, actions, x, y);
    }

    /** Menu flutuante sobre o placar; uma camada de tela inteira fecha ao clicar fora. */
    private void showScoreMenu(String title, List<String> options, List<Runnable> actions,
                               float screenX, float screenY) {
        // The old menu is removed first. Without a board, no menu is shown.
        closeScoreMenuAndBoard();
        if (scoreBoard == null) return;
        // A full-screen layer under the menu; a click on it closes the menu.
        scoreMenu = scoreBoard.addChild(new Widget(spec("ScoreMenuCatcher",
                new String[]{"width", String.valueOf(ui.viewWidth), "height", String.valueOf(ui.viewHeight)})));
        setAction(scoreMenu, this::closeScoreMenuAndBoard);
        float boxHeight = MENU_ROW_BASE + options.size() * MENU_ROW_HEIGHT;
        // The box is kept 8 units inside the screen edges. On an 800-wide UI, a click at x 700
        // puts the box at 572.
        float boxX = MathUtils.clamp(screenX, 8f, ui.viewWidth - MENU_WIDTH - 8f);
        float boxY = MathUtils.clamp(screenY, 8f, ui.viewHeight - boxHeight - 8f);
        Widget box = scoreMenu.addChild(new Widget(spec("ScoreMenu",
                new String[]{"type", "Rect", "color", "000000", "opacity", "92",
                "width", String.valueOf(MENU_WIDTH), "height", String.valueOf(boxHeight)})));
        box.setPosition(boxX, boxY);
        setAction(box, () -> {}); // clique no fundo do menu nao chega na camada de fora
        Widget header = box.addChild(new Widget(spec("Nick",
                new String[]{"type", "Text", "font", "ArialBold", "color", "ff9000",
                "width", String.valueOf(MENU_WIDTH - 20f), "height", String.valueOf(MENU_ROW_BASE),
                "paddingX", "10", "textAlignY", "Middle"})));
        header.text = title;
        header.ellipsis = true;
        for (int i = 0; i < options.size(); i++) {
            final Runnable action = actions.get(i);
            Widget item = box.addChild(new Widget(spec("Option" + i,
                    new String[]{"type", "Rect", "color", "2b2b2b", "opacity", "100",
                    "opacityHover", "70", "width", String.valueOf(MENU_WIDTH - 4f), "height", String.valueOf(36f)})));
            // Rows start below the 30-unit title, 38 apart, each 36 high.
            item.setPosition(2f, MENU_ROW_BASE + i * MENU_ROW_HEIGHT);
            Widget label = item.addChild(new Widget(spec("Label",
                    new String[]{"type", "Text", "font", "Arial", "color", action != null ? "ffffff" : "9B9B9B",
                    "width", String.valueOf(MENU_WIDTH - 24f), "height", String.valueOf(36f),
                    "paddingX", "12", "textAlignY", "Middle"})));
            label.text = options.get(i);
            // Entries with a null action stay grey and unclickable.
            if (action != null) setAction(item, action);
        }
    }

    /** Touch: placar aberto enquanto o botao de placar esta pressionado. */
    private boolean isScoreboardKeyHeld() {
        if (!TouchControls.isTouch || !hud.scoreRoot.visible) return false;
        // While the board is closed, jumping or being airborne keeps the score button from opening
        // it.
        if (scoreBoard == null && (KeyBindings.isPressed(KeyBindings.KeyAction.JUMP)
                || player.alive && !player.isOnGround())) return false;
        return inputProcessor.isTouching(hud.scoreRoot);
    }

    /** ESC ou BACK. */
    private static boolean isMenuKeyJustPressed() {
        return Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE) || Gdx.input.isKeyJustPressed(Input.Keys.BACK);
    }

    @Override
    protected InputProcessor getInputProcessor() {
        // Only touch builds use the custom input processor.
        return TouchControls.isTouch ? inputProcessor : null;
    }

    @Override
    public void show() {
        super.show();
        updateCursorCatch();
    }

    @Override
    protected void update(final float dt) {
        // The popup ticks before anything else so it keeps animating after the match ends.
        profilePopup.update(dt);
        if (MainGame.bench) {
            benchTime += dt;
            benchFrames++;
            benchWorstFrame = Math.max(benchWorstFrame, dt);
            // Frames longer than 1/30 s count as slow.
            if (dt > 1f / 30f) benchSlowFrames++;
            if (benchTime >= 5f) {
                Gdx.app.log("Bench", String.format(
                        "%.0f fps (%.2f ms/quadro), pior %.1f ms, %d quadros > 33 ms, graficos %d",
                        benchFrames / benchTime, benchTime * 1000f / benchFrames, benchWorstFrame * 1000f,
                        benchSlowFrames, GameSettings.quality));
                benchWorstFrame = 0f;
                benchTime = 0f;
                benchSlowFrames = 0;
                benchFrames = 0;
            }
        }
        // Messages come first, so input and movement use this frame's server state.
        processNetworkMessages();
        // After a disconnect, the rest of the frame is skipped.
        if (!session.client.isConnected()) return;

        // Sem snapshots por 2 s: passa a mandar as posicoes por TCP.
        if (!matchOver && hasRenderedFirstFrame && !session.client.tcpFallback()
                && (tcpIdleTime += dt) > TCP_FALLBACK_DELAY) {
            // Falls back once, after the first frame, if no snapshot has arrived for 2 s.
            Gdx.app.log("Rede", "sem snapshots ha 2.0 s: posicoes por TCP");
            session.client.useTcpFallback();
        }

        handleInput();
        // Gameplay input needs no pause, chat or board cursor, a first spawn, and no match end.
        boolean gameplayControlsEnabled =
                !hasPauseOpen() && !hasChatOpen() && !scoreboardCursorMode && hasSpawned && !matchOver;
        AmmoTracker grenadeSlot = weaponSlots[3];
        inputProcessor.scoped = isZoomReady() && weaponSlots[activeSlot].weapon.hasScope();
        inputProcessor.update(gameplayControlsEnabled, player.alive, weaponSlots[activeSlot].weapon.isMelee,
                grenadeSlot != null && grenadeSlot.magAmmo > 0 && !Network.meleeOnly(matchStart.mode));
        hud.applyButtonLayout(inputProcessor.buttonLayout);

        // Speed is the weapon's bonus plus the gear bonus on top of 1.
        player.speedScale = 1f + weaponSlots[activeSlot].weapon.speedBonus + gearStats.speedBonus;
        player.update(dt, gameplayControlsEnabled);
        world.update(dt, player.streamFocus);
        grenadeSystem.update(dt, grenadeListener);
        // Runs between update and step so the pre-spawn pin overrides movement.
        updateSpawnPoint();
        player.step(dt);
        if (isLateJoin() && (latejoinLogTimer += dt) > HALF_SECOND) {
            latejoinLogTimer = 0f;
            Gdx.app.log("latejoin", String.format(Locale.ROOT,
                    "nasceu=%b vivo=%b camera=%.2f,%.2f,%.2f assistindo=%s",
                    hasSpawned, player.alive, camera.position.x, camera.position.y, camera.position.z,
                    spectatorCamera != null && spectatorCamera.hasTarget() ? String.valueOf(spectatorCamera.getTargetId()) : "-"));
        }
        applyFallDamage();
        updateSounds(dt);
        // Aim assist runs after movement, so it corrects the view the player just set.
        updateAim(dt, gameplayControlsEnabled);
        updateHealthAndStamina(dt);
        player.postUpdate();
        if (player.logStrafe)
            Gdx.app.log("strafe", String.format(Locale.ROOT,
                    "dt=%.4f yaw=%.3f pitch=%.3f cam=%.4f,%.4f,%.4f lock=%b target=%b",
                    dt, player.yaw, player.pitch, camera.position.x, camera.position.y,
                    camera.position.z, aimLocked, hud.targetInSight));

        // Entrou com o round em andamento: espera o proximo round assistindo.
        if (spectatorCamera != null && spawnTick == Integer.MIN_VALUE && !matchOver
                && respawnWaitTimer >= 0f && (respawnWaitTimer += dt) > ROUND_DELAY) {
            // Marked done with −1 so spectating starts only once.
            respawnWaitTimer = -1f;
            spectatorCamera.resetTimer();
            hud.showMessage(Language.choose("Round em andamento: voc\u00ea entra no pr\u00f3ximo round",
                    "Round in progress: you will join the next round"), Color.LIGHT_GRAY);
        }
        // Spectating runs every frame in round modes; a changed target refreshes the HUD.
        if (spectatorCamera != null && spectatorCamera.update(dt,
                player.alive, gameplayControlsEnabled, myTeam(), remotePlayers, camera))
            hud.onSpectateChanged();
        updateHitFlash(dt);
        // Bomb slot state is settled before weapon input, so firing sees an up-to-date slot 4.
        updateBombState(gameplayControlsEnabled);
        // The bomb HUD can block weapon input during its own actions.
        updateWeapons(dt, gameplayControlsEnabled
                && (bombHud == null || !bombHud.blocksWeapons()));

        for (Player remote : remotePlayers.values()) {
            remote.update(dt);
        }
        updateFov(dt);
        // The scope button turns on as soon as a scoped weapon is in hand, such as a picked-up
        // one.
        if (weaponSlots[activeSlot].weapon.hasScope()) hud.enableScopeButton();
        weaponRenderer.update(dt, player, weaponSlots[activeSlot]);
        sendPlayerUpdate(dt);
        // The HUD shows the spectated player only while dead and spectating.
        hud.spectateTarget = spectatorCamera != null && !player.alive && spectatorCamera.hasTarget()
                ? remotePlayers.get(spectatorCamera.getTargetId()) : null;
        hud.update(dt, player, weaponSlots[activeSlot], remotePlayers, session.client.ping());
        // The inline chat box moves up with the HUD chat list.
        if (chatPanel != null && !InGameHud.isMobileBuild())
            chatPanel.offsetY = -hud.getChatSlide();

        hud.updateMinimap(dt, camera, world, player, remotePlayers);
        updatePickupTimers(dt);

        if (bombHud != null) bombHud.update(dt, player, gameplayControlsEnabled, inputProcessor, remotePlayers);
        // The debug clock starts after spawning (or at once for late join) and fires scheduled
        // actions.
        if (MainGame.screenshotPath != null && (hasSpawned || isLateJoin())) {
            float before = screenshotTimer;
            screenshotTimer += dt;
            dispatchDebugAction(before, screenshotTimer);
            if ("botcam".equals(MainGame.debugAction) || "bombtp".equals(MainGame.debugAction)) aimAtNearestPlayer();
        }
        if ("scopecycle".equals(MainGame.debugAction)) tickScopeDebug();
        if ("grenadethrow".equals(MainGame.debugAction)) tickGrenadeDebug();

        // The end sequence keeps running until the screen leaves.
        if (matchOver && !leaveRequested) updateMatchEnd(dt);
    }

    /** Debug: joga uma granada na direcao da mira a cada 3 s. */
    private void tickGrenadeDebug() {
        if (!player.alive) return;
        // Uses the frame delta itself, since no dt is passed in.
        grenadeDropTimer -= Gdx.graphics.getDeltaTime();
        if (grenadeDropTimer > 0f) return;
        grenadeDropTimer = 3f;
        Vector3 dir = player.direction(new Vector3());
        dir.y += 0.1f;
        dir.nor();
        Vector3 pos = new Vector3(camera.position).mulAdd(dir, 0.45f);
        Gdx.app.log("GRANADA", "jogada de " + pos + " para " + dir);
        grenadeSystem.spawn(-1, true, pos, dir);
    }

    /** Debug: abre e fecha a luneta a cada 1,5 s e loga quadros acima de 25 ms. */
    private void tickScopeDebug() {
        long now = System.nanoTime();
        if (lastScopeTime != 0L) {
            // Real frame time in ms, from the clock readings on consecutive calls.
            float frameMs = (now - lastScopeTime) / 1E06f;
            scopeElapsed += frameMs / 1000f;
            scopeDelay += frameMs / 1000f;
            if (frameMs > 25f) {
                Gdx.app.log("LUNETA", String.format(Locale.ROOT,
                        "quadro de %.0f ms, %.2f s depois de %s (vez %d)", frameMs, scopeElapsed,
                        zoomActive ? "abrir" : "fechar", scopeCount));
            }
        }
        lastScopeTime = now;
        // Toggles only every 1.5 s while alive after spawning.
        if (!hasSpawned || !player.alive || scopeDelay < 1.5f) return;
        scopeDelay = 0f;
        scopeElapsed = 0f;
        scopeCount++;
        if (zoomActive) closeZoom();
        else updateZoomInput(weaponSlots[activeSlot].weapon);
        Gdx.app.log("LUNETA", (zoomActive ? "abriu" : "fechou") + " (vez " + scopeCount + ")");
    }

    // Render
    @Override
    public void render(final float delta) {
        super.render(delta);
        soundPlayer.update();
        TouchControls.endFrame();
        // Update may have switched to ResultScreen and disposed this screen; in that case nothing
        // more is done here.
        if (game.getScreen() != this) return;
        if (!hasRenderedFirstFrame) {
            hasRenderedFirstFrame = true;
            logLoadStep("primeiro quadro");
            Gdx.app.log("CARREGAMENTO", "total " + (System.nanoTime() - firstLoadNanos) / 1_000_000L + " ms");
            // The server is told we finished loading only after the first frame is drawn.
            session.send(new Network.MatchLoaded());
        }
        // The screenshot waits for the debug clock and for no chained debug screen.
        if (MainGame.screenshotPath != null && MainGame.loginUser == null && (hasSpawned || isLateJoin())
                && screenshotTimer > MainGame.demoDelay)
            saveScreenshot();
    }

    @Override
    protected void draw(float cameraDelta) {
        // Screen effects wrap the whole world pass, from begin to end.
        screenFx.begin(GameSettings.screenEffect());
        ScreenUtils.clear(0.4f, 0.5f, 0.6f, 1f, true);
        world.render();
        // Effects get a delta capped at 0.1 s, so a stall can't jump animations forward.
        shotEffects.render(camera, Math.min(cameraDelta, 0.1f));
        fragEffects.render(camera, Math.min(cameraDelta, 0.1f));
        grenadeSystem.render(camera);
        // Created on the first frame that draws, then reused.
        if (medalRenderer == null) medalRenderer = new MedalDecalRenderer(camera, ui);
        medalRenderer.renderMedals(hud.stars, camera, Math.min(cameraDelta, 0.1f));

        for (Player remote : remotePlayers.values())
            remote.renderTrail(trails, camera, Math.min(cameraDelta, 0.1f));
        // Each remote shot queued on its model becomes one trace in its weapon's tracer color.
        for (Player remote : remotePlayers.values())
            if (remote.pollTracer(tmpFrom, tmpTo, tmpDir))
                tracers.add(world, tmpFrom, tmpTo, tmpDir,
                        Weapon.byId(remote.info.weapon).tracerColor, 0.1f);

        // The local trace is drawn only while alive, from the muzzle toward the camera by the
        // view's progress.
        if (player.alive && weaponRenderer.aimAtLaser(tmpFrom)) {
            float progress = weaponRenderer.smoothAim(tmpDir, Math.min(cameraDelta, 0.1f));
            tmpTo.set(camera.position).lerp(tmpFrom, progress);
            tracers.add(world, tmpFrom, tmpTo, tmpDir,
                    weaponRenderer.laserColor(), 0f);
        }
        tracers.render(camera);

        if (player.alive) {
            Gdx.gl.glClear(GL20.GL_DEPTH_BUFFER_BIT); // limpa o depth: a arma na mao nao entra nas paredes
            weaponRenderer.render(Math.min(cameraDelta, 0.1f));
        }

        if (bombHud != null) bombHud.render(camera);

        hud.renderBlood(camera, Math.min(cameraDelta, 0.1f));
        screenFx.end();
    }

    @Override
    protected void renderHud(float cameraDelta) {
        hud.renderMinimap(player);
        // Weapon info is hidden after the match ends.
        if (!matchOver) hud.render(player, weaponSlots[activeSlot]);
        if (!inputProcessor.editing) inputProcessor.draw();
    }

    // Pickup de arma

    private void updatePickupTimers(final float dt) {
        pickupCooldown -= dt;
        // Pickups are searched within 1.21 only while alive and free to act, and never in
        // melee-only modes.
        WeaponDrops.Pickup nearestPickup = player.alive && !matchOver && !hasPauseOpen() && !hasChatOpen()
                && !grenadeHeld && !Network.meleeOnly(matchStart.mode)
                ? weaponDrops.nearest(player.position(), GameServer.PICK_RANGE) : null;
        // A drop with no weapon shows no prompt.
        if (nearestPickup != null && nearestPickup.weapon == null) nearestPickup = null;
        hud.setPickedGun(nearestPickup == null ? null : nearestPickup.weapon);
        if (nearestPickup != null && KeyBindings.justPressed(KeyBindings.KeyAction.PICKUP) && (bombHud == null || !bombHud.blocksPickup()))
            pickUpWeapon(nearestPickup);
    }

    private void pickUpWeapon(WeaponDrops.Pickup pickup) {
        // Sends our current primary and its ammo with the pick, so the server can drop it in
        // exchange.
        if (pickupCooldown > 0f || !player.alive) return;
        pickupCooldown = 0.5f;
        Network.PickWeapon msg = new Network.PickWeapon();
        msg.dropId = pickup.drop.id;
        if (weaponSlots[0] != null) {
            msg.primary = weaponSlots[0].weapon.id;
            msg.magazine = weaponSlots[0].magAmmo;
            msg.reserve = weaponSlots[0].reserveAmmo;
        }
        session.send(msg);
    }

    /** Coleta confirmada: a arma apanhada vira a primaria e vai para a mao. */
    private void handleWeaponPicked(Network.WeaponPicked msg) {
        // The server's magazine and reserve are used for the new weapon, and the cooldown is
        // cleared.
        pickupCooldown = 0f;
        Weapon weapon = Weapon.byId(msg.weapon);
        if (weapon == null) return;
        AmmoTracker tracker = new AmmoTracker(weapon);
        tracker.magAmmo = msg.magazine;
        tracker.reserveAmmo = msg.reserve;
        tracker.damageBonus = gearStats.damageBonus;
        closeZoom();
        grenadeHeld = false;
        punchActive = false;
        weaponSlots[activeSlot].cancelReload();
        weaponSlots[0] = tracker;
        // The weapon we held goes into previousSlot unless it was the primary itself.
        if (activeSlot != 0) previousSlot = activeSlot;
        activeSlot = 0;
        weaponRenderer.equip(weapon);
        sendWeaponChange();
        soundPlayer.play("sfx_switch_weapon", 1f, 0f);
    }

    /** Slot da bomba: existe so enquanto o jogador carrega a bomba. */
    private void updateBombState(boolean allowFire) {
        if (bombHud == null) return;
        // The bomb slot exists only while alive and carrying.
        boolean carrying = player.alive && bombHud.isCarrier();
        if (carrying && weaponSlots[BOMB_SLOT] == null) {
            Weapon bomb = Weapon.bomb();
            if (bomb != null) weaponSlots[BOMB_SLOT] = new AmmoTracker(bomb);
        } else if (!carrying && weaponSlots[BOMB_SLOT] != null) {
            weaponSlots[BOMB_SLOT] = null;
            // Losing the bomb while holding it goes back to previousSlot, or the default slot if
            // that is empty.
            if (activeSlot == BOMB_SLOT) {
                activeSlot = weaponSlots[previousSlot] != null ? previousSlot : chooseDefaultSlot();
                weaponRenderer.equip(weaponSlots[activeSlot].weapon);
                sendWeaponChange();
            }
        }
        // Planting forces the bomb into hand.
        if (bombHud.isActing() && activeSlot != BOMB_SLOT && weaponSlots[BOMB_SLOT] != null)
            switchWeapon(BOMB_SLOT);
        if (pendingBombAction != null && weaponSlots[BOMB_SLOT] != null
                && activeSlot != BOMB_SLOT) {
            switchWeapon(BOMB_SLOT);
            if (pendingBombAction.equals("bombdrop")) {
                session.send(new Network.BombDrop());
                pendingBombAction = null;
                player.pitch = -35f;
            }
        }
        boolean inHand = activeSlot == BOMB_SLOT;
        bombHud.bombInHand = inHand;
        // Planting is held by the fire button while the bomb is in hand with input allowed.
        bombHud.forcePlant = inHand && allowFire && player.alive
                && (KeyBindings.isPressed(KeyBindings.KeyAction.FIRE) || "bombplanting".equals(pendingBombAction));
        weaponRenderer.setBombArmed(inHand && bombHud.isActing());
    }

    private void sendWeaponChange() {
        // When slot 0 is in hand, the view re-equips it, since it may just have been replaced.
        if (activeSlot == 0 && weaponSlots[0] != null) weaponRenderer.equip(weaponSlots[0].weapon);
        Network.ChangeWeapon change = new Network.ChangeWeapon();
        change.weapon = weaponSlots[activeSlot].weapon.id;
        session.send(change);
    }

    /** Debug: aponta a mira para o inimigo vivo e visivel mais perto. */
    private void aimAtNearestPlayer() {
        Player best = null;
        float bestDist = Float.MAX_VALUE;
        Vector3 toOther = new Vector3();
        for (Player remote : remotePlayers.values()) {
            // Dead players are skipped; a target needs a clear line within 0.1.
            if (!remote.alive) continue;
            toOther.set(remote.position()).add(0f, 1.2f, 0f).sub(camera.position);
            float dist = toOther.len();
            if (dist < bestDist && world.raycast(camera.position, toOther.nor(), dist, null)
                    >= dist - 0.1f) {
                best = remote;
                bestDist = dist;
            }
        }
        if (best == null) return;
        toOther.set(best.position()).add(0f, 1.2f, 0f).sub(camera.position);
        // Aims 1.2 above the target's feet, with the same yaw and pitch formulas as aimAt.
        player.yaw = MathUtils.atan2(-toOther.x, -toOther.z) * MathUtils.radiansToDegrees;
        float horizontalDist = (float) Math.sqrt(toOther.x * toOther.x + toOther.z * toOther.z);
        player.pitch = MathUtils.atan2(toOther.y, horizontalDist) * MathUtils.radiansToDegrees;
    }

    /** Acoes de debug: cada uma dispara uma vez, um tempo fixo antes do screenshot. */
    private void dispatchDebugAction(float prevTime, float time) {
        // Runs the debug action once, on the frame the clock passes screenshotTime minus its lead.
        // With screenshotTime 5 and reload's 1.2, it fires at 3.8 s.
        if (MainGame.debugAction == null) return;
        final String d = MainGame.debugAction;
        final float trigger = d.equals("reload") ? 1.2f : d.equals("end") ? 1.5f : d.equals("endtable") ? 6f
                : d.equals("endbox") ? 4f : d.equals("continue") ? 4f : d.equals("fire") ? 0.06f
                : d.equals("impact") ? 0.3f : d.equals("blood") ? 0.12f : d.equals("jump") ? 3f
                : d.equals("strafe") ? 4f
                : d.equals("revenge") ? 3.4f : d.equals("grenade") ? 1.8f : d.equals("boom") ? 0.9f
                : d.equals("kit") ? 3f : d.equals("kitbot") ? 1.5f : d.equals("bombboom") ? 2.2f
                : d.equals("bombplant") ? 1.2f : d.equals("bombhand") ? 2f : d.equals("bombplanting") ? 2.5f
                : d.equals("bombdrop") ? 2.5f : 0.6f;
        final float fireAt = MainGame.demoDelay - trigger;
        // Fires only on the crossing frame: the previous time was before the mark and the new time
        // is at or after it.
        if (prevTime >= fireAt || time < fireAt) return;
        final AmmoTracker slot = weaponSlots[activeSlot];
        switch (d) {
            case "bombcarry":
            case "bombplant":
            case "bombboom":
                if (game.server != null) {
                    game.server.debugBomb(d);
                }
                break;
            case "bombtp":
                for (final Player remote : remotePlayers.values()) {
                    remote.setWeapon(Weapon.bomb());
                }
                break;
            case "bombhand":
            case "bombplanting":
            case "bombdrop":
                if (game.server == null) {
                    break;
                }
                game.server.debugBomb("bombcarry");
                this.pendingBombAction = d;
                if (d.equals("bombplanting") && !this.world.map.zones.isEmpty()) {
                    game.server.trustClients = true;
                    this.player.setPosition(this.world.map.zones.first());
                }
                break;
            case "grenade":
                throwGrenade();
                break;
            case "rampage":
                for (final Player remote : remotePlayers.values()) {
                    this.hud.startRampage(remote.info.id, 5);
                    this.soundPlayer.play("sfx_x5_dominating");
                    break;
                }
                break;
            case "knife":
                switchWeapon(2);
                break;
            case "autoshoot":
                GameSettings.autoShoot = true;
                break;
            case "boom":
                grenadeQueued = true;
                throwGrenade();
                break;
            case "reload":
                // Magazine is capped at 1 before reloading.
                slot.magAmmo = Math.min(slot.magAmmo, 1);
                reloadWeapon(slot);
                break;
            case "fire":
            case "impact":
                if (slot.canFire()) {
                    fireWeapon(slot);
                }
                break;
            case "clantag":
            case "score":
            case "clantaglong":
                setScoreboardVisible(true);
                break;
            case "profileig":
                setScoreboardVisible(true);
                openPlayerMenu(null);
                profilePopup.show(UserInfoPopup.sampleProfile(), () -> {});
                break;
            case "scorepick": {
                setScoreboardVisible(true);
                openPlayerMenu(null);
                for (Object[] rowData : scoreboardRows) {
                    Network.PlayerInfo info = (Network.PlayerInfo) rowData[1];
                    if (info.id != session.myId) {
                        openPlayerMenu(info, 420f, 200f);
                        break;
                    }
                }
                break;
            }
            case "pause":
                openPauseMenu();
                break;
            case "pausecrosshair":
                openPauseMenu();
                openCrosshairEditor();
                break;
            case "friend": {
                AccountNetwork.FriendNotice n = new AccountNetwork.FriendNotice();
                n.nick = "Matador99";
                this.game.notifications.add(n);
                break;
            }
            case "chat": {
                final int firstRemoteId = this.remotePlayers.size > 0 ? this.remotePlayers.keys().next() : this.myId;
                this.hud.addLogLine(Localizer.format("TXT_PLAYER_JOINED MATCH", "Matador99"), Color.WHITE);
                this.hud.addChatFromPlayer(this.myId, "bora jogar!");
                this.hud.addChatFromPlayer(firstRemoteId, "mensagem comprida para ver a quebra de linha do bate-papo novo, que agora fica no canto e com fundo");
                this.openChat();
                break;
            }
            case "kit": {
                final Network.FallDamage f = new Network.FallDamage();
                f.damage = 60;
                this.session.send(f);
                GameSettings.regenCount = 12;
                Timer.schedule(new Timer.Task() {
                    @Override
                    public void run() {
                        GameSettings.regenCount--;
                        GameScreen.this.sendUseHealthKit();
                    }
                }, 0.4f);
                break;
            }
            case "kitbot":
                if (game.server != null) game.server.debugBotRegen();
                break;
            case "bgcrash":
                // Testa o registro de erros de threads de fundo.
                Thread bgThread = new Thread(() -> {
                    throw new IllegalStateException(
                            "teste de erro em thread de fundo (--action bgcrash)");
                }, "TesteErro");
                bgThread.setDaemon(true);
                bgThread.start();
                break;
            case "crash":
                throw new IllegalStateException("teste do registro de erros (--action crash)");
            case "dead":
                player.alive = false;
                hud.showDeathLog(remotePlayers.size > 0 ? remotePlayers.keys().next() : myId, slot.weapon.id, 37, 12, 50);
                break;
            case "deadchat":
                player.alive = false;
                hud.showDeathLog(remotePlayers.size > 0 ? remotePlayers.keys().next() : myId, slot.weapon.id, 37, 12, 50);
                hud.addChatFromPlayer(myId, "bora jogar!");
                hud.addChatFromPlayer(remotePlayers.size > 0 ? remotePlayers.keys().next() : myId,
                        "mensagem comprida para ver a quebra de linha do bate-papo, acima da bolsa");
                openChat();
                break;
            case "shootdrag":
                inputProcessor.simulateDrag(-120f, -60f);
                break;
            case "spectate":
                player.alive = false;
                hud.showDeathLog(remotePlayers.size > 0 ? remotePlayers.keys().next() : myId, slot.weapon.id, 37, 12, 50);
                if (spectatorCamera != null) spectatorCamera.resetTimer();
                break;
            case "grenadekill":
            case "revenge":
            case "assist": {
                final Network.PlayerKilled fake = new Network.PlayerKilled();
                final int fallbackVictim = remotePlayers.size > 0 ? remotePlayers.keys().next() : myId + 1;
                fake.victimId = fallbackVictim;
                fake.killerId = d.equals("assist") ? fallbackVictim + 1 : myId;
                fake.weapon = d.equals("assist") ? slot.weapon.id : 20000;
                fake.revenge = d.equals("revenge");
                if (d.equals("assist")) {
                    fake.assists = new int[]{myId};
                }
                this.hud.onLocalKill(fake, this.soundPlayer);
                break;
            }
            case "hurt":
                hud.setBloodTarget(remotePlayers.size > 0 ? remotePlayers.values().next() : null);
                break;
            case "star": {
                float yaw = player.yaw * MathUtils.degreesToRadians, sx = -MathUtils.sin(yaw), sz = -MathUtils.cos(yaw);
                float lx = -MathUtils.cos(yaw), lz = MathUtils.sin(yaw);
                Vector3 p = player.position();
                hud.stars.put(-1, new Vector3(p.x + sx * 3 + lx * 1.1f, p.y, p.z + sz * 3 + lz * 1.1f));
                hud.stars.put(-2, new Vector3(p.x + sx * 8 + lx * 2.6f, p.y, p.z + sz * 8 + lz * 2.6f));
                break;
            }
            case "kill":
                hud.previewKillBanner(true, soundPlayer);
                hud.previewKillBanner(false, soundPlayer);
                for (int i = 0; i < 3; i++) {
                    Network.PlayerKilled fk = new Network.PlayerKilled();
                    int other = remotePlayers.size > 0 ? remotePlayers.keys().toArray().get(i % remotePlayers.size) : myId;
                    fk.killerId = i < 2 ? myId : other;
                    fk.victimId = i < 2 ? other : myId;
                    fk.weapon = slot.weapon.id;
                    fk.headshot = i == 1;
                    hud.onPlayerKilled(fk, soundPlayer);
                }
                hud.setBloodTarget(remotePlayers.size > 0 ? remotePlayers.values().next() : null);
                break;
            case "continue":
                continueArmed = true;
                // segue para o fim de partida
            case "endbox":
            case "endtable":
            case "end": {
                // A MatchEnd is built from session players and goes through endMatch like a real
                // one.
                final Network.MatchEnd de = new Network.MatchEnd();
                de.winner = 1;
                de.team1 = 50;
                de.team2 = 32;
                de.duration = 312.0f;
                de.players = this.session.players.values().toArray().toArray(Network.PlayerInfo.class);
                if (this.session.me() != null) {
                    this.session.me().vip = true;
                    this.session.me().vipLevel = 2;
                }
                this.session.result = de;
                this.endMatch(de.winner);
                final AccountNetwork.MatchBoxes fakeBoxes = new AccountNetwork.MatchBoxes();
                final int count = Math.min(3, de.players.length);
                fakeBoxes.nicks = new String[count];
                fakeBoxes.boxes = new int[count];
                fakeBoxes.nicks[0] = this.session.me() != null ? this.session.me().name : de.players[0].name;
                fakeBoxes.boxes[0] = 2;
                // Our own box is first; other players fill the remaining entries up to 3 with
                // alternating box types.
                int slotBox = 1;
                for (int i = 0; slotBox < count && i < de.players.length; ++i) {
                    if (de.players[i].id != this.myId) {
                        fakeBoxes.nicks[slotBox] = de.players[i].name;
                        fakeBoxes.boxes[slotBox++] = (slotBox % 2 == 0 ? 0 : 1);
                    }
                }
                this.session.boxes = fakeBoxes;
                this.boxesReady = true;
                break;
            }
            case "jump":
                player.autoJump = true;
                break;
            case "strafe":
                player.logStrafe = true;
                break;
            case "drop": {
                Network.WeaponDrop drop = new Network.WeaponDrop();
                drop.id = 999999;
                drop.weapon = Weapon.variantId(Weapon.byName("AK47").id, 3);
                Vector3 p = player.position(), f = player.direction(new Vector3());
                drop.x = p.x + f.x;
                drop.y = p.y;
                drop.z = p.z + f.z;
                drop.yaw = 30f;
                weaponDrops.add(drop);
                player.pitch = -40f; // olha para o chao
                break;
            }
            case "dropall": {
                // Uma arma de cada no chao, numa grade de 8 colunas a frente do jogador.
                Vector3 p = player.position(), f = player.direction(new Vector3());
                f.y = 0;
                f.nor();
                Vector3 side = new Vector3(f).crs(Vector3.Y).nor();
                // Drops go 8 per row, 0.9 apart sideways and 1.1 deeper per row, starting 2 ahead.
                int i = 0;
                for (Weapon w : Weapon.all()) {
                    if (w.isMelee || w.isGrenade || w.variant > 0) continue;
                    Network.WeaponDrop drop = new Network.WeaponDrop();
                    drop.id = 900000 + i;
                    drop.weapon = w.id;
                    int row = i / 8, col = i % 8;
                    drop.x = p.x + f.x * (2 + row * 1.1f) + side.x * (col - 3.5f) * 0.9f;
                    drop.y = p.y;
                    drop.z = p.z + f.z * (2 + row * 1.1f) + side.z * (col - 3.5f) * 0.9f;
                    drop.yaw = 0f;
                    weaponDrops.add(drop);
                    i++;
                }
                player.pitch = -55f;
                break;
            }
            case "quit":
                MainGame.loginUser = "home";
                quitMatch();
                break;
            case "blood":
            case "look": {
                Player near = null;
                for (Player p : remotePlayers.values())
                    if (p.alive && (near == null
                            || p.position().dst(player.position()) < near.position().dst(player.position())))
                        near = p;
                if (near != null) {
                    Vector3 to = new Vector3(near.position()).add(0f, 1f, 0f)
                            .sub(camera.position);
                    player.yaw = MathUtils.atan2(-to.x, -to.z) * MathUtils.radiansToDegrees;
                    player.pitch = MathUtils.atan2(to.y,
                            (float) Math.sqrt(to.x * to.x + to.z * to.z))
                            * MathUtils.radiansToDegrees;
                    if (d.equals("blood")) { player.step(0f); if (slot.canFire()) fireWeapon(slot); }
                }
                break;
            }
            default:
                break;
        }
    }

    /** Debug: grava o screenshot da tela e fecha o jogo. */
    private void saveScreenshot() {
        // Notifications are drawn before the framebuffer is read, so they appear in the image.
        game.notifications.update(ui, 0f);
        Pixmap shot = Pixmap.createFromFrameBuffer(0, 0,
                Gdx.graphics.getBackBufferWidth(), Gdx.graphics.getBackBufferHeight());
        PixmapIO.writePNG(Gdx.files.absolute(MainGame.screenshotPath), shot, -1, true);
        shot.dispose();
        Gdx.app.log("GameScreen", "Screenshot salvo em " + MainGame.screenshotPath
                + " | pes=" + player.position() + " yaw=" + player.yaw + " pitch=" + player.pitch
                + " chao=" + player.isOnGround() + " | limites do mapa=" + world.bounds);
        // The path is cleared before exit so the save doesn't repeat.
        MainGame.screenshotPath = null;
        Gdx.app.exit();
    }

    @Override
    public void resize(int w, int h) {
        super.resize(w, h);
        // Viewport follows the new size before world and weapon view resize.
        camera.viewportWidth = w;
        camera.viewportHeight = h;
        camera.update();
        world.resize(w, h);
        weaponRenderer.resize(w, h);
    }

    @Override
    public void pause() {
        // App em segundo plano durante a partida: abre o menu de pausa.
        if (!hasPauseOpen() && !matchOver) openPauseMenu();
    }

    // Ciclo de vida

    /** Guarda o resultado da partida nas configuracoes locais. */
    private void saveMatchResult() {
        Network.PlayerInfo info = session.me();
        // Test runs and a missing session entry leave the settings untouched.
        if (info == null || MainGame.isTestRun()) return;
        GameSettings.lastMap = matchStart.map;
        GameSettings.lastKills = info.kills;
        GameSettings.lastDeaths = info.deaths;
        // 3 = saiu antes do fim, 0 = sem vencedor, 1 = vitoria, 2 = derrota.
        int result = session.result == null ? 0 : session.result.winner;
        // Leaving before the end gives 3, codes 0 and 3 give 0, and otherwise isWinner decides
        // between 1 and 2.
        GameSettings.lastResult = !matchOver ? 3 : result != 0 && result != 3 ? isWinner(session, result) ? 1 : 2 : 0;
        GameSettings.lastBestStreak = session.bestStreak;
        GameSettings.save();
    }

    @Override
    public void dispose() {
        profilePopup.dispose();
        // Results are saved before anything is freed, since they read session state.
        saveMatchResult();
        Gdx.input.setCursorCatched(false);
        player.dispose();
        weaponRenderer.dispose();
        if (medalRenderer != null) medalRenderer.dispose();
        for (Player remote : remotePlayers.values()) remote.dispose();
        hud.dispose();
        if (bombHud != null) bombHud.dispose();
        shotEffects.dispose();
        grenadeSystem.dispose();
        weaponDrops.dispose();
        fragEffects.dispose();
        bulletHoles.dispose();
        trails.dispose();
        tracers.dispose();
        // Sounds stop before the world goes away.
        soundPlayer.stopAll();
        screenFx.dispose();
        world.dispose();
    }
}

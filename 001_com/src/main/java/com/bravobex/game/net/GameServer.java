/*
 * Runs one match host: the Kryonet listener rate-limits each connection on the network thread,
 * then wraps every accepted message and every disconnect as a Runnable in the inbox queue. A
 * daemon loop thread drains that queue and then calls update at a fixed thirty ticks per second,
 * so players, bomb, drops and scores are touched from that thread. Other threads read the volatile
 * fields. Configuration fields such as training, dedicated, announceLan and password must be set
 * before start. Debug helpers and forceStart also go through the inbox instead of touching state
 * directly.
 */
package com.bravobex.game.net;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.IntFloatMap;
import com.badlogic.gdx.utils.IntIntMap;
import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.IntSet;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;
import com.esotericsoftware.kryonet.Server;
import com.bravobex.game.ErrorReporter;
import com.bravobex.game.bot.BotBrain;
import com.bravobex.game.bot.BotSenses;
import com.bravobex.game.bot.BotWorld;
import com.bravobex.game.bot.CollisionMesh;
import com.bravobex.game.bot.MeshLoader;
import com.bravobex.game.data.CharacterDef;
import com.bravobex.game.data.GearItem;
import com.bravobex.game.data.MapData;
import com.bravobex.game.data.MapData.SpawnPoint;
import com.bravobex.game.data.MapInfo;
import com.bravobex.game.data.Rewards;
import com.bravobex.game.data.Weapon;
import com.bravobex.game.entity.PlayerEntity;
import com.bravobex.game.ui.Language;
import com.bravobex.game.weapon.AmmoTracker;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public class GameServer {
    public static final int MAX_HEALTH = 100;
    public static final int MAX_CHARACTER_HEALTH = 200;
    public static final float RESPAWN_DELAY = 5f;
    public static final float BOMB_RESPAWN_DELAY = 8f;
    public static final float BOMB_USE_RANGE = 2f;       // o quao perto plantar/desarmar
    public static final float BOMB_RADIUS = 30f;
    public static final float ROUND_END_DELAY = 5f;
    public static final int BOMB_DAMAGE = 200;            // mata
    public static final float BOMB_PLANT_TIME = 3f;
    public static final float BOMB_DEFUSE_TIME = 5f;
    public static final float BOMB_FUSE = 45f;
    /**
     * Added on top of BOMB_USE_RANGE so a player standing right at the edge is not refused for
     * small position differences.
     */
    private static final float BOMB_RANGE_SLACK = 0.6f;   // margem sobre BOMB_USE_RANGE
    private static final float BOMB_MOVE_SLACK = 0.8f;    // o quanto o alvo pode andar no meio do use
    public static final float LOAD_TIMEOUT = 60f;
    public static final float RESULT_DELAY = 8f;
    public static final int DEFAULT_TIME_LIMIT = 600;
    // Ids dos bots comecam alto pra nunca baterem com id de jogador
    private static final int FIRST_BOT_ID = 1000;
    // Tetos dos atributos de gear
    private static final int MAX_GEAR_ARMOR = 75;
    private static final int MAX_GEAR_HEAD_ARMOR = 25;
    private static final float MAX_GEAR_RATIO = 0.10f;
    // Teto da reducao de dano por queda
    private static final float MAX_FALL_REDUCTION = 0.30f;
    // Janela antes de verificar um jogador
    private static final float VERIFY_GRACE = 20f;
    // Veloc horizontal/vertical maximas plausiveis
    public static final float MAX_SPEED = 9.0f;
    public static final float MAX_RISE_SPEED = 6.0f;
    public static final float MOVE_BURST = 6.5f;
    public static final float RISE_BURST = 3.4f;
    public static final float MOVE_EPSILON = 0.05f;
    private static final float MELEE_AIM_TOLERANCE = 70f;
    public static final float SPEED_TOLERANCE = 1.04f;
    static final float CLOCK_AHEAD = 0.25f;
    static final float CLOCK_BEHIND = 0.5f;
    static final float CLOCK_CREEP = 0.05f;
    static final float CLOCK_WARMUP = 2f;
    static final float CLOCK_SLACK = 0.5f;
    static final long MOVE_REJECT_EPISODE = 1500000000L;
    public static final float MOVE_CLIENT_BURST = 0.7f;
    static final float SHOT_RATE_SLACK = 1.1f;
    static final float SHOT_JITTER = 0.3f;
    static final float HIT_AFTER_SHOT = 1f;
    // Historico de mira/alvo (lag compensation)
    static final float AIM_HISTORY = 0.3f;
    static final float TARGET_HISTORY = 0.6f;
    static final float AIM_WAIT = 0.15f;
    // Folga nas caixas de acerto da lag compensation
    static final float BODY_SLACK = 0.25f;
    static final float HEAD_SLACK = 0.12f;
    static final float SPREAD_SLACK = 0.75f;
    // Limites da granada
    private static final float GRENADE_MIN_FUSE = 1.4f;
    private static final float GRENADE_MAX_TRAVEL = 45f;
    private static final float GRENADE_MAX_HAND = 3f;
    // Limite de chat anti-spam
    private static final int CHAT_MAX = 5;

    /**
     * Per-participant record shared by humans and bots; as a BotSenses.Target it exposes its live
     * state and team so bot perception can read either kind the same way.
     */
    private static class ServerPlayer implements BotSenses.Target {
        final Network.PlayerInfo info = new Network.PlayerInfo();
        final Network.PlayerState state = new Network.PlayerState();
        Connection connection;        // nulo nos bots
        float respawnTimer;
        /** Token da sessao atual. */
        long token;
        boolean verified;
        float unverifiedTime;
        IntSet ownedWeapons;
        int picked;
        int wantArmor;
        int wantHeadArmor;
        float wantArmorRatio, wantHeadArmorRatio, wantFall;
        GearItem.GearStats gearCap;
        String wantBack;
        GearItem back;
        java.util.Set<String> ownedGear;
        IntSet ownedCharacters;
        float backRegenFraction;
        int stars;
        final HitRate hitRate = new HitRate();
        CheatWatch watch = new CheatWatch();
        float spawnTime;              // instante do spawn, no clock do servidor
        float moveBudget;             // metros de deslocamento horizontal ainda cobertos
        float riseBudget;             // metros de alta ainda cobertos
        long budgetNanos;
        long lastMoveRejectNanos;
        float clockSlack;             // folga acumulada do teto de tempo do input (s)
        /**
         * Negative means no client clock sample has been taken yet.
         */
        float clientTime = -1f;
        float clockRef;
        float clockWarmupUntil;
        boolean falling;     // estava caindo no tick anterior (detecta aterrissagem)
        float peakY;          // maior Y desde que deixou o chao
        float lastShotTime = -100f;
        final IntFloatMap visibleUntil = new IntFloatMap();
        long reloadUntilNanos;
        long lastShotNanos;
        int reloadWeapon;
        final IntIntMap hitsSinceReload = new IntIntMap();
        final Trail trail = new Trail();
        float shotBudget;
        long shotBudgetNanos;
        int hitCredits, creditWeapon;
        float creditTime = -100f;
        /** Municao: armaId -> [mag, extra]. */
        final IntMap<int[]> ammo = new IntMap<>();
        float speedBonus;
        final Array<PendingHit> pendingHits = new Array<>();
        int pelletWeapon = -1;
        final MoveCheck.Air air = new MoveCheck.Air();
        float pelletSpread;
        final IntIntMap pelletHits = new IntIntMap();
        final IntFloatMap pelletDist = new IntFloatMap();
        /**
         * The value -1 is reserved because player and bot ids are never negative.
         */
        int lockTarget = -1;                 // id do alvo travado (-1 = nenhum)
        float lockTime;
        float lockLag;
        boolean lockCounted;
        int grenadesThrown;
        boolean inMatch;
        boolean loading;
        float loadWait;
        boolean lateJoin;
        final Array<AirGrenade> grenadesInAir = new Array<>();
        long lastMoveNanos;
        long lastCorrectionNanos;
        boolean tcpFallback;
        float updateSilence;
        int chatCount;
        long chatWindowNanos;
        final Vector3 target = new Vector3();
        int primary;
        int loadoutPrimary;
        int primaryMagazine = -1;
        int primaryReserve = -1;
        BotBrain brain;
        AmmoTracker gun;
        final Rewards rewards = new Rewards();
        int streak;
        int playerKills;
        int lastKillerId = -1;
        /**
         * One counter per entry of AccountNetwork.WEAPON_KILL_CATEGORIES, indexed the same way, so
         * the two arrays must keep the same length.
         */
        final int[] weaponKills = new int[AccountNetwork.WEAPON_KILL_CATEGORIES.length];
        int playerHeadshots;
        int playerStreak;
        int dominating;
        final IntSet damagedBy = new IntSet();
        int maxArmor;
        int maxHeadArmor;
        float armorRatio;
        float headArmorRatio;
        float fallReduction;
        float armor;
        float headArmor;
        float regenLeft;
        float regenFraction;
        boolean kitUsed;
        float spawnProtection;        // invencibilidade inicial restante
        boolean bombHolding;

        @Override
        public Network.PlayerState state() {
            return state;
        }

        @Override
        public int team() {
            return info.team;
        }
    }

    /**
     * Holds a hit claim with the weapon and distance it refers to, plus a deadline by which it has
     * to be settled.
     */
    private static final class PendingHit {
        Network.HitClaim claim;
        Weapon weapon;
        float distance;
        float deadline;
    }

    private final SecureRandom random = new SecureRandom();
    private CollisionMesh shotMesh;
    private MoveCheck moveCheck;
    // Estado da partida, volateis porque sao lidos fora da thread do servidor
    public volatile String map;
    public volatile int mode;
    public int scoreLimit;
    public volatile boolean autoAim = true;
    /** Score a partir do qual um jogador e kickado por suspeita de cheat. */
    public volatile int cheatKickScore = 80;
    public volatile boolean dedicated;
    /**
     * Can use CHEAT_CHECK_EVERY even though it is declared later, because static constants are
     * initialised before any instance field.
     */
    private float cheatCheckTimer = CHEAT_CHECK_EVERY;
    static final float CHEAT_CHECK_EVERY = 2f;
    /**
     * Passed unchanged to the LAN announcement; -1 is the default when the host sets no value.
     */
    public int allowedClients = -1;
    public int timeLimit = DEFAULT_TIME_LIMIT;
    public String roomName = "Gang War Mafia";
    /** Senha da sala ("" = aberta); a lista LAN so recebe se ha senha. */
    public String password = "";
    public boolean announceLan = false;
    /**
     * Rewritten by the loop thread once per tick from humanCount, so other threads read a value at
     * most one tick old.
     */
    public volatile int liveHumans; // jogadores humanos agora
    /** Lotacao maxima da sala. */
    public int maxPlayers = 10;
    /**
     * Only the requested count; the bot participants themselves live in players with ids from
     * FIRST_BOT_ID upward.
     */
    public int bots;              // quantos bots o host quer na partida
    public boolean botsNearOwner; // spawnam perto do host
    public boolean botsMove;      // false = ficam parados
    public int botLevel = -1;
    public int minMatchSeconds = 60;
    /** Sala de treino contra bots. */
    public boolean training;
    public volatile int accountRoomId;
    public volatile BooleanSupplier accountsOnline;
    public boolean trustClients;
    public boolean revealAll;
    public volatile Consumer<AccountNetwork.MatchResult> onMatchResult;
    public volatile ClanWarSetup clanWar;
    public static String[] debugTeamNames;
    public volatile Runnable onClanWarCancel;
    // Resultado relatado do jogo
    public volatile int lastWinner;
    public volatile int lastScore1;
    public volatile int lastScore2;
    public volatile boolean lastForfeit;
    // Nomes dos humanos em campo
    public volatile Set<String> liveNames = Collections.emptySet();

    private float warWait;
    private float warCountdown = -1f;
    private float warEmpty1, warEmpty2;
    private boolean warCancelled;
    private boolean warPlayed;
    public volatile Runnable onTrainingStart;
    public volatile Consumer<AccountNetwork.TrainingResult> onTrainingResult;
    public volatile BiConsumer<AccountNetwork.MemberKit, Boolean> onKitDecided;

    /**
     * Kryonet buffers: 65536 bytes of write buffer per connection and at most 16384 bytes for one
     * serialized object, with NetGuard's serialization doing the encoding.
     */
    private final Server server = new Server(65536, 16384, new NetGuard.Serialization());
    /**
     * The only handoff from network threads to the loop thread; anything that changes match state
     * should be queued here rather than run in place.
     */
    private final ConcurrentLinkedQueue<Runnable> inbox = new ConcurrentLinkedQueue<>();
    // Rate limit por conexao: [inicio da janela (nano), msgs na janela, instante da conexao].
    private final Map<Integer, long[]> flood = new ConcurrentHashMap<>();
    // Cota por IP: conexoes simultaneas e mensagens/s.
    static final int MAX_CONNECTIONS_PER_IP = 4;
    static final int MAX_MESSAGES_PER_SECOND = 300;
    // Conexao que nao entra na partida nesse prazo e fechada
    static final long JOIN_TIMEOUT_NANOS = 15_000_000_000L;
    private float idleCheckTimer;
    /**
     * Keyed by Kryonet connection id for humans, which is why removal and the idle check look
     * players up by connection.getID().
     */
    private final IntMap<ServerPlayer> players = new IntMap<>();
    private MapData level;
    private LanDiscovery.Responder discovery;
    private Thread thread;
    private volatile boolean running;
    /**
     * Zero is the lobby and 1 a running match; forceStart starts only from 0, and stop reports
     * training and marks the room as playing only at 1.
     */
    private volatile int state = Network.STATE_LOBBY;
    private int tick;
    /**
     * No owner until a player is assigned; debugBomb simply returns while this is -1.
     */
    private int ownerId = -1;
    // Banimentos da sessao (resetam ao fechar o servidor)
    private final Set<String> bannedNames = new HashSet<>();
    private final Set<String> bannedAddresses = new HashSet<>();
    // Tentativas de senha por endereco
    private final Map<String, long[]> passwordFails = new ConcurrentHashMap<>();
    static final int PASSWORD_MAX_FAILS = 10;
    /**
     * Ten minutes expressed in milliseconds.
     */
    static final long PASSWORD_FAIL_WINDOW = 10 * 60 * 1000L;
    private int kickedId = -1; // cliente que o host esta expulsando, ate confirmar
    private int score1, score2;
    // Resultado provisorio dos que saem no meio (relatorio no fim da partida)
    private final Array<AccountNetwork.MatchEntry> leavers = new Array<>();
    private float matchTime, timeLeft;
    private float endTimer;
    private float pingTimer;
    private float scoreSyncTimer;
    private float sinceProgress;
    private boolean progressDirty;
    private static final float PROGRESS_EVERY = 15f;
    private static final float PROGRESS_AFTER_KILL = 2f;
    public static final float STAR_CHANCE = 0.5f;
    public static final float STAR_SECONDS = 25f;
    public static final float STAR_RANGE = 1.4f;

    private static class Drop {
        final Network.WeaponDrop msg = new Network.WeaponDrop();
        float ttl;
    }

    /** Chance de uma eliminacao deixar a estrela. */
    public float starChance = STAR_CHANCE;
    public boolean trainingStars;
    private final IntMap<float[]> stars = new IntMap<>();
    private int nextStarId = 1;
    public static final float DROP_SECONDS = 30f;
    public static final float PICK_RANGE = 1.21f;
    public static final float PICK_TOLERANCE = 0.8f;
    /** Armas largadas no chao: id -> entrada. */
    private final IntMap<Drop> drops = new IntMap<>();
    private int nextDropId = 1;
    // Modo bomba: estado autoritativo
    private final Network.BombState bomb = new Network.BombState();
    private float roundEndTimer;      // conta regressiva ate o proximo round
    private float bombSyncTimer;
    private boolean bombUnclaimed;
    // id de quem esta plantando/desarmando (-1 = ninguem)
    private int planterId = -1;
    private int bombDropper = -1;
    private final Vector3 actorStart = new Vector3();
    private BotWorld botWorld;
    private BotSenses senses;

    private static final float KIT_HEAL_PER_SECOND = 2.5f;            // vida/s qnd consumivel
    private static final int KIT_MIN_MISSING = 10;                    // abaixo, nao vale consumir
    private static final int KIT_MAX_HEAL = 100;
    public static final float SPAWN_PROTECTION = 3f;                   // 3s de invencibilidade no spawn

    /**
     * Only stores the match settings; nothing listens or ticks until start is called.
     */
    public GameServer(String map, int mode, int scoreLimit) {
        this.map = map;
        this.mode = mode;
        this.scoreLimit = scoreLimit;
    }

    public void start(int tcpPort, int udpPort) throws IOException {
        // Message classes are registered first, so the listener and bind below only ever see
        // registered types.
        Network.register(server);

        server.addListener(new Listener() {
            @Override
            public void connected(Connection connection) {
                String address = addressOf(connection);
                // Cota por IP: conexoes simultaneas do mesmo endereco.
                if (address != null && !isLocal(connection)) {
                    int open = 0;
                    for (Connection other : server.getConnections()) {
                        // Counts other open connections from the same address, excluding the new
                        // one; with four already open the fifth is closed at once.
                        if (other != connection && address.equals(addressOf(other))) open++;
                    }
                    if (open >= MAX_CONNECTIONS_PER_IP) {
                        log("Conexoes demais de " + address + " (" + open + "), recusada");
                        connection.close();
                        return;
                    }
                }
                // Slots are window start, messages in the window and connect time; a rejected
                // connection returns before this, so it never gets an entry.
                flood.put(connection.getID(),
                        new long[]{System.nanoTime(), 0, System.nanoTime()});
            }

            @Override
            public void received(Connection connection, Object object) {
                // Roda na thread de rede: so conta e decide fechar; o handle segue no loop.
                long[] counters = flood.get(connection.getID());
                if (counters != null) {
                    long now = System.nanoTime();
                    // Fixed one-second windows: the count resets only when more than a second has
                    // passed since the window began, not on a sliding basis.
                    if (now - counters[0] > 1_000_000_000L) {
                        counters[0] = now;
                        counters[1] = 0;
                    }
                    // With the limit at 300, the 301st message in a window and every later one are
                    // dropped; close is called exactly when the count hits 900, so once per
                    // window.
                    if (++counters[1] > MAX_MESSAGES_PER_SECOND) {
                        // Acima do limite descarta; so no triplo desconecta
                        if (counters[1] == MAX_MESSAGES_PER_SECOND * 3) {
                            log("Pacotes demais de " + addressOf(connection) + ", desconectado");
                            connection.close();
                        }
                        return;
                    }
                }
                // Handling is deferred so it runs on the loop thread in arrival order with the
                // other queued work.
                inbox.add(() -> handle(connection, object));
            }

            @Override
            public void disconnected(Connection connection) {
                // The rate entry goes immediately, but player removal is queued so it runs after
                // messages from this connection that are already waiting.
                flood.remove(connection.getID());
                inbox.add(() -> removePlayer(connection.getID()));
            }
        });

        server.start();
        if (training && !dedicated) {
            // Sala local de treino: so este PC entra, e a LAN nao anuncia
            server.bind(new InetSocketAddress("127.0.0.1", tcpPort),
                    new InetSocketAddress("127.0.0.1", udpPort));
        } else {
            // Any other room binds on all interfaces, and only these rooms can be announced on the
            // LAN.
            server.bind(tcpPort, udpPort);
            if (announceLan) {
                try {
                    // The supplier runs on each discovery query, so the announcement reflects the
                    // current head count, state and whether a password is set.
                    discovery = new LanDiscovery.Responder(
                            () -> LanDiscovery.encode(roomName, map, mode,
                                    liveHumans, maxPlayers, tcpPort, state, allowedClients,
                                    !password.isEmpty()));
                } catch (IOException e) {
                    // porta ocupada: a sala funciona, so nao anuncia
                    log("Sala nao sera anunciada na LAN (porta 27962 ocupada): " + e.getMessage());
                }
            }
        }

        // running must be true before the thread starts, otherwise loop would exit on its first
        // check.
        running = true;
        thread = new Thread(this::loop, "GameServer");
        // Daemon, so an unfinished loop never keeps the JVM alive on exit.
        thread.setDaemon(true);
        thread.start();
        log("Servidor ouvindo TCP " + tcpPort + " / UDP " + udpPort
                + " | mapa " + map + " | modo " + modeName(mode));
    }

    public void stop() {
        try {
            Network.RoomClosed roomClosed = new Network.RoomClosed();
            // Tells clients whether a match was running when the room closed.
            roomClosed.playing = state == Network.STATE_PLAYING;
            server.sendToAllTCP(roomClosed);
            // Da tempo do pacote sair antes do server.stop derrubar os sockets
            Thread.sleep(150);
        } catch (Exception e) {
            // melhor esforco; clientes tambem detectam pela desconexao
        }
        // Clearing running ends the loop after its current tick, and the interrupt below cuts a
        // pending sleep short through the InterruptedException branch.
        running = false;
        if (discovery != null) discovery.close();
        server.stop();
        if (thread != null) thread.interrupt();
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Treino em andamento: relata ao fechar, com o loop ja parado.
        if (training && state == Network.STATE_PLAYING) reportTraining(true);
    }

    /**
     * Counts bots as well, unlike humanCount.
     */
    public int playerCount() {
        return players.size;
    }

    public int state() {
        return state;
    }

    /** Debug: poe o host no time 2 com a bomba. "bombplant" ja planta; "bombboom"
     * planta e deixa 1s no pavio. */
    public void debugBomb(String what) {
        inbox.add(() -> {
            ServerPlayer owner = players.get(ownerId);
            if (owner == null || mode != Network.MODE_BOMB || state != Network.STATE_PLAYING
                    || bomb.roundWinner != 0) return;
            if (owner.info.team != 2) {
                owner.info.team = 2;
                server.sendToAllTCP(owner.info);
            }
            giveBomb(owner);
            if (what.equals("bombplant") || what.equals("bombboom")) plantBomb(owner);
            if (what.equals("bombboom")) bomb.timeLeft = 1f;
        });
    }

    /** Comeca a partida se ainda estiver no lobby. */
    public void forceStart() {
        inbox.add(() -> {
            if (state == Network.STATE_LOBBY) startMatch();
        });
    }

    /** Jogadores reais na sala (bots nao contam) */
    public int humanCount() {
        int count = 0;
        for (ServerPlayer serverPlayer : players.values())
            if (!serverPlayer.info.bot) count++;
        return count;
    }

    private void loop() {
        // 33,333,333 ns is one thirtieth of a second, the tick period.
        long step = 33333333L;
        long next = System.nanoTime();
        while (running) {
            Runnable message;
            // The whole inbox is drained before each update, and each message has its own try, so
            // one failing message neither stops the others nor skips the tick.
            while ((message = inbox.poll()) != null) {
                try {
                    message.run();
                } catch (Exception e) {
                    serverError(e);
                }
            }
            // Fixed step: game time advances one thirtieth of a second per tick no matter how long
            // the tick really took.
            float dt = 0.033333335f;
            try {
                update(dt);
            } catch (Exception e) {
                // O tick nunca pode matar a thread: log + relatorio, e o loop segue.
                serverError(e);
            }
            // A cada 1s fecha conexoes que nao entraram na partida a tempo
            if ((idleCheckTimer -= dt) <= 0f) {
                idleCheckTimer = 1f;
                long now = System.nanoTime();
                for (Connection connection : server.getConnections()) {
                    long[] counters = flood.get(connection.getID());
                    // Closes connections that have been open longer than JOIN_TIMEOUT_NANOS
                    // without a players entry; connections with no flood entry are never closed
                    // here.
                    if (counters != null && !players.containsKey(connection.getID())
                            && now - counters[2] > JOIN_TIMEOUT_NANOS) {
                        connection.close();
                    }
                }
            }
            liveHumans = humanCount();
            // Os nomes mudam pouco: atualiza a cada 30 ticks
            if (tick % 30 == 0) liveNames = humanNames();
            // Deadlines are scheduled from the previous deadline, not from now, so small overruns
            // do not push later ticks back.
            next += step;
            long sleep = next - System.nanoTime();
            // If a tick overruns, the deadline is reset to now and the next tick starts at once;
            // missed ticks are dropped rather than replayed in a burst.
            if (sleep <= 0) {
                // atrasado demais: nao tenta recuperar tudo de uma vez
                next = System.nanoTime();
                continue;
            }
            try {
                // Thread.sleep takes milliseconds plus a nanosecond remainder, so the wait is
                // split into those two parts.
                Thread.sleep(sleep / 1_000_000, (int) (sleep % 1_000_000));
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /** Debug: poe o primeiro bot vivo em regeneracao. */
    public void debugBotRegen() {
        inbox.add(() -> {
            for (ServerPlayer serverPlayer : players.values()) {
                if (!serverPlayer.info.bot || !serverPlayer.state.alive) continue;
                serverPlayer.state.health = MAX_HEALTH - 60;
                serverPlayer.state.regen = true;
                serverPlayer.regenLeft = 50f;
                break;
            }
        });
    }

    public float spawnProtectionSeconds = SPAWN_PROTECTION;
    /** Duracao maxima de uma partida de modo Bomba: 1:30h. */
    public static final float BOMB_MAX_MATCH_SECONDS = 90f * 60f;
    /** Duracao padrao de uma partida: 4min. */
    public static final float ROUND_TIME = 240f;
    public float roundTime = ROUND_TIME;
    /** Duracao padrao de cada rodada: 2min. */
    public static final float ROUNDS_ROUND_TIME = 120f;
    public float roundsRoundTime = ROUNDS_ROUND_TIME;
    public static final int BOT_LEVEL_HARD = 2;
    private static final float HARD_BOT_BACK_CHANCE = 0.4f;
    public String debugBotBack;
    // Bomba: tempos da partida
    public float bombPlantTime = BOMB_PLANT_TIME;
    public float bombDefuseTime = BOMB_DEFUSE_TIME;
    public float bombFuse = BOMB_FUSE;
    /** Alcance de ouvir passos. */
    static final float HEAR_RANGE = 16f;
    /** Disparo revela a posicao do atirador por este tempo. */
    static final float SHOT_REVEAL = 1.2f;
    static final float SEEN_GRACE = 0.6f;

    private static final float UDP_SILENCE = 3f;
    private static final int TCP_FALLBACK_BACKLOG = 8192;

    /**
     * Called once per tick for one player; a player who is dead when the tick runs loses the
     * pending regeneration instead of keeping it for the next life.
     */
    private void updateRegen(ServerPlayer target, float dt) {
        if (!target.state.regen) return;
        if (!target.state.alive) {
            target.state.regen = false;
            return;
        }
        // Heal for this tick is capped by the budget left, so the total never exceeds regenLeft.
        float health = Math.min(KIT_HEAL_PER_SECOND * dt, target.regenLeft);
        target.regenLeft -= health;
        target.regenFraction += health;
        // Only whole points are applied and the rest carries over; at dt = 1/30 each tick adds
        // about 0.083, so roughly one point lands every twelve ticks.
        int whole = (int) target.regenFraction;
        target.regenFraction -= whole;
        target.state.health = Math.min(maxHealth(target), target.state.health + whole);
        // Stops once the budget is spent or health is full, and any unspent budget stays in
        // regenLeft.
        if (target.regenLeft <= 0f || target.state.health >= maxHealth(target)) target.state.regen = false;
    }

    /** Erro pego no tick do servidor: log + relatorio. */
    private void serverError(Exception e) {
        System.out.println("[Servidor] ERRO: " + e);
        ErrorReporter.report("servidor (mapa " + map + ", " + players.size + " jogadores)", e);
    }


    private void handleLobby(ServerPlayer player, Object message) {
        if (message instanceof Network.SetReady) {
            player.info.ready = ((Network.SetReady) message).ready;
            sendLobby();
        } else if (message instanceof Network.SetTeam) {
            int t = ((Network.SetTeam) message).team;
            if (!Network.teams(mode) || (t != 1 && t != 2) || t == player.info.team) return;
            if (teamCount(t) >= (maxPlayers + 1) / 2) return;
            player.info.team = t;
            sendLobby();
        } else if (message instanceof Network.LobbySettings && player.info.id == ownerId
                && state == Network.STATE_LOBBY) {
            Network.LobbySettings settings = (Network.LobbySettings)message;
            if (MapData.isValid(settings.map)) map = settings.map;
            if (settings.scoreLimit > 0) {
                scoreLimit = MathUtils.clamp(settings.scoreLimit, 1, 500);
            }
            if (settings.timeLimit > 0) {
                timeLimit = MathUtils.clamp(settings.timeLimit, 60, 3600);
            }
            int picked = settings.mode == Network.MODE_BOMB
                    && !MapInfo.of(map).allowsBomb()
                    ? 0 : settings.mode;
            boolean full = picked != mode && Network.validMode(picked)
                    && humanCount() > MapInfo.capacity(picked);
            if (full) {
                log("Troca para " + modeName(picked) + " recusada: " + humanCount()
                        + " jogadores (maximo " + MapInfo.capacity(picked) + ")");
            } else if (picked != mode && Network.validMode(picked)) {
                // Sala no teto do modo antigo passa ao teto do novo; abaixo dele, so nao passa do novo.
                int oldCapacity = MapInfo.capacity(mode);
                int newCapacity = MapInfo.capacity(picked);
                if (maxPlayers > 1) {
                    maxPlayers = maxPlayers >= oldCapacity
                            ? newCapacity
                            : Math.min(maxPlayers, newCapacity);
                }
                setMode(picked);
            }
            autoAim = settings.autoAim;
            sendLobby();
        } else if (message instanceof Network.StartMatch && player.info.id == ownerId
                && state == Network.STATE_LOBBY) {
            for (ServerPlayer other : players.values()) {
                if (other != player && !other.info.bot && !other.info.ready) return;  // alguem nao ta pronto
            }
            startMatch();
        }
    }

    /** Troca o modo no lobby: entre modos de equipe mantem as equipes; senao redistribui. */
    private void setMode(int picked) {
        boolean keepTeams = Network.teams(mode) && Network.teams(picked);
        mode = picked;
        if (keepTeams) {
            for (ServerPlayer p : players.values()) p.info.ready = false;
            log("Modo da sala trocado para " + modeName(picked));
            return;
        }
        Array<ServerPlayer> all = new Array<>();
        for (ServerPlayer p : players.values()) {
            p.info.team = 0;
            p.info.ready = false;
            all.add(p);
        }
        if (Network.teams(picked)) {
            all.sort((a, b) -> a.info.id - b.info.id);
            for (ServerPlayer p : all) p.info.team = smallerTeam();
        }
        log("Modo da sala trocado para " + modeName(picked));
    }

    /** Nome do modo para o log. */
    static String modeName(int picked) {
        if (picked == 4) return "Equipe por Rounds";
        if (picked == 2) return "Bomb";
        if (picked == 0) return "Team Deathmatch";
        if (picked == 3) return "Knife";
        return "Free For All";
    }

    /** Guarda o equipamento pedido e aplica; devolve se a mochila mudou. */
    private static boolean setGear(ServerPlayer player, int armor, int headArmor,
                                   float armorRatio, float headArmorRatio, float fallReduction, String back) {
        player.wantBack = back;
        player.wantArmor = armor;
        player.wantHeadArmor = headArmor;
        player.wantArmorRatio = armorRatio;
        player.wantHeadArmorRatio = headArmorRatio;
        player.wantFall = fallReduction;
        return applyGear(player);
    }

    /** Blindagem/velocidade a partir do teto armazenado e da mochila pedida. */
    private static boolean applyGear(ServerPlayer player) {
        GearItem backBag = GearItem.find(player.wantBack);
        if (backBag != null && (!"BackBag".equals(backBag.type)
                || player.ownedGear != null && !containsIgnoreCase(player.ownedGear, backBag.id))) {
            backBag = null;
        }
        player.back = backBag;
        String backId = backBag == null ? null : backBag.id;
        boolean backChanged = backId == null ? player.info.back != null : !backId.equals(player.info.back);
        player.info.back = backId;

        GearItem.GearStats gearCap = player.gearCap;
        GearItem.GearStats ceiling = gearCeiling();
        int capArmor = ceiling == null ? MAX_GEAR_ARMOR : ceiling.armor;
        int capHead = ceiling == null ? MAX_GEAR_HEAD_ARMOR : ceiling.headArmor;
        float capRatio = ceiling == null ? MAX_GEAR_RATIO : ceiling.armorRatio;
        float capHeadRatio = ceiling == null ? MAX_GEAR_RATIO : ceiling.headArmorRatio;
        float capFall = ceiling == null ? MAX_FALL_REDUCTION : ceiling.fallReduction;
        player.maxArmor = MathUtils.clamp(player.wantArmor, 0,
                gearCap == null ? capArmor : Math.min(capArmor, gearCap.armor));
        player.maxHeadArmor = MathUtils.clamp(player.wantHeadArmor, 0,
                gearCap == null ? capHead : Math.min(capHead, gearCap.headArmor));
        player.armorRatio = MathUtils.clamp(player.wantArmorRatio, 0f,
                gearCap == null ? capRatio : Math.min(capRatio, gearCap.armorRatio));
        player.headArmorRatio = MathUtils.clamp(player.wantHeadArmorRatio, 0f,
                gearCap == null ? capHeadRatio : Math.min(capHeadRatio, gearCap.headArmorRatio));
        player.fallReduction = MathUtils.clamp(player.wantFall, 0f,
                gearCap == null ? capFall : Math.min(capFall, gearCap.fallReduction));
        // Mochila entra no teto de blindagem.
        if (backBag != null) {
            player.maxArmor += Math.round(backBag.stat("Armor"));
        }
        player.speedBonus = bootsSpeed(player.ownedGear) + (backBag == null ? 0f : backBag.stat("Speed"));
        player.armor = Math.min(player.armor, player.maxArmor);
        player.headArmor = Math.min(player.headArmor, player.maxHeadArmor);
        return backChanged;
    }

    /** Teto de equipamento a partir de todos os itens que nao sao mochila. */
    private static GearItem.GearStats gearCeiling() {
        List<String> ids = new ArrayList<>();
        for (GearItem item : GearItem.all()) if (!"BackBag".equals(item.type)) ids.add(item.id);
        if (ids.isEmpty()) return null;
        GearItem.GearStats out = GearItem.GearStats.combine(ids);
        out.armorRatio = Math.min(0.9f, out.armorRatio);
        out.headArmorRatio = Math.min(0.9f, out.headArmorRatio);
        out.fallReduction = Math.min(0.9f, out.fallReduction);
        return out;
    }

    private static boolean containsIgnoreCase(Set<String> ids, String id) {
        for (String value : ids) {
            if (value.equalsIgnoreCase(id)) return true;
        }
        return false;
    }

    /** Vida maxima do personagem mais o bonus de vida da mochila. */
    private static int maxHealth(ServerPlayer player) {
        // Personagem que a conta nao possui: vida base 100.
        if (player.ownedCharacters != null && !player.ownedCharacters.contains(player.info.character)) {
            return MAX_HEALTH + (player.back == null ? 0 : Math.round(player.back.stat("HPBonus")));
        }
        return maxHealth(player.info.character, player.back);
    }

    public static int maxHealth(int characterIndex, GearItem backBag) {
        CharacterDef character = CharacterDef.get(characterIndex);
        int base = character != null && character.health > 0
                ? MathUtils.clamp(character.health, 1, MAX_CHARACTER_HEALTH) : MAX_HEALTH;
        return base + (backBag == null ? 0 : Math.round(backBag.stat("HPBonus")));
    }

    /** Regeneracao da mochila: acumula fracao ate juntar pontos de vida, sem passar do teto. */
    private void updateBackRegen(ServerPlayer player, float dt) {
        float regenRate = player.back == null ? 0f : player.back.stat("HPRegen");
        if (regenRate <= 0f || !player.state.alive || player.state.health >= maxHealth(player)) {
            player.backRegenFraction = 0f;
            return;
        }
        player.backRegenFraction += regenRate * dt;
        int healed = (int)player.backRegenFraction;
        if (healed <= 0) return;   // ainda nao juntou 1 ponto de vida
        player.backRegenFraction -= healed;
        player.state.health = Math.min(maxHealth(player), player.state.health + healed);
    }

    /** Rejeita quem for de versao ou de cliente diferente, banido, com sala cheia ou senha errada. */
    private void join(Connection connection, Network.JoinRequest join) {
        Network.JoinResponse response = new Network.JoinResponse();
        if (join.protocol != Network.PROTOCOL_VERSION) {
            response.accepted = false;
            response.reason = "Versao diferente do servidor (" + join.protocol + " != 36)";
            connection.sendTCP(response);
            return;
        }
        if (!AccountNetwork.roomAllows(allowedClients, join.platform)) {
            response.accepted = false;
            response.reason = allowedClients == 0
                    ? "Esta sala é só para jogadores de PC"
                    : "Esta sala é só para jogadores de celular";
            connection.sendTCP(response);
            return;
        }
        String address = addressOf(connection);
        long now = System.currentTimeMillis();
        // Expurgo preguicoso dos travamentos expirados: a consulta abaixo depende disto.
        long[] record = address == null ? null : passwordFails.get(address);
        if (record != null && now - record[1] > PASSWORD_FAIL_WINDOW) {
            passwordFails.remove(address);
            record = null;
        }
        if (!password.isEmpty() && record != null && record[0] >= PASSWORD_MAX_FAILS) {
            response.accepted = false;
            response.reason = "Muitas senhas erradas. Espere alguns minutos.";
            connection.sendTCP(response);
            return;
        }
        if (!password.isEmpty() && !password.equals(join.password == null ? "" : join.password.trim())) {
            response.accepted = false;
            response.needPassword = true;
            // Tentativa vazia nao conta como senha errada.
            response.reason = join.password == null || join.password.isEmpty() ? "Esta sala tem senha" : "Senha errada";
            if (address != null && join.password != null && !join.password.isEmpty()) {
                passwordFails.compute(address, (ip, r) -> r == null
                        ? new long[]{1L, now} : new long[]{r[0] + 1L, r[1]});
            }
            connection.sendTCP(response);
            return;
        }
        // Guerra de clas: so entra quem esta numa das equipes.
        ClanWarSetup war = clanWar;
        if (war != null && war.teamOf(join.name) == 0) {
            response.accepted = false;
            response.reason = Language.localize("Esta sala é de uma guerra de clãs",
                    "This room is a clan war");
            connection.sendTCP(response);
            return;
        }
        if (humanCount() >= maxPlayers) {
            response.accepted = false;
            response.reason = "Sala cheia (" + maxPlayers + " jogadores)";
            connection.sendTCP(response);
            return;
        }
        String joinAddress = addressOf(connection);
        if ((join.name != null && bannedNames.contains(join.name.trim().toLowerCase(Locale.ROOT)))
                || (joinAddress != null && bannedAddresses.contains(joinAddress))) {
            response.accepted = false;
            response.reason = "Você foi expulso desta sala pelo dono";
            connection.sendTCP(response);
            return;
        }
        ServerPlayer player = new ServerPlayer();
        player.connection = connection;
        player.info.id = connection.getID();
        player.info.name = uniqueName(sanitize(join.name), player);
        player.token = newToken();
        // Com conferencia de contas, equipamento e personagens comecam vazios.
        if (checksAccounts()) {
            player.gearCap = new GearItem.GearStats();
            player.ownedGear = new HashSet<>();
            player.ownedCharacters = new IntSet();
        }
        player.info.vip = join.vip;
        player.info.vipLevel = Math.max(0, Math.min(3, join.vipLevel));
        player.info.platform = join.platform;
        // A etiqueta de clan enviada pelo cliente so vale sem conferencia de contas.
        player.info.clan = checksAccounts() ? "" : Network.cleanClanTag(join.clan);
        player.info.character = join.character;
        player.info.weapon = join.weapon;
        // primary < 0: usa a arma informada.
        int backpackWeapon = join.primary < 0 ? join.weapon : join.primary;
        if (backpackWeapon != 0 && !isGun(backpackWeapon)) {
            backpackWeapon = join.weapon;
        }
        player.loadoutPrimary = backpackWeapon;
        player.primary = backpackWeapon;
        player.info.level = Math.max(1, Math.min(join.level, 999));
        setGear(player, join.armor, join.headArmor, join.armorRatio, join.headArmorRatio, join.fallReduction, join.back);
        player.info.team = war != null ? war.teamOf(join.name)
                : Network.teams(mode) ? smallerTeam() : 0;
        player.state.id = player.info.id;
        players.put(player.info.id, player);
        if (ownerId < 0 || !players.containsKey(ownerId)) ownerId = player.info.id;
        response.accepted = true;
        response.yourId = player.info.id;
        response.map = map;
        response.mode = mode;
        response.scoreLimit = scoreLimit;
        response.autoAim = autoAim;
        response.timeLimit = timeLimit;
        response.timeLeft = timeLeft;
        response.state = state == Network.STATE_PLAYING ? Network.STATE_PLAYING : Network.STATE_LOBBY;
        response.roomName = roomName;
        response.maxPlayers = maxPlayers;
        response.ownerId = ownerId;
        response.players = infos();
        response.accountRoomId = accountRoomId;
        response.token = player.token;
        if (war != null) {
            response.teamNames = war.names.clone();
        } else if (debugTeamNames != null) {
            response.teamNames = debugTeamNames.clone();
        }
        connection.sendTCP(response);
        server.sendToAllExceptTCP(connection.getID(), player.info);
        if (state != Network.STATE_PLAYING) sendLobby();
    }

    private void removePlayer(int id) {
        ServerPlayer player = players.remove(id);
        if (player == null) return;
        if (state == Network.STATE_PLAYING && !player.info.bot && player.inMatch) {
            leavers.add(withWatch(entry(player, true), player));
        }
        if (state == Network.STATE_PLAYING && mode == Network.MODE_BOMB) bombHolderGone(player);
        Network.PlayerLeft left = new Network.PlayerLeft();
        left.id = player.info.id;
        left.kicked = id == kickedId;
        if (left.kicked) kickedId = -1;
        server.sendToAllTCP(left);
        if (id == ownerId) {
            ownerId = -1;
            for (ServerPlayer other : players.values()) {
                if (!other.info.bot) {
                    ownerId = other.info.id;
                    break;
                }
            }
        }
        if (humanCount() == 0) {
            for (ServerPlayer other : players.values().toArray()) players.remove(other.info.id);
            if (state != Network.STATE_LOBBY) state = Network.STATE_LOBBY;
        }
        if (state != Network.STATE_PLAYING) sendLobby();
    }

    private void sendLobby() {
        Network.LobbyState lobby = new Network.LobbyState();
        lobby.state = state;
        lobby.roomName = roomName;
        lobby.map = map;
        lobby.mode = mode;
        lobby.scoreLimit = scoreLimit;
        lobby.timeLimit = timeLimit;
        lobby.maxPlayers = maxPlayers;
        lobby.autoAim = autoAim;
        lobby.ownerId = ownerId;
        lobby.players = infos();
        server.sendToAllTCP(lobby);
    }

    private Network.PlayerInfo[] infos() {
        Network.PlayerInfo[] out = new Network.PlayerInfo[players.size];
        int i = 0;
        for (ServerPlayer player : players.values()) out[i++] = player.info;
        return out;
    }

    private void startMatch() {
        level = MapData.load(map);
        dropFloatingSpawns(level);
        // Mapa sem ponto de bomba: o modo cai em Team Deathmatch.
        if (mode == Network.MODE_BOMB && level.zones.isEmpty()) setMode(Network.MODE_TEAM_DEATHMATCH);
        if (mode != Network.MODE_BOMB) {
           level.prepare();
        }
        try { shotMesh = BotWorld.shotMesh(level); }
        catch (RuntimeException ex) {
            // Sem cenario dos tiros, os acertos nao conferem paredes.
            shotMesh = null;
            log("cenario dos tiros de " + map + " ilegivel, acertos sem conferir paredes: " + ex);
        }
        try { moveCheck = trustClients ? null : MoveCheck.forLevel(level); }
        catch (RuntimeException ex) {
            // Sem colisao, o movimento nao e conferido.
            moveCheck = null;
            log("colisao de " + map + " ilegivel, movimento sem conferir parede/voo: " + ex);
        }
        state = Network.STATE_PLAYING;
        lastForfeit = false;
        score1 = 0;
        score2 = 0;
        matchTime = 0f;
        sinceProgress = 0f;
        progressDirty = false;
        timeLeft = timeLimit;
        drops.clear();
        stars.clear();
        resetBomb();
        // IA nova, cenario novo.
        botWorld = null;
        senses = null;
        if (bots > 0 && botLevel >= 0) {
            try { botWorld = BotWorld.forLevel(level); }
            catch (RuntimeException ex) {
                log("IA dos bots desligada (" + map + "): " + ex);
            }
            if (botWorld != null) senses = new BotSenses(botWorld.mesh);
        }
        addBots();
        leavers.clear();
        for (ServerPlayer player : players.values()) {
            player.info.kills = 0;
            player.info.deaths = 0;
            player.info.headshots = 0;
            player.rewards.reset();
            player.rewards.training = training;
            player.stars = 0;
            player.playerKills = 0;
            player.streak = 0;
            Arrays.fill(player.weaponKills, 0);
            player.dominating = 0;
            player.playerStreak = 0;
            player.playerHeadshots = 0;
            player.lastKillerId = -1;
            player.damagedBy.clear();
            player.grenadesInAir.clear();
            player.watch = new CheatWatch();
            player.info.ready = false;
            player.inMatch = true;
            player.lateJoin = false;
            if (Network.ffa(mode)) player.info.team = 0;
        }
        Network.MatchStart start = new Network.MatchStart();
        start.map = map;
        start.mode = mode;
        start.scoreLimit = scoreLimit;
        start.autoAim = autoAim;
        start.timeLimit = timeLimit;
        start.timeLeft = timeLeft;
        start.players = infos();
        server.sendToAllTCP(start);
        sendScore();
        if (Network.rounds(mode)) startRound();
        // Humanos carregam o mapa; bots nascem logo.
        for (ServerPlayer player : players.values().toArray()) {
            if (!player.info.bot) startLoading(player);
        }
        for (ServerPlayer player : players.values().toArray()) {
            if (player.info.bot) spawn(player);
        }
        log("Partida iniciada: " + map + " (" + players.size + " jogadores)");
        Runnable done = onTrainingStart;
        if (training && bots > 0 && botLevel >= 0 && done != null) done.run();
    }

    /** Guerra de cla: espera os dois lados, conta e comeca, ou cancela. */
    private void updateWarLobby(float delta) {
        ClanWarSetup war = clanWar;
        if (warCancelled || warPlayed) return;   // guerra ja decidida
        warWait += delta;
        int left = 0, right = 0, humans = 0;
        for (ServerPlayer player : players.values()) {
            if (player.info.bot) continue;
            humans++;
            if (player.info.team == 1) left++;
            else if (player.info.team == 2) right++;
        }
        // Todos entraram: comeca a contagem.
        if (humans >= war.teams.size() && warCountdown < 0f) warCountdown = war.countdown;
        if (warCountdown >= 0f) {
            warCountdown -= delta;
            if (warCountdown <= 0f && left > 0 && right > 0) {
                warCountdown = -1f;
                warPlayed = true;
                startMatch();
            }
            return;
        }
        if (warWait < war.joinWait) return;
        if (left > 0 && right > 0) {
            // Tempo de espera acabou com os dois lados presentes: comeca sem todos.
            log("Guerra de clas: comecando sem todos (" + left + " x " + right + ")");
            warPlayed = true;
            startMatch();
            return;
        }
        // Um lado nao entrou: cancela.
        warCancelled = true;
        log("Guerra de clas cancelada: um dos lados nao entrou");
        Runnable cancel = onClanWarCancel;
        if (cancel != null) cancel.run();
    }

    /** Guerra de cla: time sem jogadores na partida por tempo demais = W.O. */
    private boolean updateWarForfeit(float delta) {
        int playing1 = 0, playing2 = 0;
        for (ServerPlayer player : players.values()) {
            if (player.info.bot || !player.inMatch) continue;
            if (player.info.team == 1) playing1++;
            else if (player.info.team == 2) playing2++;
        }
        // Tempo que cada time esta sem jogadores; zera quando alguem volta.
        warEmpty1 = playing1 == 0 ? warEmpty1 + delta : 0f;
        warEmpty2 = playing2 == 0 ? warEmpty2 + delta : 0f;
        float limit = clanWar.forfeitAfter;
        if (warEmpty1 < limit && warEmpty2 < limit) return false;
        int winner = warEmpty1 >= limit && warEmpty2 >= limit ? 3
                : warEmpty1 >= limit ? 2 : 1;
        log("Guerra de clas: W.O. (time " + (winner == 1 ? 2 : 1) + " saiu)");
        warEmpty1 = warEmpty2 = 0f;
        lastForfeit = true;
        endMatch(winner);
        return true;
    }

	/**
	 * Works only from state 1, so a second call in the same match does nothing. The winner uses
	 * the encoding read by result(): a team number, the negated id of a player, or 0 or 3 for no
	 * winner.
	 */
	private void endMatch(int winner) {
		if (state != Network.STATE_PLAYING) return;
		state = Network.STATE_ENDED;
		endTimer = RESULT_DELAY;

		// The score goes out before MatchEnd. Both use TCP, so clients receive them in that order.
		Network.ScoreUpdate score = score(winner);
		server.sendToAllTCP(score);

		Network.MatchEnd end = new Network.MatchEnd();
		end.winner = winner;
		end.team1 = score1;
		end.team2 = score2;
		end.duration = matchTime;
		end.players = infos();
		// finishRewards settles each player's Rewards. entry() and reportTraining later read those
		// values, so this call must come before the reports.
		end.rewards = finishRewards(winner);
		server.sendToAllTCP(end);
		lastWinner = winner;
		lastScore1 = score1;
		lastScore2 = score2;

		reportMatch();
		reportTraining();
	}

	/**
	 * Settles the finish for every real player in the match. Nothing is granted unless
	 * the match counted (a bot training with a level, or two distinct humans) and lasted
	 * at least minMatchSeconds. Bots are skipped.
	 */
	private Network.PlayerReward[] finishRewards(int winner) {
		// In training, for example, bots=3 with botLevel=1 counts, but botLevel=-1 does not.
		// Outside training, two nicks that differ only in case or surrounding spaces count as one
		// human.
		boolean pvp = training ? bots > 0 && botLevel >= 0 : distinctHumans() >= 2;
		// With minMatchSeconds 60, a match at matchTime 59.9 grants nothing even if it counted.
		boolean any = pvp && matchTime >= minMatchSeconds;
		Array<Network.PlayerReward> rewards = new Array<>();
		for (ServerPlayer p : players.values()) {
			if (p.info.bot || !p.inMatch) continue;
			// A cleared Rewards still yields an entry, so every real player in the match receives
			// a PlayerReward.
			if (!any) p.rewards.clear();
			else p.rewards.settle(result(p, winner), mode);
			rewards.add(p.rewards.toReward(p.info.id));
		}
		return rewards.toArray(Network.PlayerReward.class);
	}

	/** 1 = venceu, 2 = perdeu, 0 para vencedor 0 ou 3. Vencedor negativo é o id de um jogador. */
	private static int result(ServerPlayer p, int winner) {
		if (winner == 0 || winner == Network.WINNER_DRAW) return 0;
		// With winner 2, players on team 2 get 1. With winner -7, only the player with id 7 gets
		// 1.
		boolean mine = winner > 0 ? p.info.team == winner : -winner == p.info.id;
		return mine ? 1 : 2;
	}

	private void reportMatch() {
		Consumer<AccountNetwork.MatchResult> sink = onMatchResult;
		// A room id of 0 or less disables account reports completely.
		if (accountRoomId <= 0 || sink == null) return;
		sink.accept(matchResult(false));
	}

	/** relatório parcial durante a partida: sem MVP e sem vitória/derrota. */
	private void reportProgress() {
		// The timer and the dirty flag reset before the early return, so an undeliverable report
		// still restarts the interval.
		sinceProgress = 0;
		progressDirty = false;
		Consumer<AccountNetwork.MatchResult> sink = onMatchResult;
		// Training matches never send partial reports.
		if (accountRoomId <= 0 || sink == null || training) return;
		sink.accept(matchResult(true));
	}

	private AccountNetwork.MatchResult matchResult(boolean progress) {
		AccountNetwork.MatchResult r = new AccountNetwork.MatchResult();
		r.roomId = accountRoomId;
		r.duration = (int) matchTime;
		r.progress = progress;
		Array<AccountNetwork.MatchEntry> entries = new Array<>();
		// The MVP is computed only for the final report.
		ServerPlayer mvp = progress ? null : mvp();
		for (ServerPlayer p : players.values()) {
			// Players who left are no longer inMatch here. They enter the report through the
			// leavers list appended below.
			if (!p.inMatch) continue;
			AccountNetwork.MatchEntry e = entry(p, false);
			fillWatch(e, p, !progress);
			e.mvp = p == mvp;
			// Partial reports always carry result 0, whatever the rewards currently hold.
			if (progress) e.result = 0;
			entries.add(e);
		}
		entries.addAll(leavers);
		r.entries = entries.toArray(AccountNetwork.MatchEntry.class);
		return r;
	}

	/** entrega o resultado do treino por bots — um só, o do primeiro humano. */
	private void reportTraining() {
		reportTraining(false);
	}

	/**
	 * With quit set, xp, coins and result are all zeroed, while kills, deaths and headshots are
	 * kept.
	 */
	private void reportTraining(boolean quit) {
		Consumer<AccountNetwork.TrainingResult> sink = onTrainingResult;
		if (!training || bots <= 0 || botLevel < 0 || sink == null) return;
		// Returns after the first non-bot in IntMap iteration order, so at most one result is
		// delivered. That player is not required to be inMatch.
		for (ServerPlayer p : players.values()) {
			if (p.info.bot) continue;
			AccountNetwork.TrainingResult r = new AccountNetwork.TrainingResult();
			r.duration = (int) matchTime;
			r.kills = p.info.kills;
			r.deaths = p.info.deaths;
			r.headshots = p.info.headshots;
			r.result = p.rewards.result;
			r.xp = p.rewards.xp();
			r.coins = p.rewards.coins();
			r.bots = bots;
			r.botLevel = botLevel;
			r.stars = p.stars;
			if (quit) {
				r.quit = true;
				r.coins = 0;
				r.xp = 0;
				r.result = 0;
			}
			sink.accept(r);
			return;
		}
	}

	/** quantos humanos distintos (por nick) jogaram a partida, contando quem saiu. */
	private int distinctHumans() {
		Set<String> names = new HashSet<>();
		for (ServerPlayer p : players.values()) {
			if (p.info.bot || !p.inMatch) continue;
			// toLowerCase() without a locale uses the default locale here, unlike the Locale.ROOT
			// used for bans.
			if (p.info.name != null) names.add(p.info.name.trim().toLowerCase());
		}
		for (AccountNetwork.MatchEntry l : leavers) {
			if (l.nick != null) names.add(l.nick.trim().toLowerCase());
		}
		return names.size();
	}

	/** Detecta mira travada: o yaw segue a posição passada de um alvo em curva rápida
	 *  com atraso constante. Tempo travado suficiente conta uma sequência na fita. */
	private void watchAutoAim(ServerPlayer me, float dt) {
		// Every exit condition clears the lock state, so a lock never survives a death, the end of
		// the match, or a switch to allowed auto-aim.
		if (autoAim || trustClients || me.info.bot || me.connection == null || !me.inMatch || !me.state.alive || state != Network.STATE_PLAYING) {
			me.lockTime = 0;
			me.lockTarget = -1;
			me.lockCounted = false;
			return;
		}
		float eyeX = me.state.x;
		float eyeZ = me.state.z;
		float yaw = me.state.yaw;
		// If the remembered target has left, get returns null and a fresh search runs below.
		ServerPlayer last = me.lockTarget < 0 ? null : players.get(me.lockTarget);
		if (last != null && lockCandidate(me, last)) {
			// The target counts as turning sharply when it sweeps across the view at 8 to 30
			// degrees per second.
			boolean sharpTurn = screenTurn(eyeX, eyeZ, last.trail) >= LOCK_MIN_TURN && screenTurn(eyeX, eyeZ, last.trail) <= LOCK_MAX_TURN;
			// Stable tracking means the yaw lies within 0.5 degrees of where the target stood
			// lockLag seconds ago.
			boolean stableTrack = trailAt(last.trail, matchTime - me.lockLag, lockPos)
					&& Math.abs(angleDiff(yaw, yawTo(eyeX, eyeZ, lockPos.x, lockPos.z))) <= LOCK_DEGREES;
			if (stableTrack) {
				// Lock time grows only during sharp turns, so following a slow or straight-moving
				// target never builds a streak.
				if (sharpTurn) me.lockTime += dt;
				float lag = trailLag(eyeX, eyeZ, yaw, last.trail);
				// A new lag estimate is accepted only within 0.05 s of the current one, and the
				// current value then moves 10% toward it. For example, 0.10 and 0.14 give 0.104.
				if (lag >= 0 && Math.abs(lag - me.lockLag) < 0.05f) me.lockLag += (lag - me.lockLag) * 0.1f;
				// Each lock counts at most one streak, because lockCounted stays true until the
				// lock is reset.
				if (me.lockTime >= LOCK_MIN_SECONDS && !me.lockCounted) {
					me.lockCounted = true;
					me.watch.lockStreaks++;
				}
				return;
			}
			// Losing the track while the target moves slowly keeps the candidate and its time.
			// Losing it during a sharp turn drops the lock and starts a new search.
			if (!sharpTurn) return;
		}
		me.lockTime = 0;
		me.lockTarget = -1;
		me.lockCounted = false;
		boolean hostile = Network.teams(mode);
		// The first target in iteration order that turns within the band and matches some lag
		// becomes the candidate, with lockTime starting from 0. A separate iterator is used
		// because libGDX's values() reuses a single iterator.
		for (ServerPlayer target : new IntMap.Values<>(players)) {
			if (target == me || (hostile && target.info.team == me.info.team) || !lockCandidate(me, target)) continue;
			float turn = screenTurn(eyeX, eyeZ, target.trail);
			if (turn < LOCK_MIN_TURN || turn > LOCK_MAX_TURN) continue;
			float lag = trailLag(eyeX, eyeZ, yaw, target.trail);
			if (lag < 0) continue;
			me.lockTarget = target.info.id;
			me.lockLag = lag;
			return;
		}
	}

	private final Vector3 lockPos = new Vector3();

	static final float LOCK_DEGREES = 0.5f;

	static final float LOCK_MIN_TURN = 8f;

	static final float LOCK_MAX_TURN = 30f;

	static final float LOCK_MIN_SECONDS = 0.6f;

	private static final float MELEE_MAX_DISTANCE = 3f;

	private static final float BOT_SHOT_RANGE = 300f;

	private static boolean lockCandidate(ServerPlayer me, ServerPlayer target) {
		// Twelve samples are required because screenTurn reads the tenth-newest one. Distance is
		// horizontal only, since both y values are passed as 0, and must lie between 3 and 60.
		if (!target.inMatch || !target.state.alive || target.trail.count() < 12) return false;
		float dist = Vector3.dst(me.state.x, me.state.z, 0, target.state.x, target.state.z, 0);
		return dist >= 3f && dist <= 60f;
	}

	/** velocidade angular (graus/s) com que o alvo cruza a visão, nas últimas amostras da trilha. */
	private static float screenTurn(float eyeX, float eyeZ, Trail trail) {
		// Index 0 is the newest sample and index 9 an older one. If the bearing changes 3 degrees
		// over 0.2 s, the turn rate is 15 degrees per second, which is inside the band.
		int recent = trail.index(0), old = trail.index(9);
		float elapsed = trail.time[recent] - trail.time[old];
		// Zero or negative elapsed time returns 0, which avoids a division by zero and never
		// passes LOCK_MIN_TURN.
		if (elapsed <= 0) return 0;
		return Math.abs(angleDiff(yawTo(eyeX, eyeZ, trail.x[recent], trail.z[recent]),
				yawTo(eyeX, eyeZ, trail.x[old], trail.z[old]))) / elapsed;
	}

	/** posição interpolada da trilha no instante dado; false se fora da trilha. */
	private static boolean trailAt(Trail trail, float time, Vector3 out) {
		// The walk goes from newest to oldest, so time[a] is at least time[b] in each pair.
		for (int i = 0; i + 1 < trail.count(); i++) {
			int a = trail.index(i), b = trail.index(i + 1);
			// A time at or after the newest sample takes the newest position, but only counts if
			// it is less than 0.1 s past that sample.
			if (i == 0 && time >= trail.time[a]) {
				out.set(trail.x[a], trail.y[a], trail.z[a]);
				return time - trail.time[a] < 0.1f;
			}
			if (time <= trail.time[a] && time >= trail.time[b]) {
				// f runs from 0 at the newer sample to 1 at the older one. For samples at 10.0 and
				// 9.8 with time 9.9, f is 0.5.
				float span = trail.time[a] - trail.time[b], f = span <= 0 ? 0 : (trail.time[a] - time) / span;
				out.set(trail.x[a] + (trail.x[b] - trail.x[a]) * f,
						trail.y[a] + (trail.y[b] - trail.y[a]) * f,
						trail.z[a] + (trail.z[b] - trail.z[a]) * f);
				return true;
			}
		}
		return false;
	}

	/** atraso (s) com que o yaw aponta para um ponto recente da trilha; -1 se nenhum. */
	private float trailLag(float eyeX, float eyeZ, float yaw, Trail trail) {
		for (int i = 0; i + 1 < trail.count(); i++) {
			int a = trail.index(i), b = trail.index(i + 1);
			// Only samples from the last LOCK_MIN_SECONDS are tried.
			if (matchTime - trail.time[a] > LOCK_MIN_SECONDS) break;
			float start = yawTo(eyeX, eyeZ, trail.x[a], trail.z[a]);
			float span = angleDiff(yawTo(eyeX, eyeZ, trail.x[b], trail.z[b]), start);
			float current = angleDiff(yaw, start);
			// f is the fraction of the bearing change from sample a to sample b that the yaw has
			// covered. A near-zero span is treated as 0 to avoid division.
			float f = Math.abs(span) < 0.0001f ? 0 : current / span;
			// A 5% overshoot is allowed at either end, but the clamped remaining error must stay
			// within LOCK_DEGREES.
			if (f < -0.05f || f > 1.05f || Math.abs(current - MathUtils.clamp(f, 0, 1) * span) > LOCK_DEGREES) continue;
			// The result is how long ago the matched point was. With matchTime 20, samples at 19.9
			// and 19.8, and f 0.5, the lag is 0.15.
			return matchTime - (trail.time[a] + (trail.time[b] - trail.time[a]) * MathUtils.clamp(f, 0, 1));
		}
		return -1;
	}

	private static float yawTo(float eyeX, float eyeZ, float targetX, float targetZ) {
		// Both deltas are negated, so yaw 0 faces toward -Z. The result is in degrees.
		return MathUtils.atan2(-(targetX - eyeX), -(targetZ - eyeZ)) * MathUtils.radiansToDegrees;
	}

	private static float angleDiff(float from, float to) {
		// Wraps the difference into -180 to 180, which also handles Java's negative remainder.
		// From 170 to -170 gives -20, and from -170 to 170 gives 20.
		return ((from - to) % 360f + 540f) % 360f - 180f;
	}

	/** Anti-trapaça ao vivo: quem atinge cheatKickScore é expulso e banido (nick e IP não local)
	 *  no meio da partida. O dono da sala só é verificado em servidor dedicado. */
	private void liveCheatCheck() {
		// A threshold of 0 or less, trusted clients, or any state other than a running match turns
		// the check off.
		if (cheatKickScore <= 0 || trustClients || state != Network.STATE_PLAYING) return;
		// The loop uses its own iterator because killedBy iterates the same map inside it, and
		// libGDX's values() reuses one iterator.
		for (ServerPlayer p : new IntMap.Values<>(players)) {
			if (p.info.bot || p.connection == null || !p.inMatch) continue;
			if (p.info.id == ownerId && !dedicated) continue;
			CheatWatch.Report r = p.watch.report((int) matchTime, p.info.kills, p.info.deaths, p.info.headshots, killedBy(p));
			if (r.score < cheatKickScore) continue;
			log("ANTI-TRAPACA: " + p.info.name + " tirado da partida (nota " + r.score + "): "
					+ r.notes.toString().replace('\n', ';'));
			// The name is trimmed and lowercased with Locale.ROOT, in the same form as the other
			// banned nicks.
			bannedNames.add(p.info.name.trim().toLowerCase(Locale.ROOT));
			InetSocketAddress a = p.connection.getRemoteAddressTCP();
			// Local connections get only the nick ban. Their address is never added.
			if (a != null && a.getAddress() != null && !isLocal(p.connection)) bannedAddresses.add(a.getAddress().getHostAddress());
			disconnect(p, Language.localize(
					"Você foi removido pelo anti-trapaça (nota " + r.score + "). Isso fica registrado na sua conta.",
					"You were removed by the anti-cheat (score " + r.score + "). This is recorded on your account."));
		}
	}

	/** testes: coloca um jogador na posição dada e limpa a trilha. */
	void placeForTest(int id, float x, float y, float z) {
		ServerPlayer p = players.get(id);
		if (p == null) return;
		p.state.x = x; p.state.y = y; p.state.z = z;
		// Clearing the trail makes lockCandidate reject this player until 12 new samples arrive.
		p.clientTime = -1; p.trail.clear();
	}

	/** testes: a velocidade máxima aplicada ao jogador. */
	float maxSpeedOf(int id) {
		ServerPlayer p = players.get(id);
		return p == null ? 0 : maxSpeed(p);
	}

	/** testes: a fita de anti-trapaça do jogador. */
	CheatWatch watchOf(int playerId) {
		ServerPlayer p = players.get(playerId);
		return p == null ? null : p.watch;
	}

	private void watchKill(ServerPlayer killer, ServerPlayer victim, int weapon, boolean headshot) {
		CheatWatch.Kill k = new CheatWatch.Kill();
		k.time = matchTime;
		k.victim = victim.info.name;
		k.victimBot = victim.info.bot;
		Weapon w = Weapon.byId(weapon);
		// An unknown weapon id is recorded as its number in text.
		k.weapon = w == null ? String.valueOf(weapon) : w.name;
		k.distance = Vector3.dst(killer.state.x, killer.state.y, killer.state.z,
				victim.state.x, victim.state.y, victim.state.z);
		k.headshot = headshot;
		// The flick is measured over a 0.2 s window ending at the kill. victimAlive is the number
		// of seconds the victim had been alive since spawning.
		k.flick = killer.watch.flick(matchTime, killer.state.yaw, killer.state.pitch, 0.2f);
		k.victimAlive = matchTime - victim.spawnTime;
		killer.watch.kill(k);
	}

	/** quantas vezes cada outro humano matou este jogador, por nick. */
	private Map<String, Integer> killedBy(ServerPlayer p) {
		Map<String, Integer> out = new HashMap<>();
		for (ServerPlayer q : new IntMap.Values<>(players)) {
			if (q == p || q.info.bot || q.info.name == null) continue;
			Integer n = q.watch.victims.get(p.info.name);
			if (n != null) out.put(q.info.name, n);
		}
		return out;
	}

	/**
	 * Bots get no suspicion data. Only final reports carry the kill log, capped at 80 entries.
	 */
	private void fillWatch(AccountNetwork.MatchEntry e, ServerPlayer p, boolean finalReport) {
		if (p.info.bot) return;
		CheatWatch.Report r = p.watch.report((int) matchTime, p.info.kills, p.info.deaths, p.info.headshots, killedBy(p));
		e.suspicion = r.score;
		e.cheatNotes = r.notes.length() == 0 ? null : r.notes.toString();
		e.cheatCounters = p.watch.counters();
		if (finalReport) e.killLog = p.watch.killList(80);
	}

	private AccountNetwork.MatchEntry withWatch(AccountNetwork.MatchEntry e, ServerPlayer p) {
		fillWatch(e, p, true);
		return e;
	}

	/**
	 * When left is true, result, xp, coins and bomb actions are zeroed, but combat counters are
	 * kept. weaponKills is cloned so later kills do not change an entry already stored.
	 */
	private static AccountNetwork.MatchEntry entry(ServerPlayer p, boolean left) {
		AccountNetwork.MatchEntry e = new AccountNetwork.MatchEntry();
		e.nick = p.info.name;
		e.bot = p.info.bot;
		e.left = left;
		e.kills = p.info.kills;
		e.playerKills = p.playerKills;
		e.deaths = p.info.deaths;
		e.headshots = p.info.headshots;
		e.weaponKills = p.weaponKills.clone();
		e.playerHeadshots = p.playerHeadshots;
		e.dominating = p.dominating;
		e.result = left ? 0 : p.rewards.result; // quem saiu não ganha nada
		e.xp = left ? 0 : p.rewards.xp();
		e.coins = left ? 0 : p.rewards.coins();
		e.bombActions = left ? 0 : p.rewards.bombActions();
		e.back = p.back == null ? null : p.back.id;
		e.stars = p.stars;
		e.character = p.info.character;
		return e;
	}

	/**
	 * Most kills wins, and ties go to fewer deaths. A full tie keeps the first player in iteration
	 * order. Returns null when no human has a kill.
	 */
	private ServerPlayer mvp() {
		ServerPlayer best = null;
		for (ServerPlayer p : players.values()) {
			if (p.info.bot || p.info.kills <= 0) continue;
			if (best == null || p.info.kills > best.info.kills
					|| (p.info.kills == best.info.kills && p.info.deaths < best.info.deaths)) best = p;
		}
		return best;
	}

	private void rewardKill(ServerPlayer killer, ServerPlayer victim, int weapon, boolean headshot, boolean revenge) {
		// The streak rises before the early return, so kills by bots and kills of bots both extend
		// it.
		killer.streak++;
		if (killer.info.bot || (victim.info.bot && !training)) return;
		Weapon w = Weapon.byId(weapon);

		// Per-player statistics count only human victims. Bot victims give rewards only in
		// training.
		if (!victim.info.bot) {
			killer.playerKills++;
			int cat = weaponKillType(w);
			if (cat >= 0) killer.weaponKills[cat]++;
			if (headshot) killer.playerHeadshots++;
			// dominating increases once, exactly when playerStreak reaches 5, and not again at 6
			// or later.
			if (++killer.playerStreak == 5) killer.dominating++;
		}

		Rewards r = killer.rewards;
		if (w.isMelee) r.award(5, "Kill by knife");
		else if (w.isGrenade) r.award(4, "Kill by grenade");
		else r.award(0, "Kill x" + Math.min(Math.max(killer.streak, 1), 6));
		if (headshot) r.award(1, "Headshot");
		if (revenge) r.award(3, "Revenge");
		// Every human who damaged the victim, other than the killer, earns an assist.
		IntSet.IntSetIterator it = victim.damagedBy.iterator();
		while (it.hasNext) {
			ServerPlayer helper = players.get(it.next());
			if (helper != null && helper != killer && !helper.info.bot)
				helper.rewards.award(2, "Assist");
		}
	}

	private static int weaponKillType(Weapon w) {
		if (w == null) return -1;
		// Melee and grenade weapons override the category. The method returns the matching index
		// in WEAPON_KILL_CATEGORIES, or -1 for no match or a null weapon.
		String cat = w.isMelee ? "Melee" : w.isGrenade ? "Grenade" : w.category;
		for (int i = 0; i < AccountNetwork.WEAPON_KILL_CATEGORIES.length; i++)
			if (AccountNetwork.WEAPON_KILL_CATEGORIES[i].equals(cat)) return i;
		return -1;
	}

	/** bots saem e todos voltam ao lobby sem estar prontos. */
	private void backToLobby() {
		state = Network.STATE_LOBBY;
		// The loop iterates over an array copy, so removing bots from the map while looping is
		// allowed.
		for (ServerPlayer p : players.values().toArray()) {
			if (p.info.bot) {
				players.remove(p.info.id);
				Network.PlayerLeft left = new Network.PlayerLeft();
				left.id = p.info.id;
				server.sendToAllTCP(left);
			}
			p.info.ready = false;
		}
		sendLobby();
	}

	/** vencedor por mais kills, como -id do jogador; 3 se não há jogadores. */
	private int bestPlayerWinner() {
		ServerPlayer best = null;
		// Bots are included, and ties keep the first player in iteration order. The value 3 for an
		// empty room is one that result() treats as no winner.
		for (ServerPlayer p : players.values()) if (best == null || p.info.kills > best.info.kills) best = p;
		return best == null ? 3 : -best.info.id;
	}

	/** dano da granada cai linearmente até o raio; aliados do lançador são poupados em modos de time. */
	private void explode(ServerPlayer thrower, Network.GrenadeExplode blast) {
		Weapon grenade = Weapon.grenadeWeapon();
		// If no grenade weapon is defined, the explosion does nothing.
		if (grenade == null) return;
		float radius = grenade.blastRadius;
		for (ServerPlayer target : new IntMap.Values<>(players)) {
			// In free-for-all every living player can be hit. In team modes, teammates are spared
			// but the thrower is not.
			if (!target.state.alive
					|| (target != thrower && Network.teams(mode) && target.info.team == thrower.info.team)) continue;
			// Distance is measured to a point 0.9 above the player's y.
			float dist = Vector3.dst(blast.x, blast.y, blast.z, target.state.x, target.state.y + 0.9f, target.state.z);
			if (dist >= radius || !blastReaches(blast, target)) continue;
			// With damage 100, radius 5 and distance 2, the hit is 60. Near the edge the rounded
			// value can reach 0 and is skipped.
			int damage = Math.round(grenade.damage * (1f - dist / radius));
			if (damage > 0) applyDamage(thrower, target, damage, 20000, false);
			if (state != Network.STATE_PLAYING) return;
		}
	}

	/**
	 * Validates a hit claimed by a client against the weapon, range, reload, shot credits,
	 * fire rate, ammo and aim, and applies it once it passes. Every failed check is reported
	 * to the shooter's CheatWatch and the hit is dropped.
	 */
	private void hit(ServerPlayer shooter, Network.HitClaim msg) {
		ServerPlayer target = players.get(msg.targetId);
		// Hits on oneself, from the dead or on the dead are dropped without a report to
		// CheatWatch.
		if (target == null || target == shooter || !shooter.state.alive || !target.state.alive) return;
		// Team-mate hits in team modes are dropped silently as well.
		if (Network.teams(mode) && target.info.team == shooter.info.team) return;

		int weaponId = shooter.info.weapon;
		CheatWatch watch = shooter.watch;
		if (!canUse(shooter, weaponId)) { // you cannot shoot what you do not carry
			watch.reject(CheatWatch.Reject.WEAPON);
			return;
		}
		Weapon w = Weapon.byId(weaponId);
		// Grenade and bomb weapons never score through a hit claim; they return without a report.
		if (w.isGrenade || w.isBomb) return;
		if (Network.meleeOnly(mode) && !w.isMelee) return;
		float distance = Vector3.dst(shooter.state.x, shooter.state.y, shooter.state.z,
			target.state.x, target.state.y, target.state.z);
		// Server and client distance may differ by up to 4: with a measured 10, a claim of 13.5
		// passes and 14.5 fails. NaN or infinite claims always fail.
		if (!Float.isFinite(msg.distance) || Math.abs(distance - msg.distance) > 4f) {
			watch.reject(CheatWatch.Reject.DISTANCE);
			return;
		}
		if (w.isMelee && distance > MELEE_MAX_DISTANCE) { watch.reject(CheatWatch.Reject.MELEE_RANGE); return; }

		// The gun may not fire while it reloads.
		long now = System.nanoTime();
		// Reload blocks only the weapon being reloaded, so a claim made with a different weapon id
		// is not held back here.
		if (!w.isMelee && now < shooter.reloadUntilNanos && weaponId == shooter.reloadWeapon) {
			watch.reject(CheatWatch.Reject.RELOAD);
			return;
		}
		if (!w.isMelee && !trustClients) {
			// A credit must belong to this weapon, be positive and be at most 1 second of match
			// time old; each accepted claim uses up one, before the rate, ammo and aim checks that
			// may still reject it.
			if (shooter.creditWeapon != weaponId || shooter.hitCredits <= 0 || matchTime - shooter.creditTime > 1f) {
				watch.reject(CheatWatch.Reject.NO_SHOT);
				return;
			}
			--shooter.hitCredits;
		}
		// Fire rate is enforced even when clients are trusted.
		if (!shooter.hitRate.take(w, now)) {
			watch.reject(CheatWatch.Reject.RATE);
			return;
		}
		// Hits since the last reload may not exceed one magazine's worth (magazine × pellets, +1).
		if (!w.isMelee) {
			// Example limits: magazine 8 with 1 pellet allows 9 hits, magazine 6 with 8 pellets
			// allows 49; a magazine of 0 counts as 1. The count grows only when the claim passes
			// and spawn clears it.
			int hits = shooter.hitsSinceReload.get(weaponId, 0) + 1;
			if (hits > Math.max(1, w.magazineSize) * w.pellets + 1) {
				watch.reject(CheatWatch.Reject.AMMO);
				return;
			}
			shooter.hitsSinceReload.put(weaponId, hits);
		}

		if (!trustClients) {
			if (w.isMelee) {
				// Melee claims get one aim test with a limit of 70 and are never parked.
				if (!aimedAt(shooter, target, distance, MELEE_AIM_TOLERANCE)) {
					watch.reject(CheatWatch.Reject.AIM);
					return;
				}
			} else {
				// aimCheck's answer decides the path: 2 rejects as a wall hit, 1 applies the hit
				// now, 0 parks the claim.
				int aim = aimCheck(shooter, target, w, distance, false, true);
				if (aim == AIM_BLOCKED) { watch.reject(CheatWatch.Reject.WALL); return; }
				if (aim == AIM_OK) { finishHit(shooter, target, msg, w, distance); return; }
				// Unsure: park the claim and decide again within a short window.
				PendingHit pending = new PendingHit();
				pending.claim = msg;
				pending.weapon = w;
				pending.distance = distance;
				pending.deadline = matchTime + AIM_WAIT;
				shooter.pendingHits.add(pending);
				return;
			}
		}
		// Reached when trustClients is set, or for melee once its aim test passed.
		finishHit(shooter, target, msg, w, distance);
	}

	/** Re-judges claims parked by an unsure aim check; expired ones are rejected. */
	private void pendingHits(ServerPlayer shooter) {
		// After a removal the index steps back, so the element that slid into slot i is not
		// skipped.
		for (int i = 0; i < shooter.pendingHits.size; i++) {
			PendingHit pending = shooter.pendingHits.get(i);
			ServerPlayer target = players.get(pending.claim.targetId);
			// A claim on a missing or dead player, from a dead shooter, or outside state 1 is
			// removed with no report and no damage.
			boolean dead = target == null || !shooter.state.alive || !target.state.alive || state != Network.STATE_PLAYING;
			int aim = dead ? AIM_MISS : aimCheck(shooter, target, pending.weapon, pending.distance, false, true);
			// The claim expires once matchTime reaches the deadline; for example, a claim parked
			// at 12.00 is dropped from 12.15 on if still unsure.
			boolean expired = !(matchTime < pending.deadline);
			// Only a claim that is still unsure and still in time stays in the list.
			if (!dead && aim == AIM_MISS && !expired) continue;
			shooter.pendingHits.removeIndex(i--);
			// An unsure claim that ran out of time reaches the else branch with aim 0 and is
			// reported as AIM.
			if (aim == AIM_OK) finishHit(shooter, target, pending.claim, pending.weapon, pending.distance);
			else if (!dead) shooter.watch.reject(aim == AIM_BLOCKED ? CheatWatch.Reject.WALL : CheatWatch.Reject.AIM);
			// finishHit can kill and end the match, so once the state leaves 1 the remaining
			// claims are left untouched.
			if (state != Network.STATE_PLAYING) return; // a verified hit can end the match
		}
	}

	/** Applies a validated hit: verifies a claimed headshot, tracks pellet hits and deals damage. */
	private void finishHit(ServerPlayer shooter, ServerPlayer target, Network.HitClaim msg, Weapon w, float distance) {
		CheatWatch watch = shooter.watch;
		int weaponId = w.id;
		// Local copy so both headshot tests below read the same value.
		boolean trustClients = this.trustClients;
		// A headshot claim counts only if the aim really reaches the head, unless clients are trusted.
		boolean headshot = msg.headshot && !w.isMelee && (trustClients || aimHits(shooter, target, w, distance, true));
		if (msg.headshot && !w.isMelee && !headshot) watch.reject(CheatWatch.Reject.HEAD);
		++watch.hitsOk;

		// Multi-pellet weapons: count pellet hits per target and remember the first distance.
		if (shooter.pelletWeapon == weaponId && w.pellets > 1) {
			int id = target.info.id;
			shooter.pelletHits.getAndIncrement(id, 0, 1);
			if (!shooter.pelletDist.containsKey(id)) shooter.pelletDist.put(id, nearestDistance(shooter, target));
		}
		// Melee uses heavyDamage or damage as the client chose; guns scale damageAt by 2 on a head
		// hit. Example: damageAt 17.4 on the head gives 34.8, rounded to 35; at least 1 is always
		// dealt.
		int damage = w.isMelee
			? Math.max(1, Math.round(msg.heavy ? w.heavyDamage : w.damage))
			: Math.max(1, Math.round(w.damageAt(distance) * (headshot ? 2f : 1f)));
		applyDamage(shooter, target, damage, weaponId, headshot);
	}

	/**
	 * Splits damage between armor and health by the weapon's penetration against the target's
	 * armor ratio, wears the armor down, and returns the damage that reaches health.
	 */
	private int armorDamage(ServerPlayer target, int damage, int weaponId, boolean head) {
		// Weapon id -2 bypasses armor entirely and leaves it unworn.
		if (weaponId == Network.FALL_WEAPON) return damage;
		Weapon w = Weapon.byId(weaponId);
		// An unknown weapon id falls back to a penetration of 0.75.
		float gunPen = w == null ? 0.75f : (head ? w.headPenetration : w.bodyPenetration);
		float pen = gunPen - (head ? target.headArmorRatio : target.armorRatio);
		// Example: damage 40, penetration 0.75 against ratio 0.25 gives 20 to health and 20 to
		// armor; with 15 armor left, the missing 5 moves to health, so health takes 25 and the
		// armor drops to 0.
		float hp = damage * pen;
		float armorDamage = Math.max(0f, damage - hp);
		hp = Math.max(0f, hp);
		float remaining = (head ? target.headArmor : target.armor) - armorDamage;
		if (remaining < 0) {
			hp -= remaining;
			remaining = 0;
		}
		// Extra random wear of up to twice the armor share, never below 0.
		remaining = Math.max(0, remaining - 2f * armorDamage * MathUtils.random());
		if (head) target.headArmor = remaining;
		else target.armor = remaining;
		// Both rounded state values are refreshed whichever armor was hit, so clients always see
		// the current pair.
		target.state.armor = Math.round(target.armor);
		target.state.headArmor = Math.round(target.headArmor);
		return Math.round(hp);
	}

	/**
	 * Applies spawn protection, the back-item bonus and armor, lowers health, tells every client,
	 * and on a death runs the kill path: stats, scores, rewards, drops, streak reset and the
	 * victory check.
	 */
	private void applyDamage(ServerPlayer attacker, ServerPlayer target, int damage, int weaponId, boolean headshot) {
		// A protected target takes nothing and no message is sent.
		if (target.spawnProtection > 0f) return; // spawn protection
		// The attacker's back item may add a damage bonus; self-damage is left untouched.
		if (attacker != target && attacker.back != null
			&& weaponId != Network.FALL_WEAPON && weaponId != 20001) {
			float bonus = attacker.back.stat("DamageBonus");
			// Example: a 0.25 bonus turns 40 damage into 50 before armor is applied.
			if (bonus > 0f) damage = Math.round(damage * (1f + bonus));
		}
		damage = armorDamage(target, damage, weaponId, headshot);
		// Health is floored at 0, so the death check below can test for exactly 0.
		target.state.health = Math.max(0, target.state.health - damage);
		// Every other damager is remembered for assists until the victim dies.
		if (attacker != target) target.damagedBy.add(attacker.info.id);

		Network.PlayerDamaged pd = new Network.PlayerDamaged();
		pd.targetId = target.info.id;
		pd.attackerId = attacker.info.id;
		pd.health = target.state.health;
		pd.armor = target.state.armor;
		pd.headArmor = target.state.headArmor;
		server.sendToAllTCP(pd);

		if (target.state.health == 0) {
			progressDirty = true;
			target.state.alive = false;
			target.state.regen = false;
			if (!Network.meleeOnly(mode)) dropPrimary(target); // killed players drop their primary
			float respawnCut = target.back == null ? 0f : target.back.stat("RespawnFaster");
			// Round modes always wait 8 seconds; other modes wait 5 minus RespawnFaster but at
			// least 1, so a 4.5 cut still leaves 1.
			target.respawnTimer = Network.rounds(mode) ? BOMB_RESPAWN_DELAY : Math.max(1f, RESPAWN_DELAY - respawnCut);
			target.bombHolding = false;
			// A carried bomb falls where the victim died, and an action the victim was doing is
			// cleared.
			if (mode == Network.MODE_BOMB) bombHolderGone(target);
			++target.info.deaths;
			boolean suicide = attacker == target;
			Network.PlayerKilled pk = new Network.PlayerKilled();
			if (!suicide) {
				// Revenge when the victim was the last to kill the attacker; it is then used up.
				pk.revenge = attacker.lastKillerId == target.info.id;
				if (pk.revenge) attacker.lastKillerId = -1;
				target.damagedBy.remove(attacker.info.id); // the killer does not also assist
				// Whoever else damaged the victim is listed as an assist.
				if (target.damagedBy.size > 0) pk.assists = target.damagedBy.iterator().toArray().toArray();
				++attacker.info.kills;
				if (headshot) ++attacker.info.headshots;
				if (!attacker.info.bot) watchKill(attacker, target, weaponId, headshot);
				// Team scores grow only in mode 0; other modes count kills per player.
				if (mode == Network.MODE_TEAM_DEATHMATCH && attacker.info.team == 1) ++score1;
				else if (mode == Network.MODE_TEAM_DEATHMATCH && attacker.info.team == 2) ++score2;
				rewardKill(attacker, target, weaponId, headshot, pk.revenge);
				// Stars drop outside training, or in training only with trainingStars, at
				// starChance per kill.
				if ((!training || trainingStars) && starChance > 0f && MathUtils.random() < starChance) {
					dropStar(target);
				}
				// The attacker's back item may heal on each kill.
				int heal = attacker.back != null && attacker.state.alive
					? Math.round(attacker.back.stat("HealPerKill")) : 0;
				// The kill heal never raises health past maxHealth.
				if (heal > 0) attacker.state.health = Math.min(GameServer.maxHealth(attacker),
					attacker.state.health + heal);
				target.lastKillerId = attacker.info.id; // the victim may take revenge
			}
			// Death ends the victim's streaks and damage tracking.
			target.playerStreak = 0;
			target.streak = 0;
			target.damagedBy.clear();
			pk.victimId = target.info.id;
			pk.killerId = attacker.info.id;
			pk.weapon = weaponId;
			pk.headshot = headshot;
			pk.killerHealth = attacker.state.health;
			pk.killerArmor = Math.round(attacker.armor + attacker.headArmor);
			pk.killerMaxArmor = attacker.maxArmor + attacker.maxHeadArmor;
			// The kill, both players' stats and the score are sent before checkVictory, so a match
			// end always follows the kill that caused it.
			server.sendToAllTCP(pk);
			server.sendToAllTCP(attacker.info);
			server.sendToAllTCP(target.info);
			sendScore();
			checkVictory(attacker);
		}
	}

	/**
	 * Team 1 is tested first, so if both teams were at the limit, team 1 would win.
	 */
	private void checkVictory(ServerPlayer last) {
		if (Network.rounds(mode)) return; // round modes do not end on the score limit
		if (mode == Network.MODE_TEAM_DEATHMATCH) {
			if (score1 >= scoreLimit) endMatch(1);
			else if (score2 >= scoreLimit) endMatch(2);
		} else {
			// Free-for-all: the winner is passed as a negative player id.
			if (last.info.kills >= scoreLimit) endMatch(-last.info.id);
		}
	}

	/**
	 * winningTeam 0 means no winner yet; timeLeft is clamped so clients never get a negative time.
	 */
	private Network.ScoreUpdate score(int winningTeam) {
		Network.ScoreUpdate update = new Network.ScoreUpdate();
		update.team1 = score1;
		update.team2 = score2;
		update.winner = winningTeam;
		update.timeLeft = Math.max(0f, timeLeft);
		return update;
	}

	private void sendScore() {
		// Restarts the periodic sync countdown each time a score goes out.
		scoreSyncTimer = 5f;
		server.sendToAllTCP(score(0));
	}

	/**
	 * Holds the player dead with no respawn countdown while loading; spawn clears the loading
	 * flag.
	 */
	private void startLoading(ServerPlayer player) {
		player.loading = true;
		player.loadWait = 0f;
		player.state.alive = false;
		player.state.regen = false;
		player.respawnTimer = 0f;
	}

	private void spawn(ServerPlayer player) {
		spawn(player, 0);
	}

	/** Spawns a player and tells the room; {@code keptWeapon} is kept only if it is a gun. */
	private void spawn(ServerPlayer player, int keptWeapon) {
		player.spawnTime = matchTime;
		player.moveBudget = MOVE_BURST;
		player.riseBudget = RISE_BURST;
		player.budgetNanos = 0;
		player.clientTime = -1f;
		player.falling = false;
		player.visibleUntil.clear();
		player.loading = false;
		com.badlogic.gdx.utils.Array<SpawnPoint> points = level.spawnPoints(player.info.team);
		// Bots only spawn where the navigation mesh can take them.
		if (player.brain != null) points = onNavMesh(points);
		SpawnPoint spawn = points.random();
		// Free-for-all picks the spawn point whose nearest living opponent is farthest away; with
		// no one alive every distance stays at MAX_VALUE and the first point wins.
		if (Network.ffa(mode) && players.size > 1) {
			float best = -1f;
			for (SpawnPoint candidate : points) { // farthest spawn point from any living player
				float nearest = Float.MAX_VALUE;
				for (ServerPlayer other : new IntMap.Values<>(players)) {
					if (other != player && other.state.alive) {
						nearest = Math.min(nearest, candidate.position.dst(other.state.x, other.state.y, other.state.z));
					}
				}
				if (nearest > best) { best = nearest; spawn = candidate; }
			}
		}
		// Jitter of up to 0.3 on x and z, so players sharing a point do not overlap exactly.
		player.state.x = spawn.position.x + MathUtils.random(-0.3f, 0.3f);
		player.state.y = spawn.position.y;
		player.state.z = spawn.position.z + MathUtils.random(-0.3f, 0.3f);
		player.state.yaw = spawn.yaw;
		player.peakY = player.state.y;
		ServerPlayer owner = players.get(ownerId);
		// Bot ordinal is its id minus 1000: ordinal 1 sits 4.2 along the owner's yaw line and 1.0
		// to one side, ordinal 2 sits 5.4 along and 1.4 to the other side.
		if (botsNearOwner && player.info.bot && owner != null && owner.state.alive) {
			int ordinal = player.info.id - FIRST_BOT_ID;
			float yaw = owner.state.yaw * MathUtils.degreesToRadians;
			float distance = 3f + ordinal * 1.2f;
			float side = (ordinal % 2 == 0 ? 1f : -1f) * (0.6f + ordinal * 0.4f);
			player.state.x = owner.state.x - MathUtils.sin(yaw) * distance + MathUtils.cos(yaw) * side;
			player.state.y = owner.state.y;
			player.state.z = owner.state.z - MathUtils.cos(yaw) * distance - MathUtils.sin(yaw) * side;
			player.state.yaw = owner.state.yaw + (debugBotBack == null ? 180f + ordinal * 40f : ordinal * 25f);
		}
		player.state.health = maxHealth(player);
		player.backRegenFraction = 0f;
		player.armor = player.maxArmor;
		player.headArmor = player.maxHeadArmor;
		player.state.armor = player.maxArmor;
		player.state.headArmor = player.maxHeadArmor;
		player.state.alive = true;
		player.state.regen = false;
		player.kitUsed = false;
		player.spawnProtection = spawnProtectionSeconds;
		player.state.shielded = spawnProtectionSeconds > 0f;
		player.state.moving = false;
		player.state.crouch = false;
		// Only a gun survives the respawn; any other kept weapon becomes 0.
		player.picked = isGun(keptWeapon) ? keptWeapon : 0;
		player.grenadesThrown = 0;
		player.hitsSinceReload.clear();
		player.reloadUntilNanos = 0;
		player.ammo.clear();
		player.hitCredits = 0;
		player.pendingHits.clear();
		player.trail.clear();
		player.lastMoveNanos = System.nanoTime();
		// A kept gun takes the primary slot; otherwise the loadout primary returns.
		player.primary = player.picked != 0 ? player.picked : player.loadoutPrimary;
		player.primaryReserve = -1;
		player.primaryMagazine = -1;
		player.target.set(player.state.x, player.state.y, player.state.z);
		if (player.brain != null) {
			player.brain.reset();
			player.gun.reset();
		}
		Network.PlayerSpawn spawnMsg = new Network.PlayerSpawn();
		spawnMsg.id = player.info.id;
		spawnMsg.tick = tick;
		spawnMsg.x = player.state.x; spawnMsg.y = player.state.y; spawnMsg.z = player.state.z;
		spawnMsg.yaw = player.state.yaw;
		spawnMsg.health = maxHealth(player);
		spawnMsg.armor = player.maxArmor; spawnMsg.headArmor = player.maxHeadArmor;
		spawnMsg.keptWeapon = player.picked;
		server.sendToAllTCP(spawnMsg);
		player.bombHolding = false;
		// An unclaimed bomb goes to the first player who may carry it.
		if (mode == Network.MODE_BOMB && bombUnclaimed && canCarryBomb(player)) {
			giveBomb(player);
		}
	}

	/** Clears the bomb round state. */
	private void resetBomb() {
		bomb.state = Network.BOMB_DROPPED;
		bomb.actorId = -1;
		bomb.carrierId = -1;
		bomb.timeLeft = 0f;
		bomb.progress = 0f;
		// Round 0 makes bombHolderGone and dropBomb do nothing until startRound runs.
		bomb.round = 0;
		bomb.roundWinner = 0;
		roundEndTimer = 0f;
		bombUnclaimed = false;
		planterId = -1;
		bombDropper = -1;
		for (ServerPlayer p : players.values()) p.bombHolding = false;
	}

	/** Starts a new round, clears weapon drops and respawns the players in random order. */
	private void startRound() {
		++bomb.round;
		bomb.roundWinner = 0;
		bomb.state = Network.BOMB_DROPPED;
		bomb.actorId = -1; bomb.carrierId = -1;
		bomb.timeLeft = 0f;
		bomb.progress = 0f;
		// Mode 4 uses roundsRoundTime, other round modes roundTime.
		bomb.roundLeft = mode == Network.MODE_ROUNDS ? roundsRoundTime : roundTime;
		planterId = -1;
		bombDropper = -1;
		roundEndTimer = 0f;
		if (mode == Network.MODE_ROUNDS) { // rounds without a bomb
			bomb.state = Network.BOMB_NONE;
			bombUnclaimed = false;
		} else {
			placeAtBase();
			bombUnclaimed = true;
		}
		sendBomb();
		// The values are copied to an array first, so the live map is not iterated while
		// removeDrop runs for each drop.
		for (Drop drop : drops.values().toArray()) removeDrop(drop.msg.id);
		// From the second round on, players who are not alive respawn too.
		com.badlogic.gdx.utils.Array<ServerPlayer> order = new com.badlogic.gdx.utils.Array<>();
		for (ServerPlayer player : players.values()) {
			// In the first round only living players respawn; later rounds bring back the dead
			// too. Players still loading or not in the match are skipped.
			if (player.inMatch && !player.loading && (player.state.alive || bomb.round > 1)) order.add(player);
		}
		// Shuffling makes the spawn order, and so the bomb carrier, random.
		order.shuffle();
		for (ServerPlayer player : order) {
			player.playerStreak = 0;
			player.streak = 0;
			// Survivors keep their picked gun; players who were dead start from their loadout.
			spawn(player, player.state.alive ? player.picked : 0); // only survivors keep their gun
		}
	}

	/** Places the bomb on a random spawn point of team 2. */
	private void placeAtBase() {
		com.badlogic.gdx.utils.Array<SpawnPoint> baseZones = level.spawnPoints(2);
		// With no team 2 spawn points the bomb stays where it was.
		if (baseZones.isEmpty()) return;
		Vector3 base = baseZones.random().position;
		bomb.x = base.x; bomb.y = base.y; bomb.z = base.z;
	}

	private static boolean canCarryBomb(ServerPlayer p) {
		// Only a living human of team 2 in the match may carry the bomb; canDefuse is the team 1
		// counterpart.
		return p.info.team == 2 && !p.info.bot && p.inMatch && p.state.alive;
	}

	private static boolean canDefuse(ServerPlayer p) {
		return p.info.team == 1 && !p.info.bot && p.inMatch && p.state.alive;
	}

	private void giveBomb(ServerPlayer p) {
		bombUnclaimed = false;
		// A handover clears the last dropper.
		bombDropper = -1;
		bomb.state = Network.BOMB_CARRIED;
		bomb.carrierId = p.info.id; bomb.actorId = -1; bomb.progress = 0f;
		bombAt(p);
		sendBomb();
	}

	/** Moves the bomb to the player's position. */
	private void bombAt(ServerPlayer p) {
		bomb.x = p.state.x; bomb.y = p.state.y; bomb.z = p.state.z;
	}

	/** A player left the round: a bomb they carried drops, an action they were doing is cleared. */
	private void bombHolderGone(ServerPlayer p) {
		// Nothing changes before the first round or after the round has a winner.
		if (bomb.round == 0 || bomb.roundWinner != 0) return;
		if ((bomb.state == Network.BOMB_CARRIED || bomb.state == Network.BOMB_PLANTING)
			&& bomb.carrierId == p.info.id) {
			// A forced drop on death or leaving is not recorded as anyone's voluntary drop.
			bombDropper = -1;
			dropAt(p);
		} else if (bomb.state == Network.BOMB_DEFUSING && bomb.actorId == p.info.id) {
			bomb.state = Network.BOMB_PLANTED;
			bomb.actorId = -1; bomb.progress = 0f;
			sendBomb();
		}
	}

	/** Drops the bomb where the player stands. */
	private void dropAt(ServerPlayer p) {
		bomb.state = Network.BOMB_DROPPED;
		bomb.actorId = -1; bomb.carrierId = -1; bomb.progress = 0f;
		p.bombHolding = false;
		bombAt(p);
		// A bomb with no floor within reach below it returns to base.
		if (shotMesh != null && shotMesh.raycast(bomb.x, bomb.y + 1f, bomb.z, 0, -1, 0, 12f) >= 12f) {
			placeAtBase();
		}
		sendBomb();
	}

	/** Whether the player is carrying the bomb right now. */
	private boolean carriesBomb(ServerPlayer p) {
		return mode == Network.MODE_BOMB && bomb.carrierId == p.info.id
			&& (bomb.state == Network.BOMB_CARRIED || bomb.state == Network.BOMB_PLANTING);
	}

	/** A voluntary drop places the bomb a short way ahead of the carrier. */
	private void dropBomb(ServerPlayer p) {
		if (mode != Network.MODE_BOMB || state != Network.STATE_PLAYING || bomb.round == 0 || bomb.roundWinner != 0) return;
		if (bomb.state != Network.BOMB_CARRIED || bomb.carrierId != p.info.id || !p.state.alive) return;
		bombDropper = p.info.id;
		dropAt(p);
		// If dropAt sent the bomb back to base, it stays there.
		if (bomb.x != p.state.x || bomb.y != p.state.y || bomb.z != p.state.z) return;
		// Move it ahead along the yaw, shortened by walls, and only onto a floor.
		float rad = p.state.yaw * MathUtils.degreesToRadians;
		float fx = -MathUtils.sin(rad), fz = -MathUtils.cos(rad);
		float reach = 1.3f;
		reach = shotMesh == null ? reach
			: shotMesh.raycast(p.state.x, p.state.y + 0.5f, p.state.z, fx, 0f, fz, reach);
		// Example: an open path gives min(1, 1.3 - 0.3) = 1; a wall at 0.5 leaves 0.2; a wall at
		// 0.3 or closer leaves the bomb at the dropper's feet.
		reach = Math.min(1f, reach - 0.3f);
		if (reach <= 0f) return;
		float landX = p.state.x + fx * reach, landZ = p.state.z + fz * reach;
		if (shotMesh != null
			&& shotMesh.raycast(landX, p.state.y + 1f, landZ, 0, -1, 0, 12f) >= 12f) return;
		bomb.x = landX; bomb.z = landZ; // y stays at the dropper's height
		sendBomb();
	}

	/**
	 * Uses full 3D distance up to 2.6 from any zone, unlike nearBomb's flat circle with a height
	 * band.
	 */
	private boolean nearZone(ServerPlayer p) {
		float radius = 2.6f;
		for (Vector3 zone : level.zones) {
			if (zone.dst(p.state.x, p.state.y, p.state.z) <= radius) return true;
		}
		return false;
	}

	/** Whether the player is within reach of the bomb. */
	private boolean nearBomb(ServerPlayer p) {
		float dx = p.state.x - bomb.x, dz = p.state.z - bomb.z;
		float radius = 2.6f;
		// Example: 2 across and 1.5 along gives 6.25, within 6.76, so the player is near if also
		// less than 2 apart in height.
		return dx * dx + dz * dz <= radius * radius && Math.abs(p.state.y - bomb.y) < 2f;
	}

	private boolean movedSinceStart(ServerPlayer p) {
		// More than 0.8 from the recorded start position counts as moving away.
		return actorStart.dst(p.state.x, p.state.y, p.state.z) > BOMB_MOVE_SLACK;
	}

	/**
	 * Avanca a rodada e a bomba. Estados da bomba: 0 carregada, 1 no chao, 2 plantando,
	 * 3 desarmando, 4 plantada, 5 explodiu, 6 desarmada.
	 */
	private void updateBomb (float dt) {
		if (bomb.round == 0) return;
		if (roundEndTimer > 0) { // intervalo entre rodadas
			roundEndTimer-=dt;
			if (roundEndTimer<=0) startRound();
			return;
		}
		// Elimination and time-out are checked first, so a round decided this tick does not also
		// move the bomb.
		if (checkElimination()) return;
		if (roundTimeUp(dt)) return;
		if (mode == Network.MODE_ROUNDS) { // modo sem bomba: so o relogio de sincronia.
			bombSyncTimer-=dt;
			if (bombSyncTimer <=0) sendBomb();
			return;
		}

		// Marks a change that must reach clients now instead of waiting for the resync timer.
		boolean instant = false;
		ServerPlayer bp = players.get(bomb.carrierId);
		switch (bomb.state) {
			case 0:
				// Carried: the bomb follows its carrier. Planting starts only while holding the
				// action near a zone, and the start position is saved so moving cancels it.
				if (bp != null && bp.state.alive) {
					bombAt(bp);
					if (bp.bombHolding && nearZone(bp)) {
						bomb.state = Network.BOMB_PLANTING;
						bomb.actorId = bp.info.id;
						bomb.progress = 0;
						actorStart.set(bp.state.x, bp.state.y, bp.state.z);
						instant = true;
					}
				} else if (bp != null) {
					bombHolderGone(bp);
				} else if (dropLost()) instant = true;
				break;
			case 1:
				for (ServerPlayer ps : players.values()) {
					if (!canCarryBomb(ps)) continue;
					boolean near = Vector3.dst(ps.state.x, ps.state.y, ps.state.z, bomb.x, bomb.y, bomb.z) <= 2.6f;
					// The player who dropped the bomb is skipped until they are beyond 2.6 units;
					// then the block is cleared and they can pick it up like anyone else.
					if (ps.info.id == bombDropper) { // quem soltou so volta a pegar depois de se afastar.
						if (!near) bombDropper = -1;
					} else if (near) {
						giveBomb(ps);
						// Returning here skips the sync step at the end of this method.
						return;
					}
				}
				break;
			case 2:
				if (bp == null || !bp.state.alive) {
					if (bp != null) bombHolderGone(bp);
					else if (dropLost()) instant = true;
					break;
				}
				// Any break in holding, stillness or zone contact returns the bomb to carried with
				// its progress lost.
				if (bp.bombHolding && !movedSinceStart(bp) && nearZone(bp)) {
					bombAt(bp);
					bomb.progress+=dt/bombPlantTime;
					if (bomb.progress >=1) { plantBomb(bp); return; }
				} else {
					bomb.state = Network.BOMB_CARRIED; bomb.actorId = -1; bomb.progress = 0; instant = true;
				}
				break;
			case 3:
				// The fuse keeps running during a defuse, so if timeLeft reaches zero first the
				// bomb explodes.
				bomb.timeLeft-=dt;
				if (bomb.timeLeft<=0) { explodeBomb(); return; }
				ServerPlayer dp = players.get(bomb.actorId);
				if (dp != null && dp.state.alive && dp.bombHolding && !movedSinceStart(dp) && nearBomb(dp)) {
					bomb.progress+=dt/bombDefuseTime;
					if (bomb.progress >=1) {
						if (!dp.info.bot) dp.rewards.award(7, "DeactiveBomb");
						// A finished defuse gives the round to team 1.
						bomb.state = Network.BOMB_DEFUSED; roundWon(1); return;
					}
				} else { bomb.state = Network.BOMB_PLANTED; bomb.actorId = -1; bomb.progress = 0; instant = true; }
				break;
			case 4:
				bomb.timeLeft-=dt;
				if (bomb.timeLeft<=0) { explodeBomb(); return; }
				for (ServerPlayer ps : players.values()) {
					// The first eligible player in map order who is holding near the bomb becomes
					// the defuser.
					if (canDefuse(ps) && ps.bombHolding && nearBomb(ps)) {
						bomb.state = Network.BOMB_DEFUSING;
						bomb.actorId = ps.info.id;
						bomb.progress = 0;
						actorStart.set(ps.state.x, ps.state.y, ps.state.z);
						instant = true;
						break;
					}
				}
				break;
			default:
				break;
		}
		bombSyncTimer -= dt;
		if (instant || bombSyncTimer <= 0) sendBomb();
	}

	/** Quem entrou atrasado espera a proxima rodada enquanto houver companheiro vivo. */
	private boolean waitsForRound (ServerPlayer ps) {
		// Applies only in round modes, to late joiners, with both teams loaded. Once the round has
		// a winner they always wait; otherwise they wait while any loaded teammate is alive.
		if (!Network.rounds(mode) || !ps.lateJoin || !bothTeamsPresent()) return false;
		if (bomb.roundWinner != 0) return true;
		for (ServerPlayer p : players.values())
			if (p != ps && p.inMatch && !p.loading && p.state.alive && p.info.team == ps.info.team) return true;
		return false;
	}

	/** Os dois times tem alguem em jogo (ja carregado). */
	private boolean bothTeamsPresent () {
		boolean t1 = false, t2 = false;
		for (ServerPlayer p : players.values()) {
			if (!p.inMatch || p.loading) continue;
			if (p.info.team == 1) t1 = true; else if (p.info.team == 2) t2 = true;
		}
		return t1 && t2;
	}

	/** Soldados vivos por time, indexado pelo numero do time. */
	private int[] aliveByTeam () {
		// Length 3 so team numbers 1 and 2 index directly; slot 0 stays unused.
		int[] alive = new int[3];
		for (ServerPlayer p : players.values()) {
			if (p.inMatch && !p.loading && p.state.alive && (p.info.team == 1 || p.info.team == 2)) alive[p.info.team]++;
		}
		return alive;
	}

	private boolean checkElimination () {
		if (bomb.roundWinner != 0 || !bothTeamsPresent()) return false;
		int[] a = aliveByTeam();
		int alive1 = a[1], alive2 = a[2];
		boolean bombArmed = bomb.state == Network.BOMB_PLANTED || bomb.state == Network.BOMB_DEFUSING;
		// Losing all of team 1 always ends the round. Losing all of team 2 does not while the bomb
		// is planted or being defused: with 2 versus 0 alive and state 4, the bomb can still
		// explode.
		if (alive1 == 0) { roundWon(2); return true; }
		if (alive2 == 0 && !bombArmed) { roundWon(1); return true; } // bomba armada ainda pode explodir.
		return false;
	}

	private boolean roundTimeUp (float dt) {
		if (bomb.roundWinner != 0) return false;
		// com a bomba armada o relogio da rodada para.
		if (bomb.state == Network.BOMB_PLANTED || bomb.state == Network.BOMB_DEFUSING || !bothTeamsPresent()) return false;
		bomb.roundLeft = Math.max(0, bomb.roundLeft - dt);
		if (bomb.roundLeft > 0) return false;
		// In mode 4, 3 alive versus 1 gives team 1, and 2 versus 2 gives 3, which roundWon scores
		// for nobody. In bomb modes, a time-out always goes to team 1.
		if (mode == Network.MODE_ROUNDS) { // vence o time com mais vivos; empate da 3.
			int[] a = aliveByTeam();
			roundWon(a[1] > a[2] ? 1 : a[2] > a[1] ? 2 : 3);
		} else roundWon(1);
		return true;
	}

	/** A bomba fica no chao sem portador. */
	private boolean dropLost () {
		// Always returns true, so callers can set instant in the same expression.
		bomb.state = Network.BOMB_DROPPED; bomb.carrierId = -1; bomb.actorId = -1; bomb.progress = 0;
		return true;
	}

	private void plantBomb (ServerPlayer p) {
		// The carrier is cleared because the bomb now lies on the ground; planterId is kept for
		// the explosion credit.
		bomb.state = Network.BOMB_PLANTED; bomb.carrierId = -1; bomb.actorId = -1; bomb.progress = 0;
		bomb.timeLeft = bombFuse; bombAt(p);
		planterId = p.info.id;
		if (!p.info.bot) p.rewards.award(6, "ActiveBomb");
		progressDirty = true;
		sendBomb();
	}

	/** Explosao: dano por distancia a quem esta vivo, creditado a quem plantou contra o outro time. */
	private void explodeBomb () {
		bomb.state = Network.BOMB_EXPLODED; bomb.timeLeft = 0; bomb.actorId = -1;
		// The winner is set before any damage, so checkElimination and roundTimeUp treat the round
		// as already decided while the blast kills players.
		bomb.roundWinner = 2;
		sendBomb();
		ServerPlayer planter = players.get(planterId);
		Network.GrenadeExplode blast = new Network.GrenadeExplode();
		blast.x = bomb.x; blast.y = bomb.y; blast.z = bomb.z;
		// A fresh Values iterator keeps this loop independent of libGDX's reused iterator, which
		// other loops over players would reset.
		for (ServerPlayer v : new IntMap.Values<>(players)) {
			if (!v.state.alive) continue;
			// Distance is measured to a point 0.9 above the feet. Damage falls linearly from 200,
			// so at 12 units it is round(200 × 0.6) = 120, and at 30 or more there is none.
			float dist = Vector3.dst(blast.x, blast.y, blast.z, v.state.x, v.state.y + 0.9f, v.state.z);
			if (dist >= BOMB_RADIUS || !blastReaches(blast, v)) continue;
			int dmg = Math.round(200f * (1 - dist / BOMB_RADIUS));
			if (dmg <= 0) continue;
			// weaponId 20001: bomba.
			applyDamage(planter != null && planter.info.team != v.info.team ? planter : v,
				v, dmg, 20001, false);
			// If the damage ended the match, the state leaves 1 and the blast stops there.
			if (state != Network.STATE_PLAYING) return; // a partida acabou.
		}
		roundWon(2);
	}

	/** Fecha a rodada, soma o placar e encerra a partida no limite. */
	private void roundWon (int team) {
		// Clearing every bombHolding flag keeps nobody planting or defusing into the next round.
		bomb.roundWinner = team; bomb.carrierId = -1; bomb.actorId = -1; bomb.progress = 0;
		if (team == 1) score1++; else if (team == 2) score2++;
		progressDirty = true;
		for (ServerPlayer p : players.values()) p.bombHolding = false;
		sendBomb();
		sendScore();
		if (score1 >= scoreLimit) endMatch(1);
		else if (score2 >= scoreLimit) endMatch(2);
		else roundEndTimer = ROUND_END_DELAY;
	}

	/** Manda o estado da bomba; plantando ou desarmando reenvia mais rapido. */
	private void sendBomb () {
		// Planting and defusing resend every 0.1 s so clients can show progress; other states
		// resend every second.
		bombSyncTimer = (bomb.state == Network.BOMB_PLANTING || bomb.state == Network.BOMB_DEFUSING) ? 0.1f : 1.0f;
		server.sendToAllTCP(bomb);
	}

	/** Tira spawns sem chao embaixo, sem nunca deixar o mapa sem spawn. */
	private void dropFloatingSpawns (MapData map) {
		if (map.collisionPath == null) return;
		CollisionMesh mesh;
		try {
			mesh = new CollisionMesh(MeshLoader.load(Gdx.files.internal(map.collisionPath)));
		} catch (RuntimeException e) {
			log("colisao de " + map.name + " ilegivel, spawns sem conferir: " + e);
			return;
		}
		// The loop runs backwards so removeIndex does not skip entries.
		for (int i = map.spawns.size - 1; i >= 0; i--) {
			Vector3 sp = map.spawns.get(i).position;
			// Probes down up to 4 units from 1 unit above the spawn. Using !(drop < 4) also
			// rejects a NaN result.
			float drop = mesh.raycast(sp.x, sp.y + 1, sp.z, 0, -1, 0, 4);
			if (!(drop < 4)) {
				// Stops removing once a single spawn remains, even if that spawn floats.
				if (map.spawns.size <= 1) return;
				log(map.name + ": spawn sem chao ignorado em " + sp);
				map.spawns.removeIndex(i);
			}
		}
	}

	/** Spawns que estao na malha de navegacao; se nenhum estiver, devolve a lista original. */
	private Array<MapData.SpawnPoint> onNavMesh (Array<MapData.SpawnPoint> spawns) {
		Array<MapData.SpawnPoint> reach = new Array<>();
		for (MapData.SpawnPoint sp : spawns)
			if (botWorld.navMesh.nodeAt(sp.position, null) != 0L) reach.add(sp);
		return reach.isEmpty() ? spawns : reach;
	}

	private void addBots () {
		for (int i = 0; i < bots; i++) {
			ServerPlayer b = new ServerPlayer();
			// Bot ids start at 1000; characters cycle through 1 to 5; levels run 1 to 20. For
			// example, i = 0 gives 4, i = 1 gives 11, i = 2 gives 18 and i = 3 gives 5.
			b.info.id = FIRST_BOT_ID + i;
			b.info.name = "Bot " + (i + 1);
			b.info.bot = true;
			b.info.character = 1 + i % 5;
			b.info.level = 1 + (i * 7 + 3) % 20;
			if (debugBotBack != null) { b.wantBack = debugBotBack; applyGear(b); }
			else if (botLevel == BOT_LEVEL_HARD && MathUtils.random() < HARD_BOT_BACK_CHANCE) {
				Array<GearItem> backBags = GearItem.available();
				if (backBags.notEmpty()) { b.wantBack = backBags.random().id; applyGear(b); }
			}
			// The default weapon cycles through the list, then is replaced by a random weapon from
			// the level tier when one exists.
			b.info.weapon = Weapon.all().get(i % Weapon.all().size).id;
			Array<Weapon> tierWeapons = botLevel >= 0 ? Weapon.forLevel(botLevel) : null;
			if (tierWeapons != null && tierWeapons.notEmpty()) b.info.weapon = tierWeapons.random().id;
			ServerPlayer lider = players.get(ownerId);
			if (!Network.teams(mode)) b.info.team = 0;
			else if (botWorld != null) b.info.team = smallerTeam();
			else b.info.team = lider != null ? (3 - lider.info.team) : smallerTeam();
			b.state.id = b.info.id;
			b.primary = b.loadoutPrimary = b.info.weapon;
			// A brain and ammo tracker exist only when botWorld is loaded; movement speeds scale
			// the character stats by 10.
			if (botWorld != null) {
				b.brain = new BotBrain(b, botLevel);
				CharacterDef ch = CharacterDef.get(b.info.character);
				Weapon w = Weapon.byId(b.info.weapon);
				b.brain.speedX = ch.strafe * 10f;
				b.brain.speedZ = ch.forward * 10f;
				b.brain.range = 1 + w.aimBonus;
				b.gun = new AmmoTracker(w);
			}
			players.put(b.info.id, b);
			server.sendToAllTCP(b.info);
		}
	}

	/** Arma mostrada do loadout; sem uma valida, a primeira da lista. */
	private static int shownWeapon (Network.SelectLoadout c) {
		int want = c.shown != 0 ? c.shown : c.primary;
		// An id that Weapon.byId maps to a different id counts as unknown. Shown 0 and primary 0
		// also fall back to the first weapon.
		return want == 0 || Weapon.byId(want).id != want ? Weapon.all().first().id : want;
	}

	/** So arma de fogo comum pode ser solta no chao. */
	private static boolean isGun (int weapon) {
		int type = Weapon.kindOf(weapon);
		// Only kinds 1 to 9999 qualify, and special weapons and tools are excluded.
		if (type <= 0 || type >= 10000) return false;
		Weapon w = Weapon.byId(weapon);
		return !w.isSpecial && !w.isTool && w.id == weapon;
	}

	/** Solta a arma principal com a municao que ela tinha. */
	private void dropPrimary (ServerPlayer p) {
		if (!canUse(p, p.primary)) return;
		// Ammo comes from the bot's tracker; for humans without trusted clients, from the server's
		// ammo map, where a missing entry becomes -1 and so a full drop.
		int mag = p.gun != null ? p.gun.magAmmo : p.primaryMagazine;
		int res = p.gun != null ? p.gun.reserveAmmo : p.primaryReserve;
		int[] live = p.gun == null && !trustClients ? p.ammo.get(p.primary) : null;
		if (live != null) { mag = live[0]; res = live[1]; }
		else if (p.gun == null && !trustClients) { mag = res = -1; }
		dropWeapon(p.primary, p.state.x, p.state.y, p.state.z, mag, res);
	}

	/** Cria um drop de arma; municao negativa quer dizer cheia. */
	private void dropWeapon (int weapon, float x, float y, float z, int magazine, int reserve) {
		if (!isGun(weapon)) return;
		Weapon w = Weapon.byId(weapon);
		Drop drop = new Drop();
		drop.ttl = DROP_SECONDS;
		drop.msg.id = nextDropId++;
		drop.msg.weapon = weapon;
		drop.msg.x = x;
		drop.msg.y = y;
		drop.msg.z = z;
		drop.msg.yaw = MathUtils.random(360.0f);
		// Counts are clamped to the weapon's capacity; a negative count means a full magazine or
		// reserve.
		drop.msg.magazine = magazine < 0 ? w.magazineSize : Math.min(magazine, w.magazineSize);
		drop.msg.reserve = reserve < 0 ? w.maxReserve : Math.min(reserve, w.maxReserve);
		drops.put(drop.msg.id, drop);
		server.sendToAllTCP(drop.msg);
	}

	private void removeDrop (int dropId) {
		// An unknown or already removed id sends nothing.
		if (drops.remove(dropId) == null) return;
		Network.WeaponDropRemoved gone = new Network.WeaponDropRemoved();
		gone.id = dropId;
		server.sendToAllTCP(gone);
	}

	/** Expira drops e estrelas. */
	private void updateDrops (float dt) {
		// The values are copied first because removeDrop deletes from drops during the loop.
		for (Drop drop : drops.values().toArray()) {
			drop.ttl-=dt;
			if (drop.ttl <=0) removeDrop(drop.msg.id);
		}
		updateStars(dt);
	}

	private void dropStar (ServerPlayer p) {
		int id = nextStarId++;
		float[] s = new float[] {p.state.x, p.state.y, p.state.z, STAR_SECONDS};
		stars.put(id, s);
		server.sendToAllTCP(starMsg(id, s));
	}

	private static Network.StarDrop starMsg (int id, float[] s) {
		Network.StarDrop m = new Network.StarDrop();
		m.id = id; m.x = s[0]; m.y = s[1]; m.z = s[2];
		return m;
	}

	/** Estrela some ao expirar ou quando um humano vivo passa perto. */
	private void updateStars (float dt) {
		if (stars.size == 0) return;
		// Keys are copied first because stars are removed inside the loop.
		IntArray keys = stars.keys().toArray();
		for (int i = 0; i < keys.size; i++) {
			int id = keys.get(i);
			float[] s = stars.get(id);
			s[3]-=dt;
			ServerPlayer taker = null;
			if (s[3] >0) for (ServerPlayer ps : players.values()) {
				if (ps.info.bot || !ps.inMatch || !ps.state.alive) continue;
				float dx = ps.state.x - s[0], dz = ps.state.z - s[2];
				// The pickup radius is 1.4 horizontally, with a height gap under 2. At dx 1 and dz
				// 0.9, 1.81 is within 1.96, so the star is taken.
				if (dx * dx + dz * dz <=STAR_RANGE * STAR_RANGE && Math.abs(ps.state.y - s[1]) <2) { taker = ps; break; }
			}
			// An expired, untaken star is still removed and announced, with playerId -1.
			if (taker == null && s[3] >0) continue;
			stars.remove(id);
			if (taker != null) taker.stars++;
			Network.StarPicked got = new Network.StarPicked();
			got.id = id;
			got.playerId = taker == null ? -1 : taker.info.id;
			server.sendToAllTCP(got);
		}
	}

	/** Pega um drop: a arma atual vira um drop novo sob os pes. */
	private void pick (Connection c, ServerPlayer p, Network.PickWeapon r) {
		if (Network.meleeOnly(mode)) return;
		Drop drop = drops.get(r.dropId);
		if (drop == null || !p.state.alive) return;
		if (Vector3.dst(p.state.x, p.state.y, p.state.z, drop.msg.x, drop.msg.y, drop.msg.z) >2.01f) return;
		removeDrop(drop.msg.id);
		// The client's named weapon is given up only if it is a gun; otherwise the server's
		// primary is.
		int giveUp = isGun(r.primary) ? r.primary : p.primary;
		int[] live = trustClients ? null : p.ammo.get(giveUp);
		int giveMagazine = trustClients ? r.magazine : live == null ? -1 : live[0];
		int giveReserve = trustClients ? r.reserve : live == null ? -1 : live[1];
		if (canUse(p, giveUp)) dropWeapon(giveUp, p.state.x, p.state.y, p.state.z, giveMagazine, giveReserve);
		// The surrendered weapon's ammo is zeroed, so the server's map records it as no longer
		// owned.
		p.ammo.put(giveUp, new int[] {0, 0});      // entregou = nao possui mais.
		p.primary = p.picked = drop.msg.weapon;
		// Resets the hit counter kept for the newly held weapon.
		p.hitsSinceReload.remove(p.primary, 0);
		p.primaryMagazine = drop.msg.magazine;
		p.primaryReserve = drop.msg.reserve;
		Weapon dw = Weapon.byId(drop.msg.weapon);
		p.ammo.put(drop.msg.weapon, new int[] { // municao negativa = cheia.
			drop.msg.magazine < 0 ? dw.magazineSize : drop.msg.magazine,
			drop.msg.reserve < 0 ? dw.maxReserve : drop.msg.reserve});
		Network.WeaponPicked picked = new Network.WeaponPicked();
		picked.dropId = drop.msg.id;
		picked.weapon = drop.msg.weapon;
		picked.magazine = drop.msg.magazine;
		picked.reserve = drop.msg.reserve;
		c.sendTCP(picked);
	}

	/**
	 * Scratch objects shared by hit tests; hitPoint must be read right after rayHitPlayer, before
	 * the next call overwrites it.
	 */
	private final Vector3 hitPoint = new Vector3(); // preenchido por rayHitPlayer.

	private final BoundingBox hitBox = new BoundingBox();

	private final Ray hitRay = new Ray();

	private static final float ON_PLAYER_REACH = 1.1f;

	/** Arma do bot: recarga, dispersao e tiro com dano contra o primeiro jogador no raio. */
	private void botWeapon (ServerPlayer b, float delta) {
		if (Network.meleeOnly(mode)) return;
		AmmoTracker g = b.gun;
		g.updateAim(delta, b.state.moving);
		g.updateTimers(delta);
		if (g.magAmmo <= 0 && !g.isReloading()) {
			// Refilling the reserve before the reload means a bot's ammo never runs out.
			if (g.reserveAmmo <= 0) g.reserveAmmo = g.weapon.maxReserve; // reserva do bot nunca acaba.
			if (g.startReload(g.weapon.reloadTime)) {
				// Clients are told only when a reload actually starts.
				Network.PlayerAction act = new Network.PlayerAction(); act.playerId = b.info.id; act.type = 1;
				server.sendToAllTCP(act);
			}
		}
		if (!b.brain.shooting || !g.canFire()) return;
		float spread = g.currentSpread();
		g.fire();
		// Eye height is 1.0 when crouched and 1.7 when standing.
		Vector3 origin = new Vector3(b.state.x, b.state.y + (b.state.crouch ? 1.0f : 1.7f), b.state.z);
		Vector3 dir = new Vector3(b.brain.target).sub(origin).nor();
		Vector3 right = new Vector3(dir).crs(Vector3.Y);
		// When aiming straight up or down, the cross product with Y is zero, so X serves as the
		// side axis.
		if (right.isZero(0.0001f)) right.set(Vector3.X);
		right.nor();
		Weapon w = g.weapon;
		// The loop stops mid-volley if a hit ends the match.
		for (int p = 0; p < w.pellets && state == Network.STATE_PLAYING; p++) {
			Vector3 pd = new Vector3(dir);
			if (spread >0) {
				float a = MathUtils.random(360.0f);
				// Taking the square root of the random value spreads pellets evenly across the
				// cone instead of bunching them at its center.
				float r = (float)Math.sqrt(MathUtils.random()) * spread;
				pd.rotate(new Vector3(right).rotate(dir, a), r);
			}
			if (p == 0) { // so o primeiro projetil e anunciado.
				Network.ShotFired shot = new Network.ShotFired();
				shot.playerId = b.info.id; shot.weapon = w.id;
				shot.ox = origin.x; shot.oy = origin.y; shot.oz = origin.z;
				shot.dx = pd.x; shot.dy = pd.y; shot.dz = pd.z;
				sendToAllFast(shot);
			}
			float mapDist = botWorld.tracer.castRay(origin.x, origin.y, origin.z, pd.x, pd.y, pd.z, BOT_SHOT_RANGE);
			ServerPlayer victim = null;
			boolean head = false;
			for (ServerPlayer ps : new IntMap.Values<>(players)) {
				if (ps == b || !ps.state.alive) continue;
				if (Network.teams(mode) && ps.info.team == b.info.team) continue;
				float dist = rayHitPlayer(origin, pd, ps.state);
				// mapDist shrinks with each hit, so the nearest player closer than the wall
				// becomes the victim.
				if (dist >=0 && dist < mapDist) {
					mapDist = dist;
					victim = ps;
					// A hit point within 0.3 of the top of the player's height counts as a
					// headshot.
					head = hitPoint.y > ps.state.y + playerHeight(ps.state) - 0.3f;
				}
			}
			if (victim != null) {
				float curve = w.damageAt(Vector3.dst(b.state.x, b.state.y, b.state.z, victim.state.x, victim.state.y, victim.state.z));
				// Damage falls off with the distance between the two players' positions, with at
				// least 1. A headshot doubles it, so a falloff value of 23.4 becomes round(46.8) =
				// 47.
				int dmg = Math.max(1, Math.round(curve * (head ? 2.0f : 1)));
				applyDamage(b, victim, dmg, w.id, head); // tiro na cabeca dobra o dano.
			}
		}
	}

    /** Distancia do raio ate a caixa do jogador, ou -1 se nao acerta. */
    private float rayHitPlayer(Vector3 origin, Vector3 direction, Network.PlayerState state) {
        // The box is 0.7 wide and deep and runs from the feet up to playerHeight. A standing
        // player at (0,0,0) gets the box (-0.35,0,-0.35) to (0.35,1.8,0.35).
        float half = 0.35f;
        hitBox.set(new Vector3(state.x - half, state.y, state.z - half),
                new Vector3(state.x + half, state.y + playerHeight(state), state.z + half));
        hitRay.set(origin, direction);
        if (!Intersector.intersectRayBounds(hitRay, hitBox, hitPoint)) {
            return -1f;
        }
        // The result is the straight distance from the ray origin to the entry point the
        // intersector found.
        return hitPoint.dst(origin);
    }

    private static float playerHeight(Network.PlayerState state) {
        // A crouching body is 1.25 tall and a standing one 1.8. The same values shape hit boxes,
        // aim points and sight checks.
        return state.crouch ? 1.25f : 1.8f;
    }

    /** true se (x,y,z) esta em cima da cabeca de outro jogador vivo. */
    private boolean onPlayer(ServerPlayer player, float x, float y, float z) {
        for (ServerPlayer other : players.values()) {
            // The player himself, dead players and players outside the match never count as
            // something to stand on.
            if (other != player && other.state.alive && other.inMatch) {
                float dx = other.state.x - x;
                float dz = other.state.z - z;
                // 1.21 is the squared horizontal reach, so only points within 1.1 of the other
                // player's centre are tested.
                if (dx * dx + dz * dz > 1.21f) {
                    continue;
                }
                float top = other.state.y + playerHeight(other.state);
                // The window runs from 0.4 below the head top to 1.2 above it. For a standing
                // player at y=0 the top is 1.8, so y from 1.4 to 3.0 counts as standing on him.
                if (y >= top - 0.4f && y <= top + 1.2f) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Walks a bot in a straight line toward player.target at 3 units per second and picks a new
     * target once it arrives. level must be set, because a new destination comes from its nav
     * points.
     */
    private void updateBot(ServerPlayer player, float delta) {
        Vector3 position = new Vector3(player.state.x, player.state.y, player.state.z);
        float dst = position.dst(player.target);
        if (dst < 0.2f) {
            // Chegou: de vez em quando escolhe outro destino.
            player.state.moving = false;
            // Each tick the chance is delta*0.5. At delta 1/60 that is about 0.0083 per tick, so a
            // new target comes roughly every 2 seconds on average.
            if (MathUtils.randomBoolean(delta * 0.5f)) {
                MapData.NavPoint point = level.navPoints.random();
                // A random nav point is taken only if it lies within 12 units and botsNearOwner is
                // false. Otherwise the bot wanders to an offset of up to 3 units on x and z from
                // where it stands.
                if (point.position.dst(position) < 12.0f && !botsNearOwner) {
                    player.target.set(point.position);
                } else {
                    player.target.set(position).add(MathUtils.random(-3.0f, 3.0f), 0.0f, MathUtils.random(-3.0f, 3.0f));
                }
            }
            return;
        }
        Vector3 direction = new Vector3(player.target).sub(position).nor();
        // The step is capped at the remaining distance so the bot never overshoots. At delta 0.016
        // it moves 0.048 per tick unless closer than that.
        float step = Math.min(dst, 3.0f * delta);
        player.state.x += direction.x * step;
        player.state.y += direction.y * step;
        player.state.z += direction.z * step;
        // 57.295776 turns radians into degrees. atan2(-x,-z) matches forward(), where yaw 0 faces
        // -z.
        player.state.yaw = MathUtils.atan2(-direction.x, -direction.z) * MathUtils.radiansToDegrees;
        player.state.moving = true;
    }

    private Set<String> humanNames() {
        Set<String> names = new HashSet<>();
        for (ServerPlayer player : players.values()) {
            if (!player.info.bot && player.info.name != null) {
                // Bots and unnamed players are left out. Lowercasing with Locale.ROOT keeps the
                // comparison independent of the machine's default locale.
                names.add(player.info.name.toLowerCase(Locale.ROOT));
            }
        }
        return names;
    }

    private int teamCount(int team) {
        int count = 0;
        for (ServerPlayer player : players.values()) {
            // Bots count toward their team too.
            if (player.info.team == team) {
                count++;
            }
        }
        return count;
    }

    private int smallerTeam() {
        // A tie goes to team 1. With 3 against 3 the result is 1; with 4 against 3 it is 2.
        return teamCount(1) <= teamCount(2) ? 1 : 2;
    }

    /** A sala esta ligada a um servidor de contas que esta no ar. */
    private boolean checksAccounts() {
        // The volatile field is read once, so the null check and the call use the same supplier.
        BooleanSupplier accountsOnline = this.accountsOnline;
        return accountRoomId > 0 && accountsOnline != null && accountsOnline.getAsBoolean();
    }

    private long newToken() {
        long token;
        do {
            // Draws again on 0, so a token is never 0.
            token = random.nextLong();
        } while (token == 0);
        return token;
    }

    /** A resposta do servidor de contas e tratada na fila do servidor, uma coisa por vez. */
    public void accountMessage(Object message) {
        // The reply is only queued here, so player state changes run in order with the other
        // queued tasks.
        inbox.add((Runnable) () -> handleAccount(message));
    }

    /**
     * Handles two reply types. RoomMember confirms a player and loads what the account owns;
     * MemberKit asks to start a health kit.
     */
    private void handleAccount(Object message) {
        if (message instanceof AccountNetwork.RoomMember) {
            AccountNetwork.RoomMember member = (AccountNetwork.RoomMember) message;
            ServerPlayer player = players.get(member.playerId);
            // So vale a resposta da sala certa e do jogador certo, com o segredo dele.
            if (member.roomId != accountRoomId || player == null || player.info.bot
                    || player.token != member.token || member.nick == null) {
                return;
            }
            // Outra conta nao pode tomar a vaga de quem ja foi confirmado.
            if (player.verified && !player.info.name.equalsIgnoreCase(member.nick)) {
                log("Conta " + member.nick + " tentou confirmar a vaga de " + player.info.name + ": ignorado");
                return;
            }
            player.verified = true;
            // Quem estava usando o nick da conta recebe outro nome.
            for (ServerPlayer other : players.values()) {
                if (other != player && other.info.name.equalsIgnoreCase(member.nick)) {
                    other.info.name = uniqueName("Jogador", other);
                    server.sendToAllTCP(other.info);
                }
            }
            player.info.name = member.nick;
            // The volatile field is read once, so a change from another thread cannot split the
            // check from its use.
            ClanWarSetup clanWar = this.clanWar;
            if (clanWar != null) {
                int team = clanWar.teamOf(member.nick);
                // Team 0 means the nick belongs to neither side. The player is dropped before any
                // weapons or gear are loaded.
                if (team == 0) {
                    disconnect(player, Language.localize("Esta sala é de uma guerra de clãs", "This room is a clan war"));
                    return;
                }
                player.info.team = team;
            }
            player.info.vip = member.vip;
            // vipLevel is kept between 0 and 3, and level between 1 and 999. A vipLevel of 7
            // becomes 3 and -1 becomes 0.
            player.info.vipLevel = Math.max(0, Math.min(3, member.vipLevel));
            // Tag do clan vinda da conta, nao de quem joga.
            player.info.clan = Network.cleanClanTag(member.clan);
            player.info.level = MathUtils.clamp(member.level, 1, 999);
            player.ownedWeapons = ownedWeapons(member);
            // A null gear list is read as empty, so the cap and the owned set are always built.
            player.gearCap = GearItem.GearStats.combine(Arrays.asList(member.gear == null ? new String[0] : member.gear));
            player.ownedGear = new HashSet<>(Arrays.asList(member.gear == null ? new String[0] : member.gear));
            // Valores de antes do equipamento da conta, para somar so a diferenca.
            int armor = player.maxArmor;
            int headArmor = player.maxHeadArmor;
            int health = maxHealth(player);
            // applyGear sets the new maximums. The values saved just above allow only the increase
            // to be added below.
            applyGear(player);
            player.ownedCharacters = new IntSet();
            if (member.characters != null) {
                for (int id : member.characters) {
                    player.ownedCharacters.add(id);
                }
            }
            // Personagem que a conta nao tem e trocado por um que ela tem.
            if (!player.ownedCharacters.contains(player.info.character)) {
                // The fallback is the account's own chosen character if it is owned, then any
                // owned character (IntSet order is not defined), then 1. It is added to the owned
                // set so later checks accept it.
                int fallback = player.ownedCharacters.contains(member.character) ? member.character
                        : player.ownedCharacters.size > 0 ? player.ownedCharacters.iterator().next() : 1;
                log("Personagem " + player.info.character + " de " + player.info.name + " nao e da conta: usando "
                        + fallback);
                player.ownedCharacters.add(fallback);
                player.info.character = fallback;
            }
            // Vivo: a vida fica dentro do novo maximo e ganha o que o maximo subiu;
            // colete e capacete ganham o que os seus maximos subiram.
            if (player.state.alive) {
                // Example: old max 100, new max 120, health 80 gives 80 plus 20, so 100. If the
                // max drops from 100 to 90, health 95 is cut to 90 and gains nothing.
                player.state.health = Math.min(player.state.health, maxHealth(player));
                player.state.health += Math.max(0, maxHealth(player) - health);
                player.armor += Math.max(0, player.maxArmor - armor);
                player.headArmor += Math.max(0, player.maxHeadArmor - headArmor);
                // The float armor values are rounded into the integer fields of the broadcast
                // state.
                player.state.armor = Math.round(player.armor);
                player.state.headArmor = Math.round(player.headArmor);
            }
            server.sendToAllTCP(player.info);
            // Outside a match the lobby is sent again so it shows the new name, team and level.
            if (state != Network.STATE_PLAYING) {
                sendLobby();
            }
            return;
        }
        if (message instanceof AccountNetwork.MemberKit) {
            AccountNetwork.MemberKit kit = (AccountNetwork.MemberKit) message;
            ServerPlayer player = players.get(kit.playerId);
            // The checks run in this order and the first failure gives the reason: room, presence,
            // verification, token, then the game rules in kitRefusal. A null reason means the kit
            // is accepted.
            String reason = kit.roomId != accountRoomId ? "outra sala"
                    : player == null ? "nao esta na sala"
                    : !player.verified ? "conta nao confirmada"
                    : player.token != kit.token ? "segredo errado"
                    : kitRefusal(player);
            if (reason == null) {
                startKit(player, kit.heal);
            } else {
                log("Kit de vida de " + (player == null ? "#" + kit.playerId : player.info.name) + " recusado ("
                        + reason + "): nao foi gasto");
            }
            BiConsumer<AccountNetwork.MemberKit, Boolean> onKitDecided = this.onKitDecided;
            if (onKitDecided != null) onKitDecided.accept(kit, reason == null);
        }
    }

    /**
     * Ids das armas que a conta tem, com todos os niveis ate o nivel da conta.
     * Nome que nao corresponde exatamente a uma arma conhecida e ignorado.
     */
    private static IntSet ownedWeapons(AccountNetwork.RoomMember member) {
        IntSet owned = new IntSet();
        if (member.weapons == null) return owned;
        for (int i = 0; i < member.weapons.length; i++) {
            String name = member.weapons[i];
            Weapon weapon = name == null ? null : Weapon.byName(name);
            // The stored name of the resolved weapon must equal the requested name, ignoring case.
            // Any other match from byName is skipped.
            if (weapon == null || !weapon.name.equalsIgnoreCase(name)) continue;
            // O nivel conta a partir da arma basica da arvore.
            Weapon root = weapon.root();
            // A missing or too-short level list gives level 0, which grants only the root.
            int level = member.weaponLevels != null && i < member.weaponLevels.length ? member.weaponLevels[i] : 0;
            // Example: level 2 with a root maxLevel of 5 grants root levels 0, 1 and 2. A negative
            // level grants nothing, not even the root.
            for (int l = 0; l <= Math.min(level, root.maxLevel()); l++) {
                owned.add(root.level(l).id);
            }
        }
        return owned;
    }

    /**
     * Se o jogador pode usar a arma. Bot sempre pode; sem lista de armas da conta,
     * so pode quando a sala nao confere contas.
     */
    private boolean canUse(ServerPlayer player, int weapon) {
        if (player.info.bot) return true;
        if (player.ownedWeapons == null) return !checksAccounts();
        if (player.ownedWeapons.contains(weapon)) return true;
        // A weapon picked up in the match, stored in player.picked, may also be used unless its id
        // is 0.
        return weapon != 0 && weapon == player.picked;
    }

    // ------------------------------------------------------------------
    // Kit de vida
    // ------------------------------------------------------------------

    private static final int REGEN_CAP = 100;

    /** Por que este kit nao pode agora, ou null se pode. */
    private String kitRefusal(ServerPlayer player) {
        if (state != Network.STATE_PLAYING) return "fora da partida";
        if (!player.state.alive) return "morto";
        if (player.kitUsed) return "ja usou um nesta vida";
        if (player.state.regen) return "outro kit curando";
        // The "nearly full" cutoff is 10 below the maximum. With a max of 100, health 90 is
        // refused and 89 is accepted.
        if (player.state.health >= maxHealth(player) - KIT_MIN_MISSING) {
            return "vida " + player.state.health + " de " + maxHealth(player) + ", quase cheia";
        }
        return null;
    }

    private void startKit(ServerPlayer player, int heal) {
        // The same rules are checked again here, so startKit never starts a kit that kitRefusal
        // would refuse.
        if (kitRefusal(player) != null) return;
        // kitUsed blocks a second kit in this life, and regen blocks overlapping kits. A requested
        // heal of 250 becomes 100, and 0 becomes 1.
        player.kitUsed = true;
        player.state.regen = true;
        player.regenLeft = MathUtils.clamp(heal, 1, REGEN_CAP);
        player.regenFraction = 0f;
    }

    /** Tira quem nao teve a conta confirmada em 20 segundos. */
    private void kickUnverified(float delta) {
        // Nothing happens unless the room is linked to an account server that is up.
        if (!checksAccounts()) return;
        for (ServerPlayer player : players.values()) {
            // Bots, verified players and players without a connection are never timed.
            if (player.info.bot || player.verified || player.connection == null) continue;
            // Time adds up per player across ticks until it reaches 20 seconds.
            player.unverifiedTime += delta;
            if (player.unverifiedTime < VERIFY_GRACE) continue;
            // Marca antes de avisar, para nao tirar de novo.
            player.unverifiedTime = Float.NEGATIVE_INFINITY;
            log("Tirando " + player.info.name + ": conta nao confirmada pelo servidor de contas");
            disconnect(player, Language.localize(
                    "Sua conta não foi confirmada pelo servidor de contas. Entre de novo na sala.",
                    "Your account was not confirmed by the account server. Join the room again."));
        }
    }

    /** Manda o motivo e fecha a conexao pouco depois, numa thread propria. */
    private static void disconnect(ServerPlayer player, String reason) {
        Network.Kicked kicked = new Network.Kicked();
        kicked.reason = reason;
        player.connection.sendTCP(kicked);
        Connection connection = player.connection;
        // The close runs on a separate thread after 300 ms, so the caller is not blocked. The
        // Kicked message is sent before the connection closes, and an interrupt still leads to the
        // close.
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
            connection.close();
        }, "Kick").start();
    }

    // ------------------------------------------------------------------
    // Expulsao do dono
    // ------------------------------------------------------------------

    /** O dono expulsa um jogador: bane o nome e, se nao for local, o endereco. */
    private void kickByOwner(ServerPlayer sender, int targetId) {
        ServerPlayer target = players.get(targetId);
        // Nothing happens for an unknown id, the sender himself, a bot, or a player without a
        // connection.
        if (target == null || target == sender || target.info.bot || target.connection == null) return;
        // The name is trimmed and lowercased so later comparisons ignore case and surrounding
        // spaces.
        bannedNames.add(target.info.name.trim().toLowerCase(Locale.ROOT));
        // Endereco local nao e banido.
        String address = addressOf(target.connection);
        if (address != null && !isLocal(target.connection)) bannedAddresses.add(address);
        log(sender.info.name + " expulsou " + target.info.name + " da sala");
        kickedId = target.info.id;
        disconnect(target, Language.localize("O dono da sala expulsou você.", "The room owner kicked you."));
        // The player is removed at once, while the connection itself closes about 300 ms later.
        removePlayer(target.info.id);
    }

    private static String addressOf(Connection connection) {
        // Returns the textual host address of the TCP peer, or null when there is no connection or
        // no resolved address.
        InetSocketAddress address = connection == null ? null : connection.getRemoteAddressTCP();
        return address == null || address.getAddress() == null ? null : address.getAddress().getHostAddress();
    }

    private static boolean isLocal(Connection connection) {
        InetSocketAddress address = connection == null ? null : connection.getRemoteAddressTCP();
        return address != null && address.getAddress() != null && address.getAddress().isLoopbackAddress();
    }

    /**
     * Decide se esta posicao pode valer e, se vale, anda o relogio do jogador.
     * Com trustClients, aceita qualquer posicao finita sem conferir.
     */
    private boolean acceptMove(Connection connection, ServerPlayer player,
                               float x, float y, float z, float clientTime) {
        // Same checks with sprinting false, so the non-sprint speed sets the horizontal allowance.
        return acceptMove(connection, player, x, y, z, clientTime, false);
    }

    private boolean acceptMove(Connection connection, ServerPlayer player,
                               float x, float y, float z, float clientTime, boolean sprinting) {
        // Non-finite coordinates are always refused, even when trustClients is set, and no
        // correction is sent back.
        if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) return false;
        long now = System.nanoTime();
        if (!trustClients) {
            // Horizontal and vertical movement are judged apart. Moving down never uses up the
            // climb budget.
            float dx = x - player.state.x;
            float dz = z - player.state.z;
            float dy = y - player.state.y;
            float hdist = (float) Math.sqrt(dx * dx + dz * dz);
            float time = -1f;
            float dt = 0f;
            float credit;
            float climb;
            if (player.clientTime < 0) {
                // Primeiro movimento: o relogio ainda nao tem referencia.
                credit = MOVE_BURST;
                climb = player.riseBudget;
            } else {
                time = clientClock(player, clientTime, now);
                dt = Math.max(0f, time - player.clientTime);
                // Unused allowance carries over but is capped at 0.7. If maxSpeed gives 5, dt is
                // 0.05 and 0.1 is left over, then credit is min(0.7, 0.35) = 0.35.
                credit = Math.min(MOVE_CLIENT_BURST, player.moveBudget + maxSpeed(player, sprinting) * dt);
                // Climb grows by 6 per second of client time, counting at most 1 second, and is
                // capped at 3.4.
                climb = Math.min(RISE_BURST, player.riseBudget + MAX_RISE_SPEED * Math.min(1f, dt));
            }
            float tol = MOVE_EPSILON; // arredondamento da posicao
            // Both limits allow an extra 0.05. A rejected packet leaves the stored position,
            // budgets and clock as they were.
            if (hdist > credit + tol || dy > climb + tol) {
                rejectMove(player, now);
                sendBack(connection, player, now);
                return false;
            }

            // Parede e voo so sao conferidos quando ja ha relogio.
            MoveCheck check = this.moveCheck;
            if (check != null && player.clientTime >= 0) {
                // The wall check gets the last accepted position and the new one.
                if (check.wall(player.state.x, player.state.y, player.state.z, x, y, z)) {
                    rejectMove(player, now);
                    player.watch.wallMoves++;
                    sendBack(connection, player, now);
                    return false;
                }
                // The flight tracker gets matchTime, the new position and whether that position
                // stands on another player's head.
                if (player.air.update(check, matchTime, x, y, z, onPlayer(player, x, y, z))) {
                    rejectMove(player, now);
                    // Each rejected packet adds the time since the last move to flyTime, capped at
                    // 0.2 s per packet.
                    player.watch.flyTime += MathUtils.clamp(
                            (now - player.lastMoveNanos) / 1_000_000_000f, 0f, 0.2f);
                    player.lastMoveNanos = now;
                    // Volta ate o ultimo chao conhecido, se houver.
                    if (player.air.hasGround) {
                        player.state.x = player.air.groundX;
                        player.state.y = player.air.groundY;
                        player.state.z = player.air.groundZ;
                    }
                    player.air.reset();
                    // Correcao imediata, sem esperar o intervalo de sendBack.
                    player.lastCorrectionNanos = 0;
                    sendBack(connection, player, now);
                    return false;
                }
            } else if (player.clientTime < 0) {
                player.air.reset();
            }

            if (player.clientTime < 0) {
                // Primeira referencia do relogio deste jogador.
                player.clockRef = serverSeconds(now) - clientTime;
                player.clockWarmupUntil = matchTime + CLOCK_WARMUP;
                player.clockSlack = CLOCK_SLACK;
                time = clientTime;
                // Setting credit to hdist + 0.7 leaves a moveBudget of exactly 0.7 after the
                // subtraction below.
                credit = hdist + MOVE_CLIENT_BURST;
            }
            player.clientTime = time;
            player.moveBudget = credit - hdist;
            // Only upward movement uses up the rise budget.
            player.riseBudget = climb - Math.max(0f, dy);
            // On the first move dt is 0, so fall returns without doing anything.
            fall(player, y, dt);
        }
        // Both the trusted and the checked path end here, so the position and the move time are
        // updated the same way.
        player.lastMoveNanos = now;
        player.state.x = x;
        player.state.y = y;
        player.state.z = z;
        return true;
    }

    private static void rejectMove(ServerPlayer player, long now) {
        // moveRejectPackets counts every rejected packet.
        player.watch.moveRejectPackets++;
        // Conta no maximo uma rejeicao a cada 1,5 s.
        if (player.lastMoveRejectNanos == 0 || now - player.lastMoveRejectNanos > MOVE_REJECT_EPISODE) {
            player.watch.movesRejected++;
            player.lastMoveRejectNanos = now;
        }
    }

    /** Devolve ao client a posicao do servidor, no maximo a cada 0,5 s. */
    private static void sendBack(Connection connection, ServerPlayer player, long now) {
        // Corrections go out at most once per 0.5 s, and a skipped one is not queued.
        if (now - player.lastCorrectionNanos <= 500_000_000L) return;
        player.lastCorrectionNanos = now;
        Network.SetPosition pos = new Network.SetPosition();
        pos.x = player.state.x;
        pos.y = player.state.y;
        pos.z = player.state.z;
        // The server position is sent, which may be the restored ground position from a flight
        // rejection.
        connection.sendTCP(pos);
    }

    /**
     * Starting point for serverSeconds, fixed when the object is created.
     */
    private final long clockStartNanos = System.nanoTime();

    /**
     * Downward speed, in units per second, that fall() treats as the start of a fall.
     */
    static final float FALL_SPEED = 7f;

    static final int AIM_MISS = 0;

    static final int AIM_OK = 1;

    static final int AIM_BLOCKED = 2;

    private static final int MAX_SIGHT_CHECKS = 6;

    private static final float BOX_HALF_DIAGONAL = 0.49525f;

    static final float PELLET_HALF_W = 0.6f;

    static final float PELLET_HALF_H = 1.0f;

    static final float PELLET_RUN_SPEED = 1.5f;

    static final float PELLET_RUN_GRACE = 0.5f;

    /** Segundos desde que o servidor subiu. Base do relogio do client. */
    private float serverSeconds(long now) {
        return (now - clockStartNanos) / 1_000_000_000f;
    }

    /**
     * Tempo do client limitado pelo relogio do servidor. A referencia so desce
     * durante o aquecimento ou pela folga; sobe devagar quando o client atrasa.
     */
    private float clientClock(ServerPlayer player, float clientTime, long now) {
        // seen is the gap between server time and client time. A smaller gap means the client
        // clock runs further ahead, and clockRef keeps the smallest gap allowed so far.
        float serverNow = serverSeconds(now);
        float seen = serverNow - clientTime;
        if (seen < player.clockRef) {
            if (matchTime < player.clockWarmupUntil) {
                player.clockRef = seen;
            } else if (player.clockSlack > 0) {
                // Fora do aquecimento, recua so o que a folga permite.
                float soak = Math.min(player.clockRef - seen, player.clockSlack);
                player.clockRef -= soak;
                player.clockSlack -= soak;
            }
        }
        // Acompanha o atraso a no maximo 50 ms por segundo parado.
        float idle = MathUtils.clamp((now - player.lastMoveNanos) / 1_000_000_000f, 0f, 1f);
        // When the client falls more than 0.5 s behind, the reference rises by at most 0.05 per
        // second of idle time. A 2-second lag after 1 idle second raises it by only 0.05.
        if (seen > player.clockRef + CLOCK_BEHIND) {
            player.clockRef += Math.min(seen - player.clockRef - CLOCK_BEHIND, CLOCK_CREEP * idle);
        }
        // Example: with clockRef 10 and serverNow 100, the client may claim up to 90.25. A claim
        // of 91 returns 90.25 and counts one clockAhead.
        float candidate = serverNow - player.clockRef + CLOCK_AHEAD;
        if (clientTime > candidate) {
            player.watch.clockAhead++;
            return candidate;
        }
        return clientTime;
    }

    /** Acompanha a queda pela velocidade vertical e aplica o dano ao tocar o chao. */
    private void fall(ServerPlayer player, float y, float dt) {
        if (dt <= 0 || !player.state.alive) return;
        // v is the vertical speed between the last accepted position and this one.
        float v = (y - player.state.y) / dt;
        if (player.falling) {
            player.peakY = Math.max(player.peakY, player.state.y);
            // Any vertical speed above -1 while falling counts as landing.
            if (v > -1f) { // tocou o chao
                player.falling = false;
                // The fall height is measured from the highest point reached. A peak of 10 landing
                // at 2 gives 8.
                float height = player.peakY - y;
                player.peakY = y;
                // Damage from the height is scaled down by fallReduction and rounded. It is
                // applied only during a match, capped at the max health, with the player on both
                // sides and code -2.
                int dmg = Math.round(PlayerEntity.fallDamage(height)
                        * (1f - player.fallReduction));
                if (dmg > 0 && state == Network.STATE_PLAYING) {
                    applyDamage(player, player, Math.min(dmg, maxHealth(player)), Network.FALL_WEAPON, false);
                }
            }
        } else if (v < -FALL_SPEED) {
            player.falling = true;
            player.peakY = Math.max(player.peakY, player.state.y);
        } else if (v > 0.5f) {
            // Subindo, o pico acompanha.
            player.peakY = Math.max(player.peakY, y);
        } else {
            // On level ground or a slow descent the peak follows the current height, so later
            // falls are measured from here.
            player.peakY = y;
        }
    }

    // ------------------------------------------------------------------
    // Tiro: mira e linha de visada
    // ------------------------------------------------------------------

    private static float eyeHeight(Network.PlayerState state) {
        // Eye height is 1.0 crouched and 1.7 standing, the start point for aim and sight checks.
        return state.crouch ? 1.0f : 1.7f;
    }

    private static Vector3 forward(Network.PlayerState state, Vector3 out) {
        // Turns yaw and pitch in degrees into a unit view vector. Yaw 0 with pitch 0 gives
        // (0,0,-1), yaw 90 gives (-1,0,0), and a positive pitch looks up.
        float cy = state.yaw * com.badlogic.gdx.math.MathUtils.degRad;
        float cp = state.pitch * com.badlogic.gdx.math.MathUtils.degRad;
        return out.set(-com.badlogic.gdx.math.MathUtils.sin(cy) * com.badlogic.gdx.math.MathUtils.cos(cp),
                com.badlogic.gdx.math.MathUtils.sin(cp),
                -com.badlogic.gdx.math.MathUtils.cos(cy) * com.badlogic.gdx.math.MathUtils.cos(cp)).nor();
    }

    /**
     * O alvo esta dentro do cone de mira do atirador (em graus). De perto,
     * menos de 2 m, sempre conta como mirado.
     */
    private static boolean aimedAt(ServerPlayer shooter, ServerPlayer target, float dist, float cone) {
        if (dist < 2f) return true;
        Vector3 eye = new Vector3(shooter.state.x, shooter.state.y + eyeHeight(shooter.state), shooter.state.z);
        // The aim point sits at 60% of the target's height, for example 1.08 on a standing target.
        // dist comes from the caller and is not recomputed here.
        Vector3 to = new Vector3(target.state.x, target.state.y + playerHeight(target.state) * 0.6f, target.state.z)
                .sub(eye).nor();
        // The dot product with the view vector is compared with the cosine of the cone. A
        // 30-degree cone needs a dot of at least about 0.866.
        return forward(shooter.state, new Vector3()).dot(to) >= com.badlogic.gdx.math.MathUtils.cosDeg(cone);
    }

    /** Visada dos olhos do atirador ate o corpo do alvo. */
    private boolean lineOfSight(ServerPlayer shooter, ServerPlayer target) {
        // The ray starts at the shooter's eyes and ends at the target's feet position with its
        // current height.
        return lineOfSight(shooter.state.x, shooter.state.y + eyeHeight(shooter.state), shooter.state.z,
                target.state.x, target.state.y, target.state.z, playerHeight(target.state));
    }

    /**
     * Testa nove pontos do alvo (tres alturas, centro e meio metro para cada
     * lado) contra a malha de tiro. Basta um ponto visivel. Sem malha, tudo e
     * visivel.
     */
    private boolean lineOfSight(float shooterX, float shooterY, float shooterZ,
                                float targetX, float targetY, float targetZ, float targetHeight) {
        if (shotMesh == null) return true;
        // Direcao lateral, na horizontal e perpendicular a linha atirador-alvo.
        float sideX = targetZ - shooterZ;
        float sideZ = -(targetX - shooterX);
        float sideLength = (float) Math.sqrt(sideX * sideX + sideZ * sideZ);
        if (sideLength > 0.0001f) {
            sideX /= sideLength;
            sideZ /= sideLength;
        }
        // For a standing target of 1.8 the three test heights are 1.65, 1.08 and 0.5 above the
        // feet.
        float[] heights = {targetHeight - 0.15f, targetHeight * 0.6f, 0.5f};
        for (float sideOffset : new float[]{ 0f, 0.5f, -0.5f }) {
            for (float height : heights) {
                float pointX = targetX + sideX * sideOffset;
                float pointY = targetY + height;
                float pointZ = targetZ + sideZ * sideOffset;
                float dx = pointX - shooterX;
                float dy = pointY - shooterY;
                float dz = pointZ - shooterZ;
                float distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                // A point closer than 0.3 counts as visible at once, which also avoids dividing by
                // a near-zero distance.
                if (distance < 0.3f) return true;
                float clearance = shotMesh.raycast(
                        shooterX, shooterY, shooterZ, dx / distance, dy / distance, dz / distance, distance);
                // The point counts as visible when raycast, limited to the point's distance,
                // returns at least that distance minus 0.3. The first visible point ends the
                // search.
                if (clearance >= distance - 0.3f) {
                    return true;
                }
            }
        }
        return false;
    }

    // ------------------------------------------------------------------
    // Mensagens dos clientes e o tick do servidor
    // ------------------------------------------------------------------

    /** Janela do limite de chat (CHAT_MAX mensagens). */
    private static final long CHAT_WINDOW_NANOS = 5_000_000_000L;
    private static final int CHAT_LENGTH = 120;
    /** Distancia do olho ate a origem do tiro que ainda e plausivel (atraso da posicao). */
    private static final float SHOT_ORIGIN_SLACK = 3f;
    /** A recarga bloqueia acertos so na metade do tempo da arma: uma animacao mais curta nao e recusada. */
    private static final float RELOAD_BLOCK = 0.5f;
    /** Granada que nao explodiu neste tempo sai da lista. */
    private static final float AIR_GRENADE_SECONDS = 10f;
    private static final float PING_EVERY = 2f;
    private static final int NAME_LENGTH = 16;

    /** Uma granada lancada que ainda nao explodiu. */
    private static final class AirGrenade {
        float x, y, z;
        float time;
    }

    /** Trata uma mensagem de um cliente, na thread do servidor. */
    private void handle(Connection connection, Object message) {
        if (message instanceof Network.JoinRequest) {
            if (!players.containsKey(connection.getID())) join(connection, (Network.JoinRequest) message);
            return;
        }
        ServerPlayer player = players.get(connection.getID());
        if (player == null) return;
        if (message instanceof Network.PlayerUpdate) {
            playerUpdate(connection, player, (Network.PlayerUpdate) message);
        } else if (message instanceof Network.SetReady || message instanceof Network.SetTeam
                || message instanceof Network.LobbySettings || message instanceof Network.StartMatch) {
            if (state == Network.STATE_LOBBY) handleLobby(player, message);
        } else if (message instanceof Network.KickPlayer) {
            if (player.info.id == ownerId) kickByOwner(player, ((Network.KickPlayer) message).id);
        } else if (message instanceof Network.ShotFired) {
            shotFired(connection, player, (Network.ShotFired) message);
        } else if (message instanceof Network.HitClaim) {
            if (state == Network.STATE_PLAYING && player.inMatch) hit(player, (Network.HitClaim) message);
        } else if (message instanceof Network.GrenadeThrow) {
            grenadeThrow(connection, player, (Network.GrenadeThrow) message);
        } else if (message instanceof Network.GrenadeExplode) {
            grenadeExplode(connection, player, (Network.GrenadeExplode) message);
        } else if (message instanceof Network.PlayerAction) {
            playerAction(connection, player, (Network.PlayerAction) message);
        } else if (message instanceof Network.ChangeWeapon) {
            Network.ChangeWeapon change = (Network.ChangeWeapon) message;
            if (!canUse(player, change.weapon)) return;
            player.info.weapon = change.weapon;
            change.playerId = player.info.id;
            server.sendToAllExceptTCP(connection.getID(), change);
        } else if (message instanceof Network.SelectLoadout) {
            Network.SelectLoadout loadout = (Network.SelectLoadout) message;
            if (loadout.primary == 0 || isGun(loadout.primary) && canUse(player, loadout.primary))
                player.loadoutPrimary = loadout.primary;
            int shown = shownWeapon(loadout);
            if (canUse(player, shown)) player.info.weapon = shown;
            server.sendToAllTCP(player.info);
        } else if (message instanceof Network.SetGear) {
            Network.SetGear gear = (Network.SetGear) message;
            setGear(player, gear.armor, gear.headArmor, gear.armorRatio, gear.headArmorRatio, gear.fallReduction, gear.back);
            server.sendToAllTCP(player.info);
            if (state != Network.STATE_PLAYING) sendLobby();
        } else if (message instanceof Network.SetLevel) {
            player.info.level = MathUtils.clamp(((Network.SetLevel) message).level, 1, 999);
            server.sendToAllTCP(player.info);
        } else if (message instanceof Network.UseHealthKit) {
            // Com contas, o kit so comeca quando a conta confirma (MemberKit).
            if (!checksAccounts()) startKit(player, ((Network.UseHealthKit) message).heal);
        } else if (message instanceof Network.ChatMessage) {
            chat(player, (Network.ChatMessage) message);
        } else if (message instanceof Network.JoinMatch) {
            joinMatch(connection, player);
        } else if (message instanceof Network.MatchLoaded) {
            if (state != Network.STATE_PLAYING || !player.loading) return;
            if (waitsForRound(player)) player.loading = false;
            else spawn(player);
        } else if (message instanceof Network.BombUse) {
            if (mode == Network.MODE_BOMB && state == Network.STATE_PLAYING) player.bombHolding = ((Network.BombUse) message).holding;
        } else if (message instanceof Network.BombDrop) {
            dropBomb(player);
        } else if (message instanceof Network.PickWeapon) {
            if (state == Network.STATE_PLAYING) pick(connection, player, (Network.PickWeapon) message);
        } else if (message instanceof Network.NetFallback) {
            player.tcpFallback = true;
        } else if (message instanceof Network.FallDamage) {
            // Sem confiar no cliente, a queda e medida pelo proprio servidor (fall).
            if (trustClients && state == Network.STATE_PLAYING && player.state.alive)
                applyDamage(player, player, Math.min(((Network.FallDamage) message).damage, maxHealth(player)), Network.FALL_WEAPON, false);
        }
    }

    private void playerUpdate(Connection connection, ServerPlayer player, Network.PlayerUpdate update) {
        if (state != Network.STATE_PLAYING || !player.inMatch || player.loading || !player.state.alive) return;
        player.updateSilence = 0f;
        if (!acceptMove(connection, player, update.x, update.y, update.z, update.time)) return;
        player.state.yaw = update.yaw;
        player.state.pitch = update.pitch;
        player.state.crouch = update.crouch;
        player.state.moving = update.moving;
        player.trail.record(matchTime, player.state);
        player.watch.aim(matchTime, update.yaw, update.pitch);
        if (update.primary != 0 && update.primary == player.primary) {
            player.primaryMagazine = update.primaryMagazine;
            player.primaryReserve = update.primaryReserve;
        }
    }

    /** Um tiro: confere cadencia, origem e municao, da os creditos de acerto e repassa aos outros. */
    private void shotFired(Connection connection, ServerPlayer player, Network.ShotFired shot) {
        if (state != Network.STATE_PLAYING || !player.inMatch || !player.state.alive) return;
        int weaponId = player.info.weapon;
        if (!canUse(player, weaponId)) {
            player.watch.reject(CheatWatch.Reject.WEAPON);
            return;
        }
        Weapon w = Weapon.byId(weaponId);
        if (w.isMelee || w.isGrenade || w.isBomb) return;
        player.watch.shots++;
        long now = System.nanoTime();
        // Balde de tiros: enche na cadencia da arma (com folga) e guarda no maximo 1 + SHOT_JITTER.
        float elapsed = player.shotBudgetNanos == 0 ? 1000f : (now - player.shotBudgetNanos) / 1_000_000_000f;
        player.shotBudgetNanos = now;
        player.shotBudget = Math.min(1f + SHOT_JITTER,
                player.shotBudget + Math.max(0f, elapsed) * SHOT_RATE_SLACK / w.shotInterval());
        if (player.shotBudget < 1f) {
            player.watch.shotsTooFast++;
            return;
        }
        player.shotBudget -= 1f;
        if (Vector3.dst(shot.ox, shot.oy, shot.oz, player.state.x, player.state.y + eyeHeight(player.state),
                player.state.z) > SHOT_ORIGIN_SLACK) player.watch.shotsFarOrigin++;
        if (!trustClients) {
            int[] ammo = ammoOf(player, w);
            if (ammo[0] <= 0) {
                player.watch.shotsNoAmmo++;
                return;
            }
            ammo[0]--;
        }
        settlePellets(player);
        player.pelletWeapon = w.pellets > 1 ? weaponId : -1;
        player.pelletSpread = w.maxSpread * w.spreadScale / 100f;
        player.hitCredits = w.pellets;
        player.creditWeapon = weaponId;
        player.creditTime = matchTime;
        player.lastShotNanos = now;
        player.lastShotTime = matchTime;
        shot.playerId = player.info.id;
        shot.weapon = weaponId;
        sendToAllFast(shot, player.info.id);
    }

    /** Municao da arma no servidor: {pente, reserva}, cheia na primeira vez. */
    private static int[] ammoOf(ServerPlayer player, Weapon w) {
        int[] ammo = player.ammo.get(w.id);
        if (ammo == null) {
            boolean primary = w.id == player.primary && player.primaryMagazine >= 0;
            ammo = new int[]{primary ? Math.min(player.primaryMagazine, w.magazineSize) : w.magazineSize,
                    primary ? Math.min(player.primaryReserve, w.maxReserve) : w.maxReserve};
            player.ammo.put(w.id, ammo);
        }
        return ammo;
    }

    /**
     * Fecha o tiro de varios projeteis anterior: para cada alvo, os projeteis que acertaram contra
     * a chance de acerto que a caixa do alvo tem dentro do cone da arma.
     */
    private void settlePellets(ServerPlayer shooter) {
        if (shooter.pelletWeapon < 0 || shooter.pelletHits.size == 0) {
            shooter.pelletHits.clear();
            shooter.pelletDist.clear();
            return;
        }
        int pellets = Weapon.byId(shooter.pelletWeapon).pellets;
        float cone = Math.max(0.01f, shooter.pelletSpread) * MathUtils.degRad;
        for (IntIntMap.Entry hit : shooter.pelletHits) {
            ServerPlayer target = players.get(hit.key);
            // Alvo correndo: a posicao dele no tiro e incerta demais para medir.
            if (target == null || trailAt(target.trail, matchTime - PELLET_RUN_GRACE, lockPos)
                    && lockPos.dst(target.state.x, target.state.y, target.state.z) / PELLET_RUN_GRACE > PELLET_RUN_SPEED)
                continue;
            float dist = Math.max(0.5f, shooter.pelletDist.get(hit.key, 1f));
            double box = 4.0 * Math.atan(PELLET_HALF_W / dist) * Math.atan(PELLET_HALF_H / dist);
            shooter.watch.pellets(pellets, hit.value, Math.min(1.0, box / (Math.PI * cone * cone)));
        }
        shooter.pelletHits.clear();
        shooter.pelletDist.clear();
    }

    private void grenadeThrow(Connection connection, ServerPlayer player, Network.GrenadeThrow msg) {
        if (state != Network.STATE_PLAYING || !player.inMatch || !player.state.alive) return;
        Weapon grenade = Weapon.grenadeWeapon();
        if (grenade == null || !canUse(player, grenade.id)
                || player.grenadesThrown >= Math.max(1, grenade.magazineSize + grenade.maxReserve)
                || Vector3.dst(msg.x, msg.y, msg.z, player.state.x, player.state.y + eyeHeight(player.state),
                player.state.z) > GRENADE_MAX_HAND) {
            player.watch.reject(CheatWatch.Reject.GRENADE);
            return;
        }
        player.grenadesThrown++;
        AirGrenade air = new AirGrenade();
        air.x = msg.x;
        air.y = msg.y;
        air.z = msg.z;
        air.time = matchTime;
        player.grenadesInAir.add(air);
        msg.playerId = player.info.id;
        server.sendToAllExceptTCP(connection.getID(), msg);
    }

    /** A granada mais antiga no ar explode, se o pavio e o caminho forem possiveis. */
    private void grenadeExplode(Connection connection, ServerPlayer player, Network.GrenadeExplode msg) {
        if (state != Network.STATE_PLAYING || !player.inMatch) return;
        if (player.grenadesInAir.isEmpty()) {
            player.watch.reject(CheatWatch.Reject.GRENADE);
            return;
        }
        AirGrenade air = player.grenadesInAir.removeIndex(0);
        if (matchTime - air.time < GRENADE_MIN_FUSE
                || Vector3.dst(air.x, air.y, air.z, msg.x, msg.y, msg.z) > GRENADE_MAX_TRAVEL) {
            player.watch.reject(CheatWatch.Reject.GRENADE);
            return;
        }
        msg.playerId = player.info.id;
        server.sendToAllExceptTCP(connection.getID(), msg);
        explode(player, msg);
    }

    private void playerAction(Connection connection, ServerPlayer player, Network.PlayerAction action) {
        if (state != Network.STATE_PLAYING || !player.inMatch || !player.state.alive) return;
        if (action.type == Network.ACTION_RELOAD) {
            Weapon w = Weapon.byId(player.info.weapon);
            if (w.isMelee || w.isGrenade || w.isBomb) return;
            if (!trustClients) {
                int[] ammo = ammoOf(player, w);
                if (ammo[1] <= 0) {
                    player.watch.reloadsNoAmmo++;
                    return;
                }
                int moved = Math.min(w.magazineSize - ammo[0], ammo[1]);
                ammo[0] += moved;
                ammo[1] -= moved;
            }
            player.reloadWeapon = w.id;
            player.reloadUntilNanos = System.nanoTime() + (long) (w.reloadTime * RELOAD_BLOCK * 1_000_000_000L);
            player.hitsSinceReload.remove(w.id, 0);
        } else if (action.type != Network.ACTION_MELEE && action.type != Network.ACTION_MELEE_HEAVY) {
            return;
        }
        action.playerId = player.info.id;
        server.sendToAllExceptTCP(connection.getID(), action);
    }

    private void chat(ServerPlayer player, Network.ChatMessage msg) {
        if (msg.text == null) return;
        long now = System.nanoTime();
        if (now - player.chatWindowNanos > CHAT_WINDOW_NANOS) {
            player.chatWindowNanos = now;
            player.chatCount = 0;
        }
        if (++player.chatCount > CHAT_MAX) return;
        String text = msg.text.replaceAll("\\p{Cntrl}", " ").trim();
        if (text.isEmpty()) return;
        msg.text = text.length() > CHAT_LENGTH ? text.substring(0, CHAT_LENGTH) : text;
        msg.playerId = player.info.id;
        server.sendToAllTCP(msg);
    }

    /** Entrada no meio da partida: carrega o mapa e recebe o estado dela. */
    private void joinMatch(Connection connection, ServerPlayer player) {
        if (state != Network.STATE_PLAYING || player.inMatch) return;
        player.inMatch = true;
        player.lateJoin = true;
        player.info.kills = player.info.deaths = player.info.headshots = 0;
        player.info.ready = false;
        player.rewards.reset();
        player.rewards.training = training;
        player.stars = 0;
        player.watch = new CheatWatch();
        if (Network.ffa(mode)) player.info.team = 0;
        startLoading(player);
        Network.MatchStart start = new Network.MatchStart();
        start.map = map;
        start.mode = mode;
        start.scoreLimit = scoreLimit;
        start.autoAim = autoAim;
        start.timeLimit = timeLimit;
        start.timeLeft = timeLeft;
        start.players = infos();
        connection.sendTCP(start);
        connection.sendTCP(score(0));
        server.sendToAllExceptTCP(connection.getID(), player.info);
        if (Network.rounds(mode)) connection.sendTCP(bomb);
        for (Drop drop : drops.values()) connection.sendTCP(drop.msg);
        for (IntMap.Entry<float[]> star : stars) connection.sendTCP(starMsg(star.key, star.value));
    }

    /** Um tick do servidor (TICK_RATE por segundo). */
    private void update(float dt) {
        tick++;
        if (state == Network.STATE_LOBBY && clanWar != null) updateWarLobby(dt);
        if (state == Network.STATE_PLAYING) updateMatch(dt);
        if (state == Network.STATE_ENDED && (endTimer -= dt) <= 0f) backToLobby();
        kickUnverified(dt);
        if ((pingTimer -= dt) <= 0f) {
            pingTimer = PING_EVERY;
            sendPings();
        }
    }

    private void updateMatch(float dt) {
        matchTime += dt;
        sinceProgress += dt;
        if (!Network.rounds(mode)) {
            timeLeft -= dt;
            if (timeLeft <= 0f) {
                endMatch(mode == Network.MODE_TEAM_DEATHMATCH ? (score1 > score2 ? 1 : score2 > score1 ? 2 : Network.WINNER_DRAW)
                        : bestPlayerWinner());
                return;
            }
        } else if (mode == Network.MODE_BOMB && matchTime >= BOMB_MAX_MATCH_SECONDS) {
            endMatch(score1 > score2 ? 1 : score2 > score1 ? 2 : Network.WINNER_DRAW);
            return;
        }
        if (clanWar != null && updateWarForfeit(dt)) return;
        for (ServerPlayer p : players.values().toArray()) {
            if (state != Network.STATE_PLAYING) return;
            if (!p.inMatch) continue;
            if (p.loading) {
                if ((p.loadWait += dt) > LOAD_TIMEOUT && p.connection != null) {
                    p.loadWait = Float.NEGATIVE_INFINITY;
                    log(p.info.name + " nao carregou o mapa a tempo");
                    disconnect(p, Language.localize("O mapa demorou demais para carregar.",
                            "The map took too long to load."));
                }
                continue;
            }
            if (!p.state.alive) {
                // Nas rodadas, os mortos esperam a proxima rodada.
                if (!Network.rounds(mode) && (p.respawnTimer -= dt) <= 0f) spawn(p);
                continue;
            }
            if (p.spawnProtection > 0f && (p.spawnProtection -= dt) <= 0f) p.state.shielded = false;
            updateRegen(p, dt);
            updateBackRegen(p, dt);
            pendingHits(p);
            if (state != Network.STATE_PLAYING) return;
            watchAutoAim(p, dt);
            for (int i = p.grenadesInAir.size - 1; i >= 0; i--)
                if (matchTime - p.grenadesInAir.get(i).time > AIR_GRENADE_SECONDS) p.grenadesInAir.removeIndex(i);
            if (p.info.bot) {
                if (p.brain != null && botWorld != null) {
                    p.brain.update(dt, senses, new IntMap.Values<>(players), botWorld, botsMove);
                    botWeapon(p, dt);
                } else if (botsMove) {
                    updateBot(p, dt);
                }
                p.trail.record(matchTime, p.state);
            } else if (!p.tcpFallback && (p.updateSilence += dt) > UDP_SILENCE) {
                // Sem pacotes UDP: o resto da sessao vai por TCP.
                p.tcpFallback = true;
                p.connection.sendTCP(new Network.NetFallback());
                log(p.info.name + ": sem UDP, passando a TCP");
            }
        }
        if (state != Network.STATE_PLAYING) return;
        sendSnapshots();
        if (Network.rounds(mode)) updateBomb(dt);
        if (state != Network.STATE_PLAYING) return;
        updateDrops(dt);
        if ((cheatCheckTimer -= dt) <= 0f) {
            cheatCheckTimer = CHEAT_CHECK_EVERY;
            liveCheatCheck();
        }
        if (sinceProgress >= PROGRESS_EVERY || progressDirty && sinceProgress >= PROGRESS_AFTER_KILL) reportProgress();
        if ((scoreSyncTimer -= dt) <= 0f) sendScore();
    }

    /** Cada jogador recebe o proprio estado e o de quem ele ve, ouve ou viu ha pouco. */
    private void sendSnapshots() {
        Array<ServerPlayer> inMatch = new Array<>();
        for (ServerPlayer p : players.values()) if (p.inMatch && !p.loading) inMatch.add(p);
        Array<Network.PlayerState> seen = new Array<>();
        for (ServerPlayer receiver : inMatch) {
            if (receiver.connection == null) continue;
            seen.clear();
            int checks = 0;
            for (int k = 0; k < inMatch.size; k++) {
                // Comeca num ponto diferente a cada tick, para as visadas limitadas chegarem a todos.
                ServerPlayer p = inMatch.get((k + tick) % inMatch.size);
                boolean visible = p == receiver || revealAll || !p.state.alive
                        || Network.teams(mode) && p.info.team == receiver.info.team
                        || matchTime - p.lastShotTime < SHOT_REVEAL
                        || p.state.moving && Vector3.dst(p.state.x, p.state.y, p.state.z,
                        receiver.state.x, receiver.state.y, receiver.state.z) < HEAR_RANGE
                        || receiver.visibleUntil.get(p.info.id, -1f) > matchTime;
                if (!visible && checks < MAX_SIGHT_CHECKS) {
                    checks++;
                    if (lineOfSight(receiver, p)) {
                        receiver.visibleUntil.put(p.info.id, matchTime + SEEN_GRACE);
                        visible = true;
                    }
                }
                if (visible) seen.add(p.state);
            }
            Network.Snapshot snapshot = new Network.Snapshot();
            snapshot.tick = tick;
            snapshot.players = seen.toArray(Network.PlayerState.class);
            sendFast(receiver, snapshot);
        }
    }

    private void sendPings() {
        Array<ServerPlayer> humans = new Array<>();
        for (ServerPlayer p : players.values()) if (p.connection != null) humans.add(p);
        if (humans.isEmpty()) return;
        Network.PingUpdate update = new Network.PingUpdate();
        update.ids = new int[humans.size];
        update.pings = new int[humans.size];
        for (int i = 0; i < humans.size; i++) {
            ServerPlayer p = humans.get(i);
            p.connection.updateReturnTripTime();
            p.info.ping = Math.max(0, p.connection.getReturnTripTime());
            update.ids[i] = p.info.id;
            update.pings[i] = p.info.ping;
        }
        server.sendToAllTCP(update);
    }

    /** Manda por UDP, ou por TCP a quem caiu para TCP (se a fila dele nao estiver cheia). */
    private void sendFast(ServerPlayer p, Object message) {
        if (p.connection == null) return;
        if (!p.tcpFallback) p.connection.sendUDP(message);
        else if (p.connection.getTcpWriteBufferSize() < TCP_FALLBACK_BACKLOG) p.connection.sendTCP(message);
    }

    private void sendToAllFast(Object message) {
        sendToAllFast(message, -1);
    }

    private void sendToAllFast(Object message, int exceptId) {
        for (ServerPlayer p : new IntMap.Values<>(players)) if (p.info.id != exceptId) sendFast(p, message);
    }

    private static void log(String text) {
        System.out.println("[Servidor] " + text);
    }

    /** Nome sem caracteres de controle, aparado e curto; vazio vira "Jogador". */
    private static String sanitize(String name) {
        String clean = name == null ? "" : name.replaceAll("\\p{Cntrl}", "").trim();
        if (clean.length() > NAME_LENGTH) clean = clean.substring(0, NAME_LENGTH).trim();
        return clean.isEmpty() ? "Jogador" : clean;
    }

    /** O nome, com um numero no fim se outro jogador ja o usa. */
    private String uniqueName(String name, ServerPlayer self) {
        String candidate = name;
        for (int n = 2; ; n++) {
            boolean taken = false;
            for (ServerPlayer other : new IntMap.Values<>(players)) {
                if (other != self && other.info.name != null && other.info.name.equalsIgnoreCase(candidate)) {
                    taken = true;
                    break;
                }
            }
            if (!taken) return candidate;
            candidate = name + " " + n;
        }
    }

    private static float maxSpeed(ServerPlayer player) {
        return maxSpeed(player, false);
    }

    /** Velocidade horizontal maxima aceita, com o bonus das botas e da mochila. */
    private static float maxSpeed(ServerPlayer player, boolean sprinting) {
        float speed = MAX_SPEED * (1f + player.speedBonus) * SPEED_TOLERANCE;
        return sprinting ? speed * 1.25f : speed;
    }

    /** Bonus de velocidade das botas que a conta tem (o maior). */
    private static float bootsSpeed(Set<String> ownedGear) {
        if (ownedGear == null) return 0f;
        float best = 0f;
        for (String id : ownedGear) {
            GearItem item = GearItem.find(id);
            if (item != null && "Boots".equals(item.type)) best = Math.max(best, item.stat("Speed"));
        }
        return best;
    }

    /** Distancia dos olhos do atirador ate a caixa do alvo. */
    private static float nearestDistance(ServerPlayer shooter, ServerPlayer target) {
        float d = Vector3.dst(shooter.state.x, shooter.state.y + eyeHeight(shooter.state), shooter.state.z,
                target.state.x, target.state.y + playerHeight(target.state) * 0.5f, target.state.z);
        return Math.max(0f, d - BOX_HALF_DIAGONAL);
    }

    /** A explosao alcanca o alvo sem parede no meio. */
    private boolean blastReaches(Network.GrenadeExplode blast, ServerPlayer target) {
        return lineOfSight(blast.x, blast.y + 0.2f, blast.z, target.state.x, target.state.y, target.state.z,
                playerHeight(target.state));
    }

    /** O acerto na cabeca (ou no corpo) cabe em alguma mira recente contra alguma posicao recente do alvo. */
    private boolean aimHits(ServerPlayer shooter, ServerPlayer target, Weapon w, float distance, boolean head) {
        return aimCheck(shooter, target, w, distance, head, false) == AIM_OK;
    }

    /**
     * Compensacao de atraso: testa as miras do atirador dos ultimos AIM_HISTORY segundos contra as
     * posicoes do alvo dos ultimos TARGET_HISTORY segundos, com caixas folgadas pelo cone da arma.
     * AIM_OK se alguma acerta (com a parede livre quando walls), AIM_BLOCKED se so acertam atraves
     * de parede, AIM_MISS se nenhuma acerta ainda.
     */
    private int aimCheck(ServerPlayer shooter, ServerPlayer target, Weapon w, float distance,
                         boolean head, boolean walls) {
        float cone = w.maxSpread * w.spreadScale / 100f * SPREAD_SLACK;
        float widen = (head ? HEAD_SLACK : BODY_SLACK) + distance * (float) Math.tan(cone * MathUtils.degRad);
        Trail a = shooter.trail, b = target.trail;
        Vector3 eye = new Vector3(), dir = new Vector3(), hit = new Vector3();
        Ray ray = new Ray();
        BoundingBox box = new BoundingBox();
        boolean blocked = false;
        for (int i = -1; i < a.count(); i++) {
            int ia = i < 0 ? -1 : a.index(i);
            if (ia >= 0 && matchTime - a.time[ia] > AIM_HISTORY) break;
            float yaw = ia < 0 ? shooter.state.yaw : a.yaw[ia], pitch = ia < 0 ? shooter.state.pitch : a.pitch[ia];
            boolean crouch = ia < 0 ? shooter.state.crouch : a.crouch[ia];
            eye.set(ia < 0 ? shooter.state.x : a.x[ia], (ia < 0 ? shooter.state.y : a.y[ia]) + (crouch ? 1.0f : 1.7f),
                    ia < 0 ? shooter.state.z : a.z[ia]);
            dir.set(-MathUtils.sinDeg(yaw) * MathUtils.cosDeg(pitch), MathUtils.sinDeg(pitch),
                    -MathUtils.cosDeg(yaw) * MathUtils.cosDeg(pitch)).nor();
            ray.set(eye, dir);
            for (int j = -1; j < b.count(); j++) {
                int ib = j < 0 ? -1 : b.index(j);
                if (ib >= 0 && matchTime - b.time[ib] > TARGET_HISTORY) break;
                float x = ib < 0 ? target.state.x : b.x[ib], y = ib < 0 ? target.state.y : b.y[ib];
                float z = ib < 0 ? target.state.z : b.z[ib];
                float top = y + ((ib < 0 ? target.state.crouch : b.crouch[ib]) ? 1.25f : 1.8f);
                float half = (head ? 0.2f : 0.35f) + widen;
                box.set(hit.set(x - half, (head ? top - 0.3f : y) - widen, z - half),
                        new Vector3(x + half, top + widen, z + half));
                if (!Intersector.intersectRayBounds(ray, box, hit)) continue;
                float d = hit.dst(eye);
                if (!walls || shotMesh == null || shotMesh.raycast(eye.x, eye.y, eye.z, dir.x, dir.y, dir.z, d) >= d - 0.3f)
                    return AIM_OK;
                blocked = true;
            }
        }
        return blocked ? AIM_BLOCKED : AIM_MISS;
    }
}

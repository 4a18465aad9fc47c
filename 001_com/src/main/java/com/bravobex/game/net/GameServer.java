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

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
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
import com.bravobex.game.data.GearItem;
import com.bravobex.game.data.MapData;
import com.bravobex.game.data.Rewards;
import com.bravobex.game.data.Weapon;
import com.bravobex.game.weapon.Gun;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashSet;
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
        Gun gun;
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
    private volatile int state = 0;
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
    public float starChance = 0.5f;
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
                                    humanCount(), maxPlayers, tcpPort, state, allowedClients,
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
        // Treino em andamento: relata antes de fechar.
        if (training && state == 1) reportTraining(true);
        try {
            Network.RoomClosed roomClosed = new Network.RoomClosed();
            // Tells clients whether a match was running when the room closed.
            roomClosed.playing = state == 1;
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
            if (owner == null || mode != 2 || state != 1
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
            if (state == 0) startMatch();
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

}

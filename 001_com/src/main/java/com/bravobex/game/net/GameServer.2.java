package com.bravobex.game.net;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.IntSet;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Server;
import com.bravobex.game.ai.BotSenses;
import com.bravobex.game.ai.BotWorld;
import com.bravobex.game.ai.CollisionMesh;
import com.bravobex.game.data.CharacterDef;
import com.bravobex.game.data.GearItem;
import com.bravobex.game.data.MapData;
import com.bravobex.game.data.MapInfo;
import com.bravobex.game.ui.Language;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Servidor de uma sala: lobby, equipes, placar, partida e bots.
 * Protocolo pelo TCP.
 */
public class GameServer {

    private CollisionMesh shotMesh;
    /** Validacao de movimento; null = sem conferencia. */
    private MoveCheck moveCheck;

    private final Server server = new Server(65536, 16384, new NetGuard.Serialization());
    private final IntMap<ServerPlayer> players = new IntMap<>();
    private MapData level;

    /** Mapa/modo da sala (dono escolhe no lobby). */
    public volatile String map;
    public volatile int mode;
    /** Limite de pontos da partida. */
    public int scoreLimit;
    /** Auto-aim da sala, decidido pelo dono. */
    public volatile boolean autoAim = true;
    /** Clientes aceitos na sala (ver {@link AccountNetwork#roomAllows}). */
    public int allowedClients = -1;
    /** Limite de tempo da partida (segundos). */
    public int timeLimit = 600;

    /** Configuracao da sala. */
    public String roomName = "Gang War Mafia";
    public String password = "";
    public int maxPlayers = 10;
    public int bots;
    public int botLevel = -1;
    public boolean training;
    /** Sala no servidor de contas. */
    public volatile int accountRoomId;
    public boolean trustClients;
    /** Guerra de clas desta sala, ou null. */
    public volatile ClanWarSetup clanWar;

    /** Nomes das equipes enviados aos clientes quando nao ha guerra de clas. */
    public static String[] debugTeamNames;
    /** Chamado quando a guerra de clas e cancelada. */
    public volatile Runnable onClanWarCancel;
    /** A ultima partida acabou por W.O. */
    public volatile boolean lastForfeit;
    private float warWait;
    private float warCountdown = -1f;
    private float warEmpty1, warEmpty2;
    private boolean warCancelled, warPlayed;
    /** Chamado ao iniciar uma partida de treino com bots. */
    public volatile Runnable onTrainingStart;

    private volatile int state = 0;
    private int ownerId = -1;
    private final Set<String> bannedNames = new HashSet<>();
    private final Set<String> bannedAddresses = new HashSet<>();
    /** Senhas erradas por endereco: {quantidade, hora da primeira}. */
    private final Map<String, long[]> passwordFails = new ConcurrentHashMap<>();
    private int kickedId = -1;
    private int score1, score2;
    /** Quem saiu durante a partida. */
    private final Array<AccountNetwork.MatchEntry> leavers = new Array<>();
    private float matchTime, timeLeft, sinceProgress;
    private boolean progressDirty;
    private final IntMap<float[]> stars = new IntMap<>();
    private final IntMap<Drop> drops = new IntMap<>();

    /** IA dos bots; so existe com partida rodando. */
    private BotWorld botWorld;
    private BotSenses senses;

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
                && state == 0) {
            Network.LobbySettings settings = (Network.LobbySettings)message;
            if (MapData.isValid(settings.map)) map = settings.map;
            if (settings.scoreLimit > 0) {
                scoreLimit = MathUtils.clamp(settings.scoreLimit, 1, 500);
            }
            if (settings.timeLimit > 0) {
                timeLimit = MathUtils.clamp(settings.timeLimit, 60, 3600);
            }
            int picked = settings.mode == 2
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
                && state == 0) {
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
        GearItem regen = GearItem.find(player.wantBack);
        if (regen != null && (!"BackBag".equals(regen.type)
                || player.ownedGear != null && !containsIgnoreCase(player.ownedGear, regen.id))) {
            regen = null;
        }
        player.back = regen;
        String oldBack = regen == null ? null : regen.id;
        boolean backChanged = oldBack == null ? player.info.back != null : !oldBack.equals(player.info.back);
        player.info.back = oldBack;

        GearItem.Stats back2 = player.gearCap;
        GearItem.Stats ceiling = gearCeiling();
        int capArmor = ceiling == null ? 75 : ceiling.armor;
        int capHead = ceiling == null ? 25 : ceiling.headArmor;
        float capRatio = ceiling == null ? 0.1f : ceiling.armorRatio;
        float capHeadRatio = ceiling == null ? 0.1f : ceiling.headArmorRatio;
        float capFall = ceiling == null ? 0.3f : ceiling.fallReduction;
        player.maxArmor = MathUtils.clamp(player.wantArmor, 0,
                back2 == null ? capArmor : Math.min(capArmor, back2.armor));
        player.maxHeadArmor = MathUtils.clamp(player.wantHeadArmor, 0,
                back2 == null ? capHead : Math.min(capHead, back2.headArmor));
        player.armorRatio = MathUtils.clamp(player.wantArmorRatio, 0f,
                back2 == null ? capRatio : Math.min(capRatio, back2.armorRatio));
        player.headArmorRatio = MathUtils.clamp(player.wantHeadArmorRatio, 0f,
                back2 == null ? capHeadRatio : Math.min(capHeadRatio, back2.headArmorRatio));
        player.fallReduction = MathUtils.clamp(player.wantFall, 0f,
                back2 == null ? capFall : Math.min(capFall, back2.fallReduction));
        // Mochila entra no teto de blindagem.
        if (regen != null) {
            player.maxArmor += Math.round(regen.stat("Armor"));
        }
        player.speedBonus = bootsSpeed(player.ownedGear) + (regen == null ? 0f : regen.stat("Speed"));
        player.armor = Math.min(player.armor, player.maxArmor);
        player.headArmor = Math.min(player.headArmor, player.maxHeadArmor);
        return backChanged;
    }

    /** Teto de equipamento a partir de todos os itens que nao sao mochila. */
    private static GearItem.Stats gearCeiling() {
        List<String> ids = new ArrayList<>();
        for (GearItem item : GearItem.all()) if (!"BackBag".equals(item.type)) ids.add(item.id);
        if (ids.isEmpty()) return null;
        GearItem.Stats out = GearItem.Stats.combine(ids);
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
            return 100 + (player.back == null ? 0 : Math.round(player.back.stat("HPBonus")));
        }
        return maxHealth(player.info.character, player.back);
    }

    public static int maxHealth(int characterIndex, GearItem regen) {
        CharacterDef character = CharacterDef.find(characterIndex);
        int base = character != null && character.health > 0
                ? MathUtils.clamp(character.health, 1, 200) : 100;
        return base + (regen == null ? 0 : Math.round(regen.stat("HPBonus")));
    }

    /** Regeneracao da mochila: acumula fracao ate juntar pontos de vida, sem passar do teto. */
    private void updateBackRegen(ServerPlayer player, float dt) {
        float speedBonus = player.back == null ? 0f : player.back.stat("HPRegen");
        if (speedBonus <= 0f || !player.state.alive || player.state.health >= maxHealth(player)) {
            player.backRegenFraction = 0f;
            return;
        }
        player.backRegenFraction += speedBonus * dt;
        int started = (int)player.backRegenFraction;
        if (started <= 0) return;   // ainda nao juntou 1 ponto de vida
        player.backRegenFraction -= started;
        player.state.health = Math.min(maxHealth(player), player.state.health + started);
    }

    /** Rejeita quem for de versao ou de cliente diferente, banido, com sala cheia ou senha errada. */
    private void join(Connection connection, Network.JoinRequest join) {
        Network.JoinResponse response = new Network.JoinResponse();
        if (join.protocol != 36) {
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
        if (record != null && now - record[1] > 600000L) {
            passwordFails.remove(address);
            record = null;
        }
        if (!password.isEmpty() && record != null && record[0] >= 10L) {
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
            player.gearCap = new GearItem.Stats();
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
        response.state = state == 1 ? 1 : 0;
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
        if (state != 1) sendLobby();
    }

    private void removePlayer(int id) {
        ServerPlayer player = players.remove(id);
        if (player == null) return;
        if (state == 1 && !player.info.bot && player.inMatch) {
            leavers.add(withWatch(entry(player, true), player));
        }
        if (state == 1 && mode == 2) bombHolderGone(player);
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
            if (state != 0) state = 0;
        }
        if (state != 1) sendLobby();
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
        if (mode == 2 && level.spawns.isEmpty()) setMode(0);
        if (mode != 2) {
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
        state = 1;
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
}

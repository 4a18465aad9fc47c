/*
 * Runs the authoritative side of a networked match on top of a KryoNet server. Account-server
 * replies are queued in inbox and applied one at a time. A confirmed member gets a nick, team,
 * weapons, gear, characters and a health kit; each kit request is either started or refused.
 * Movement packets pass a horizontal and vertical budget, a client clock kept near server time,
 * wall and flight checks and fall damage before the stored position changes. Aim-cone and
 * line-of-sight helpers test shots against the collision mesh. All of this shares the players map,
 * the match state and matchTime.
 */
package com.bravobex.game.net;

import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.IntSet;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Server;
import com.bravobex.game.world.CollisionMesh;
import com.bravobex.game.data.GearItem;
import com.bravobex.game.data.MapData;
import com.bravobex.game.data.Weapon;
import com.bravobex.game.entity.PlayerEntity;
import com.bravobex.game.ui.Language;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

public class GameServer {

    /**
     * In the code here it is only read by newToken, which draws per-player secrets from it.
     */
    private final SecureRandom random = new SecureRandom();

    /**
     * KryoNet server with a 65536-byte write buffer and a 16384-byte object buffer, serialized
     * through NetGuard.Serialization.
     */
    private final Server server = new Server(65536, 16384, new NetGuard.Serialization());
    /**
     * Thread-safe queue of tasks. accountMessage puts account replies here, so handleAccount runs
     * wherever the queue is drained and not on the caller's thread.
     */
    private final ConcurrentLinkedQueue<Runnable> inbox = new ConcurrentLinkedQueue<>();
    /**
     * Connected players and bots keyed by player id. Account replies find their player by the id
     * they carry.
     */
    private final IntMap<ServerPlayer> players = new IntMap<>();
    /**
     * When null, lineOfSight treats every target as visible.
     */
    private CollisionMesh shotMesh;
    public boolean botsNearOwner;
    /**
     * A value above 0 links the room to an account server. Replies carrying any other room id are
     * ignored.
     */
    public volatile int accountRoomId;
    private MapData level;
    /**
     * A value of 1 marks a running match: kits and fall damage need it, and any other value makes
     * handleAccount resend the lobby.
     */
    private volatile int state = 0;

    /**
     * When true, acceptMove only rejects non-finite coordinates and skips every budget, clock,
     * wall and flight check.
     */
    public boolean trustClients;
    /**
     * When null, acceptMove skips the wall and flight checks and keeps only the speed and climb
     * budgets.
     */
    private MoveCheck moveCheck;
    /**
     * Holds names trimmed and lowercased with Locale.ROOT, as added by kickByOwner.
     */
    private final Set<String> bannedNames = new HashSet<>();
    /**
     * Holds host-address strings from addressOf. Loopback addresses are never added.
     */
    private final Set<String> bannedAddresses = new HashSet<>();
    /**
     * Id of the last player kicked by the owner, or -1 if none has been.
     */
    private int kickedId = -1;
    private float matchTime;

    /**
     * Scratch objects reused by rayHitPlayer. Calls to it must not overlap, because they share
     * these three objects.
     */
    private final Vector3 hitPoint = new Vector3();
    private final BoundingBox hitBox = new BoundingBox();
    private final Ray hitRay = new Ray();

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
        player.state.yaw = MathUtils.atan2(-direction.x, -direction.z) * 57.295776f;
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

    /**
     * When set, each confirmed nick must belong to a side of the war or the player is
     * disconnected.
     */
    public volatile ClanWarSetup clanWar;

    /**
     * Read by checksAccounts. A null value or a false answer turns account checks off.
     */
    public volatile BooleanSupplier accountsOnline;

    /**
     * Called once for every MemberKit reply, with true when the kit was started and false when it
     * was refused.
     */
    public volatile BiConsumer<AccountNetwork.MemberKit, Boolean> onKitDecided;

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
            player.gearCap = GearItem.Loadout.cap(Arrays.asList(member.gear == null ? new String[0] : member.gear));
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
            if (state != 1) {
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
        if (state != 1) return "fora da partida";
        if (!player.state.alive) return "morto";
        if (player.kitUsed) return "ja usou um nesta vida";
        if (player.state.regen) return "outro kit curando";
        // The "nearly full" cutoff is 10 below the maximum. With a max of 100, health 90 is
        // refused and 89 is accepted.
        if (player.state.health >= maxHealth(player) - 10) {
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
            if (player.unverifiedTime < 20f) continue;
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
                credit = 6.5f;
                climb = player.riseBudget;
            } else {
                time = clientClock(player, clientTime, now);
                dt = Math.max(0f, time - player.clientTime);
                // Unused allowance carries over but is capped at 0.7. If maxSpeed gives 5, dt is
                // 0.05 and 0.1 is left over, then credit is min(0.7, 0.35) = 0.35.
                credit = Math.min(0.7f, player.moveBudget + maxSpeed(player, sprinting) * dt);
                // Climb grows by 6 per second of client time, counting at most 1 second, and is
                // capped at 3.4.
                climb = Math.min(3.4f, player.riseBudget + 6.0f * Math.min(1f, dt));
            }
            float tol = 0.05f; // arredondamento da posicao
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
                player.clockWarmupUntil = matchTime + 2f;
                player.clockSlack = 0.5f;
                time = clientTime;
                // Setting credit to hdist + 0.7 leaves a moveBudget of exactly 0.7 after the
                // subtraction below.
                credit = hdist + 0.7f;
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
        ServerPlayer itsPlayer = player;
        long now2 = now;
        // moveRejectPackets counts every rejected packet.
        itsPlayer.watch.moveRejectPackets++;
        // Conta no maximo uma rejeicao a cada 1,5 s.
        if (player.lastMoveRejectNanos == 0 || now2 - player.lastMoveRejectNanos > 1_500_000_000L) {
            player.watch.movesRejected++;
            player.lastMoveRejectNanos = now2;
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
        if (seen > player.clockRef + 0.5f) {
            player.clockRef += Math.min(seen - player.clockRef - 0.5f, 0.05f * idle);
        }
        // Example: with clockRef 10 and serverNow 100, the client may claim up to 90.25. A claim
        // of 91 returns 90.25 and counts one clockAhead.
        float candidate = serverNow - player.clockRef + 0.25f;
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
                if (dmg > 0 && state == 1) {
                    applyDamage(player, player, Math.min(dmg, maxHealth(player)), -2, false);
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
        for (float frente : new float[]{ 0f, 0.5f, -0.5f }) {
            for (float altura : heights) {
                float pointX = targetX + sideX * frente;
                float pointY = targetY + altura;
                float pointZ = targetZ + sideZ * frente;
                float dx = pointX - shooterX;
                float dy = pointY - shooterY;
                float dz = pointZ - shooterZ;
                float distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                // A point closer than 0.3 counts as visible at once, which also avoids dividing by
                // a near-zero distance.
                if (distance < 0.3f) return true;
                float clearance = shotMesh.rayDistance(
                        shooterX, shooterY, shooterZ, dx / distance, dy / distance, dz / distance, distance);
                // The point counts as visible when rayDistance, limited to the point's distance,
                // returns at least that distance minus 0.3. The first visible point ends the
                // search.
                if (clearance >= distance - 0.3f) {
                    return true;
                }
            }
        }
        return false;
    }

}

/*
 * Defines the vocabulary that client and server share: ports, the protocol version, the tick rate,
 * integer codes for modes, match states, actions and bomb states, and the message classes sent
 * over KryoNet. Both ends must call register on their endpoint or Kryo before they connect.
 * register records every message type and every array type in one fixed order, then passes the
 * Kryo to NetGuard.protect. The static predicates sort mode codes into groups, so callers can test
 * a group instead of comparing single constants. displayName and cleanClanTag format and filter
 * clan tags. Every message class is a plain holder of public fields, and several fields have
 * non-zero defaults.
 */
package com.bravobex.game.net;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryonet.EndPoint;
import com.bravobex.game.data.Weapon;

/** Constantes e mensagens partilhadas entre cliente e servidor. */
public final class Network {

    /**
     * TCP and UDP use two adjacent fixed ports, and both ends must be built with the same values.
     */
    public static final int TCP_PORT = 27960;
    public static final int UDP_PORT = 27961;
    /**
     * JoinRequest.protocol takes this value when it is constructed, so every join request carries
     * the sender's compiled protocol number.
     */
    public static final int PROTOCOL_VERSION = 36;

    /** Ticks por segundo. */
    public static final int TICK_RATE = 30;

    /**
     * Mode codes run without gaps from 0 to 4, and validMode only checks that range, so a new mode
     * needs the next free number. Team deathmatch, bomb and rounds are team modes; bomb and rounds
     * are the round-based ones; free-for-all and knife are free-for-all; knife alone is
     * melee-only.
     */
    public static final int MODE_TEAM_DEATHMATCH = 0;
    public static final int MODE_FREE_FOR_ALL = 1;
    public static final int MODE_BOMB = 2;        // ataque/defesa
    public static final int MODE_KNIFE = 3;       // só faca, free-for-all
    public static final int MODE_ROUNDS = 4;      // por rondas, 2 equipas

    /** Modos jogados em equipas. */
    public static boolean teams(int mode) { return mode == MODE_TEAM_DEATHMATCH || mode == MODE_BOMB || mode == MODE_ROUNDS; }
    /** Modos jogados por rondas. */
    public static boolean rounds(int mode) { return mode == MODE_BOMB || mode == MODE_ROUNDS; }
    /** Todos por todos, cada um por si. */
    public static boolean ffa(int mode) { return mode == MODE_FREE_FOR_ALL || mode == MODE_KNIFE; }
    /** Só a faca. */
    public static boolean meleeOnly(int mode) { return mode == MODE_KNIFE; }
    /** Modo dentro do intervalo conhecido. */
    public static boolean validMode(int mode) { return mode >= MODE_TEAM_DEATHMATCH && mode <= MODE_ROUNDS; }

    /**
     * Match states use 0 to 2. WINNER_DRAW is 3, which keeps it apart from the team numbers 1 and
     * 2 that MatchEnd.winner also holds.
     */
    public static final int STATE_LOBBY = 0;     // sala de espera
    public static final int STATE_PLAYING = 1;   // partida em curso
    public static final int STATE_ENDED = 2;     // fim
    /** Vencedor: empate. */
    public static final int WINNER_DRAW = 3;
    /** PlayerKilled.weapon: morte por queda. */
    public static final int FALL_WEAPON = -2;
    /** PlayerAction.type. */
    public static final int ACTION_RELOAD = 1;
    /** Ataque corpo a corpo. */
    public static final int ACTION_MELEE = 2;
    /** Ataque corpo a corpo pesado. */
    public static final int ACTION_MELEE_HEAVY = 3;
    // BombState.state.
    /** Bomba com alguém. */
    public static final int BOMB_CARRIED = 0;
    /** Largada no chão. */
    public static final int BOMB_DROPPED = 1;
    /** A plantar. */
    public static final int BOMB_PLANTING = 2;
    /** A desativar. */
    public static final int BOMB_DEFUSING = 3;
    /** Plantada. */
    public static final int BOMB_PLANTED = 4;
    /** Explodiu. */
    public static final int BOMB_EXPLODED = 5;
    /** Desativada. */
    public static final int BOMB_DEFUSED = 6;
    /** Sem bomba. */
    public static final int BOMB_NONE = 7;

    /**
     * The class holds only constants, static helpers and nested types, so it is never
     * instantiated.
     */
    private Network() {
    }

    /** Regista todas as classes trocadas; cliente e servidor devem fazê-lo na mesma ordem. */
    public static void register(EndPoint endPoint) {
        // This overload only delegates, so registering through an endpoint gives the same ids as
        // registering its Kryo directly.
        register(endPoint.getKryo());
    }

    /** Regista as classes no Kryo indicado e aplica a proteção do NetGuard. */
    public static void register(Kryo kryo) {
        // Kryo gives ids in the order of registration. Inserting, removing or reordering a line
        // here changes the ids and breaks contact with a peer that registers in the old order. New
        // types belong at the end, before the protect call.
        kryo.register(int[].class);
        kryo.register(float[].class);
        kryo.register(JoinRequest.class);
        kryo.register(JoinResponse.class);
        kryo.register(PlayerInfo.class);
        // An array type that is used as a field or message needs its own registration next to its
        // element class; int[], float[] and String[] are registered for the same reason.
        kryo.register(PlayerInfo[].class);
        kryo.register(PlayerLeft.class);
        kryo.register(PlayerUpdate.class);
        kryo.register(PlayerState.class);
        kryo.register(PlayerState[].class);
        kryo.register(Snapshot.class);
        kryo.register(ShotFired.class);
        kryo.register(HitClaim.class);
        kryo.register(FallDamage.class);
        kryo.register(PlayerDamaged.class);
        kryo.register(PlayerKilled.class);
        kryo.register(PlayerSpawn.class);
        kryo.register(ScoreUpdate.class);
        kryo.register(ChatMessage.class);
        kryo.register(ChangeWeapon.class);
        kryo.register(SetLevel.class);
        kryo.register(GrenadeThrow.class);
        kryo.register(GrenadeExplode.class);
        kryo.register(LobbyState.class);
        kryo.register(SetReady.class);
        kryo.register(SetTeam.class);
        kryo.register(LobbySettings.class);
        kryo.register(StartMatch.class);
        kryo.register(MatchStart.class);
        kryo.register(MatchEnd.class);
        kryo.register(PlayerReward.class);
        kryo.register(PlayerReward[].class);
        kryo.register(PlayerAction.class);
        kryo.register(PingUpdate.class);
        kryo.register(WeaponDrop.class);
        kryo.register(WeaponDrop[].class);
        kryo.register(WeaponDropRemoved.class);
        kryo.register(PickWeapon.class);
        kryo.register(WeaponPicked.class);
        kryo.register(SelectLoadout.class);
        kryo.register(SetGear.class);
        kryo.register(RoomClosed.class);
        kryo.register(UseHealthKit.class);
        kryo.register(Kicked.class);
        kryo.register(SetPosition.class);
        kryo.register(JoinMatch.class);
        kryo.register(MatchLoaded.class);
        kryo.register(BombState.class);
        kryo.register(BombUse.class);
        kryo.register(StarDrop.class);
        kryo.register(StarPicked.class);
        kryo.register(KickPlayer.class);
        kryo.register(NetFallback.class);
        // String[] is the type of JoinResponse.teamNames.
        kryo.register(String[].class);
        kryo.register(BombDrop.class);
        // This runs last, after every type is registered. Both register overloads end here, so any
        // Kryo set up through this class always passes through NetGuard.protect.
        NetGuard.protect(kryo);
    }

    /** Pedido de entrada na sala. */
    public static class JoinRequest {
        /**
         * This is set from PROTOCOL_VERSION when the object is created, so the sender never has to
         * fill it in.
         */
        public int protocol = PROTOCOL_VERSION;
        public String name;
        public int character;
        public int weapon;
        /**
         * primary starts at -1 and level at 1 unless the sender overrides them; all other numeric
         * fields start at zero.
         */
        public int primary = -1;
        public int level = 1;
        public boolean vip;
        public int vipLevel;
        public int armor;
        /** Armadura da cabeça. */
        public int headArmor;
        public float armorRatio;
        public float headArmorRatio;
        public float fallReduction;
        public int platform;
        /** Sigla curta do clã. */
        public String clan;
        /** Senha da sala; vazia por omissão. */
        public String password = "";

        public String back;
    }

    /**
     * The client stamps each update with its own sequence number and time, and also sends
     * position, view angles, stance and the primary weapon's magazine and reserve counts.
     */
    public static class PlayerUpdate {
        public int seq;       // número de sequência
        public float time;    // instante do cliente
        public float x, y, z;
        public float yaw, pitch;
        public boolean crouch, moving;
        public int primary;
        public int primaryMagazine, primaryReserve;
    }

    /**
     * A shot carries the shooter id, the weapon code and two vectors: the origin (ox, oy, oz) and
     * the direction (dx, dy, dz).
     */
    public static class ShotFired {
        public int playerId;
        public int weapon;   // arma
        // origem e direção do disparo
        public float ox, oy, oz, dx, dy, dz;
    }

    /** Acerto num alvo. */
    public static class HitClaim {
        /**
         * The target is named by player id. A melee claim sets heavy for the heavy variant, which
         * matches ACTION_MELEE_HEAVY.
         */
        public int targetId;
        public int weapon;
        public float distance;  // distância até ao alvo
        public boolean headshot;
        /** Ataque pesado. */
        public boolean heavy;
    }

    /** Dano de queda. */
    public static class FallDamage { public int damage; }

    public static class ChangeWeapon {
        public int playerId;
        public int weapon;
    }

    public static class SetLevel { public int level; }

    public static class SelectLoadout {
        public int primary;
        public int shown;
        /**
         * Builds a loadout from weapon objects and maps a null weapon to id 0, so both fields are
         * always set. For example, of(null, w) with w.id 7 gives primary 0 and shown 7.
         */
        public static SelectLoadout of(Weapon primaryWeapon,
                                       Weapon shownWeapon) {
            SelectLoadout loadout = new SelectLoadout();
            loadout.primary = primaryWeapon == null ? 0 : primaryWeapon.id;
            loadout.shown = shownWeapon == null ? 0 : shownWeapon.id;
            return loadout;
        }
    }

    /**
     * Carries the same gear fields as JoinRequest (armor, head armor, both ratios, fall reduction
     * and back) in a message of its own.
     */
    public static class SetGear {
        public int armor;
        public int headArmor;
        public float armorRatio;
        public float headArmorRatio;
        public float fallReduction;

        public String back;
    }

    /** Usa um kit de vida. */
    public static class UseHealthKit {
        public int heal;
    }

    /** Sala fechada. */
    public static class RoomClosed { public boolean playing; }

    /** Larga a bomba. Sem campos. */
    public static class BombDrop {
    }

    /** Tecla de usar a bomba premida ou solta. */
    public static class BombUse {
        public boolean holding;
    }

    public static class StarDrop {
        public int id;
        public float x, y, z;
    }

    /**
     * playerId defaults to -1 while id defaults to 0, so a message built without a player id holds
     * -1.
     */
    public static class StarPicked { public int id, playerId = -1; }

    /** Resposta ao pedido de entrada. */
    public static class JoinResponse {
        public boolean accepted;
        public String reason;
        public boolean needPassword;
        public int yourId;
        public String map;
        public int mode;
        public int scoreLimit, timeLimit;
        public float timeLeft;
        public int state;
        public String roomName;
        public int maxPlayers;
        public int ownerId;
        /** Ligado por padrão. */
        public boolean autoAim = true;
        /**
         * Holds the room's players at the moment of the reply, in the same PlayerInfo form that
         * LobbyState and MatchStart use.
         */
        public PlayerInfo[] players;
        public int accountRoomId;
        public long token;
        public String[] teamNames;
    }

    /** Reposiciona o jogador. */
    public static class SetPosition { public float x, y, z; }

    /** Jogador expulso. */
    public static class Kicked { public String reason; }

    /** Pede a expulsão de um jogador. */
    public static class KickPlayer { public int id; }

    /** Arma no chão. */
    public static class WeaponDrop {
        /**
         * id is the drop's own id and is separate from weapon, which is the weapon code.
         * WeaponDropRemoved.id, PickWeapon.dropId and WeaponPicked.dropId are drop ids of the same
         * kind.
         */
        public int id, weapon;
        public float x, y, z, yaw;
        public int magazine, reserve;
    }

    /** Uma arma no chão foi removida. */
    public static class WeaponDropRemoved { public int id; }

    /** Pede uma arma do chão. */
    public static class PickWeapon {
        public int dropId;
        public int primary;
        public int magazine, reserve;
    }

    /** Arma apanhada. */
    public static class WeaponPicked {
        public int dropId, weapon;
        public int magazine, reserve;
    }

    /**
     * Empty classes like this one carry meaning only through their registered type.
     */
    public static class JoinMatch { }

    /** Cliente carregou o mapa. */
    public static class MatchLoaded { }

    public static class SetReady { public boolean ready; }

    public static class SetTeam { public int team; }

    /** Definições da sala. */
    public static class LobbySettings {
        public String map;
        public int scoreLimit, timeLimit, mode;
        public boolean autoAim = true;
    }

    /** Pedido para começar a partida. */
    public static class StartMatch { }

    /**
     * This class has no fields, so only its type is sent.
     */
    public static class NetFallback { }

    public static class PlayerAction {
        /**
         * type takes ACTION_RELOAD, ACTION_MELEE or ACTION_MELEE_HEAVY.
         */
        public int playerId, type, combo;
    }

    public static class PlayerDamaged {
        public int targetId, attackerId, health, armor, headArmor;
    }

    public static class PlayerKilled {
        /**
         * weapon holds a weapon code, or FALL_WEAPON (-2) when the victim died from a fall.
         */
        public int victimId, killerId, weapon;
        public boolean headshot, revenge;
        public int[] assists;
        public int killerHealth, killerArmor, killerMaxArmor;
    }

    public static class PlayerSpawn {
        public int id;
        public int tick;
        public float x, y, z;
        public float yaw;
        public int health;
        public int armor;
        public int headArmor;
        public int keptWeapon;
    }

    /** Um jogador no placar/lobby. */
    public static class PlayerInfo {
        public int id;
        public String name;
        public int team;
        public int character;
        public int weapon;
        public int kills, deaths, headshots;
        public boolean ready;
        public boolean bot;
        public int ping; // ms
        public int level = 1;
        public boolean vip;
        public int vipLevel;
        /**
         * platform defaults to -1 here, but JoinRequest.platform starts at 0; level defaults to 1
         * in both.
         */
        public int platform = -1;
        /** Sigla curta do clã; o nome do jogador continua a ser exibido. */
        public String clan;

        public String back;
    }

    /** Nome do jogador com a sigla do clã à frente, se houver. */
    public static String displayName(PlayerInfo player) {
        // A null player gives "?" instead of throwing, so callers can pass a lookup result that
        // found nothing.
        if (player == null) return "?";
        // A null or empty clan shows the bare name. Otherwise clan "ABC" and name "Player1" give
        // "[ABC] Player1".
        return player.clan == null || player.clan.isEmpty()
                ? player.name : "[" + player.clan + "] " + player.name;
    }

    /** Mantém apenas siglas de 2 a 5 maiúsculas ou dígitos; caso contrário devolve vazio. */
    public static String cleanClanTag(String value) {
        // matches requires the whole string to fit. "ab" (lowercase) and "ABCDEF" (six characters)
        // become empty, "A1B2" is kept, and null also gives empty.
        return value != null && value.matches("[A-Z0-9]{2,5}") ? value : "";
    }

    public static class PlayerLeft {
        public int id;
        public boolean kicked;
    }

    /** Estado do lobby. */
    public static class LobbyState {
        /**
         * state takes STATE_LOBBY, STATE_PLAYING or STATE_ENDED.
         */
        public int state;
        public String roomName;
        public String map;
        public int mode, scoreLimit, timeLimit, maxPlayers;
        /** Ligado por padrão. */
        public boolean autoAim = true;
        public int ownerId;
        public PlayerInfo[] players;
    }

    /** Início de partida. */
    public static class MatchStart {
        public String map;
        public int mode, scoreLimit, timeLimit;
        /** Ligado por padrão. */
        public boolean autoAim = true;
        public float timeLeft;
        public PlayerInfo[] players;
    }

    /** Estado da bomba. */
    public static class BombState {
        /**
         * state takes one of the codes BOMB_CARRIED through BOMB_NONE.
         */
        public int state;
        /** -1 = ninguém. */
        public int carrierId = -1;
        /** -1 = ninguém. */
        public int actorId = -1;
        public float x, y, z;
        public float progress;       // progresso da ação em curso
        public float timeLeft;
        /** Rondas. */
        public int round;
        public int roundWinner;
        public float roundLeft;
    }

    /** Estado de todos os jogadores num tick. */
    public static class Snapshot {
        public int tick;
        public PlayerState[] players;
    }

    /** Estado de um jogador. */
    public static class PlayerState {
        public int id;
        public float x, y, z;
        public float yaw, pitch;
        public boolean crouch, moving, alive;
        public int health;   // vida
        public int armor;
        public int headArmor;
        public boolean regen;
        public boolean shielded;
    }

    public static class ScoreUpdate {
        public int team1;
        public int team2;
        public int winner;
        public float timeLeft;
    }

    public static class ChatMessage {
        public int playerId;
        public String text;
    }

    public static class GrenadeThrow {
        public int playerId;
        public float x, y, z;
        public float dx, dy, dz;
    }

    public static class GrenadeExplode {
        public int playerId;
        public float x, y, z;
    }

    /**
     * ids and pings are two separate arrays sent side by side in one message.
     */
    public static class PingUpdate { public int[] ids; public int[] pings; }

    public static class MatchEnd {
        public int winner;        // 1, 2, ou WINNER_DRAW
        public int team1, team2;
        public float duration;
        public PlayerInfo[] players;
        public PlayerReward[] rewards;
    }

    public static class PlayerReward {
        /**
         * count, xp, coin and cash are separate int arrays for each player's reward.
         */
        public int playerId;
        public int result;
        public int[] count;
        public int[] xp;
        public int[] coin;
        public int[] cash;
    }

}

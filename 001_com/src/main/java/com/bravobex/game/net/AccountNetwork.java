/*
 * Messages between the game and the account server: what a room host receives about its members
 * and kits, and what it reports at the end of a match or a training.
 */
package com.bravobex.game.net;

/** Mensagens do servidor de contas. */
public final class AccountNetwork {
    /** Categorias das mortes por arma; o indice e o de MatchEntry.weaponKills. */
    public static final String[] WEAPON_KILL_CATEGORIES = {
            "Melee", "Grenade", "Pistol", "Rifle", "SMG", "Shotgun", "Sniper", "MG"};

    private AccountNetwork() {
    }

    /** Sala que aceita este cliente: -1 todos, 0 so PC, 1 so celular. */
    public static boolean roomAllows(int allowedClients, int platform) {
        return allowedClients < 0 || allowedClients == platform;
    }

    /** Conta confirmada de um jogador da sala (conta -> dono da sala). */
    public static class RoomMember {
        public int roomId, playerId;
        public long token;
        public String nick;
        public boolean vip;
        public int vipLevel;
        public String clan;
        public int level;
        public String[] weapons;
        public int[] weaponLevels;
        public String[] gear;
        public int[] characters;
        public int character;
    }

    /** Kit de vida pago por um jogador da sala (conta -> dono da sala). */
    public static class MemberKit {
        public int roomId, playerId;
        public long token;
        public int heal;
    }

    /** Resultado (parcial ou final) de uma partida (dono da sala -> conta). */
    public static class MatchResult {
        public int roomId;
        public int duration;
        public boolean progress;
        public MatchEntry[] entries;
    }

    public static class MatchEntry {
        public String nick;
        public boolean bot, left;
        public int kills, playerKills, deaths, headshots;
        public int[] weaponKills;
        public int playerHeadshots, dominating;
        public int result, xp, coins, bombActions;
        public String back;
        public int stars, character;
        public int suspicion;
        public String cheatNotes, cheatCounters, killLog;
        public boolean mvp;
    }

    /** Caixas de recompensa ganhas na partida, por nick (conta -> jogadores). */
    public static class MatchBoxes {
        public String[] nicks;
        public int[] boxes;
    }

    /** Resultado de um treino contra bots. */
    public static class TrainingResult {
        public int duration, kills, deaths, headshots, result, xp, coins, bots, botLevel, stars;
        public boolean quit;
    }

    // --- Game client <-> account server: friends, clans, profiles ---

    /** Country code for the account: the two letters, upper case ("" when unknown). */
    public static String country(String code) {
        return code == null ? "" : code.trim().toUpperCase(java.util.Locale.ROOT);
    }

    /** Pedido de amizade. */
    public static class AddFriend {
        public String nick;
    }

    /** Resposta a um pedido de amizade. */
    public static class AnswerFriend {
        public int id;
        public boolean accept;
    }

    public static class RemoveFriend {
        public int id;
    }

    /** Acao de cla: 0 pedir entrada, 4 convidar. */
    public static class ClanAction {
        public int action;
        public String nick;
        public int clanId;
    }

    public static class GetProfile {
        public String nick;
    }

    public static class ReportPlayer {
        public int id;
        public String nick;
    }

    public static class InviteFriend {
        public int friendId;
    }

    /** Amigo: state 0 amigos, 1 pedido recebido, 2 pedido enviado. */
    public static class Friend {
        public int id;
        public String nick;
        public int xp, state;
        public boolean online, vip, playing;
        public int vipLevel;
    }

    /** Perfil publico de um jogador. */
    public static class PlayerProfile {
        public boolean ok;
        public int id;
        public String nick;
        public int xp, kills, deaths, headshots, matches, wins, losses, quits, mvp, ranking;
        public boolean vip, online, bag2;
        public int vipLevel;
        public long createdAt;
        public int clanId;
        public String clanTag, clanName;
        public int character;
        /** Weapon names of the two bags and their upgrade levels. */
        public String[] bag1Items, bag2Items;
        public int[] bag1Levels, bag2Levels;
        public int equipment;
    }

    /** A conta do proprio jogador: id, apelido e as configuracoes guardadas (GameSettings.currentState). */
    public static class Profile {
        public int id;
        public String nick;
        public int xp, cash;
        public String state;
    }

    /** Aviso de amizade mostrado em qualquer tela. */
    public static class FriendNotice {
        public String nick;
    }
}

/*
 * Messages between the game and the account server: login and profile, friends and notices, player
 * profiles, health kits, room membership (what a room host receives about its members and kits),
 * and what a host reports at the end of a match or a training, answered with reward boxes. The
 * link runs over KryoNet behind SealedLink; register gives both ends the same ids.
 */
package com.bravobex.game.net;

import com.esotericsoftware.kryo.Kryo;

import java.util.Locale;

/** Mensagens do servidor de contas. */
public final class AccountNetwork {
    /** Categorias das mortes por arma; o indice e o de MatchEntry.weaponKills. */
    public static final String[] WEAPON_KILL_CATEGORIES = {
            "Melee", "Grenade", "Pistol", "Rifle", "SMG", "Shotgun", "Sniper", "MG"};

    private AccountNetwork() {
    }

    /** Porta TCP padrao do servidor de contas. */
    public static final int TCP_PORT = 27970;

    /** FriendNotice.kind: pedido de amizade, amizade aceita, convite para sala, convite/pedido de cla. */
    public static final int NOTICE_REQUEST = 0, NOTICE_ACCEPTED = 1, NOTICE_INVITE = 2, NOTICE_CLAN = 3;

    /** Regista as classes do servidor de contas (e do aperto de mao do SealedLink); mesma ordem nas duas pontas. */
    public static void register(Kryo kryo) {
        kryo.register(byte[].class);
        kryo.register(SealedLink.Hello.class);
        kryo.register(SealedLink.Start.class);
        kryo.register(int[].class);
        kryo.register(String[].class);
        kryo.register(Login.class);
        kryo.register(LoginFailed.class);
        kryo.register(Profile.class);
        kryo.register(Levels.class);
        kryo.register(Shop.class);
        kryo.register(GetFriends.class);
        kryo.register(Friend.class);
        kryo.register(Friend[].class);
        kryo.register(Friends.class);
        kryo.register(FriendNotice.class);
        kryo.register(AddFriend.class);
        kryo.register(AnswerFriend.class);
        kryo.register(RemoveFriend.class);
        kryo.register(InviteFriend.class);
        kryo.register(GetProfile.class);
        kryo.register(PlayerProfile.class);
        kryo.register(ReportPlayer.class);
        kryo.register(ClanAction.class);
        kryo.register(UseHealthKit.class);
        kryo.register(UseHealthKitResult.class);
        kryo.register(OpenRoom.class);
        kryo.register(RoomOpened.class);
        kryo.register(JoinRoom.class);
        kryo.register(RoomMember.class);
        kryo.register(MemberKit.class);
        kryo.register(KitDecided.class);
        kryo.register(MatchEntry.class);
        kryo.register(MatchEntry[].class);
        kryo.register(MatchResult.class);
        kryo.register(TrainingResult.class);
        kryo.register(MatchBoxes.class);
        NetGuard.protect(kryo);
    }

    /** Sigla do pais em maiusculas (ISO 3166, duas letras), ou "" quando nao e uma. */
    public static String country(String iso2) {
        if (iso2 == null || !iso2.trim().matches("[A-Za-z]{2}")) return "";
        return iso2.trim().toUpperCase(Locale.ROOT);
    }

    /** Entrada com usuario e segredo (cliente -> conta). */
    public static class Login {
        public String user, token;
        public String country;
        public int platform;
    }

    /** Entrada recusada; a conta fecha a ligacao e o jogo segue como convidado. */
    public static class LoginFailed {
        public String reason;
    }

    /**
     * Dados da conta (conta -> cliente), no login e quando mudam (resultado, treino); GameSettings.applyProfile
     * os copia para as configuracoes. state e o texto das configuracoes (GameSettings.currentState), null numa
     * conta nova; o cliente manda um Profile com o state novo (GameSettings.buildSyncMessage) e a conta guarda so
     * o state.
     */
    public static class Profile {
        public int id;
        public String nick;
        public int xp, cash, healthKits;
        public boolean vip;
        public int vipLevel;
        /** Cla: id (0 = sem cla), sigla, nome e posto (0 membro, 1 oficial, 2 lider). */
        public int clanId;
        public String clanTag, clanName;
        public int clanRank;
        public String[] weapons;
        public int[] weaponLevels;
        public String[] gear;
        public int[] characters;
        public int character;
        public boolean bag2;
        public String state;
    }

    /** Tabela de niveis: exp[i] e a experiencia em que comeca o nivel i + 1. */
    public static class Levels {
        public int[] exp;
    }

    /** Precos da loja por item. */
    public static class Shop {
        public String[] items;
        public int[] prices;
    }

    /** Pede a lista de amigos. */
    public static class GetFriends {
    }

    /** Amigo ou pedido; state 0 amigos, 1 pedido recebido, 2 pedido enviado. */
    public static class Friend {
        public int id;
        public String nick;
        public int xp, state;
        public boolean online, playing, vip;
        public int vipLevel;
    }

    public static class Friends {
        public Friend[] friends;
    }

    /** Aviso mostrado no painel: kind NOTICE_*; um convite traz a sala e o endereco host:porta. */
    public static class FriendNotice {
        public int kind;
        public String nick;
        public String room, server;
    }

    public static class AddFriend {
        public String nick;
    }

    public static class AnswerFriend {
        public int id;
        public boolean accept;
    }

    public static class RemoveFriend {
        public int id;
    }

    /** Convida um amigo para a sala em que o jogador esta. */
    public static class InviteFriend {
        public int friendId;
    }

    public static class GetProfile {
        public String nick;
    }

    /** Perfil publico de um jogador; ok false quando o nick nao existe. */
    public static class PlayerProfile {
        public boolean ok;
        public int id;
        public String nick;
        public int xp, kills, deaths, headshots, matches, wins, losses, quits, mvp, ranking;
        public boolean vip;
        public int vipLevel;
        public boolean online;
        public long createdAt;
        public int clanId;
        public String clanTag, clanName;
        public int character;
        public boolean bag2;
        public String[] bag1Items, bag2Items;
        public int[] bag1Levels, bag2Levels;
        public int equipment;
    }

    public static class ReportPlayer {
        public int id;
        public String nick;
    }

    /** Acao de cla: 0 pedir entrada no cla clanId, 4 convidar nick para o proprio cla. */
    public static class ClanAction {
        public int action;
        public String nick;
        public int clanId;
    }

    /** Gasta um kit de vida na sala atual (cliente -> conta). */
    public static class UseHealthKit {
    }

    public static class UseHealthKitResult {
        public boolean ok;
        public int left;
    }

    /** O dono de uma sala a regista na conta (host -> conta); a resposta e RoomOpened. */
    public static class OpenRoom {
        public String name;
        public int port;
    }

    public static class RoomOpened {
        public int roomId;
    }

    /** O jogador entrou na sala com o id e o segredo do JoinResponse (cliente -> conta). */
    public static class JoinRoom {
        public int roomId, playerId;
        public long token;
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

    /** Decisao do dono da sala sobre um MemberKit; recusado, o kit volta para a conta. */
    public static class KitDecided {
        public int roomId, playerId;
        public long token;
        public boolean accepted;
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
}

/*
 * One player's rewards for a match, in nine slots: kill, headshot, assist, revenge, grenade kill,
 * knife kill, bomb planted, bomb defused, and slot 8 for the win or loss. Each slot counts how
 * often it was earned and the EXP and coins it gave.
 */
package com.bravobex.game.data;

import com.bravobex.game.net.Network;

/** Recompensas de um jogador na partida. */
public class Rewards {
    public static final int SLOTS = 9;
    public static final int OUTCOME = 8;
    /** EXP e moedas por vez, por espaco; o ultimo e vitoria (derrota da metade). */
    static final int[] XP = {20, 10, 10, 15, 20, 25, 30, 30, 100};
    static final int[] COINS = {10, 5, 5, 5, 10, 15, 15, 15, 50};

    public final int[] kills = new int[SLOTS];
    public final int[] xpRewards = new int[SLOTS];
    public final int[] coinRewards = new int[SLOTS];
    public final int[] cashRewards = new int[SLOTS];
    /** 0 = sem resultado, 1 = venceu, 2 = perdeu. */
    public int result;
    public boolean training;
    /** Ja creditadas no jogador (a tela de resultado credita uma vez so). */
    public boolean granted;
    /** Icone e texto de cada espaco de sequencia (o ultimo e vitoria/derrota, que a tela escolhe). */
    public static final String[] streakIcons = {"F_KILL", "F_HEADSHOT", "F_ASSIST", "F_REVENGE", "F_GRENADE_KILL",
            "F_KNIFE_KILL", "F_BOMB_PLANTED", "F_BOMB_DEFUSED", "F_WIN"};
    public static final String[] streakTexts = {"TXT_KILL", "TXT_HEADSHOT", "TXT_ASSIST", "TXT_REVENGE", "TXT_GRENADE_KILL",
            "TXT_KNIFE_KILL", "TXT_BOMB_PLANTED", "TXT_BOMB_DEFUSED", "TXT_WIN"};

    /** A folha de sprites do icone do espaco. */
    public static String slotName(int slot) {
        return slot == OUTCOME ? "GameUI" : "InGameIcon";
    }

    /** Zera para uma partida nova. */
    public void reset() {
        clear();
        training = false;
        granted = false;
    }

    /** As recompensas que o servidor mandou para este jogador (null = nenhuma). */
    public void set(Network.PlayerReward r) {
        clear();
        if (r == null) return;
        result = r.result;
        copy(r.count, kills);
        copy(r.xp, xpRewards);
        copy(r.coin, coinRewards);
        copy(r.cash, cashRewards);
    }

    private static void copy(int[] from, int[] to) {
        if (from != null) System.arraycopy(from, 0, to, 0, Math.min(from.length, to.length));
    }

    /** Tira todas as recompensas (partida que nao conta). */
    public void clear() {
        java.util.Arrays.fill(kills, 0);
        java.util.Arrays.fill(xpRewards, 0);
        java.util.Arrays.fill(coinRewards, 0);
        java.util.Arrays.fill(cashRewards, 0);
        result = 0;
    }

    public void award(int slot, String label) {
        kills[slot]++;
        xpRewards[slot] += XP[slot];
        coinRewards[slot] += COINS[slot];
    }

    /** Fecha a partida: o resultado entra no ultimo espaco. */
    public void settle(int result, int mode) {
        this.result = result;
        if (result == 0) return;
        kills[OUTCOME] = 1;
        xpRewards[OUTCOME] = result == 1 ? XP[OUTCOME] : XP[OUTCOME] / 2;
        coinRewards[OUTCOME] = result == 1 ? COINS[OUTCOME] : COINS[OUTCOME] / 2;
    }

    public int xp() {
        int sum = 0;
        for (int v : xpRewards) sum += v;
        return sum;
    }

    public int coins() {
        int sum = 0;
        for (int v : coinRewards) sum += v;
        return sum;
    }

    public int totalExp() {
        return xp();
    }

    public int bombActions() {
        return kills[6] + kills[7];
    }

    public Network.PlayerReward toReward(int playerId) {
        Network.PlayerReward r = new Network.PlayerReward();
        r.playerId = playerId;
        r.result = result;
        r.count = kills.clone();
        r.xp = xpRewards.clone();
        r.coin = coinRewards.clone();
        r.cash = cashRewards.clone();
        return r;
    }
}

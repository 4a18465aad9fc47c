/*
 * Holds one clan war's settings: the team of each normalized nick, the two team names and three
 * match timing values; teamOf reads the nick map.
 */
package com.bravobex.game.net;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Setup de uma guerra de clans: quem joga em que time, nomes dos times e tempos da partida. */
public final class ClanWarSetup {

    /** Nick (minusculo, sem espacos nas pontas) -> indice do time. */
    public final Map<String, Integer> teams = new ConcurrentHashMap<>();

    /** Nome de cada time. */
    public final String[] names = new String[2];

    public float joinWait = 90f;
    public float countdown = 5f;
    public float forfeitAfter = 30f;

    /** Time do player na partida (0 = nao mapeado). */
    public int teamOf(String nick) {
        // Looks the nick up trimmed and lower-cased, so keys must be stored in that form. Null or
        // unknown nicks yield 0.
        Integer t = nick == null ? null : teams.get(nick.trim().toLowerCase(Locale.ROOT));
        return t == null ? 0 : t;
    }
}

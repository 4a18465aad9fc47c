/*
 * Stand-in for the account server that 001_com (com.bravobex.game) logs in to: one account held in
 * memory by AccountServer, with what the game's AccountNetwork messages ask for.
 */
package accountserver;

import com.esotericsoftware.kryonet.Connection;

import java.util.LinkedHashSet;
import java.util.Set;

/** One account of the stand-in. */
final class Account {
    final int id;
    final String nick, token;
    final long createdAt = System.currentTimeMillis();
    int xp, cash = 1000, healthKits = 3;
    boolean vip;
    int vipLevel;
    int clanId, clanRank;
    String country, state;
    String[] weapons = {"Pistol", "MP5", "M4A1", "Knife", "Grenade", "C4"};
    int[] weaponLevels = {0, 0, 0, 0, 0, 0};
    String[] gear = {};
    boolean bag2;
    int[] characters = {1};
    int character = 1;
    int kills, deaths, headshots, matches, wins, losses, quits, mvp;
    final Set<Integer> friends = new LinkedHashSet<>();
    /** Ids of the accounts that asked this one for friendship. */
    final Set<Integer> requests = new LinkedHashSet<>();
    /** The connection while logged in. */
    Connection connection;
    /** The room this account joined (0 = none), with the player id and token the room gave it. */
    int roomId, playerId;
    long roomToken;

    Account(int id, String nick, String token) {
        this.id = id;
        this.nick = nick;
        this.token = token;
    }

    boolean online() {
        return connection != null && connection.isConnected();
    }
}

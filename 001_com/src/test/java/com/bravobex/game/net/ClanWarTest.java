/*
 * Sets up a clan war that lists alice on team 1 and bob on team 2, with a half-second countdown
 * and forfeit delay, and runs it on a GameServer through Room. An unlisted nick is refused. Listed
 * nicks join under the war's team names and start on their listed teams. When bob disconnects
 * after the start, team 1 wins by forfeit.
 */
package com.bravobex.game.net;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A clan-war room: listed nicks only, countdown start, forfeit of an empty team. */
class ClanWarTest {

    @Test
    void listedNicksPlayAndAnEmptyTeamForfeits() throws Exception {
        ClanWarSetup war = new ClanWarSetup();
        war.teams.put("alice", 1);
        war.teams.put("bob", 2);
        war.names[0] = "Red";
        war.names[1] = "Blue";
        war.countdown = 0.5f;
        war.forfeitAfter = 0.5f;
        GameServer server = new GameServer("Warehouse", Network.MODE_TEAM_DEATHMATCH, 10);
        server.clanWar = war;
        try (Room room = new Room(server)) {
            GameClient carol = room.connect("127.0.0.1");
            // Carol is not in war.teams. The keys are lower case while the joined nicks are not,
            // so the test expects the lookup to ignore case.
            assertFalse(room.join(carol, "Carol", 3).accepted);

            GameClient alice = room.connect("127.0.0.1");
            Network.JoinResponse in = room.join(alice, "Alice", 3);
            assertTrue(in.accepted);
            assertArrayEquals(new String[]{"Red", "Blue"}, in.teamNames);
            GameClient bob = room.joined("Bob", 3);
            Network.MatchStart start = Room.await(alice, Network.MatchStart.class, m -> true);
            for (Network.PlayerInfo p : start.players) assertEquals(p.name.equals("Alice") ? 1 : 2, p.team);
            alice.sendTCP(new Network.MatchLoaded());

            // Closing bob empties team 2. After forfeitAfter, the test expects a MatchEnd with
            // team 1 as winner and lastForfeit set.
            bob.close();
            assertEquals(1, Room.await(alice, Network.MatchEnd.class, e -> true).winner);
            assertTrue(server.lastForfeit);
        }
    }
}

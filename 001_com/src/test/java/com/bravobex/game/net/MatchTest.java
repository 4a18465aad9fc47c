package com.bravobex.game.net;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A match judged by the server, from the start back to the lobby. */
class MatchTest {

    @Test
    void moveShootKillScoreEndAndBackToLobby() throws Exception {
        GameServer server = new GameServer("Warehouse", Network.MODE_TEAM_DEATHMATCH, 1);
        server.spawnProtectionSeconds = 0f;
        try (Room room = new Room(server)) {
            int[] ids = room.startPair(5, 3);
            GameClient ana = room.clients.get(0), bob = room.clients.get(1);
            int anaId = ids[0], bobId = ids[1];
            room.server.placeForTest(anaId, 3, 0, 10);
            room.server.placeForTest(bobId, 3, 0, 0);

            // Movement: steps are taken; a step through a wall box is refused by MoveCheck and sent back.
            Room.aim(bob, 1f, 3, 0, 0, 3, 10);
            Room.sleep(100);
            Room.aim(bob, 1.1f, 3, 0, -0.3f, 3, 10);
            Room.sleep(100);
            Room.aim(bob, 1.2f, 3.6f, 0, -0.3f, 3, 10);
            Room.sleep(100);
            Room.aim(bob, 1.3f, 4.2f, 0, -0.3f, 3, 10);
            Network.SetPosition back = Room.await(bob, Network.SetPosition.class, p -> true);
            assertEquals(3.6f, back.x, 0.001f);
            assertEquals(1, room.server.watchOf(bobId).wallMoves);
            // Ana's snapshots show Bob where he stepped.
            Room.await(ana, Network.Snapshot.class, s -> s.players.length == 2
                    && Math.abs(s.players[s.players[0].id == bobId ? 0 : 1].x - 3.6f) < 0.001f);

            // A shot and its hit claim: the sniper kills at once, the score ends the match.
            Room.aim(ana, 1f, 3, 0, 10, 3.6f, -0.3f);
            Room.sleep(100);
            Network.ShotFired shot = new Network.ShotFired();
            shot.ox = 3;
            shot.oy = 1.7f;
            shot.oz = 10;
            shot.dz = -1;
            ana.sendTCP(shot);
            Network.HitClaim claim = new Network.HitClaim();
            claim.targetId = bobId;
            claim.distance = 10.3f;
            ana.sendTCP(claim);
            assertEquals(anaId, Room.await(bob, Network.ShotFired.class, s -> true).playerId);
            // The shot goes by UDP and may pass the TCP messages, so those are read on Ana's side.
            Network.PlayerKilled killed = Room.await(ana, Network.PlayerKilled.class, k -> true);
            assertEquals(bobId, killed.victimId);
            assertEquals(anaId, killed.killerId);
            Network.ScoreUpdate score = Room.await(ana, Network.ScoreUpdate.class, s -> s.team1 + s.team2 == 1);
            Network.MatchEnd end = Room.await(ana, Network.MatchEnd.class, e -> true);
            assertEquals(score.team1 == 1 ? 1 : 2, end.winner);
            assertEquals(2, end.rewards.length);
            Network.LobbyState lobby = Room.await(ana, Network.LobbyState.class, l -> true);
            assertEquals(Network.STATE_LOBBY, lobby.state);
            for (Network.PlayerInfo p : lobby.players) assertFalse(p.ready);
        }
    }

    /** A grenade that kills two players stops at the kill that ends the match: no kill comes after MatchEnd. */
    @Test
    void grenadeStopsWhenItsFirstKillEndsTheMatch() throws Exception {
        GameServer server = new GameServer("Warehouse", Network.MODE_FREE_FOR_ALL, 1);
        server.spawnProtectionSeconds = 0f;
        try (Room room = new Room(server)) {
            int[] ids = {room.join(room.connect("127.0.0.1"), "Ana", 3).yourId,
                    room.join(room.connect("127.0.0.1"), "Bob", 3).yourId,
                    room.join(room.connect("127.0.0.1"), "Cid", 3).yourId};
            GameClient ana = room.clients.get(0);
            room.start(ana);
            for (int i = 0; i < 3; i++) {
                int id = ids[i];
                Room.await(room.clients.get(i), Network.PlayerSpawn.class, s -> s.id == id);
            }
            room.server.placeForTest(ids[0], 3, 0, 10);
            room.server.placeForTest(ids[1], 3, 0, 0);
            room.server.placeForTest(ids[2], 3, 0, 0);

            Network.GrenadeThrow toss = new Network.GrenadeThrow();
            toss.x = 3;
            toss.y = 1.6f;
            toss.z = 9.5f;
            ana.sendTCP(toss);
            Room.sleep(1600);
            Network.GrenadeExplode boom = new Network.GrenadeExplode();
            boom.x = 3;
            boom.y = 0.9f;
            ana.sendTCP(boom);
            Room.await(ana, Network.PlayerKilled.class, k -> k.killerId == ids[0]);
            Room.await(ana, Network.MatchEnd.class, e -> true);
            assertNull(Room.poll(ana, Network.PlayerKilled.class, k -> true, 500), "no kill after the match ended");
        }
    }
}

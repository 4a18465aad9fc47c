/*
 * Plays two matches on loopback. The first is a bomb match with shortened timers: team 2 plants a
 * bomb and it explodes, then in round 2 team 1 defuses it, and the score is 1 to 1 with the match
 * still running. The second is a team deathmatch: Ana's grenade hurts Bob, her shot makes him drop
 * weapon 3, and picking that up drops her weapon 5. Players are moved with placeForTest, so
 * coordinates decide who is in reach.
 */
package com.bravobex.game.net;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Bomb rounds, grenades and weapons dropped and picked up. */
class RoundsAndPickupsTest {

    /**
     * Planting and defusing follow this held flag: true starts the action and false lets go.
     */
    private static void holdBomb(GameClient client, boolean holding) {
        Network.BombUse use = new Network.BombUse();
        use.holding = holding;
        client.sendTCP(use);
    }

    @Test
    void bombIsPlantedExplodesThenIsDefused() throws Exception {
        GameServer server = new GameServer("Warehouse", Network.MODE_BOMB, 2);
        // Zero spawn protection and short plant, defuse and fuse times let each round finish well
        // inside await's 10 s limit.
        server.spawnProtectionSeconds = 0f;
        server.bombPlantTime = 0.2f;
        server.bombDefuseTime = 0.2f;
        server.bombFuse = 0.5f;
        try (Room room = new Room(server)) {
            int[] ids = room.startPair(3, 3);
            GameClient ana = room.clients.get(0), bob = room.clients.get(1);
            int anaId = ids[0], bobId = ids[1];
            // Team 2 carries the bomb to a zone and plants it; it explodes and wins the round.
            Room.await(bob, Network.BombState.class, b -> b.state == Network.BOMB_CARRIED && b.carrierId == bobId);
            // The test relies on (12, 0, 10) lying in a bomb zone.
            room.server.placeForTest(bobId, 12, 0, 10);
            holdBomb(bob, true);
            Room.await(bob, Network.BombState.class, b -> b.state == Network.BOMB_PLANTED);
            // With a 0.5 s fuse the bomb explodes and team 2 wins the round.
            Room.await(bob, Network.BombState.class, b -> b.state == Network.BOMB_EXPLODED && b.roundWinner == 2);
            assertEquals(1, Room.await(bob, Network.ScoreUpdate.class, s -> s.team2 > 0).team2);
            // Bob lets go of the bomb before the next round starts.
            holdBomb(bob, false);

            // Next round: planted again, and team 1 defuses it before a longer fuse runs out.
            server.bombFuse = 30f;
            // The wait skips round 1 messages and waits until Bob carries the bomb again in round
            // 2.
            Room.await(bob, Network.BombState.class, b -> b.round == 2 && b.carrierId == bobId);
            room.server.placeForTest(bobId, 12, 0, 10);
            holdBomb(bob, true);
            Room.await(ana, Network.BombState.class, b -> b.round == 2 && b.state == Network.BOMB_PLANTED);
            holdBomb(bob, false);
            // Ana stands 0.5 m from the planted bomb, and Bob has already let go.
            room.server.placeForTest(anaId, 12.5f, 0, 10);
            holdBomb(ana, true);
            Room.await(ana, Network.BombState.class, b -> b.state == Network.BOMB_DEFUSED && b.roundWinner == 1);
            Network.ScoreUpdate score = Room.await(ana, Network.ScoreUpdate.class, s -> s.team1 > 0);
            assertEquals(1, score.team1);
            assertEquals(1, score.team2);
            // After two rounds the server state is still 1.
            assertEquals(1, server.state(), "the match goes on below the round limit");
        }
    }

    @Test
    void grenadeHurtsAndDroppedWeaponIsPickedUp() throws Exception {
        GameServer server = new GameServer("Warehouse", Network.MODE_TEAM_DEATHMATCH, 5);
        server.spawnProtectionSeconds = 0f;
        try (Room room = new Room(server)) {
            // Ana holds weapon 5 and Bob weapon 3; the drop and pick below check those numbers.
            int[] ids = room.startPair(5, 3);
            GameClient ana = room.clients.get(0), bob = room.clients.get(1);
            int anaId = ids[0], bobId = ids[1];
            // Both players are on x = 3, Ana at z 10 and Bob at z 0, 10 m apart.
            room.server.placeForTest(anaId, 3, 0, 10);
            room.server.placeForTest(bobId, 3, 0, 0);

            // The grenade starts just in front of Ana and heads toward Bob along -z.
            Network.GrenadeThrow toss = new Network.GrenadeThrow();
            toss.x = 3;
            toss.y = 1.6f;
            toss.z = 9.5f;
            toss.dz = -1;
            ana.sendTCP(toss);
            // The server relays the throw to Bob, stamped with Ana's id.
            assertEquals(anaId, Room.await(bob, Network.GrenadeThrow.class, g -> true).playerId);
            // The explosion is reported 1.6 s after the throw.
            Room.sleep(1600);
            // The blast is 1 m from Bob's feet.
            Network.GrenadeExplode boom = new Network.GrenadeExplode();
            boom.x = 3;
            boom.y = 0.2f;
            boom.z = 1;
            ana.sendTCP(boom);
            Network.PlayerDamaged hurt = Room.await(bob, Network.PlayerDamaged.class, d -> d.targetId == bobId);
            assertEquals(anaId, hurt.attackerId);
            // Health strictly between 0 and 100 means Bob was hurt but not killed.
            assertTrue(hurt.health > 0 && hurt.health < 100);

            Room.aim(ana, 1f, 3, 0, 10, 3, 0);
            // The pause lets Ana's aim update arrive before the shot.
            Room.sleep(100);
            Network.ShotFired shot = new Network.ShotFired();
            shot.ox = 3;
            shot.oy = 1.7f;
            shot.oz = 10;
            ana.sendTCP(shot);
            Network.HitClaim claim = new Network.HitClaim();
            claim.targetId = bobId;
            // The claimed distance matches the 10 m between the two players.
            claim.distance = 10f;
            ana.sendTCP(claim);
            // Bob's death is seen through the drop of his weapon 3.
            Network.WeaponDrop drop = Room.await(ana, Network.WeaponDrop.class, d -> true);
            assertEquals(3, drop.weapon);
            // Ana is moved 1 m from the dropped gun.
            room.server.placeForTest(anaId, drop.x + 1, 0, drop.z);
            Network.PickWeapon pick = new Network.PickWeapon();
            pick.dropId = drop.id;
            pick.primary = 5;
            ana.sendTCP(pick);
            // This is a second WeaponDrop, since the first one was used up at the earlier wait:
            // Ana's own weapon 5, followed by a WeaponPicked for weapon 3.
            assertEquals(5, Room.await(ana, Network.WeaponDrop.class, d -> true).weapon, "the old gun lies on the floor");
            assertEquals(3, Room.await(ana, Network.WeaponPicked.class, p -> true).weapon);
        }
    }
}

/*
 * The first test builds a client-side World and a Player for Bob from a server snapshot. It checks
 * that the ray from Ana's eyes meets Bob's body before any wall and hits the head band, and that
 * from behind the crate the wall comes first. It then sends ShotFired and a HitClaim and expects
 * Bob's death, after which his body takes no more hits. The second test checks the knife's reach
 * limit and the damage of light and heavy swings through the server's reject counters and damage
 * messages.
 */
package com.bravobex.game.net;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.bravobex.game.entity.Player;
import com.bravobex.game.world.Headless;
import com.bravobex.game.world.World;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A shot the client aims at another player's body, seen through the world, kills him on the server. */
class ShotTest {

    @Test
    void shotThroughTheWorldHitsThePlayerTheServerKills() throws Exception {
        // This local world is separate from the server's and is disposed in finally even if an
        // assertion fails.
        World world = Headless.warehouse();
        GameServer server = new GameServer("Warehouse", Network.MODE_TEAM_DEATHMATCH, 1);
        server.spawnProtectionSeconds = 0f;
        try (Room room = new Room(server)) {
            int[] ids = room.startPair(5, 5);
            GameClient ana = room.clients.get(0), bob = room.clients.get(1);
            int anaId = ids[0], bobId = ids[1];
            // Ana at z 10 and Bob at z 0, both on x 3, with no wall between them along that line.
            room.server.placeForTest(anaId, 3, 0, 10);
            room.server.placeForTest(bobId, 3, 0, 0);
            Room.aim(bob, 1f, 3, 0, 0, 3, 10);
            Room.aim(ana, 1f, 3, 0, 10, 3, 0);

            // Ana's client shows Bob where the snapshots put him.
            Network.PlayerInfo info = new Network.PlayerInfo();
            info.id = bobId;
            info.character = 1;
            Player bobSeen = new Player(info, world);
            // Waits for a snapshot that already shows Bob alive at z 0, which means the placement
            // has been applied.
            Network.Snapshot snap = Room.await(ana, Network.Snapshot.class, s -> {
                for (Network.PlayerState p : s.players) if (p.id == bobId && p.alive && Math.abs(p.z) < 0.01f) return true;
                return false;
            });
            for (Network.PlayerState p : snap.players) if (p.id == bobId) bobSeen.applyState(p);
            // A short update applies the received state to the Player before intersecting against
            // it.
            bobSeen.update(0.1f);

            // The ray from Ana's eyes meets Bob's body before any wall.
            Vector3 origin = new Vector3(3, 1.7f, 10), dir = new Vector3(0, 0, -1);
            // Distance to the first wall along -z, up to 300 m.
            float wall = world.raycast(origin, dir, 300f, new Vector3());
            boolean[] head = new boolean[1];
            // intersect returns the hit distance and sets head[0] when the hit is in the head
            // band.
            float d = bobSeen.intersect(new Ray(origin, dir), head);
            // Bob stands at z 0 and the eye is at z 10, so the ray meets his front face at 10 -
            // HALF_WIDTH.
            assertEquals(10f - Player.HALF_WIDTH, d, 0.01f);
            assertTrue(d < wall);
            assertTrue(head[0], "1.7 m is within the head band of a 1.8 m body");
            // From behind the crate (z 7 to 9) the wall comes first.
            Vector3 hidden = new Vector3(0, 1.2f, 12);
            // Aims from (0, 1.2, 12) at a point 1.2 m above Bob's feet.
            Vector3 toBob = new Vector3(bobSeen.position()).add(0, 1.2f, 0).sub(hidden).nor();
            assertTrue(world.raycast(hidden, toBob, 300f, null) < bobSeen.intersect(new Ray(hidden, toBob), head));
            assertTrue(world.hasHitNormal());
            // A normal of z = 1 is the crate face that looks toward +z, the one at z 9.
            assertEquals(1f, world.hitNormal(new Vector3()).z, 1e-4f);

            // The pause lets the aim updates reach the server before the shot.
            Room.sleep(100);
            Network.ShotFired shot = new Network.ShotFired();
            shot.weapon = 5;
            shot.ox = origin.x;
            shot.oy = origin.y;
            shot.oz = origin.z;
            shot.dz = -1;
            ana.sendTCP(shot);
            Network.HitClaim claim = new Network.HitClaim();
            claim.targetId = bobId;
            claim.weapon = 5;
            // The distance from Bob's seen position to Ana's feet at (3, 0, 10), about 10 m.
            claim.distance = bobSeen.position().dst(3, 0, 10);
            claim.headshot = head[0];
            ana.sendTCP(claim);
            Network.PlayerKilled killed = Room.await(bob, Network.PlayerKilled.class, k -> true);
            assertEquals(bobId, killed.victimId);
            assertEquals(anaId, killed.killerId);
            // Once die is called, the same ray has to miss, which intersect shows with a negative
            // result.
            bobSeen.die(new Vector3(3, 0, 10), 1f, killed.headshot);
            assertTrue(bobSeen.intersect(new Ray(origin, dir), head) < 0f, "a dead body takes no more shots");
        } finally {
            world.dispose();
        }
    }

    /** The knife: a swing from beyond 3 m is refused, a light one takes 35 and a heavy one 65. */
    @Test
    void knifeSwingsDealTheirDamageWithinReach() throws Exception {
        GameServer server = new GameServer("Warehouse", Network.MODE_TEAM_DEATHMATCH, 1);
        server.spawnProtectionSeconds = 0f;
        try (Room room = new Room(server)) {
            int[] ids = room.startPair(3, 3);
            GameClient ana = room.clients.get(0), bob = room.clients.get(1);
            int anaId = ids[0], bobId = ids[1];
            room.server.placeForTest(anaId, 3, 0, 10);
            // Bob stands at z 6, 4 m in front of Ana.
            room.server.placeForTest(bobId, 3, 0, 6);
            Room.aim(ana, 1f, 3, 0, 10, 3, 6);
            Network.ChangeWeapon knife = new Network.ChangeWeapon();
            // 10000 is the knife's weapon number here, the same one that swing puts in each claim.
            knife.weapon = 10000;
            ana.sendTCP(knife);
            // A heavy swing claimed at 4 m, beyond the 3 m reach.
            ana.sendTCP(swing(bobId, 4f, true));
            Room.sleep(300);
            // The refused swing shows up as one MELEE_RANGE reject in Ana's CheatWatch.
            assertEquals(1, room.server.watchOf(anaId).rejects[CheatWatch.Reject.MELEE_RANGE.ordinal()]);

            // Moved to z 8.5, Bob is 1.5 m away and within reach.
            room.server.placeForTest(bobId, 3, 0, 8.5f);
            ana.sendTCP(swing(bobId, 1.5f, false));
            // A light swing takes 35, leaving 100 - 35 = 65.
            assertEquals(65, Room.await(ana, Network.PlayerDamaged.class, d -> d.targetId == bobId).health);
            Room.sleep(600); // the knife swings 120 times a minute
            // A heavy swing takes 65, which is exactly the health Bob has left, so he dies.
            ana.sendTCP(swing(bobId, 1.5f, true));
            assertEquals(bobId, Room.await(ana, Network.PlayerKilled.class, k -> true).victimId);
        }
    }

    /**
     * Builds a knife HitClaim; only the target, distance and heavy flag change between swings.
     */
    private static Network.HitClaim swing(int targetId, float distance, boolean heavy) {
        Network.HitClaim claim = new Network.HitClaim();
        claim.targetId = targetId;
        claim.weapon = 10000;
        claim.distance = distance;
        claim.heavy = heavy;
        return claim;
    }
}

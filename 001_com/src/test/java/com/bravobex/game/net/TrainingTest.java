/*
 * Runs a training room with two moving level 1 bots. It checks that a connection from a
 * non-loopback address fails, that the bots join as players with ids from 1000 and fire, that
 * onTrainingStart ran, and that some bot's snapshot position changes within about 5 s. Bot
 * positions are read by draining the client's queue, so later reads only see snapshots sent after
 * the earlier ones.
 */
package com.bravobex.game.net;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.*;

/** A training room against bots that move and fight, on loopback only. */
class TrainingTest {

    @Test
    void botsMoveAndShootInALoopbackRoom() throws Exception {
        GameServer server = new GameServer("Warehouse", Network.MODE_TEAM_DEATHMATCH, 50);
        server.training = true;
        server.bots = 2;
        server.botLevel = 1;
        server.botsMove = true;
        // An AtomicBoolean, because the callback may run on a thread other than the test's.
        AtomicBoolean started = new AtomicBoolean();
        server.onTrainingStart = () -> started.set(true);
        try (Room room = new Room(server)) {
            String outside = outsideAddress();
            // When the machine has no non-loopback IPv4 address, this check is skipped.
            if (outside != null) assertThrows(IOException.class, () -> room.connect(outside));

            GameClient me = room.joined("Ana", 3);
            room.start(me);
            // Ids of 1000 and up are the bots, the same threshold botPositions uses.
            Room.await(me, Network.PlayerSpawn.class, s -> s.id >= 1000);
            // Ana plus the two bots.
            assertEquals(3, server.playerCount());

            Network.ShotFired shot = Room.await(me, Network.ShotFired.class, s -> s.playerId >= 1000);
            assertTrue(shot.weapon > 0);
            assertTrue(started.get());
            // After 300 ms, the first reading drains the queue so it includes the snapshots
            // received so far.
            Room.sleep(300);
            Map<Integer, float[]> first = botPositions(me);
            // A bot may stand while it aims, so the positions are compared for up to 5 s.
            boolean moved = false;
            // Checks once a second, for up to five seconds, and stops at the first movement found.
            for (int second = 0; second < 5 && !moved; second++) {
                Room.sleep(1000);
                Map<Integer, float[]> later = botPositions(me);
                for (Map.Entry<Integer, float[]> e : first.entrySet()) {
                    float[] now = later.get(e.getKey());
                    // A movement counts when |dx| + |dz| on the ground plane exceeds 0.1 m, for
                    // example 0.08 in x plus 0.05 in z.
                    if (now != null && Math.abs(now[0] - e.getValue()[0]) + Math.abs(now[1] - e.getValue()[1]) > 0.1f) moved = true;
                }
            }
            assertTrue(moved, "a bot moved");
        }
    }

    /** Where each bot stands in the newest snapshots received so far. */
    private static Map<Integer, float[]> botPositions(GameClient client) {
        // The queue is drained completely; messages that are not snapshots are thrown away, and a
        // later snapshot overwrites a bot's earlier entry.
        Map<Integer, float[]> out = new HashMap<>();
        for (Object m; (m = client.poll()) != null; ) {
            if (!(m instanceof Network.Snapshot)) continue;
            for (Network.PlayerState p : ((Network.Snapshot) m).players)
                if (p.id >= 1000) out.put(p.id, new float[]{p.x, p.z});
        }
        return out;
    }

    /**
     * Returns the first IPv4 address that is not loopback on any interface, or null when there is
     * none.
     */
    private static String outsideAddress() throws IOException {
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces()))
            for (InetAddress a : Collections.list(nic.getInetAddresses()))
                if (a instanceof Inet4Address && !a.isLoopbackAddress()) return a.getHostAddress();
        return null;
    }
}

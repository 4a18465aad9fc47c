/*
 * Three server guard tests, each with a GameServer wrapped in a Room that try-with-resources
 * closes. Hit claims with no shot behind them must never cause damage, and must get the sender
 * kicked and its nick refused. A chat flood must cut that connection while at most five messages
 * are relayed. A fifth connection from one non-loopback address must be closed while the first
 * four stay up.
 */
package com.bravobex.game.net;

import org.junit.jupiter.api.Test;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** Flood and per-address limits, and the live anti-cheat. */
class GuardsTest {

    @Test
    void inventedHitsAreRefusedAndTheCheaterIsKickedAndBanned() throws Exception {
        GameServer server = new GameServer("Warehouse", Network.MODE_TEAM_DEATHMATCH, 10);
        // Spawn protection is off and the kick threshold is lowered, so six claims can reach it
        // within the test.
        server.spawnProtectionSeconds = 0f;
        server.cheatKickScore = 10;
        try (Room room = new Room(server)) {
            int[] ids = room.startPair(3, 3);
            GameClient ana = room.clients.get(0), bob = room.clients.get(1);
            int anaId = ids[0], bobId = ids[1];
            for (int i = 0; i < 6; i++) {
                // No ShotFired comes before these claims, and the test expects none of them to
                // damage Ana.
                Network.HitClaim claim = new Network.HitClaim();
                claim.targetId = anaId;
                claim.distance = 30f;
                bob.sendTCP(claim);
            }
            assertNotNull(Room.await(bob, Network.Kicked.class, k -> true).reason);
            // poll waits 100 ms and returns null when nothing matching arrives.
            assertNull(Room.poll(ana, Network.PlayerDamaged.class, d -> true, 100), "no damage from invented hits");
            Room.await(ana, Network.PlayerLeft.class, l -> l.id == bobId);
            GameClient back = room.connect("127.0.0.1");
            assertFalse(room.join(back, "Bob", 3).accepted, "the nick is banned");
        }
    }

    @Test
    void aFloodingConnectionIsClosed() throws Exception {
        try (Room room = new Room(new GameServer("Warehouse", 0, 10))) {
            GameClient owner = room.joined("Ana", 3);
            GameClient flood = room.joined("Bob", 3);
            Network.ChatMessage chat = new Network.ChatMessage();
            chat.text = "spam";
            // 950 messages sent back to back. The expected outcome is the server dropping the
            // connection, which shows on the client as the DISCONNECTED marker.
            for (int i = 0; i < 950; i++) flood.sendTCP(chat);
            assertSame(GameClient.DISCONNECTED, Room.await(flood, Object.class, m -> m == GameClient.DISCONNECTED));
            int relayed = 0;
            while (Room.poll(owner, Network.ChatMessage.class, c -> true, 300) != null) relayed++;
            // The loop drains until 300 ms pass with no message, and exactly 5 must have been
            // relayed to the owner.
            assertEquals(5, relayed, "chat keeps to CHAT_MAX per window");
        }
    }

    @Test
    void aFifthConnectionFromOneAddressIsClosed() throws Exception {
        // Keeps the last non-loopback IPv4 address found, so the per-address limit is checked on
        // an outside address. The test is skipped when there is none.
        String outside = null;
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces()))
            for (InetAddress a : Collections.list(nic.getInetAddresses()))
                if (a instanceof Inet4Address && !a.isLoopbackAddress()) outside = a.getHostAddress();
        assumeTrue(outside != null, "needs an address other than loopback");
        try (Room room = new Room(new GameServer("Warehouse", 0, 10))) {
            for (int i = 0; i < 4; i++) room.connect(outside);
            GameClient fifth = room.connect(outside);
            Room.await(fifth, Object.class, m -> m == GameClient.DISCONNECTED);
            // The 200 ms wait gives a wrongful close of the first four connections time to show
            // before they are checked.
            Room.sleep(200);
            for (int i = 0; i < 4; i++) assertTrue(room.clients.get(i).isConnected());
        }
    }
}

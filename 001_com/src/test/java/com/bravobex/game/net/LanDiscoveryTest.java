/*
 * Answers one LAN discovery query from two UDP sockets: one bound to loopback and one to this
 * machine's LAN IPv4 address. Both reply with the same encoded room. LanDiscovery.search must list
 * that room once, under the loopback host. The test is skipped on a machine with no non-loopback
 * interface that is up.
 */
package com.bravobex.game.net;

import com.badlogic.gdx.utils.Array;
import org.junit.jupiter.api.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** A room on this machine answers from loopback and from its LAN address; the search lists it once. */
class LanDiscoveryTest {

    @Test
    void roomOnThisMachineIsListedOnce() throws Exception {
        InetAddress lan = null;
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
            if (ni.isUp() && !ni.isLoopback())
                for (InetAddress address : Collections.list(ni.getInetAddresses()))
                    if (address instanceof Inet4Address) lan = address;
        assumeTrue(lan != null, "no LAN address");
        // Both sockets bind to port 0 and so get free ports. The search targets the responder's
        // port, so only the responder receives the query.
        try (DatagramSocket responder = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
             DatagramSocket lanSide = new DatagramSocket(new InetSocketAddress(lan, 0))) {
            // The 3-second timeout stops the thread from blocking forever when no query comes. The
            // exception is then ignored and the assertions fail.
            responder.setSoTimeout(3000);
            Thread answer = new Thread(() -> {
                try {
                    DatagramPacket query = new DatagramPacket(new byte[64], 64);
                    responder.receive(query);
                    // Only the room name "Sala" and the host of the reply are asserted below.
                    byte[] reply = LanDiscovery.encode("Sala", "Warehouse", 0, 1, 8, 27960, 0, 1, false).getBytes();
                    responder.send(new DatagramPacket(reply, reply.length, query.getSocketAddress()));
                    lanSide.send(new DatagramPacket(reply, reply.length, query.getSocketAddress()));
                } catch (Exception ignored) { }
            });
            answer.start();
            Array<LanDiscovery.Room> rooms = LanDiscovery.search(null, responder.getLocalPort(), 500);
            // join makes sure both replies were sent before the rooms are counted.
            answer.join();
            assertEquals(1, rooms.size);
            assertEquals("Sala", rooms.first().name);
            // The LAN-address copy is dropped and the room keeps the loopback host.
            assertEquals("127.0.0.1", rooms.first().host);
        }
    }
}

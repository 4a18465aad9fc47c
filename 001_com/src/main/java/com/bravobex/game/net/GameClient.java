/*
 * Runs a KryoNet client whose listener thread hands received packets to the game loop through a
 * lock-free queue, which the loop drains with poll. A dropped connection is signalled in-band by
 * the DISCONNECTED marker, so the loop sees it after all earlier packets. sendUDP goes over UDP
 * until either side triggers the TCP fallback, and then over TCP for the rest of the session. With
 * autoLoad on, the client answers joining and match start with MatchLoaded by itself.
 */
package com.bravobex.game.net;

import com.esotericsoftware.kryonet.Client;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.FrameworkMessage;
import com.esotericsoftware.kryonet.Listener;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Wraps the KryoNet client for the client side.
 *
 * <p>Received packets are queued for the game loop, and UDP can downgrade to TCP.</p>
 */
public class GameClient {

    /** Marker put into the inbox when the connection drops; it is never sent over the wire. */
    public static final Object DISCONNECTED = new Object();

    private final Client client = new SafeClient(16384, 65536);
    // Packets cross from the listener thread to the game loop here.
    private final ConcurrentLinkedQueue<Object> inbox = new ConcurrentLinkedQueue<>();
    /**
     * Set on the listener thread and by useTcpFallback, and read by sendUDP. volatile makes each
     * thread see the other's change.
     */
    private volatile boolean tcpFallback;
    private volatile boolean autoLoad;

    public GameClient() {
        Network.register(client);
        client.addListener(new Listener() {
            @Override
            public void received(Connection connection, Object object) {
                // Replies right away on the listener thread. The MatchStart packet is still queued
                // below for the game loop.
                if (autoLoad && object instanceof Network.MatchStart) {
                    connection.sendTCP(new Network.MatchLoaded());
                }
                // A fallback notice from the other side is consumed here and never reaches the
                // inbox.
                if (object instanceof Network.NetFallback) {
                    tcpFallback = true;
                    return;
                }
                // KryoNet's own keep-alive and ping messages are kept out of the inbox.
                if (object instanceof FrameworkMessage) {
                    return;
                }
                inbox.add(object);
            }

            @Override
            public void disconnected(Connection connection) {
                inbox.add(DISCONNECTED);
            }
        });
        // start() launches the update thread that calls this listener.
        client.start();
    }

    public void connect(String host, int tcpPort, int udpPort) throws IOException {
        // Blocks for up to 10000 ms while connecting and throws IOException on failure.
        client.connect(10000, host, tcpPort, udpPort);
    }

    /** Returns the next received packet, or null when the inbox is empty. */
    public Object poll() {
        return inbox.poll();
    }

    public void sendTCP(Object object) {
        // Sends while disconnected are dropped silently rather than failing.
        if (!client.isConnected()) {
            return;
        }
        client.sendTCP(object);
        if (autoLoad && object instanceof Network.JoinMatch) {
            client.sendTCP(new Network.MatchLoaded());
        }
    }

    /** Confirms loading automatically after joining and on match start. */
    public GameClient autoLoad() { this.autoLoad = true; return this; }

    public void sendUDP(Object object) {
        if (!client.isConnected()) {
            return;
        }
        if (tcpFallback) {
            client.sendTCP(object);
        } else {
            client.sendUDP(object);
        }
    }

    public void useTcpFallback() {
        // The notice is sent at most once. If the other side started the fallback, tcpFallback is
        // already true and nothing is sent.
        if (tcpFallback || !client.isConnected()) {
            return;
        }
        tcpFallback = true;
        client.sendTCP(new Network.NetFallback());
    }

    /** True when UDP has been downgraded to TCP for the rest of this session. */
    public boolean tcpFallback() {
        return tcpFallback;
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    /** Last measured round-trip time. */
    public int ping() {
        return client.getReturnTripTime();
    }

    /** Requests a new round-trip measurement; read it with {@link #ping()}. */
    public void updatePing() {
        if (client.isConnected()) {
            // The measurement completes asynchronously, so ping() keeps returning the previous
            // value until the reply arrives.
            client.updateReturnTripTime();
        }
    }

    public void close() {
        client.stop();
    }
}

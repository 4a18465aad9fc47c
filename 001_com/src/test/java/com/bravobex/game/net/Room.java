/*
 * Test fixture that starts a GameServer on two free local ports and drives real GameClients
 * through joining, readying and starting a match. Every client made by connect is appended to
 * clients, so start readies all of them, close shuts all of them, and startPair can read Ana and
 * Bob back by index 0 and 1. await and poll read messages off a client's queue and drop every
 * message that fails the type or the predicate, so a later wait can never see a message an earlier
 * wait skipped. close shuts the clients before stopping the server.
 */
package com.bravobex.game.net;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessFiles;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** A real GameServer on 127.0.0.1 with real GameClients for the tests. */
final class Room implements AutoCloseable {
    final GameServer server;
    /**
     * Both ports are picked once in the constructor and reused by every connect.
     */
    final int tcp, udp;
    final List<GameClient> clients = new ArrayList<>();

    Room(GameServer server) throws IOException {
        // Only filled when still null, so a test that already set up a headless backend keeps its
        // own file handles.
        if (Gdx.files == null) Gdx.files = new HeadlessFiles();
        this.server = server;
        tcp = freePort();
        udp = freePort();
        server.start(tcp, udp);
    }

    /**
     * Port 0 makes the OS pick a free port; try-with-resources closes the socket, so the port is
     * released before server.start binds it.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * The order of appends matters, because startPair reads clients.get(0) as Ana and
     * clients.get(1) as Bob.
     */
    GameClient connect(String host) throws IOException {
        GameClient client = new GameClient();
        client.connect(host, tcp, udp);
        clients.add(client);
        return client;
    }

    /** Connects and joins; returns the accepted response. */
    Network.JoinResponse join(GameClient client, String name, int weapon) {
        Network.JoinRequest join = new Network.JoinRequest();
        join.name = name;
        join.weapon = weapon;
        // Every join in these tests uses character 1.
        join.character = 1;
        client.sendTCP(join);
        // Any JoinResponse is returned, accepted or refused; callers such as joined check accepted
        // themselves.
        return await(client, Network.JoinResponse.class, r -> true);
    }

    /** Ana and Bob join with these weapons, Ana starts the match and both spawn; returns their ids. */
    int[] startPair(int anaWeapon, int bobWeapon) throws IOException {
        // Assumes no client was connected earlier, since the indexes used below are 0 and 1.
        int anaId = join(connect("127.0.0.1"), "Ana", anaWeapon).yourId;
        int bobId = join(connect("127.0.0.1"), "Bob", bobWeapon).yourId;
        start(clients.get(0));
        // Each client waits for its own player's spawn, skipping the other player's spawn if it
        // arrives first.
        await(clients.get(0), Network.PlayerSpawn.class, s -> s.id == anaId);
        await(clients.get(1), Network.PlayerSpawn.class, s -> s.id == bobId);
        return new int[]{anaId, bobId};
    }

    GameClient joined(String name, int weapon) throws IOException {
        GameClient client = connect("127.0.0.1");
        if (!join(client, name, weapon).accepted) throw new IllegalStateException("join refused");
        return client;
    }

    /** Waits up to 10 s for a message of the type that passes the test, skipping others. */
    static <T> T await(GameClient client, Class<T> type, Predicate<T> test) {
        // With a 10000 ms limit, a missing message fails the test as an AssertionError instead of
        // hanging it.
        T found = poll(client, type, test, 10000);
        if (found == null) throw new AssertionError("no " + type.getSimpleName() + " arrived");
        return found;
    }

    /**
     * Returns null once the deadline passes. It sleeps 5 ms only when the queue is empty, so a
     * backlog is drained without delay. Messages of another type, or rejected by the predicate,
     * are consumed and lost.
     */
    static <T> T poll(GameClient client, Class<T> type, Predicate<T> test, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Object message = client.poll();
            if (message == null) {
                sleep(5);
            } else if (type.isInstance(message) && test.test(type.cast(message))) {
                return type.cast(message);
            }
        }
        return null;
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored rather than swallowed; the caller's deadline loop
            // still ends on time.
            Thread.currentThread().interrupt();
        }
    }

    /** Starts the match from the owner and loads every client; returns the owner's spawn. */
    void start(GameClient owner) {
        // Every client, the owner included, reports ready first, because the server does not start
        // a match while anyone is unready.
        for (GameClient c : clients) {
            Network.SetReady ready = new Network.SetReady();
            ready.ready = true;
            c.sendTCP(ready);
        }
        // The ready flags travel on other clients' connections, so this pause lets the server
        // handle them before the owner's StartMatch arrives.
        sleep(200);
        owner.sendTCP(new Network.StartMatch());
        // Each client must see MatchStart before it answers MatchLoaded; the clients are handled
        // one after another in list order.
        for (GameClient c : clients) {
            await(c, Network.MatchStart.class, m -> true);
            c.sendTCP(new Network.MatchLoaded());
        }
    }

    /** Faces the player at (x, y, z) toward the point and sends the update. */
    static void aim(GameClient client, float time, float x, float y, float z, float tx, float tz) {
        Network.PlayerUpdate update = new Network.PlayerUpdate();
        update.time = time;
        update.x = x;
        update.y = y;
        update.z = z;
        // Yaw in degrees is atan2(-dx, -dz), so yaw 0 faces -z. For example, from (3,0,10) toward
        // (3,0) gives dx 0 and dz -10, which is yaw 0; from (3,0,0) toward (3,10) it is ±180.
        update.yaw = (float) Math.toDegrees(Math.atan2(-(tx - x), -(tz - z)));
        client.sendTCP(update);
    }

    @Override
    public void close() {
        // Clients are closed before the server stops.
        for (GameClient c : clients) c.close();
        server.stop();
    }
}

/*
 * Wraps each joined client in a Session and drives it with pollUntil, which calls session.poll
 * until a condition on the session's fields holds or 10 s pass. The host joins first and owns the
 * room; the guest reads the room name at once. A second player, a chat line, and the guest's
 * disconnect each change the host's session.
 */
package com.bravobex.game.net;

import org.junit.jupiter.api.Test;

import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

/** A room created and joined reaches the lobby state a Session keeps for LobbyScreen. */
class SessionTest {

    /**
     * The condition is checked before every poll, so the loop returns at once when it already
     * holds. It sleeps 5 ms only when poll returns null.
     */
    private static void pollUntil(Session session, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("session never reached the state");
            if (session.poll() == null) Room.sleep(5);
        }
    }

    @Test
    void hostAndGuestSessionsFollowTheLobby() throws Exception {
        GameServer server = new GameServer("Warehouse", Network.MODE_TEAM_DEATHMATCH, 20);
        // Set before the Room starts the server, so the name is sent with the joins.
        server.roomName = "Sala";
        try (Room room = new Room(server)) {
            GameClient hostClient = room.connect("127.0.0.1");
            Session host = new Session(hostClient, room.join(hostClient, "Ana", 3));
            GameClient guestClient = room.connect("127.0.0.1");
            Session guest = new Session(guestClient, room.join(guestClient, "Bob", 3));
            assertTrue(host.isOwner());
            assertFalse(guest.isOwner());
            // Read right after the Session is built, with no polling.
            assertEquals("Sala", guest.lobby.roomName);

            pollUntil(host, () -> host.players.size == 2);
            Network.ChatMessage chat = new Network.ChatMessage();
            chat.text = "oi";
            guest.send(chat);
            pollUntil(host, () -> host.chat.size == 1);
            // The host's chat log stores the sender's nick before the text.
            assertEquals("Bob: oi", host.chat.first());

            // The client is closed directly to simulate a disconnect; Room.close closes it again
            // at the end.
            guestClient.close();
            pollUntil(host, () -> host.players.size == 1);
            // After the guest leaves, the host stays in the lobby state.
            assertEquals(Network.STATE_LOBBY, host.lobby.state);
        }
    }
}

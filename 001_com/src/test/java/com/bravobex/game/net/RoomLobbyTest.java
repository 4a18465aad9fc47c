/*
 * Runs one owner through a full lobby: a password refusal, joining as owner, a duplicate nick,
 * team balance and a team switch, match settings, trimmed chat, a start that waits for ready
 * players, and a kick whose nick then stays refused. A second test checks that a join with another
 * protocol number is refused and adds no player. Each step waits on the message the server
 * broadcasts, so the order of steps matters.
 */
package com.bravobex.game.net;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A room on 127.0.0.1, joined and run from the lobby by its owner. */
class RoomLobbyTest {

    @Test
    void joinLobbySettingsChatAndKick() throws Exception {
        GameServer server = new GameServer("Warehouse", 0, 10);
        server.password = "secret";
        try (Room room = new Room(server)) {
            GameClient wrong = room.connect("127.0.0.1");
            Network.JoinRequest bad = new Network.JoinRequest();
            bad.name = "Eve";
            bad.password = "guess";
            wrong.sendTCP(bad);
            // A wrong password is refused and flags needPassword, which tells the client to ask
            // for one.
            Network.JoinResponse refused = Room.await(wrong, Network.JoinResponse.class, r -> true);
            assertFalse(refused.accepted);
            assertTrue(refused.needPassword);

            // Clearing the password lets later joins through without one; the JoinRequests below
            // never set a password.
            server.password = "";
            GameClient owner = room.connect("127.0.0.1");
            Network.JoinResponse first = room.join(owner, "Ana", 3);
            assertTrue(first.accepted);
            assertEquals(first.yourId, first.ownerId);
            // The guest asks for the nick the owner already holds.
            GameClient guest = room.joined("Ana", 3);
            // Skips any earlier LobbyState that still lists only the owner.
            Network.LobbyState lobby = Room.await(owner, Network.LobbyState.class, l -> l.players.length == 2);
            // Balanced teams are 1 and 2, whose sum is 3; two players on the same team would give
            // 2 or 4.
            assertEquals(3, lobby.players[0].team + lobby.players[1].team, "teams are balanced 1 and 2");
            assertNotEquals(lobby.players[0].name, lobby.players[1].name, "a taken nick gets a number");

            Network.SetTeam team = new Network.SetTeam();
            // 3 - team flips 1 to 2 and 2 to 1, so player 0 moves onto player 1's team.
            team.team = 3 - lobby.players[0].team;
            // Lobby order is not assumed to match join order, so the client is picked by comparing
            // ids.
            GameClient mover = lobby.players[0].id == first.yourId ? owner : guest;
            mover.sendTCP(team);
            Room.await(owner, Network.LobbyState.class, l -> l.players[0].team == l.players[1].team);

            Network.LobbySettings settings = new Network.LobbySettings();
            settings.map = "Warehouse";
            settings.mode = Network.MODE_FREE_FOR_ALL;
            settings.scoreLimit = 5;
            // The guest's settings go out first and the owner's second; the wait only needs the
            // guest to see the free-for-all mode, after which the score limit is checked.
            guest.sendTCP(settings);
            owner.sendTCP(settings);
            lobby = Room.await(guest, Network.LobbyState.class, l -> l.mode == Network.MODE_FREE_FOR_ALL);
            assertEquals(5, lobby.scoreLimit);

            Network.ChatMessage chat = new Network.ChatMessage();
            // The spaces around the text are expected to be trimmed before the chat is relayed.
            chat.text = "  hello  ";
            guest.sendTCP(chat);
            assertEquals("hello", Room.await(owner, Network.ChatMessage.class, c -> true).text);

            // Start waits until everyone is ready.
            owner.sendTCP(new Network.StartMatch());
            // After 300 ms the server state is still 0: the guest never sent SetReady, so the
            // start does not go through.
            Room.sleep(300);
            assertEquals(0, server.state());

            // The guest's id is whichever of the two lobby ids is not the owner's.
            int guestId = lobby.players[0].id == first.yourId ? lobby.players[1].id : lobby.players[0].id;
            Network.KickPlayer kick = new Network.KickPlayer();
            kick.id = guestId;
            owner.sendTCP(kick);
            assertNotNull(Room.await(guest, Network.Kicked.class, k -> true).reason);
            // The owner sees the guest leave with kicked set, which separates a kick from a plain
            // disconnect.
            assertTrue(Room.await(owner, Network.PlayerLeft.class, l -> l.id == guestId).kicked);
            GameClient again = room.connect("127.0.0.1");
            // The join as "ana 2" is expected to be refused after the kick.
            Network.JoinResponse banned = room.join(again, "ana 2", 3);
            assertFalse(banned.accepted, "a kicked nick stays out");
        }
    }

    @Test
    void otherProtocolVersionIsRefused() throws Exception {
        try (Room room = new Room(new GameServer("Warehouse", 0, 10))) {
            GameClient client = room.connect("127.0.0.1");
            Network.JoinRequest join = new Network.JoinRequest();
            join.name = "Old";
            // One below the server's protocol number is enough to be refused.
            join.protocol = Network.PROTOCOL_VERSION - 1;
            client.sendTCP(join);
            assertFalse(Room.await(client, Network.JoinResponse.class, r -> true).accepted);
            // The refused join leaves the player count at zero.
            assertEquals(0, room.server.playerCount());
        }
    }
}

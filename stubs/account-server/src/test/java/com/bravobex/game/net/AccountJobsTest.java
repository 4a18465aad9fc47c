package com.bravobex.game.net;

import accountserver.AccountServer;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessFiles;
import com.bravobex.game.GameSettings;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.*;

/** The account jobs through AccountClient and the real GameServer against the account stand-in on 127.0.0.1. */
class AccountJobsTest {
    private AccountServer accounts;
    private final List<AccountClient> clients = new ArrayList<>();

    @BeforeEach
    void startAccounts() throws IOException {
        if (Gdx.files == null) Gdx.files = new HeadlessFiles();
        accounts = new AccountServer();
        accounts.addAccount("alice", "a-secret");
        accounts.addAccount("bob", "b-secret");
        accounts.addClan("GDV", "Gangue do Vale", "alice");
        accounts.grant("alice", "bag2", "Vest");
        int port = freePort();
        accounts.start(port);
        System.setProperty("gwm.account", "127.0.0.1:" + port);
        System.setProperty("gwm.accountKey", accounts.fingerprint());
    }

    @AfterEach
    void stop() {
        for (AccountClient c : clients) c.close();
        accounts.stop();
    }

    @Test
    void loginGivesTheProfileAndAWrongTokenStaysGuest() {
        AccountClient alice = login("alice", "a-secret");
        AccountNetwork.Profile profile = await(alice::takeProfile);
        assertEquals("alice", profile.nick);
        assertEquals("GDV", profile.clanTag);
        assertEquals(2, profile.clanRank);
        // The account's bag 2 and gear become the player's own.
        GameSettings.applyProfile(profile, false);
        assertTrue(GameSettings.bag2Owned);
        assertTrue(GameSettings.gearOwned.contains("Vest"));
        assertTrue(alice.takeLogin());
        assertFalse(alice.takeLogin());
        assertEquals(1000, await(alice::takeLevels)[1]);
        assertEquals(3000, await(alice::takeShop).get("M4A1", -1));

        AccountClient wrong = new AccountClient();
        clients.add(wrong);
        wrong.login("bob", "not-it");
        waitFor(() -> wrong.refusal != null);
        assertFalse(wrong.loggedIn());
        assertNull(wrong.takeProfile());

        // A server whose key is not the pinned one is left before the login goes out.
        System.setProperty("gwm.accountKey", "ff".repeat(32));
        AccountClient pinned = new AccountClient();
        clients.add(pinned);
        pinned.login("alice", "a-secret");
        waitFor(() -> pinned.refusal != null);
        assertFalse(pinned.loggedIn());
    }

    @Test
    void friendsAddAcceptInviteRemoveWithNotices() {
        AccountClient alice = login("alice", "a-secret");
        AccountClient bob = login("bob", "b-secret");
        AccountNetwork.AddFriend add = new AccountNetwork.AddFriend();
        add.nick = "BOB";
        alice.send(add);
        AccountNetwork.FriendNotice asked = await(bob::pollNotice);
        assertEquals(AccountNetwork.NOTICE_REQUEST, asked.kind);
        assertEquals("alice", asked.nick);
        waitFor(() -> bob.friendState("alice") == 1 && alice.friendState("bob") == 2);

        AccountNetwork.AnswerFriend answer = new AccountNetwork.AnswerFriend();
        answer.id = bob.friends[0].id;
        answer.accept = true;
        bob.send(answer);
        assertEquals(AccountNetwork.NOTICE_ACCEPTED, await(alice::pollNotice).kind);
        waitFor(() -> bob.friendState("alice") == 0 && alice.friendState("bob") == 0);
        assertTrue(alice.friends[0].online);

        // An invite names the room the inviter hosts and where it listens.
        alice.host(new GameServer("Warehouse", Network.MODE_TEAM_DEATHMATCH, 10), "Sala da Alice", 27999);
        AccountNetwork.InviteFriend invite = new AccountNetwork.InviteFriend();
        invite.friendId = alice.friends[0].id;
        alice.send(invite);
        AccountNetwork.FriendNotice invited = await(bob::pollNotice);
        assertEquals(AccountNetwork.NOTICE_INVITE, invited.kind);
        assertEquals("Sala da Alice", invited.room);
        assertEquals("127.0.0.1:27999", invited.server);

        AccountNetwork.RemoveFriend remove = new AccountNetwork.RemoveFriend();
        remove.id = bob.friends[0].id;
        bob.send(remove);
        waitFor(() -> bob.friendState("alice") == -1 && alice.friendState("bob") == -1);
    }

    @Test
    void profileCardWithClanInvite() {
        AccountClient alice = login("alice", "a-secret");
        AccountClient bob = login("bob", "b-secret");
        AccountNetwork.GetProfile get = new AccountNetwork.GetProfile();
        get.nick = "alice";
        bob.send(get);
        AccountNetwork.PlayerProfile card = await(bob::takePlayerProfile);
        assertTrue(card.ok);
        assertEquals(alice.profile.id, card.id);
        assertEquals("GDV", card.clanTag);
        assertTrue(card.online);
        get.nick = "nobody";
        bob.send(get);
        assertFalse(await(bob::takePlayerProfile).ok);

        // The leader invites from the card; the invited player is told.
        AccountNetwork.ClanAction invite = new AccountNetwork.ClanAction();
        invite.action = 4;
        invite.nick = "bob";
        alice.send(invite);
        AccountNetwork.FriendNotice notice = await(bob::pollNotice);
        assertEquals(AccountNetwork.NOTICE_CLAN, notice.kind);
        assertEquals("alice", notice.nick);
    }

    @Test
    void hostedMatchVerifiesMembersGrantsAKitAndReportsWithBoxes() throws IOException {
        AccountClient alice = login("alice", "a-secret");
        AccountClient bob = login("bob", "b-secret");
        GameServer server = new GameServer("Warehouse", Network.MODE_TEAM_DEATHMATCH, 10);
        server.trustClients = true;
        server.spawnProtectionSeconds = 0f;
        server.minMatchSeconds = 0;
        server.timeLimit = 3;
        int tcp = freePort(), udp = freePort();
        alice.host(server, "Sala", tcp);
        assertTrue(server.accountRoomId > 0);
        server.start(tcp, udp);
        GameClient ana = new GameClient(), guest = new GameClient();
        try {
            join(ana, "Ana", alice, tcp, udp);
            int bobId = join(guest, "Visitante", bob, tcp, udp);
            // The account's nick replaces the one typed in the game.
            await(ana, Network.PlayerInfo.class, p -> p.id == bobId && p.name.equals("bob"));

            for (GameClient c : new GameClient[]{ana, guest}) {
                Network.SetReady ready = new Network.SetReady();
                ready.ready = true;
                c.sendTCP(ready);
            }
            sleep(200);
            ana.sendTCP(new Network.StartMatch());
            for (GameClient c : new GameClient[]{ana, guest}) {
                await(c, Network.MatchStart.class, m -> true);
                c.sendTCP(new Network.MatchLoaded());
            }
            await(guest, Network.PlayerSpawn.class, s -> s.id == bobId);

            // Hurt, Bob spends a kit: the account debits it and the host starts the heal.
            Network.FallDamage fall = new Network.FallDamage();
            fall.damage = 60;
            guest.sendTCP(fall);
            await(guest, Network.PlayerDamaged.class, d -> d.targetId == bobId);
            bob.send(new AccountNetwork.UseHealthKit());
            AccountNetwork.UseHealthKitResult kit = await(bob::takeHealthKitResult);
            assertTrue(kit.ok);
            assertEquals(2, kit.left);
            await(guest, Network.Snapshot.class, s -> regen(s, bobId));

            // Time runs out: the host reports and each member gets a box.
            await(guest, Network.MatchEnd.class, e -> true);
            AccountNetwork.MatchBoxes boxes = await(bob::takeMatchBoxes);
            assertEquals(2, boxes.nicks.length);
            assertTrue(List.of(boxes.nicks).contains("bob"));
            assertNotNull(await(alice::takeMatchBoxes));
        } finally {
            ana.close();
            guest.close();
            server.stop();
        }
    }

    private static boolean regen(Network.Snapshot snapshot, int id) {
        for (Network.PlayerState p : snapshot.players) if (p.id == id && p.regen) return true;
        return false;
    }

    /** Joins the room and tells the account server, as the menu does with the JoinResponse. */
    private static int join(GameClient client, String name, AccountClient account, int tcp, int udp) throws IOException {
        client.connect("127.0.0.1", tcp, udp);
        Network.JoinRequest request = new Network.JoinRequest();
        request.name = name;
        request.weapon = 3;
        request.character = 1;
        client.sendTCP(request);
        Network.JoinResponse response = await(client, Network.JoinResponse.class, r -> true);
        assertTrue(response.accepted);
        account.enterRoom(response);
        return response.yourId;
    }

    private AccountClient login(String user, String token) {
        AccountClient client = new AccountClient();
        clients.add(client);
        client.login(user, token);
        waitFor(client::loggedIn);
        return client;
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static <T> T await(Supplier<T> take) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            T value = take.get();
            if (value != null) return value;
            sleep(5);
        }
        throw new AssertionError("nothing arrived");
    }

    private static <T> T await(GameClient client, Class<T> type, Predicate<T> test) {
        return await(() -> {
            Object message = client.poll();
            return type.isInstance(message) && test.test(type.cast(message)) ? type.cast(message) : null;
        });
    }

    private static void waitFor(BooleanSupplier condition) {
        await(() -> condition.getAsBoolean() ? Boolean.TRUE : null);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

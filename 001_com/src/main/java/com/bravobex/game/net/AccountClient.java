/*
 * The game's link to the account server. Nothing connects until login runs with a user and a token;
 * the server's address comes from the system property "gwm.account" ("host" or "host:port"), and
 * "gwm.accountKey" may pin the server's key fingerprint. The link is a KryoNet client behind
 * SealedLink: the server's Hello is answered with Start, then Login goes out sealed. The listener
 * thread keeps what arrives for the game loop, which takes each answer once (take…, pollNotice).
 * A room host hands its GameServer to host(): members and kits go to accountMessage, results and
 * kit decisions come back through the server's callbacks.
 */
package com.bravobex.game.net;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.ObjectIntMap;
import com.esotericsoftware.kryonet.Client;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** Cliente do servidor de contas. */
public class AccountClient {
    /** Intervalo minimo entre dois pedidos de amigos que nao sao forcados. */
    private static final long FRIENDS_INTERVAL_NANOS = 5_000_000_000L;
    /** Longest wait of host for the room id. */
    private static final long ROOM_WAIT_NANOS = 3_000_000_000L;

    private final String host;
    private final int port;
    private final String fingerprint;
    private Client client;
    private volatile boolean loggedIn;
    /** Motivo da ultima recusa do login, ou null. */
    volatile String refusal;

    /** A conta, depois do login. */
    public volatile AccountNetwork.Profile profile;
    public volatile AccountNetwork.Friend[] friends = new AccountNetwork.Friend[0];
    /** Sobe a cada lista de amigos que chega. */
    public volatile int friendsVersion;
    private long friendsAskedNanos;
    private boolean friendsAsked;

    private final AtomicReference<AccountNetwork.Profile> newProfile = new AtomicReference<>();
    private final AtomicBoolean freshLogin = new AtomicBoolean();
    private final AtomicReference<AccountNetwork.Levels> levels = new AtomicReference<>();
    private final AtomicReference<AccountNetwork.Shop> shop = new AtomicReference<>();
    private final AtomicReference<AccountNetwork.PlayerProfile> playerProfile = new AtomicReference<>();
    private final AtomicReference<AccountNetwork.MatchBoxes> matchBoxes = new AtomicReference<>();
    private final AtomicReference<AccountNetwork.UseHealthKitResult> kitResult = new AtomicReference<>();
    private final ConcurrentLinkedQueue<AccountNetwork.FriendNotice> notices = new ConcurrentLinkedQueue<>();
    /** Sala hospedada por este jogo, que recebe RoomMember e MemberKit. */
    private volatile GameServer hosted;

    /** Endereco do servidor de contas tirado de "gwm.account"; sem ele o jogo fica como convidado. */
    public AccountClient() {
        String address = System.getProperty("gwm.account", "").trim();
        int colon = address.lastIndexOf(':');
        host = colon > 0 ? address.substring(0, colon) : address;
        port = colon > 0 ? Integer.parseInt(address.substring(colon + 1)) : AccountNetwork.TCP_PORT;
        fingerprint = System.getProperty("gwm.accountKey", "");
    }

    /** Entra com usuario e segredo, numa thread propria; sem servidor, usuario ou segredo nada acontece. */
    public void login(String user, String token) {
        if (host.isEmpty() || user == null || token == null) return;
        close();
        AccountNetwork.Login login = new AccountNetwork.Login();
        login.user = user;
        login.token = token;
        login.country = AccountNetwork.country(Locale.getDefault().getCountry());
        SealedLink.Serialization link = SealedLink.Serialization.client(fingerprint);
        Client c = new SafeClient(65536, 65536, link);
        AccountNetwork.register(c.getKryo());
        c.addListener(new Listener() {
            @Override
            public void received(Connection connection, Object object) {
                if (object instanceof SealedLink.Hello) {
                    SealedLink.Start start = link.answer(connection, (SealedLink.Hello) object);
                    if (start == null) {
                        refusal = "chave do servidor de contas errada";
                        connection.close();
                        return;
                    }
                    connection.sendTCP(start);
                    connection.sendTCP(login);
                    return;
                }
                receive(object);
            }

            @Override
            public void disconnected(Connection connection) {
                loggedIn = false;
                link.forget(connection);
            }
        });
        client = c;
        c.start();
        Thread connect = new Thread(() -> {
            try {
                c.connect(10000, host, port);
            } catch (IOException e) {
                log("sem servidor de contas em " + host + ":" + port + ": " + e.getMessage());
            }
        }, "AccountConnect");
        connect.setDaemon(true);
        connect.start();
    }

    private void receive(Object object) {
        if (object instanceof AccountNetwork.Profile) {
            AccountNetwork.Profile p = (AccountNetwork.Profile) object;
            if (!loggedIn) freshLogin.set(true);
            profile = p;
            newProfile.set(p);
            loggedIn = true;
        } else if (object instanceof AccountNetwork.LoginFailed) {
            refusal = ((AccountNetwork.LoginFailed) object).reason;
            log("login recusado: " + refusal);
        } else if (object instanceof AccountNetwork.Levels) {
            levels.set((AccountNetwork.Levels) object);
        } else if (object instanceof AccountNetwork.Shop) {
            shop.set((AccountNetwork.Shop) object);
        } else if (object instanceof AccountNetwork.Friends) {
            AccountNetwork.Friend[] list = ((AccountNetwork.Friends) object).friends;
            friends = list == null ? new AccountNetwork.Friend[0] : list;
            friendsVersion++;
        } else if (object instanceof AccountNetwork.FriendNotice) {
            notices.add((AccountNetwork.FriendNotice) object);
        } else if (object instanceof AccountNetwork.PlayerProfile) {
            playerProfile.set((AccountNetwork.PlayerProfile) object);
        } else if (object instanceof AccountNetwork.MatchBoxes) {
            matchBoxes.set((AccountNetwork.MatchBoxes) object);
        } else if (object instanceof AccountNetwork.UseHealthKitResult) {
            kitResult.set((AccountNetwork.UseHealthKitResult) object);
        } else if (object instanceof AccountNetwork.RoomOpened) {
            GameServer server = hosted;
            if (server != null) server.accountRoomId = ((AccountNetwork.RoomOpened) object).roomId;
        } else if (object instanceof AccountNetwork.RoomMember || object instanceof AccountNetwork.MemberKit) {
            GameServer server = hosted;
            if (server != null) server.accountMessage(object);
        }
    }

    public boolean loggedIn() {
        return loggedIn;
    }

    public void send(Object message) {
        Client c = client;
        if (c != null && c.isConnected()) c.sendTCP(message);
    }

    /**
     * Liga a sala hospedada a conta: a regista, entrega-lhe membros e kits, e manda a conta os resultados
     * e a decisao de cada kit (recusado, o kit volta).
     */
    public void host(GameServer server, String roomName, int tcpPort) {
        hosted = server;
        server.accountsOnline = this::loggedIn;
        server.onMatchResult = this::send;
        server.onTrainingResult = this::send;
        server.onKitDecided = (kit, accepted) -> {
            AccountNetwork.KitDecided decided = new AccountNetwork.KitDecided();
            decided.roomId = kit.roomId;
            decided.playerId = kit.playerId;
            decided.token = kit.token;
            decided.accepted = accepted;
            send(decided);
        };
        AccountNetwork.OpenRoom open = new AccountNetwork.OpenRoom();
        open.name = roomName;
        open.port = tcpPort;
        send(open);
        // The host joins its own room next: the room id must be there for its JoinResponse.
        long end = System.nanoTime() + ROOM_WAIT_NANOS;
        while (loggedIn && server.accountRoomId <= 0 && System.nanoTime() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Tells the account server which room this player joined, so the room's host gets the RoomMember. */
    public void enterRoom(Network.JoinResponse response) {
        if (response.accountRoomId <= 0) return;
        AccountNetwork.JoinRoom join = new AccountNetwork.JoinRoom();
        join.roomId = response.accountRoomId;
        join.playerId = response.yourId;
        join.token = response.token;
        send(join);
    }

    /** Pede a lista de amigos; sem force, so depois de alguns segundos do ultimo pedido. */
    public void requestFriends(boolean force) {
        long now = System.nanoTime();
        if (!loggedIn || (!force && friendsAsked && now - friendsAskedNanos < FRIENDS_INTERVAL_NANOS)) return;
        friendsAsked = true;
        friendsAskedNanos = now;
        send(new AccountNetwork.GetFriends());
    }

    /** Estado da amizade com o nick (0 amigos, 1 pedido recebido, 2 pedido enviado), ou -1. */
    public int friendState(String nick) {
        if (nick == null) return -1;
        for (AccountNetwork.Friend friend : friends) {
            if (nick.equalsIgnoreCase(friend.nick)) return friend.state;
        }
        return -1;
    }

    public AccountNetwork.FriendNotice pollNotice() {
        return notices.poll();
    }

    public AccountNetwork.Profile takeProfile() {
        return newProfile.getAndSet(null);
    }

    /** true uma vez depois de cada login aceito. */
    public boolean takeLogin() {
        return freshLogin.getAndSet(false);
    }

    /** Experiencia em que comeca cada nivel (indice 0 = nivel 1), uma vez por tabela recebida. */
    public int[] takeLevels() {
        AccountNetwork.Levels taken = levels.getAndSet(null);
        return taken == null ? null : taken.exp;
    }

    /** Precos da loja por item, uma vez por tabela recebida. */
    public ObjectIntMap<String> takeShop() {
        AccountNetwork.Shop taken = shop.getAndSet(null);
        if (taken == null || taken.items == null || taken.prices == null) return null;
        ObjectIntMap<String> prices = new ObjectIntMap<>();
        for (int i = 0; i < Math.min(taken.items.length, taken.prices.length); i++) prices.put(taken.items[i], taken.prices[i]);
        return prices;
    }

    public AccountNetwork.PlayerProfile takePlayerProfile() {
        return playerProfile.getAndSet(null);
    }

    public AccountNetwork.MatchBoxes takeMatchBoxes() {
        return matchBoxes.getAndSet(null);
    }

    public AccountNetwork.UseHealthKitResult takeHealthKitResult() {
        return kitResult.getAndSet(null);
    }

    public void close() {
        loggedIn = false;
        Client c = client;
        client = null;
        if (c != null) c.stop();
    }

    private static void log(String text) {
        if (Gdx.app != null) Gdx.app.log("CONTA", text);
    }
}

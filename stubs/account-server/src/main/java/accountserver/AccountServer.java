/*
 * Stand-in for the account server ("servidor de contas") that 001_com (com.bravobex.game) logs in
 * to. A KryoNet server on 127.0.0.1 behind the game's SealedLink with AccountNetwork's registration;
 * accounts, friends, clans and rooms live in memory. Start:
 *   AccountServer port=27970 accounts=nick:token,nick2:token2 clan.TAG=Clan_Name:leader,member items.nick=bag2,Vest
 * It prints its key fingerprint, which the game may pin with -Dgwm.accountKey.
 */
package accountserver;

import com.bravobex.game.net.AccountNetwork;
import com.bravobex.game.net.SealedLink;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;
import com.esotericsoftware.kryonet.Server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The account server stand-in. */
public final class AccountServer {
    /** Health a kit restores. */
    static final int KIT_HEAL = 50;
    /** Items sold and their prices. */
    private static final String[] SHOP_ITEMS = {"Pistol", "MP5", "M4A1", "Shotgun", "AWP", "HealthKit"};
    private static final int[] SHOP_PRICES = {0, 1500, 3000, 2000, 4500, 100};
    private static final AccountNetwork.Levels LEVELS = levels();

    private final SealedLink.Serialization link = SealedLink.Serialization.server(SealedLink.newKeyPair());
    private final Server server = new Server(65536, 65536, link);
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<Connection, Account> sessions = new HashMap<>();
    private final Map<Integer, Clan> clans = new HashMap<>();
    private final Map<Integer, Room> rooms = new HashMap<>();
    /** Player reports received ("reporter -> nick"). */
    final List<String> reports = new ArrayList<>();
    private int nextRoom = 1;

    static final class Clan {
        int id, leader;
        String tag, name;
    }

    static final class Room {
        int id;
        String name, address;
        Account host;
    }

    public AccountServer() {
        AccountNetwork.register(server.getKryo());
        server.addListener(new Listener() {
            @Override
            public void connected(Connection connection) {
                connection.sendTCP(link.hello());
            }

            @Override
            public void received(Connection connection, Object object) {
                if (object instanceof SealedLink.Start) {
                    if (!link.accept(connection, (SealedLink.Start) object)) connection.close();
                    return;
                }
                synchronized (AccountServer.this) {
                    handle(connection, object);
                }
            }

            @Override
            public void disconnected(Connection connection) {
                link.forget(connection);
                synchronized (AccountServer.this) {
                    Account account = sessions.remove(connection);
                    if (account != null && account.connection == connection) account.connection = null;
                    rooms.values().removeIf(room -> room.host == account);
                }
            }
        });
    }

    public synchronized void addAccount(String nick, String token) {
        accounts.put(nick.toLowerCase(), new Account(accounts.size() + 1, nick, token));
    }

    /** A clan with its leader (rank 2) and members (rank 0). */
    public synchronized void addClan(String tag, String name, String... nicks) {
        Clan clan = new Clan();
        clan.id = clans.size() + 1;
        clan.tag = tag;
        clan.name = name;
        for (int i = 0; i < nicks.length; i++) {
            Account account = accounts.get(nicks[i].toLowerCase());
            if (account == null) continue;
            account.clanId = clan.id;
            account.clanRank = i == 0 ? 2 : 0;
            if (i == 0) clan.leader = account.id;
        }
        clans.put(clan.id, clan);
    }

    /** Grants an account bag 2 ("bag2") and gear items by their ids. */
    public synchronized void grant(String nick, String... items) {
        Account account = accounts.get(nick.toLowerCase());
        if (account == null) return;
        List<String> gear = new ArrayList<>();
        for (String item : items) {
            if (item.trim().equals("bag2")) account.bag2 = true;
            else gear.add(item.trim());
        }
        account.gear = gear.toArray(new String[0]);
    }

    public void start(int port) throws IOException {
        server.start();
        server.bind(new java.net.InetSocketAddress("127.0.0.1", port), null);
    }

    public String fingerprint() {
        return SealedLink.fingerprint(link.hello().key);
    }

    public void stop() {
        server.stop();
    }

    private void handle(Connection connection, Object object) {
        if (object instanceof AccountNetwork.Login) {
            login(connection, (AccountNetwork.Login) object);
            return;
        }
        Account me = sessions.get(connection);
        if (me == null) return;
        if (object instanceof AccountNetwork.Profile) {
            me.state = ((AccountNetwork.Profile) object).state;
        } else if (object instanceof AccountNetwork.GetFriends) {
            connection.sendTCP(friends(me));
        } else if (object instanceof AccountNetwork.AddFriend) {
            Account other = find(((AccountNetwork.AddFriend) object).nick);
            if (other == null || other == me || me.friends.contains(other.id)) return;
            if (me.requests.remove(other.id)) {
                befriend(me, other);
            } else if (other.requests.add(me.id)) {
                notice(other, AccountNetwork.NOTICE_REQUEST, me.nick, null, null);
            }
            sendFriends(me, other);
        } else if (object instanceof AccountNetwork.AnswerFriend) {
            AccountNetwork.AnswerFriend answer = (AccountNetwork.AnswerFriend) object;
            Account other = byId(answer.id);
            if (other == null || !me.requests.remove(other.id)) return;
            if (answer.accept) befriend(me, other);
            sendFriends(me, other);
        } else if (object instanceof AccountNetwork.RemoveFriend) {
            Account other = byId(((AccountNetwork.RemoveFriend) object).id);
            if (other == null) return;
            me.friends.remove(other.id);
            other.friends.remove(me.id);
            me.requests.remove(other.id);
            other.requests.remove(me.id);
            sendFriends(me, other);
        } else if (object instanceof AccountNetwork.InviteFriend) {
            Account friend = byId(((AccountNetwork.InviteFriend) object).friendId);
            Room room = roomOf(me);
            if (friend != null && room != null && me.friends.contains(friend.id)) {
                notice(friend, AccountNetwork.NOTICE_INVITE, me.nick, room.name, room.address);
            }
        } else if (object instanceof AccountNetwork.GetProfile) {
            connection.sendTCP(playerProfile(find(((AccountNetwork.GetProfile) object).nick)));
        } else if (object instanceof AccountNetwork.ReportPlayer) {
            reports.add(me.nick + " -> " + ((AccountNetwork.ReportPlayer) object).nick);
            System.out.println("[Contas] denuncia: " + reports.get(reports.size() - 1));
        } else if (object instanceof AccountNetwork.ClanAction) {
            clanAction(me, (AccountNetwork.ClanAction) object);
        } else if (object instanceof AccountNetwork.UseHealthKit) {
            useKit(me);
        } else if (object instanceof AccountNetwork.KitDecided) {
            AccountNetwork.KitDecided kit = (AccountNetwork.KitDecided) object;
            Room room = rooms.get(kit.roomId);
            Account member = memberOf(room, kit.playerId, kit.token);
            if (room == null || room.host != me || member == null || kit.accepted) return;
            member.healthKits++;
            kitResult(member, false);
        } else if (object instanceof AccountNetwork.OpenRoom) {
            AccountNetwork.OpenRoom open = (AccountNetwork.OpenRoom) object;
            rooms.values().removeIf(room -> room.host == me);
            Room room = new Room();
            room.id = nextRoom++;
            room.name = open.name;
            room.address = connection.getRemoteAddressTCP().getAddress().getHostAddress() + ":" + open.port;
            room.host = me;
            rooms.put(room.id, room);
            AccountNetwork.RoomOpened opened = new AccountNetwork.RoomOpened();
            opened.roomId = room.id;
            connection.sendTCP(opened);
        } else if (object instanceof AccountNetwork.JoinRoom) {
            joinRoom(me, (AccountNetwork.JoinRoom) object);
        } else if (object instanceof AccountNetwork.MatchResult) {
            matchResult(me, (AccountNetwork.MatchResult) object);
        } else if (object instanceof AccountNetwork.TrainingResult) {
            AccountNetwork.TrainingResult result = (AccountNetwork.TrainingResult) object;
            me.xp += result.xp;
            me.cash += result.coins;
            connection.sendTCP(profile(me));
        }
    }

    private void login(Connection connection, AccountNetwork.Login login) {
        Account account = find(login.user);
        if (account == null || !account.token.equals(login.token)) {
            AccountNetwork.LoginFailed failed = new AccountNetwork.LoginFailed();
            failed.reason = account == null ? "conta desconhecida" : "segredo errado";
            connection.sendTCP(failed);
            Thread close = new Thread(() -> {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException ignored) {
                }
                connection.close();
            });
            close.setDaemon(true);
            close.start();
            return;
        }
        if (account.online() && account.connection != connection) account.connection.close();
        account.connection = connection;
        account.country = login.country;
        sessions.put(connection, account);
        connection.sendTCP(LEVELS);
        AccountNetwork.Shop shop = new AccountNetwork.Shop();
        shop.items = SHOP_ITEMS.clone();
        shop.prices = SHOP_PRICES.clone();
        connection.sendTCP(shop);
        connection.sendTCP(profile(account));
        connection.sendTCP(friends(account));
    }

    /** Level n starts at 500 * n * (n - 1) experience, up to level 40. */
    private static AccountNetwork.Levels levels() {
        AccountNetwork.Levels levels = new AccountNetwork.Levels();
        levels.exp = new int[40];
        for (int n = 1; n <= 40; n++) levels.exp[n - 1] = 500 * n * (n - 1);
        return levels;
    }

    private Account find(String nick) {
        return nick == null ? null : accounts.get(nick.toLowerCase());
    }

    private Account byId(int id) {
        for (Account account : accounts.values()) if (account.id == id) return account;
        return null;
    }

    private Room roomOf(Account account) {
        for (Room room : rooms.values()) if (room.host == account) return room;
        return rooms.get(account.roomId);
    }

    private Account memberOf(Room room, int playerId, long token) {
        if (room == null) return null;
        for (Account account : accounts.values()) {
            if (account.roomId == room.id && account.playerId == playerId && account.roomToken == token) return account;
        }
        return null;
    }

    private AccountNetwork.Profile profile(Account a) {
        AccountNetwork.Profile p = new AccountNetwork.Profile();
        p.id = a.id;
        p.nick = a.nick;
        p.xp = a.xp;
        p.cash = a.cash;
        p.healthKits = a.healthKits;
        p.vip = a.vip;
        p.vipLevel = a.vipLevel;
        Clan clan = clans.get(a.clanId);
        if (clan != null) {
            p.clanId = clan.id;
            p.clanTag = clan.tag;
            p.clanName = clan.name;
            p.clanRank = a.clanRank;
        }
        p.weapons = a.weapons.clone();
        p.weaponLevels = a.weaponLevels.clone();
        p.gear = a.gear.clone();
        p.bag2 = a.bag2;
        p.characters = a.characters.clone();
        p.character = a.character;
        p.state = a.state;
        return p;
    }

    private AccountNetwork.PlayerProfile playerProfile(Account a) {
        AccountNetwork.PlayerProfile p = new AccountNetwork.PlayerProfile();
        if (a == null) return p;
        p.ok = true;
        p.id = a.id;
        p.nick = a.nick;
        p.xp = a.xp;
        p.kills = a.kills;
        p.deaths = a.deaths;
        p.headshots = a.headshots;
        p.matches = a.matches;
        p.wins = a.wins;
        p.losses = a.losses;
        p.quits = a.quits;
        p.mvp = a.mvp;
        p.ranking = 1;
        for (Account other : accounts.values()) if (other.xp > a.xp) p.ranking++;
        p.vip = a.vip;
        p.vipLevel = a.vipLevel;
        p.online = a.online();
        p.createdAt = a.createdAt;
        Clan clan = clans.get(a.clanId);
        if (clan != null) {
            p.clanId = clan.id;
            p.clanTag = clan.tag;
            p.clanName = clan.name;
        }
        p.character = a.character;
        int n = Math.min(4, a.weapons.length);
        p.bag1Items = java.util.Arrays.copyOf(a.weapons, n);
        p.bag1Levels = java.util.Arrays.copyOf(a.weaponLevels, n);
        p.equipment = a.gear.length;
        return p;
    }

    private AccountNetwork.Friends friends(Account me) {
        List<AccountNetwork.Friend> list = new ArrayList<>();
        for (Account other : accounts.values()) {
            int state = me.friends.contains(other.id) ? 0 : me.requests.contains(other.id) ? 1
                    : other.requests.contains(me.id) ? 2 : -1;
            if (state < 0) continue;
            AccountNetwork.Friend f = new AccountNetwork.Friend();
            f.id = other.id;
            f.nick = other.nick;
            f.xp = other.xp;
            f.state = state;
            f.online = other.online();
            f.playing = f.online && roomOf(other) != null;
            f.vip = other.vip;
            f.vipLevel = other.vipLevel;
            list.add(f);
        }
        AccountNetwork.Friends friends = new AccountNetwork.Friends();
        friends.friends = list.toArray(new AccountNetwork.Friend[0]);
        return friends;
    }

    private void sendFriends(Account... to) {
        for (Account account : to) if (account.online()) account.connection.sendTCP(friends(account));
    }

    private void befriend(Account a, Account b) {
        a.friends.add(b.id);
        b.friends.add(a.id);
        a.requests.remove(b.id);
        b.requests.remove(a.id);
        notice(b, AccountNetwork.NOTICE_ACCEPTED, a.nick, null, null);
    }

    private static void notice(Account to, int kind, String nick, String room, String server) {
        if (!to.online()) return;
        AccountNetwork.FriendNotice notice = new AccountNetwork.FriendNotice();
        notice.kind = kind;
        notice.nick = nick;
        notice.room = room;
        notice.server = server;
        to.connection.sendTCP(notice);
    }

    /** 0: ask to join clan clanId (the leader is told); 4: invite nick into one's own clan. */
    private void clanAction(Account me, AccountNetwork.ClanAction action) {
        if (action.action == 0) {
            Clan clan = clans.get(action.clanId);
            Account leader = clan == null ? null : byId(clan.leader);
            if (leader != null && me.clanId == 0) notice(leader, AccountNetwork.NOTICE_CLAN, me.nick, clan.name, null);
        } else if (action.action == 4) {
            Clan clan = clans.get(me.clanId);
            Account other = find(action.nick);
            if (clan != null && me.clanRank > 0 && other != null && other.clanId == 0) {
                notice(other, AccountNetwork.NOTICE_CLAN, me.nick, clan.name, null);
            }
        }
    }

    private void joinRoom(Account me, AccountNetwork.JoinRoom join) {
        Room room = rooms.get(join.roomId);
        if (room == null || !room.host.online()) return;
        me.roomId = room.id;
        me.playerId = join.playerId;
        me.roomToken = join.token;
        AccountNetwork.RoomMember member = new AccountNetwork.RoomMember();
        member.roomId = room.id;
        member.playerId = join.playerId;
        member.token = join.token;
        member.nick = me.nick;
        member.vip = me.vip;
        member.vipLevel = me.vipLevel;
        Clan clan = clans.get(me.clanId);
        member.clan = clan == null ? null : clan.tag;
        member.level = 1;
        for (int n = 1; n < LEVELS.exp.length && me.xp >= LEVELS.exp[n]; n++) member.level = n + 1;
        member.weapons = me.weapons.clone();
        member.weaponLevels = me.weaponLevels.clone();
        member.gear = me.gear.clone();
        member.characters = me.characters.clone();
        member.character = me.character;
        room.host.connection.sendTCP(member);
    }

    private void useKit(Account me) {
        Room room = rooms.get(me.roomId);
        boolean ok = room != null && room.host.online() && me.healthKits > 0;
        if (ok) {
            me.healthKits--;
            AccountNetwork.MemberKit kit = new AccountNetwork.MemberKit();
            kit.roomId = room.id;
            kit.playerId = me.playerId;
            kit.token = me.roomToken;
            kit.heal = KIT_HEAL;
            room.host.connection.sendTCP(kit);
        }
        kitResult(me, ok);
    }

    private static void kitResult(Account to, boolean ok) {
        if (!to.online()) return;
        AccountNetwork.UseHealthKitResult result = new AccountNetwork.UseHealthKitResult();
        result.ok = ok;
        result.left = to.healthKits;
        to.connection.sendTCP(result);
    }

    /**
     * A final result from the room's host credits each member's account and gives each one a box:
     * rarity 2 for the MVP, 1 for a win, 0 otherwise; players who left get none. Progress reports
     * are only accepted.
     */
    private void matchResult(Account me, AccountNetwork.MatchResult result) {
        Room room = rooms.get(result.roomId);
        if (room == null || room.host != me || result.progress || result.entries == null) return;
        List<Account> credited = new ArrayList<>();
        List<String> nicks = new ArrayList<>();
        List<Integer> boxes = new ArrayList<>();
        for (AccountNetwork.MatchEntry e : result.entries) {
            Account a = e.bot ? null : find(e.nick);
            if (a == null || (a != me && a.roomId != room.id) || credited.contains(a)) continue;
            credited.add(a);
            a.matches++;
            a.kills += e.playerKills;
            a.deaths += e.deaths;
            a.headshots += e.playerHeadshots;
            if (e.left) {
                a.quits++;
                continue;
            }
            if (e.result == 1) a.wins++;
            if (e.result == 2) a.losses++;
            if (e.mvp) a.mvp++;
            a.xp += e.xp;
            a.cash += e.coins;
            nicks.add(a.nick);
            boxes.add(e.mvp ? 2 : e.result == 1 ? 1 : 0);
        }
        System.out.println("[Contas] resultado da sala " + room.id + ": caixas " + nicks + " " + boxes);
        AccountNetwork.MatchBoxes drop = new AccountNetwork.MatchBoxes();
        drop.nicks = nicks.toArray(new String[0]);
        drop.boxes = boxes.stream().mapToInt(Integer::intValue).toArray();
        for (Account a : credited) {
            if (!a.online()) continue;
            a.connection.sendTCP(profile(a));
            a.connection.sendTCP(drop);
        }
    }

    public static void main(String[] args) throws IOException {
        AccountServer stand = new AccountServer();
        int port = AccountNetwork.TCP_PORT;
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq < 0) continue;
            String key = arg.substring(0, eq), value = arg.substring(eq + 1);
            if (key.equals("port")) port = Integer.parseInt(value);
            if (key.equals("accounts")) {
                for (String pair : value.split(",")) {
                    String[] parts = pair.split(":", 2);
                    if (parts.length == 2) stand.addAccount(parts[0].trim(), parts[1].trim());
                }
            }
            if (key.startsWith("items.")) stand.grant(key.substring(6), value.split(","));
            if (key.startsWith("clan.")) {
                String[] parts = value.split(":", 2);
                stand.addClan(key.substring(5), parts[0].replace('_', ' '),
                        parts.length > 1 ? parts[1].split(",") : new String[0]);
            }
        }
        stand.start(port);
        System.out.println("[Contas] servidor de contas em 127.0.0.1:" + port + ", chave " + stand.fingerprint());
    }
}

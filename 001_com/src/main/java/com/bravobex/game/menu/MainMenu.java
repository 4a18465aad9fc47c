/*
 * The hub the game starts on and returns to. HOME offers the player's nick, creating a room (a
 * GameServer hosted on this machine and announced on the LAN), a training room against bots (bound
 * to this machine only), and the rooms LanDiscovery finds on the LAN, each with a JOIN button; a
 * pending server or room from the start is joined at once. Joining connects a GameClient, sends the
 * JoinRequest built from GameSettings and, when the JoinResponse accepts it, hands a Session to
 * LobbyScreen. INVENTORY shows MenuScreen's inventory pane. The top bar switches the language,
 * opens the crosshair editor and, with the account logged in, the FRIENDS list (add by nick, answer
 * requests, each friend's menu with the profile card). A hosted room is registered with the account,
 * a joined room is told to it, and a friend's room invite is listed with the LAN rooms.
 */
package com.bravobex.game.menu;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.utils.Array;
import com.bravobex.game.GameSettings;
import com.bravobex.game.MainGame;
import com.bravobex.game.data.GearItem;
import com.bravobex.game.data.LevelTable;
import com.bravobex.game.data.MapInfo;
import com.bravobex.game.data.Weapon;
import com.bravobex.game.net.GameClient;
import com.bravobex.game.net.GameServer;
import com.bravobex.game.net.AccountNetwork;
import com.bravobex.game.net.LanDiscovery;
import com.bravobex.game.net.Network;
import com.bravobex.game.net.Session;
import com.bravobex.game.ui.Language;
import com.bravobex.game.ui.widget.ListLayout;
import com.bravobex.game.ui.widget.Localizer;
import com.bravobex.game.ui.widget.TextField;
import com.bravobex.game.ui.widget.Widget;

import java.io.IOException;

/** Menu principal: criar sala, treino, salas da LAN, inventario. */
public class MainMenu extends MenuScreen {
	/** Seconds a LAN search waits for answers. */
	private static final int SEARCH_MS = 700;
	/** Seconds between automatic LAN searches while HOME shows. */
	private static final float SEARCH_INTERVAL = 4f;
	/** Bots of a training room. */
	private static final int TRAINING_BOTS = 3;
	/** Vertical step between friend rows. */
	private static final float FRIEND_ROW_HEIGHT = 60;
	/** An invite to a friend's room lasts 2 minutes. */
	private static final long INVITE_MILLIS = 120_000L;

	private final Widget homePage, inventoryPage, roomList, tabSelect;
	private final TextField nickField;
	private ListLayout inventoryList;
	private float inventoryScroll, searchTimer, dragY;
	private boolean dragging;
	/** Rooms found by the last search; written by the search thread, read after postRunnable. */
	private Array<LanDiscovery.Room> rooms = new Array<>();
	private volatile boolean searching;
	/** The connection waiting for its JoinResponse, or null. */
	private GameClient joining;
	private float joinWait;
	private Widget friendPopup, friendList;
	private ListLayout friendScroll;
	private TextField friendNick;
	private int lastFriendsVersion;

	public MainMenu (MainGame game) {
		super(game);
		addBars();
		setAction(scaleLabels(find("BaseMenu/HomeButton")), () -> showSection("home")).setChildText("Text", "HOME");
		tabSelect = root.addChild(new Widget(spec("Select", "type", "Sprite", "sprite", "MenuUI", "frame", "F_SELECT",
			"width", "162", "height", "65", "stretch", "true")));
		Widget tab = setAction(scaleLabels(find("BaseMenu/TopBarButton")), () -> showSection("home"));
		tab.setPosition(170, 0);
		tab.setChildText("Text", Language.localize("JOGAR", "PLAY"));
		tab = setAction(scaleLabels(find("BaseMenu/TopBarButton")), () -> showSection("inventory"));
		tab.setPosition(336, 0);
		tab.setChildText("Text", Localizer.get("TXT_INVENTORY"));
		// Right side of the top bar: crosshair editor and the language switch.
		Widget crosshair = setAction(find("MainMenu/BarButton"), this::openCrosshairEditor);
		crosshair.setChildText("Text", Language.localize("MIRA", "CROSSHAIR"));
		Widget language = setAction(find("MainMenu/BarButton"), this::switchLanguage);
		language.setPosition(20, 12);
		language.setChildText("Text", "pt".equals(GameSettings.language) ? "PT | en" : "pt | EN");
		Widget friends = setAction(find("MainMenu/BarButton"), this::openFriends);
		friends.setPosition(300, 12);
		friends.setChildText("Text", Language.localize("AMIGOS", "FRIENDS"));

		homePage = find("MainMenu/Home");
		Widget player = homePage.child("Player");
		nickField = addTextField(player.child("Nick"), GameSettings.nick);
		nickField.maxLength = 16;
		nickField.allowedChars = "_-.";
		nickField.placeholder = Language.localize("Seu apelido", "Your nick");
		nickField.onEnter = () -> setFocus(null);
		player.setChildText("NickLabel", Language.localize("APELIDO", "NICK"));
		int level = LevelTable.levelFor(GameSettings.exp);
		player.setChildText("Level", Localizer.format("TXT_LEVEL", level));
		addRankIcon(ui, player.child("Rank"), level, 56);

		Widget play = homePage.child("Play");
		play.setChildText("Title", Language.localize("JOGAR", "PLAY"));
		setAction(addChild("MainMenu/Button", play.child("Buttons")), () -> createRoom(false))
			.setChildText("Text", Language.localize("CRIAR SALA", "CREATE ROOM"));
		Widget training = setAction(addChild("MainMenu/Button", play.child("Buttons")), () -> createRoom(true));
		training.setChildText("Text", Language.localize("SALA DE TREINO", "TRAINING ROOM"));
		training.setPosition(0, 56);
		play.setChildText("RoomsTitle", Language.localize("SALAS NA REDE LOCAL", "ROOMS ON THE LAN"));
		setAction(play.child("Refresh"), this::searchRooms).setChildText("Text", Language.localize("ATUALIZAR", "REFRESH"));
		roomList = play.child("Rooms");

		inventoryPage = root.addChild(new Widget(spec("InventoryPage", "paddingY", "70")));
		inventoryPage.visible = false;
		showSection("home");
	}

	/** "inventory" opens the inventory pane; anything else (home, shop, friends...) the HOME page. */
	public void showSection (String section) {
		boolean inventory = "inventory".equals(section);
		homePage.visible = !inventory;
		inventoryPage.visible = inventory;
		tabSelect.setPosition(inventory ? 334 : 168, 0);
		if (inventory) refreshInventory(false);
		else {
			inventoryPage.children.clear();
			inventoryList = null;
		}
	}

	@Override
	protected void refreshInventory (boolean resetScroll) {
		if (resetScroll) inventoryScroll = 0;
		inventoryPage.children.clear();
		inventoryList = buildInventory(addChild("Shop/Content", inventoryPage), inventoryScroll);
	}

	@Override
	public void show () {
		super.show();
		if (MainGame.startScreen != null) {
			showSection(MainGame.startScreen);
			MainGame.startScreen = null;
		}
		// A room given at the start: the server address, else a room of that name on the LAN.
		if (MainGame.pendingServer != null) {
			String[] hostPort = MainGame.pendingServer.split(":");
			int port = hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : Network.TCP_PORT;
			join(hostPort[0], port, port + 1);
			MainGame.pendingServer = null;
		} else {
			searchRooms();
		}
	}

	// --- Rooms ---

	private void switchLanguage () {
		GameSettings.language = "pt".equals(GameSettings.language) ? Localizer.ENGLISH : Localizer.PORTUGUESE;
		Localizer.load(GameSettings.language);
		GameSettings.save();
		playSound("sfx_menu_select");
		game.goToScreen(inventoryPage.visible ? "inventory" : null);
	}

	/** The nick typed, saved; an empty field gets a numbered guest nick. */
	private String takeNick () {
		String nick = nickField.getText();
		if (nick.isEmpty()) {
			nick = "Player" + (100 + (int)(Math.random() * 900));
			nickField.setText(nick);
		}
		GameSettings.nick = nick;
		GameSettings.save();
		return nick;
	}

	/** Hosts a room on this machine and joins it; a training room adds bots and is not announced. */
	private void createRoom (boolean training) {
		if (joining != null) return;
		String nick = takeNick();
		playSound("sfx_menu_confirm");
		game.stopServer();
		MapInfo map = MapInfo.all().first();
		int mode = map.supports(GameSettings.lastMode) ? GameSettings.lastMode : Network.MODE_TEAM_DEATHMATCH;
		int score = GameSettings.lastScoreLimit > 0 ? MapInfo.clampScore(mode, GameSettings.lastScoreLimit) : MapInfo.scoreSteps(mode)[2];
		GameServer server = new GameServer(map.id, mode, score);
		server.roomName = Language.localize("Sala de ", "Room of ") + nick;
		server.maxPlayers = MapInfo.capacity(mode);
		if (training) {
			server.training = true;
			server.bots = TRAINING_BOTS;
			server.botLevel = 1;
			server.botsMove = true;
		} else {
			server.announceLan = true;
		}
		try {
			server.start(Network.TCP_PORT, Network.UDP_PORT);
		} catch (IOException e) {
			server.stop();
			showMessage(Language.localize("Nao foi possivel abrir a sala: ", "Could not open the room: ") + e.getMessage());
			return;
		}
		game.server = server;
		if (game.accountClient != null) game.accountClient.host(server, server.roomName, Network.TCP_PORT);
		join("127.0.0.1", Network.TCP_PORT, Network.UDP_PORT);
	}

	/** Looks for rooms on the LAN in the background and lists them when the answers are in. */
	private void searchRooms () {
		if (searching) return;
		searching = true;
		searchTimer = 0;
		Thread search = new Thread(() -> {
			Array<LanDiscovery.Room> found = LanDiscovery.search(null, SEARCH_MS);
			Gdx.app.postRunnable(() -> {
				searching = false;
				rooms = found;
				listRooms();
			});
		}, "LanSearch");
		search.setDaemon(true);
		search.start();
	}

	private void listRooms () {
		// A room named at the start is joined as soon as a search finds it.
		if (MainGame.pendingRoom != null) {
			for (LanDiscovery.Room room : rooms) {
				if (room.name.equalsIgnoreCase(MainGame.pendingRoom)) {
					MainGame.pendingRoom = null;
					join(room.host, room.tcpPort, room.udpPort > 0 ? room.udpPort : room.tcpPort + 1);
					break;
				}
			}
		}
		roomList.children.clear();
		AccountNetwork.FriendNotice invite = game.notifications.invite;
		if (invite != null && System.currentTimeMillis() - game.notifications.inviteTime < INVITE_MILLIS) {
			Widget row = addChild("MainMenu/RoomItem", roomList);
			row.setChildText("Name", invite.room);
			row.setChildText("Info", Language.localize("Convite de ", "Invite from ") + invite.nick + "   " + invite.server);
			String[] hostPort = invite.server.split(":");
			int port = Integer.parseInt(hostPort[1]);
			setAction(row.child("Join"), () -> join(hostPort[0], port, port + 1)).setChildText("Text", Localizer.get("TXT_ROOM") + " >");
		}
		int first = roomList.children.size;
		if (rooms.isEmpty() && first == 0) {
			showEmptyMessage(roomList, Language.localize("Nenhuma sala encontrada. Crie uma sala ou atualize.",
				"No room found. Create a room or refresh."));
			return;
		}
		for (int i = 0; i < rooms.size; i++) {
			LanDiscovery.Room room = rooms.get(i);
			Widget row = addChild("MainMenu/RoomItem", roomList);
			row.setPosition(0, (first + i) * 48f);
			row.setChildText("Name", room.name + (room.locked ? "  (*)" : ""));
			row.setChildText("Info", Localizer.get(MapInfo.of(room.map).nameKey) + " - " + Localizer.get(MapInfo.modeName(room.mode))
				+ "   " + room.players + "/" + room.maxPlayers + (room.state != 0 ? "   " + Localizer.get("TXT_STATUS_END_MATCH") : ""));
			int udp = room.udpPort > 0 ? room.udpPort : room.tcpPort + 1;
			setAction(row.child("Join"), () -> join(room.host, room.tcpPort, udp)).setChildText("Text", Localizer.get("TXT_ROOM") + " >");
		}
	}

	/** Connects in the background and sends the JoinRequest; updateScreen waits for the answer. */
	private void join (String host, int tcpPort, int udpPort) {
		if (joining != null) return;
		String nick = takeNick();
		GameClient client = new GameClient();
		joining = client;
		joinWait = 0;
		showWaitPopup(Language.localize("Entrando na sala...", "Joining the room..."));
		Network.JoinRequest request = joinRequest(nick);
		Thread connect = new Thread(() -> {
			try {
				client.connect(host, tcpPort, udpPort);
				client.sendTCP(request);
			} catch (IOException e) {
				Gdx.app.postRunnable(() -> joinFailed(client, Language.localize("Sala nao encontrada: ", "Room not found: ") + host));
			}
		}, "JoinRoom");
		connect.setDaemon(true);
		connect.start();
	}

	/** What the room learns about this player: nick, level, character, loadout and gear. */
	private static Network.JoinRequest joinRequest (String nick) {
		Network.JoinRequest request = new Network.JoinRequest();
		request.name = nick;
		request.character = GameSettings.character;
		request.level = LevelTable.levelFor(GameSettings.exp);
		Weapon weapon = GameSettings.currentWeapon();
		if (weapon != null) request.weapon = request.primary = weapon.id;
		GearItem.GearStats gear = GameSettings.gearStats();
		request.armor = gear.armor;
		request.headArmor = gear.headArmor;
		request.armorRatio = gear.armorRatio;
		request.headArmorRatio = gear.headArmorRatio;
		request.fallReduction = gear.fallReduction;
		request.back = gear.back == null ? null : gear.back.id;
		request.platform = MainGame.mobileFlag();
		return request;
	}

	private void joinFailed (GameClient client, String message) {
		if (joining != client) return;
		joining = null;
		client.close();
		hideWaitPopup();
		showMessage(message);
	}

	@Override
	protected void updateScreen (float delta) {
		if (inventoryList != null) {
			inventoryList.update(delta);
			inventoryScroll = inventoryList.scroll;
		}
		if (friendPopup != null) {
			game.accountClient.requestFriends(false);
			if (lastFriendsVersion != game.accountClient.friendsVersion || refreshPending) refreshFriends();
			refreshPending = false;
			if (friendScroll != null) friendScroll.update(delta);
		}
		searchTimer += delta;
		if (homePage.visible && joining == null && searchTimer > SEARCH_INTERVAL) searchRooms();
		if (joining == null) return;
		joinWait += delta;
		for (Object message; (message = joining.poll()) != null; ) {
			if (message instanceof Network.JoinResponse) {
				Network.JoinResponse response = (Network.JoinResponse)message;
				if (!response.accepted) {
					joinFailed(joining, response.reason != null ? response.reason : Localizer.get("TXT_LOBBY_DISCONNECTED"));
					return;
				}
				if (game.accountClient != null) game.accountClient.enterRoom(response);
				Session session = new Session(joining, response);
				joining = null;
				game.setScreen(new LobbyScreen(game, session));
				dispose();
				return;
			}
			if (message == GameClient.DISCONNECTED) {
				joinFailed(joining, Localizer.get("TXT_LOBBY_DISCONNECTED"));
				return;
			}
		}
		if (joinWait > 12) joinFailed(joining, Localizer.get("TXT_LOBBY_DISCONNECTED"));
	}

	// --- Friends ---

	/** The friends list with requests; a row opens the friend's menu (friendship, profile, clan). */
	private void openFriends () {
		if (friendPopup != null || !isConnected()) return;
		friendPopup = loadWidget("Friend/BG", "Friend/Popup");
		Widget panel = friendPopup.children.get(1);
		panel.setChildText("Title", Language.localize("AMIGOS", "FRIENDS"));
		setAction(addChild("Friend/Close", panel), this::closeFriends);
		addChild("Friend/MemberBG", panel);
		Widget nick = panel.addChild(new Widget(spec("Nick", "type", "Rect", "color", "2a2e33", "width", "300",
			"height", "34", "paddingX", "16", "paddingY", "358")));
		friendNick = addTextField(nick, "");
		friendNick.maxLength = 16;
		friendNick.placeholder = Language.localize("Apelido do amigo", "Friend's nick");
		friendNick.onEnter = this::addFriend;
		Widget add = panel.addChild(new Widget(spec("Add", "width", "150", "height", "34", "paddingX", "326", "paddingY", "358")));
		add.addChild(new Widget(spec("BG", "type", "Rect", "color", "15a835", "opacityHover", "75", "width", "-1", "height", "-1")));
		add.addChild(new Widget(spec("Text", "type", "Text", "font", "ArialBold", "width", "-1", "height", "-1",
			"textAlignX", "Center", "textAlignY", "Middle"))).text = Language.localize("ADICIONAR", "ADD");
		setAction(add, this::addFriend);
		friendList = panel.addChild(new Widget(spec("FriendContent")));
		game.accountClient.requestFriends(true);
		refreshFriends();
	}

	private void addFriend () {
		String nick = friendNick.getText().trim();
		if (nick.isEmpty()) return;
		sendFriendRequest(nick);
		friendNick.setText("");
		setFocus(null);
	}

	/** Requests first, then online friends, then by nick. */
	private void refreshFriends () {
		if (friendList == null) return;
		lastFriendsVersion = game.accountClient.friendsVersion;
		float keptScroll = friendScroll == null ? 0 : friendScroll.scroll;
		friendList.children.clear();
		Array<AccountNetwork.Friend> list = new Array<>(game.accountClient.friends);
		list.sort((a, b) -> (a.state == 1) != (b.state == 1) ? (a.state == 1 ? -1 : 1)
			: a.online != b.online ? (a.online ? -1 : 1) : a.nick.compareToIgnoreCase(b.nick));
		Widget box = friendList.addChild(new Widget(ui.config.get("Friend/ListMember")));
		friendScroll = new ListLayout(box, keptScroll);
		for (int i = 0; i < list.size; i++) {
			AccountNetwork.Friend friend = list.get(i);
			Widget row = box.addChild(new Widget(ui.config.get("Friend/ListMemberItem")));
			friendScroll.add(row, 0, i * FRIEND_ROW_HEIGHT, 58);
			row.child("BG").alpha = i % 2 == 0 ? .45f : .3f;
			row.child("Notification").visible = friend.state == 1;
			addRankIcon(ui, row.child("Avatar"), LevelTable.levelFor(friend.xp), 42);
			row.setChildText("Name", friend.nick);
			row.child("VIP").visible = friend.vip;
			if (friend.state == 0) setFriendStatus(row.child("Status"), friend);
			else row.setChildText("Status", friend.state == 1 ? Language.localize("Quer ser seu amigo", "Wants to be your friend")
				: Language.localize("Pedido enviado", "Request sent"));
			String nick = friend.nick;
			if (friend.state == 1) {
				addActionButton(row, "F_BUTTON_GREEN", Language.localize("ACEITAR", "ACCEPT"), 0, () -> answerFriendRequest(nick, true));
				row.child("ButtonF_BUTTON_GREEN").setPosition(560, 0);
			}
			setAction(row.child("BG"), () -> showPlayerMenu(nick, appendClanOption(nick, createFriendOption(nick), createProfileOption(nick))));
		}
		friendScroll.layout();
		if (list.isEmpty()) showEmptyMessage(box, Language.localize("Voc\u00ea ainda n\u00e3o tem amigos.\nAdicione pelo apelido abaixo.",
			"No friends yet.\nAdd one by nick below."));
	}

	private void closeFriends () {
		if (friendPopup == null) return;
		Widget popup = friendPopup;
		removeTextField(friendNick);
		friendPopup = friendList = null;
		friendScroll = null;
		friendNick = null;
		dismiss(popup, null);
	}

	// --- Input ---

	@Override
	protected boolean onScroll (float amount) {
		if (friendScroll != null) {
			friendScroll.velocity = 0;
			friendScroll.scrollBy(amount * 60);
			return true;
		}
		if (inventoryList == null || hasPopup()) return false;
		inventoryList.velocity = 0;
		inventoryList.scrollBy(amount * 70);
		return true;
	}

	@Override
	protected void touchDown (float x, float y) {
		dragging = inventoryList != null && !hasPopup() && inventoryList.area.contains(x, y);
		if (dragging) inventoryList.beginDrag();
		dragY = y;
	}

	@Override
	protected boolean touchDragged (float x, float y) {
		if (!dragging || inventoryList == null) return false;
		inventoryList.drag(y - dragY);
		dragY = y;
		return true;
	}

	@Override
	protected boolean touchUp (float x, float y) {
		if (dragging && inventoryList != null) inventoryList.endDrag();
		dragging = false;
		return false;
	}

	@Override
	protected boolean onKeyDown (int keycode) {
		if (handleBackKey(keycode)) return true;
		if (keycode == Input.Keys.ESCAPE && friendPopup != null) {
			closeFriends();
			return true;
		}
		if (keycode == Input.Keys.ESCAPE && inventoryPage.visible && !hasPopup()) {
			showSection("home");
			return true;
		}
		return false;
	}
}

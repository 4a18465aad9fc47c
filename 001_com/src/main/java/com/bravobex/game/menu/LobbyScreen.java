/*
 * Drives the room lobby for a live Session. The constructor builds every widget once. Then
 * updateScreen drains the session's message queue each frame and marks the screen dirty on lobby,
 * player, score or match-end messages. When dirty, refreshLobby rebuilds the team lists, setting
 * values, buttons and status line. Host actions never edit session.lobby: they copy it into a
 * LobbySettings message, change one field and send it, and the server's answer comes back through
 * the same poll loop. The left panel swaps between match settings and an inventory page whose
 * equips are sent to the session as loadout and gear messages. A friend-invite popup shares the
 * scroll and touch handlers with the shop list and takes priority while open.
 */
package com.bravobex.game.menu;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.bravobex.game.GameSettings;
import com.bravobex.game.MainGame;
import com.bravobex.game.assets.AssetList;
import com.bravobex.game.data.GearItem;
import com.bravobex.game.data.LevelTable;
import com.bravobex.game.data.MapData;
import com.bravobex.game.data.MapInfo;
import com.bravobex.game.data.Weapon;
import com.bravobex.game.net.AccountNetwork;
import com.bravobex.game.net.GameClient;
import com.bravobex.game.net.Network;
import com.bravobex.game.net.Session;
import com.bravobex.game.ui.Language;
import com.bravobex.game.ui.TextFormatter;
import com.bravobex.game.ui.widget.ListLayout;
import com.bravobex.game.ui.widget.Localizer;
import com.bravobex.game.ui.widget.Template;
import com.bravobex.game.ui.widget.TextField;
import com.bravobex.game.ui.widget.Widget;

import java.util.Arrays;

/**
 * Room lobby screen: team lists, match settings, room chat, loadout slots and the
 * READY/START buttons, plus the JOIN MATCH button while a match is running.
 */
public class LobbyScreen extends MenuScreen {

	/**
	 * Time limits in seconds, 5 to 30 minutes, that the time row steps through with stepValue; the
	 * row shows them divided by 60.
	 */
	private static final int[] TIME_LIMITS = {300, 600, 900, 1200, 1800};
	/**
	 * Rows per team panel; team modes always use it, other modes use it as the minimum column
	 * length.
	 */
	private static final int TEAM_SIZE = 5;
	/**
	 * One layout object reused for every width measurement made by the static wrapText.
	 */
	private static final GlyphLayout glyphLayout = new GlyphLayout();

	/**
	 * Holds the lobby state, player map and chat log, and is the queue every request is sent on
	 * and every reply is polled from.
	 */
	final private Session session;
	private final Widget matchPanel, teamsPanel, chatList, notifications, shopPage, tabSelect;
	/**
	 * Non-null only while the inventory page is built; the scroll, drag and update code tests it
	 * to know whether the shop list exists.
	 */
	private ListLayout shopScroll;
	/**
	 * shopScrollY outlives the inventory page so reopening restores the position; lastTouchY is
	 * the previous y of the current drag, shared by the shop and friend lists.
	 */
	private float shopScrollY, lastTouchY;
	private boolean draggingShop;
	private final Widget[] teamPanels = new Widget[2];
	private final Widget mapImage, mapTitle, prevMapButton, nextMapButton;
	private final Widget killsOption, killsLabel, timeOption, playersOption, modeOption, autoAimOption;
	/**
	 * Arrow buttons indexed field*2 for left and field*2+1 for right: 0-1 kills, 2-3 time, 4-5
	 * mode, 6-7 auto-aim; the players row adds none.
	 */
	private final Widget[] switchButtons = new Widget[8];
	/**
	 * Vertical slots of the settings rows; the players row uses slot 4 directly.
	 */
	private static final int ROW_MODE = 0, ROW_AUTO_AIM = 1, ROW_KILLS = 2, ROW_TIME = 3;
	private static final float SWITCH_TEXT_HEIGHT = 34, SWITCH_ROW_STEP = 36;
	final private Widget startButton, readyButton, teamButton, inviteButton, joinButton;
	final private Widget weaponSlot;
	private final Widget[] weaponBags = new Widget[2];
	final private TextField chatInput;
	/**
	 * lastChatSize starts at -1 so the first refreshChat builds rows even for an empty log;
	 * selectedWeapon is the slot 0..3 of the selected bag shown in the gun slot.
	 */
	private int lastChatSize = -1, selectedWeapon;
	/**
	 * Set once a start request has gone out, so the "hosting" arg in updateScreen triggers at most
	 * one start.
	 */
	private boolean startRequested;
	/**
	 * Seconds since the screen was created; drives the button pulse and the delayed arg actions.
	 */
	private float elapsed;

	public LobbyScreen (MainGame game, Session session) {
		super(game);
		this.session = session;
		addBars();
		// room header: HOME button + the top tabs
		setAction(scaleLabels(find("BaseMenu/HomeButton")), this::confirmQuit).setChildText("Text", Localizer.get("TXT_QUIT").toUpperCase());
		// frame marking the selected tab
		tabSelect = root.addChild(new Widget(spec("Select", new String[] {"type", "Sprite", "sprite", "MenuUI", "frame",
			"F_SELECT", "width", "162", "height", "65"})));
		// The selection frame starts under the ROOM tab; setShopOpen moves it to x 334 under
		// INVENTORY and back to 168.
		tabSelect.setPosition(168, 0);
		Widget tab = setAction(scaleLabels(find("BaseMenu/TopBarButton")), () -> setShopOpen(false));
		tab.setPosition(170, 0);
		tab.child("Text").text = Localizer.get("TXT_ROOM");
		tab = setAction(scaleLabels(find("BaseMenu/TopBarButton")), () -> setShopOpen(true));
		tab.setPosition(336, 0);
		tab.child("Text").text = Localizer.get("TXT_INVENTORY");
		Widget sep = root.addChild(new Widget(spec("Split", new String[] {"type", "Sprite", "sprite", "MenuUI", "frame",
			"F_SPLIT", "width", "2", "height", "65"})));
		sep.setPosition(163, 0);
		sep = root.addChild(new Widget(spec("Split", new String[] {"type", "Sprite", "sprite", "MenuUI", "frame",
			"F_SPLIT", "width", "2", "height", "65"})));
		sep.setPosition(333, 0);
		// The notification bar spans the screen width minus 140, and its text is clipped so a long
		// room name plus status stays inside.
		notifications = root.addChild(new Widget(ui.config.get("BaseMenu/Notifications").withWidth(ui.viewWidth - 140)));
		notifications.child("Text").clip = true;
		Widget stateUi = addChild("BaseMenu/StateUI", find("BaseMenu/StateCanvas"));
		matchPanel = addChild("CreateMatch/Container", stateUi);
		shopPage = stateUi.addChild(new Widget(spec("InventoryPage")));
		// The inventory page starts hidden and empty; refreshInventory fills it only when
		// setShopOpen(true) runs.
		shopPage.visible = false;

		teamsPanel = matchPanel.addChild(new Widget(spec("Teams")));
		for (int teamIndex = 0; teamIndex < 2; teamIndex++) {
			Widget panel = addChild("CreateMatch/CanvasTeam", teamsPanel);
			// Initial stacking only; refreshLobby repositions both panels on every rebuild.
			panel.setPosition(0, teamIndex * 205);
			teamPanels[teamIndex] = panel;
		}
		// map preview with its name; the arrows change the map
		Widget mapPanel = addChild("CreateMatch/Map", matchPanel);
		mapImage = mapPanel.child("IMG");
		// the title template also carries weapon-name texts, which stay hidden here
		mapTitle = addChild("CreateMatch/MapTitle", mapPanel);
		for (String hidden : new String[] {"Sniper", "Knife", "Grenade"}) mapTitle.child(hidden).visible = false;
		prevMapButton = setAction(addChild("CreateMatch/MapButtonLeft", mapPanel), () -> changeMap(-1));
		nextMapButton = setAction(addChild("CreateMatch/MapButtonRight", mapPanel), () -> changeMap(1));
		// settings rows: mode / auto-aim / kills-rounds / time / players
		Widget switches = addChild("CreateMatch/OptionContainer", matchPanel);
		// The last argument is the left-arrow x: 66 gives the mode value a 130 px box at x 106,
		// while 128 leaves a 68 px box at x 168.
		modeOption = addSwitchRow(switches, ROW_MODE, Language.localize("Modo:", "Mode:"), 2, 66);
		// mode names are long: scale the text down
		modeOption.textScale = 0.78f;
		modeOption.offsetY = 3;
		autoAimOption = addSwitchRow(switches, ROW_AUTO_AIM, Localizer.get("TXT_AUTO_AIM") + ":", 3, 128);
		killsOption = addSwitchRow(switches, ROW_KILLS, Language.localize("Abates:", "Kills:"), 0, 128);
		// The value label's parent is the counter and its parent is the row, so this is the kills
		// row whose Title refreshLobby swaps between Kills and Rounds.
		killsLabel = killsOption.parent.parent;
		timeOption = addSwitchRow(switches, ROW_TIME, Localizer.get("TXT_TIME") + ":", 1, 128);
		// Field -1 gives the players row no arrows and a fixed 160 px value box at x 112.
		playersOption = addSwitchRow(switches, 4, Localizer.get("TXT_PLAYERS") + ":", -1, 128);

		Widget chatPanel = addChild("CreateMatch/ChatText", matchPanel);
		chatInput = addTextField(chatPanel, "");
		// Caps chat messages at 80 characters; Enter and the send button both go through sendChat.
		chatInput.maxLength = 80;
		chatInput.onEnter = this::sendChat;
		chatInput.placeholder = Language.localize("Clique para escrever...", "Click to type...");
		chatPanel.child("MSG").wrapText = true;
		setAction(addChild("CreateMatch/SendButton", matchPanel), this::sendChat);
		// room chat: backdrop with the message list over it
		addChild("CreateMatch/ListChatBG", matchPanel);
		chatList = addChild("CreateMatch/ListChat", matchPanel);

		// weapon bags + equipped-gun slot
		Widget rightPanel = addChild("CreateMatch/BagGroup", matchPanel);
		addChild("CreateMatch/WeaponSlotSplit", rightPanel);
		weaponBags[0] = setAction(addChild("CreateMatch/WeaponBag1", rightPanel), () -> selectWeapon(0));
		weaponBags[1] = setAction(addChild("CreateMatch/WeaponBag2", rightPanel), () -> selectWeapon(1));
		weaponSlot = addChild("CreateMatch/WeaponSlot", rightPanel);
		// tapping the equipped gun opens the inventory
		setAction(weaponSlot.child("IMG"), () -> {
			// Opens the inventory on the tab numbered like the current weapon slot, scrolled back
			// to the top.
			selectedTab = selectedWeapon;
			shopScrollY = 0;
			setShopOpen(true);
		});
		setAction(addChild("CreateMatch/WPLeft", weaponSlot), () -> cycleWeapon(-1));
		setAction(addChild("CreateMatch/WPRight", weaponSlot), () -> cycleWeapon(1));
		startButton = setAction(addChild("CreateMatch/StartButton", matchPanel), this::requestStart);
		readyButton = setAction(addChild("CreateMatch/ReadyButton", matchPanel), this::toggleReady);
		// join button shown while a match is running
		joinButton = setAction(addChild("CreateMatch/StartButton", matchPanel), this::joinMatch);
		joinButton.child("Start").visible = false;
		Widget joinLabel = joinButton.addChild(new Widget(spec("JoinText", new String[] {"type", "Text", "width", "172",
			"height", "50", "font", "ArialBold", "color", "ffffff", "textAlignX", "Center", "textAlignY", "Middle"})));
		joinLabel.text = Language.localize("ENTRAR NA PARTIDA", "JOIN MATCH");
		joinLabel.textScale = 0.8f;
		teamButton = setAction(addChild("CreateMatch/InviteButton", matchPanel), this::swapTeam);
		teamButton.setChildText("Title", Language.localize("TIME", "TEAM"));
		// The team and invite buttons come from the same template; refreshLobby shifts the team
		// button 106 px left.
		inviteButton = setAction(addChild("CreateMatch/InviteButton", matchPanel), this::openFriendPopup);
		inviteButton.setChildText("Title", Language.localize("CONVIDAR", "INVITE"));
		inviteButton.child("Title").textScale = 0.85f;

		// Both refreshes run before any message is polled, so the room as the session already
		// knows it shows at once; refreshLobby reads session.lobby, which must be set by now.
		refreshLoadout();
		refreshLobby();
		// "inventory" arg opens straight on the inventory
		if ("inventory".equals(MainGame.debugAction)) setShopOpen(true);
		// "longtext" fills the room chat with sample messages
		if ("longtext".equals(MainGame.debugAction)) {
			session.chat.add("Andarilho: oi pessoal, alguem quer jogar bomb no mapa da piramide depois dessa partida? chamem os amigos");
			session.chat.add("Guerreiro42: bora");
			session.chat.add("Atirador7: kkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkkk");
		}
		// "invite" arg opens the friends panel shortly after entering
		pendingInviteOpen = "invite".equals(MainGame.debugAction) && game.accountClient != null;
	}

	/**
	 * One "NAME: [<] VALUE [>]" settings row. Rows with a setting (field >= 0) get two
	 * arrow buttons; the players row (field == -1) only shows the value.
	 * Returns the value label.
	 */
	private Widget addSwitchRow (Widget container, int option, String title, int field, float counterXi) {
		Widget row = container.addChild(new Widget(ui.config.get("CreateMatch/SwitchText").sized(278, SWITCH_TEXT_HEIGHT)));
		// Rows stack 36 px apart with 34 px tall text, e.g. the time row in slot 3 sits at y 108.
		row.setPosition(0, option * SWITCH_ROW_STEP);
		row.setChildText("Title", title);
		row.child("Title").offsetY = -4;
		// For rows with arrows the value box fills the space between the left arrow at counterXi
		// and the right arrow at 236, less 40 px: counterXi 128 gives a width of 68 starting at
		// 168.
		float counterW = field >= 0 ? 236 - counterXi - 40 : 160;
		float counterX = field >= 0 ? counterXi + 40 : 112;
		Widget counter = row.addChild(new Widget(ui.config.get("CreateMatch/SwitchValue").withWidth(counterW)));
		counter.setPosition(counterX, -5);
		if (field >= 0) {
			int index = field;
			// Each arrow calls changeSetting with the row's field and a direction of -1 or +1.
			switchButtons[field * 2] = setAction(addChild("CreateMatch/SwitchLeft", row), () -> changeSetting(index, -1));
			switchButtons[field * 2 + 1] = setAction(addChild("CreateMatch/SwitchRight", row), () -> changeSetting(index, 1));
			switchButtons[field * 2].setPosition(counterXi, -2);
			switchButtons[field * 2 + 1].setPosition(236, -2);
		}
		// Callers keep only the value label; refreshLobby writes the current setting into its
		// text.
		return counter.child("Value");
	}

	/**
	 * Rebuilds everything that depends on the lobby: map preview, setting values, both player
	 * panels, button states and the status line. The player panels are cleared and refilled each
	 * call, so row click handlers are replaced rather than stacked. updateScreen calls it at most
	 * once per frame, and only when a message or the clock changed something.
	 */
	private void refreshLobby () {
		Network.LobbyState lobby = session.lobby;
		boolean match = session.clanWar();
		// Clan wars have no host controls, so owner is false there even for the room owner.
		boolean owner = session.isOwner() && !match;
		boolean teams = Network.teams(lobby.mode);
		Network.PlayerInfo myself = session.me();
		MapInfo map = MapInfo.of(lobby.map);
		mapImage.region = getRegion("Map", map.image);
		mapTitle.setChildText("Title", Localizer.get(map.nameKey));
		// Map arrows show only for the host, and only while lobby.state is 0.
		prevMapButton.visible = nextMapButton.visible = owner && lobby.state == 0;
		// settings shown to everyone; arrows only for the host before the match starts
		modeOption.text = Localizer.get(MapInfo.modeName(lobby.mode));
		autoAimOption.text = Localizer.get(lobby.autoAim ? "TXT_ON" : "TXT_OFF");
		killsOption.text = String.valueOf(lobby.scoreLimit);
		// rounds modes count rounds instead of kills
		killsLabel.setChildText("Title", Network.rounds(lobby.mode)
			? Language.localize("Rounds:", "Rounds:") : Language.localize("Abates:", "Kills:"));
		// rounds modes have a fixed time per round
		boolean rounds = Network.rounds(lobby.mode);
		// Rounds modes show a fixed per-round time: (int)(120 / 60f) = 2 minutes for mode 4 and
		// (int)(240 / 60f) = 4 for the other rounds modes.
		int lobbyMinutes = (int) ((lobby.mode == 4 ? 120 : 240) / 60f);
		timeOption.text = rounds ? lobbyMinutes + " min/round" : (lobby.timeLimit / 60) + " min";
		// Shows joined/max, with max raised to the current count so the count never reads higher
		// than the maximum.
		playersOption.text = session.players.size + " / " + Math.max(lobby.maxPlayers, session.players.size);
		for (Widget button : switchButtons)
			if (button != null) button.visible = owner && lobby.state == 0;
		// rounds modes have no adjustable time limit
		if (rounds) {
			// Indices 2 and 3 are the time row's arrows (field 1); the score arrows stay
			// available.
			switchButtons[3].visible = false;
			switchButtons[2].visible = false;
		}
		// team modes fill each panel with its own team, other modes deal players in order
		Array<Network.PlayerInfo> players = new Array<>();
		// Copies into an Array so the list can be extended and sorted without touching
		// session.players.
		for (Network.PlayerInfo player : session.players.values()) players.add(player);
		// "lobby" arg: fake extra players to check the layout
		if ("lobby".equals(MainGame.loginUser) && MainGame.openDialogs > 0 && MainGame.pendingServer != null) {
			// The number of extra rows is MainGame.openDialogs; their ids start at 900.
			for (int f = 0; f < MainGame.openDialogs; f++) {
				Network.PlayerInfo p = new Network.PlayerInfo();
				p.id = 900 + f;
				p.name = f % 3 == 0 ? "JogadorComNomeLongo" + f : "Jogador " + (f + 1);
				p.level = 1 + f * 3;
				p.vip = f % 4 == 0;
				p.vipLevel = p.vip ? 3 : 0;
				p.ready = f % 2 == 0;
				p.platform = f % 2;
				players.add(p);
			}
		}
		// Sorting by id keeps the order stable across rebuilds, which decides the column a player
		// lands in for non-team modes.
		players.sort((left, right) -> left.id - right.id);

		// non-team modes split the players over two columns when a column would pass 5 rows
		int perTeam = teams ? TEAM_SIZE : Math.max(TEAM_SIZE, (Math.max(lobby.maxPlayers, players.size) + 1) / 2);
		// Longer columns shrink the rows to fit 386 px over both columns: 8 rows give floor(386 /
		// 16) = 24 px, five rows keep 35 px.
		final float ITEM_HEIGHT = perTeam > TEAM_SIZE ? Math.min(35, (float) Math.floor(386f / (2 * perTeam))) : 35;
		final float TEAM_OFFSET_Y = 205;
		for (int teamIndex = 0; teamIndex < 2; teamIndex++) {
			Widget panel = teamPanels[teamIndex];
			panel.children.clear();
			// For longer non-team columns the second panel starts right after the first column's
			// last row, e.g. 24 + 8 * 24 = 216, so the two read as one list; otherwise it sits at
			// 205.
			panel.setPosition(0, teamIndex == 0 ? 0 : !teams && perTeam != TEAM_SIZE
				? 24 + perTeam * ITEM_HEIGHT : TEAM_OFFSET_Y);
			Array<Network.PlayerInfo> shown = new Array<>();
			for (int i = 0; i < players.size; i++) {
				Network.PlayerInfo player = players.get(i);
				// Team modes filter by team number 1 or 2; other modes put players 0..perTeam-1 in
				// the first panel and the rest in the second.
				boolean onPanel = teams ? player.team == teamIndex + 1 : i / perTeam == teamIndex;
				if (onPanel) shown.add(player);
			}
			// coloured header; clicking it joins that team when you're not on it
			Widget header = panel.addChild(new Widget(spec("Header", new String[] {"type", "Rect", "width", "278", "height", "22",
				"color", teams ? (teamIndex == 0 ? "228ea9" : "ed1a4c") : "555555", "opacity", "90"})));
			// The team header counts its members against half the room size rounded up, e.g.
			// maxPlayers 10 gives "/5"; the non-team header counts everyone against the room size.
			header.addChild(new Widget(spec("Label", new String[] {"type", "Text", "width", "268", "height", "22",
				"paddingX", "10", "font", "ArialBold", "textAlignY", "Middle", "color", "ffffff"}))).text
				= teams ? session.teamName(teamIndex + 1) + "   "
				+ shown.size + "/" + ((Math.max(lobby.maxPlayers, 2) + 1) / 2)
					: Localizer.get("TXT_PLAYERS") + "   " + players.size + "/" + Math.max(lobby.maxPlayers, players.size);
			// non-team modes show only one header, above the first column
			header.visible = teams || teamIndex == 0;
			// In non-team modes the second panel shows only when the first column overflows.
			panel.visible = teams || teamIndex == 0 || players.size > perTeam;
			// A header becomes a join button only for a known local player who is on the other
			// team, outside lobby state 2 and outside clan wars.
			if (teams && myself != null && myself.team != teamIndex + 1
				&& lobby.state != 2 && !session.clanWar()) {
				int team = teamIndex + 1;
				setAction(header, () -> session.send(setTeam(team)));
			}
			// One template serves every row of this panel; rows keep a 2 px gap, and heights under
			// 35 occur only for non-team columns longer than five rows.
			Template itemTemplate = createTeamItem(ITEM_HEIGHT - 2);
			for (int slot = 0; slot < perTeam; slot++) {
				Widget item = panel.addChild(new Widget(itemTemplate));
				item.setPosition(0, (header.visible ? 24 : 0) + slot * ITEM_HEIGHT);
				item.child("MVP").visible = false;
				Network.PlayerInfo player = slot < shown.size ? shown.get(slot) : null;
				item.child("VIP").visible = false;
				item.child("Key").visible = player != null && player.id == lobby.ownerId;
				// the owner shows the key, the others show Ready once ready
				item.child("Ready").visible = player != null && (player.ready || player.id == lobby.ownerId);
				// The owner's Ready icon stays visible but fully transparent, so only the key
				// shows on the owner's row.
				item.child("Ready").alpha = player != null && player.id == lobby.ownerId ? 0 : 1;
				if (player != null)
					addRankIcon(ui, item.child("Icon"), player.level, Math.min(30, ITEM_HEIGHT - 6));
				item.child("Key").offsetX = 244;
				// name box narrows for the VIP badge and the platform icon
				Widget name = resizeChild(item, "PlayerName",
					195 - (player != null && player.vip ? 26 : 0) - (player != null ? 22 : 0));
				name.text = player == null ? "" : TextFormatter.formatPlayer(player);
				name.colorTable = TextFormatter.COLOR_TABLE;
				name.clip = true;
				if (ITEM_HEIGHT < 35) name.textScale = .85f;
				// own name in orange
				name.color = player != null && player.id == session.myId ? Color.valueOf("ff9000") : null;
				// VIP badge right after the name; the platform icon follows it
				float vipTail = player != null && player.vip
					? addVipBadge(item, name, name.text, player.vipLevel) : nameWidth(name, name.text);
				if (player != null) addPlatformIcon(item.addChild(new Widget(spec("PlatformBox",
					new String[] {"width", "20", "height", String.valueOf(item.template.height),
						"paddingX", String.valueOf(vipTail)}))), player.platform, 18);
				// Empty slots keep their row but dim its background.
				if (player == null) item.child("BG").alpha = .45f;
				// Only other human players get a click menu; bots and the local player don't.
				if (player != null && player.id != session.myId && !player.bot) {
					// tapping another player opens the player menu
					String name2 = player.name; int id = player.id;
					setAction(item, () -> {
						// Ownership is read at tap time, not when the row was built, so a change
						// of host since the last rebuild is respected.
						boolean canKick = session.isOwner() && !session.clanWar();
						// Logged-in accounts get the profile card, with a kick action only when
						// allowed; otherwise the player menu is built below.
						if (game.accountClient != null && game.accountClient.loggedIn()) {
							showProfile(name2, canKick ? () -> kickPlayer(id) : null);
							return;
						}
						MenuOption[] options = appendClanOption(name2, createFriendOption(name2), createProfileOption(name2));
						if (session.isOwner() && !session.clanWar()) {
							// the owner can kick
							options = Arrays.copyOf(options, options.length + 1);
							options[options.length - 1] = new MenuOption(
								Language.localize("EXPULSAR DA SALA", "KICK FROM ROOM"), null,
								() -> createConfirmDialog(Language.localize("Expulsar " + name2 + " da sala? Ele n\u00e3o consegue entrar de novo nesta sala.",
									"Kick " + name2 + " from the room? They can't join this room again."), () -> kickPlayer(id)));
						}
						showPlayerMenu(name2, options);
					});
				}
			}
		}
		// the host gets START, everyone else READY/UNREADY; JOIN MATCH while a match runs
		boolean playing = lobby.state == 1, ended = lobby.state != 0;
		startButton.visible = owner && !playing;
		readyButton.visible = !owner && !playing && !match;
		joinButton.visible = playing;
		// START and READY are disabled in every non-zero state, including states where they stay
		// visible.
		startButton.enabled = readyButton.enabled = !ended;
		boolean amReady = myself != null && myself.ready;
		readyButton.child("Ready").visible = !amReady;
		readyButton.child("Unready").visible = amReady;
		teamButton.visible = teams && !match;
		// The team button stays usable during a running match so players can pick a side before
		// joining, but not in other non-zero states.
		teamButton.enabled = !ended || playing;
		inviteButton.visible = !match;
		inviteButton.enabled = !ended;
		teamButton.offsetX = -106;
		// status line
		int waited = 0;
		for (Network.PlayerInfo player : session.players.values())
			if (!player.ready && player.id != lobby.ownerId && !player.bot) waited++;
		String status;
		// Status priority: the clan-war notice before the start, then a running match with its
		// time left, then other non-zero states, then the host or guest waiting texts.
		if (match && !playing && !ended)
			status = Language.localize("GUERRA DE CL\u00c3S: " + session.teamName(1)
				+ " x " + session.teamName(2) + ". Come\u00e7a sozinha quando todos entrarem.",
				"CLAN WAR: " + session.teamName(1) + " x " + session.teamName(2)
				+ ". Starts by itself when everyone is in.");
		else if (playing)
			status = Language.localize("Partida em andamento (" + formatTime(session.timeLeft)
				+ "). Escolha o time e toque em ENTRAR NA PARTIDA.",
				"Match in progress (" + formatTime(session.timeLeft) + "). Pick your team and tap JOIN MATCH.");
		else if (ended)
			status = Localizer.get("TXT_STATUS_END_MATCH");
		else if (owner) status = waited == 0 ? Language.localize("Todos prontos! Clique em COME\u00c7AR.",
			"Everyone is ready! Click START.")
			: Language.localize("Aguardando " + waited + " jogador(es) ficar(em) pronto(s)",
			"Waiting for " + waited + " player(s) to get ready");
		else status = amReady ? Language.localize("Aguardando o dono da sala iniciar",
			"Waiting for the room owner to start")
			: Language.localize("Clique em PRONTO quando estiver preparado",
			"Click READY when you are set");
		// The room name prefix is left out when the lobby has none.
		notifications.setChildText("Text", (lobby.roomName == null ? "" : lobby.roomName + "  -  ") + status);
	}

	/** Adds the VIP badge after the name; returns the x where the platform icon goes. */
	private float addVipBadge (Widget item, Widget name, String text, int vipLevel) {
		// tail is where the name text ends; the badge box is padded to start there.
		float tail = nameWidth(name, text);
		Widget box = item.addChild(new Widget(spec("VipBadge",
			new String[] {"width", "24", "height", String.valueOf(item.template.height), "paddingX", String.valueOf(tail)})));
		// The badge is 22 px but never taller than the row minus 4.
		float size = Math.min(VIP_BADGE_SIZE, item.template.height - 4);
		addIcon(box, "MenuUI", GameSettings.vipFrame(vipLevel), size, size);
		// The platform icon goes 26 px past the end of the name, just after the badge.
		return tail + VIP_BADGE_WIDTH;
	}

	/**
	 * Badge slot width and icon size used by addVipBadge.
	 */
	private static final float VIP_BADGE_WIDTH = 26, VIP_BADGE_SIZE = 22;
	/**
	 * Weapon slots per bag; cycleWeapon wraps through them.
	 */
	private static final int WEAPON_SLOT_COUNT = 4;

	/** Team row template at the given height; rows under 33px get smaller icons. */
	private Template createTeamItem (float itemHeight) {
		// Rows of 33 px and up use the template as sized.
		Template template = ui.config.get("CreateMatch/TeamItem").sized(278, itemHeight);
		if (itemHeight >= 33) return template;
		// Small rows get icons of the row height minus 4 with 2 px top padding: a 22 px row (24
		// per item minus the gap) gives "18.0" px icons.
		String k = String.valueOf(itemHeight - 4), p = "2";
		for (int i = 0; i < template.children.size; i++) {
			Template child = template.children.get(i);
			switch (child.name) {
			case "Icon":
				template.children.set(i, child.with("width", k, "height", k, "paddingY", p)); break;
			case "VIP":
			case "MVP":
			case "Key":
			case "Ready":
				template.children.set(i, child.with("width", k, "height", k, "paddingY", p, "stretch", "true")); break;
			case "PlayerName":
				// In small rows the name is centred vertically across the whole row instead of
				// using its template padding.
				template.children.set(i, child.with("height", String.valueOf(itemHeight), "paddingY", "0", "textAlignY", "Middle")); break;
			default:
			}
		}
		return template;
	}

	/** Right edge of the name text inside its label. */
	private float nameWidth (Widget label, String text) {
		// Measures the text through TextFormatter.fitTextWidth, limited to the label width, then
		// adds the label's left padding and a 6 px gap.
		return label.template.paddingX + TextFormatter.fitTextWidth(ui.getFont(label.template.font), text, label.template.width) + 6;
	}

	/** Shows the last 4 wrapped chat lines, bottom-aligned. */
	private void refreshChat () {
		// Rebuilds only when the chat log size differs from the last build.
		if (lastChatSize == session.chat.size) return;
		lastChatSize = session.chat.size;
		chatList.children.clear();
		final int maxLines = 4;
		// Measures with the chat row's own font so the wrap matches what gets drawn.
		BitmapFont font = ui.getFont(ui.config.get("CreateMatch/ChatItem").child("Message").font);
		// wrap back to front so at most 4 lines are built whatever the log length
		Array<String> lines = new Array<>();
		// Walks messages newest first and inserts each wrapped line at the front, last line first,
		// so lines ends in reading order and holds only the 4 newest lines. An older long message
		// may keep only its last lines.
		for (int i = session.chat.size - 1; i >= 0 && lines.size < maxLines; i--) {
			// 258 px is the wrap width used for every message.
			Array<String> wrapped = wrapText(font, session.chat.get(i), 258);
			for (int j = wrapped.size - 1; j >= 0 && lines.size < maxLines; j--)
				lines.insert(0, wrapped.get(j));
		}
		for (int i = 0; i < maxLines; i++) {
			int lineIndex = i - (maxLines - lines.size);
			Widget item = addChild("CreateMatch/ChatItem", chatList);
			item.setPosition(0, i * 35);
			item.setChildText("Message", lineIndex >= 0 ? lines.get(lineIndex) : "");
			if (lineIndex < 0) item.child("BG").alpha = .4f;
		}
	}

	/** Greedy word wrap to a pixel width, splitting words wider than a line. */
	private static Array<String> wrapText (BitmapFont font, String text, float maxWidth) {
		Array<String> lines = new Array<>();
		StringBuilder line = new StringBuilder();
		// Splits on single spaces and tries each word on the current line first.
		for (String word : text.split(" ")) {
			String candidate = line.length() == 0 ? word : line + " " + word;
			glyphLayout.setText(font, candidate);
			if (glyphLayout.width <= maxWidth) {
				line.setLength(0);
				line.append(candidate);
				continue;
			}
			// When the word doesn't fit, the current line is finished and the word starts a new
			// one.
			if (line.length() > 0) { lines.add(line.toString()); line.setLength(0); }
			while (true) {
				glyphLayout.setText(font, word);
				if (glyphLayout.width <= maxWidth) { line.append(word); break; }
				// A word too wide on its own is cut at the longest prefix that fits, searching
				// down from one character short. The search stops at one character, so each pass
				// emits at least one character before going on with the rest.
				int cut = word.length() - 1;
				while (cut > 1) {
					glyphLayout.setText(font, word.substring(0, cut));
					if (glyphLayout.width <= maxWidth) break;
					cut--;
				}
				lines.add(word.substring(0, cut));
				word = word.substring(cut);
			}
		}
		// The last partial line is kept, and empty input still yields one empty line, so callers
		// always get at least one entry.
		if (line.length() > 0 || lines.isEmpty()) lines.add(line.toString());
		return lines;
	}

	/** Updates the bag buttons and the equipped-gun slot. */
	private void refreshLoadout () {
		// fall back to the current weapon for an unknown id; an empty bag leaves the slot blank
		Weapon weapon = Weapon.find(GameSettings.loadout[GameSettings.selectedBag][selectedWeapon]);
		if (weapon == null) weapon = GameSettings.currentWeapon();
		int bag = GameSettings.selectedBag;
		// LV and Damages are cleared; here the slot shows only the name and the icon.
		weaponSlot.setChildText("Gun", weapon == null ? "" : weapon.name).setChildText("LV", "").setChildText("Damages", "");
		// The old icon is removed first, since this runs again after every equip and every slot
		// change.
		Widget icon = weaponSlot.child("IMG"); icon.children.clear();
		if (weapon != null) addIcon(icon, weapon.iconSheet, weapon.iconFrame, 160, 60);
		// selected bag is bright; bag 2 shows "+" until it is owned
		weaponBags[0].child("BG1").alpha = bag == 0 ? 1 : .25f;
		weaponBags[1].child("BG1").alpha = bag == 1 ? 1 : .25f;
		weaponBags[1].setChildText("Text", GameSettings.bag2Owned ? "2" : "+");
	}

	/**
	 * Builds a team-change request; teams are numbered 1 and 2.
	 */
	private static Network.SetTeam setTeam (int team) {
		Network.SetTeam setTeam = new Network.SetTeam();
		setTeam.team = team;
		return setTeam;
	}

	/**
	 * Requests the other team: 1 goes to 2, any other value goes to 1. Sends nothing while
	 * session.me() returns null.
	 */
	private void swapTeam () {
		Network.PlayerInfo myself = session.me();
		if (myself != null) session.send(setTeam(myself.team == 1 ? 2 : 1));
	}

	/**
	 * Formats whole seconds as m:ss and clamps negatives to 0: 65.7 becomes "1:05".
	 */
	private static String formatTime (float seconds) {
		int total = Math.max(0, (int) seconds);
		return total / 60 + ":" + (total % 60 < 10 ? "0" : "") + total % 60;
	}

	/**
	 * Enters a running match late: it sends JoinMatch, switches to the loading screen with a match
	 * built from the locally counted time left, and disposes this screen. Ignored unless
	 * lobby.state is 1.
	 */
	private void joinMatch () {
		if (session.lobby.state != 1) return;
		playSound("sfx_menu_confirm");
		session.send(new Network.JoinMatch());
		game.setScreen(new MatchLoadingScreen(game, session, session.match(session.timeLeft)));
		dispose();
	}

	/**
	 * Asks the server to flip the local ready flag; the button changes only when the server's
	 * player update reaches refreshLobby. Without a known local player it sends ready = true.
	 */
	private void toggleReady () {
		Network.PlayerInfo myself = session.me();
		Network.SetReady ready = new Network.SetReady();
		ready.ready = myself == null || !myself.ready;
		session.send(ready);
		playSound(ready.ready ? "sfx_menu_confirm" : "sfx_menu_back_popup");
	}

	/**
	 * Refuses while any human other than the owner is unready and shows an alert; otherwise it
	 * sends StartMatch. The loading screen opens only when MatchStart comes back through
	 * updateScreen.
	 */
	private void requestStart () {
		for (Network.PlayerInfo player : session.players.values()) {
			if (!player.ready && player.id != session.lobby.ownerId && !player.bot) {
				showMessage(Localizer.get("TXT_ALERT_READY"));
				return;
			}
		}
		playSound("sfx_menu_confirm");
		session.send(new Network.StartMatch());
		startRequested = true;
	}

	/** Moves to the previous/next available map that supports the current mode. */
	private void changeMap (int dir) {
		// The candidates are the unlocked maps that support the room's mode, in MapInfo.all()
		// order.
		Array<MapInfo> maps = new Array<>();
		for (MapInfo candidate : MapInfo.all())
			if (MapData.isValid(candidate.id) && candidate.supports(session.lobby.mode)) maps.add(candidate);
		if (maps.isEmpty()) return;
		// Steps from the current map's position with wrap-around: with 3 maps and the current one
		// at 0, dir -1 gives (0 - 1 + 3) % 3 = 2. A current map missing from the list counts as
		// position 0.
		MapInfo map = maps.get((Math.max(0,
			maps.indexOf(MapInfo.of(session.lobby.map), true)) + dir + maps.size) % maps.size);
		// Starts from a full copy of the lobby settings so only the map changes.
		Network.LobbySettings settings = createSettings();
		settings.map = map.id;
		if (!map.supports(settings.mode)) {
			settings.mode = 0;
			settings.scoreLimit = MapInfo.clampScore(settings.mode, settings.scoreLimit);
		}
		session.send(settings);
	}

	/** Changes one setting row: 0 score limit, 1 time limit, 2 mode, otherwise auto-aim. */
	private void changeSetting (int field, int dir) {
		// Each branch edits one field of a copy of the lobby settings and sends the whole set. The
		// field numbers follow addSwitchRow: 0 kills or rounds, 1 time, 2 mode, 3 auto-aim.
		Network.LobbySettings settings = createSettings();
		if (field == 0) {
			// The score steps come from the current mode, so the value snaps to that mode's list.
			settings.scoreLimit = stepValue(MapInfo.scoreSteps(settings.mode), settings.scoreLimit, dir);
		} else if (field == 1) {
			settings.timeLimit = stepValue(TIME_LIMITS, settings.timeLimit, dir);
		} else if (field == 2) {
			settings.mode = nextMode(settings.mode, dir);
			int humans = 0;
			for (Network.PlayerInfo player : session.players.values())
				if (!player.bot) humans++;
			// A mode that can't hold the room's human players is refused with a message, and
			// nothing is sent or saved; bots are not counted.
			if (humans > MapInfo.capacity(settings.mode)) {
				showMessage(Language.localize("A sala tem " + humans + " jogadores e o modo "
					+ Localizer.get(MapInfo.modeName(settings.mode)) + " vai at\u00e9 "
					+ MapInfo.capacity(settings.mode) + " (5 x 5).",
					"The room has " + humans + " players and "
					+ Localizer.get(MapInfo.modeName(settings.mode)) + " allows up to "
					+ MapInfo.capacity(settings.mode) + " (5 x 5)."));
				return;
			}
			// Keeps the score limit valid for the new mode.
			settings.scoreLimit = MapInfo.clampScore(settings.mode, settings.scoreLimit);
			// switch to the first available map that supports the new mode
			if (!MapInfo.of(settings.map).supports(settings.mode)) {
				for (MapInfo candidate : MapInfo.all()) {
					if (MapData.isValid(candidate.id) && candidate.supports(settings.mode)) {
						settings.map = candidate.id;
						break;
					}
				}
			}
		} else {
			settings.autoAim = !settings.autoAim;
		}
		// remember mode and auto-aim for the next room
		if (field == 2 || field == 3) {
			GameSettings.lastMode = settings.mode;
			GameSettings.lastScoreLimit = settings.scoreLimit;
			GameSettings.lastAutoAim = settings.autoAim;
			GameSettings.save();
		}
		playSound("sfx_menu_select");
		session.send(settings);
	}

	/**
	 * Copies all five lobby settings, so a settings message never resets fields it didn't mean to
	 * change.
	 */
	private Network.LobbySettings createSettings () {
		Network.LobbySettings settings = new Network.LobbySettings();
		settings.map = session.lobby.map;
		settings.scoreLimit = session.lobby.scoreLimit;
		settings.timeLimit = session.lobby.timeLimit;
		settings.mode = session.lobby.mode;
		settings.autoAim = session.lobby.autoAim;
		return settings;
	}

	/** Next mode in the menu's cycling order. */
	static int nextMode (int mode, int dir) {
		// Modes cycle 0, 4, 1, 3, 2 and wrap: from 2 going forward gives 0, from 4 going back
		// gives 0. A mode not in the list counts as position 0. Any negative dir steps back; zero
		// or positive steps forward.
		int[] order = {0, 4, 1, 3, 2};
		int index = 0;
		for (int i = 0; i < order.length; i++) {
			if (order[i] == mode) index = i;
		}
		return order[(index + (dir < 0 ? -1 : 1) + order.length) % order.length];
	}

	/** Steps from the value nearest to {@code value} by {@code dir}, clamped to the list. */
	private static int stepValue (int[] steps, int value, int dir) {
		// Picks the step closest to value, keeping the earlier one on a tie, then moves by dir and
		// clamps at both ends. With TIME_LIMITS, 700 and dir +1 snaps to 600 and returns 900,
		// while 1800 and dir +1 stays 1800.
		int nearest = 0;
		for (int i = 0; i < steps.length; i++) {
			if (Math.abs(steps[i] - value) < Math.abs(steps[nearest] - value)) nearest = i;
		}
		return steps[MathUtils.clamp(nearest + dir, 0, steps.length - 1)];
	}

	private void selectWeapon (int bag) {
		// The second bag can't be picked until it is owned; the message says where it is sold.
		if (bag == 1 && !GameSettings.bag2Owned) {
			// locked bag: tell the player where bag 2 is sold
			showMessage(Language.localize("Compre a BOLSA 2 no menu (CASA ou LOJA > Inventario).",
				"Buy BAG 2 in the menu (HOME or SHOP > Inventory)."));
			return;
		}
		// Picking a bag saves the choice and sends the new loadout to the session through
		// onItemEquipped.
		GameSettings.selectBag(bag);
		GameSettings.save();
		playSound("sfx_menu_weapon_equip");
		onItemEquipped();
	}

	private void cycleWeapon (int dir) {
		// Wraps over the four slots: slot 0 with dir -1 gives (0 - 1 + 4) % 4 = 3. This only
		// changes which slot is shown; nothing is sent.
		selectedWeapon = (selectedWeapon + dir + WEAPON_SLOT_COUNT) % WEAPON_SLOT_COUNT;
		refreshLoadout();
	}

	/** Swaps the left panel between the match settings and the inventory page. */
	private void setShopOpen (boolean open) {
		// Returns early when already in the requested state, so repeated taps play no sound and
		// don't rebuild the page.
		if (open == shopPage.visible) return;
		playSound(open ? "sfx_menu_confirm" : "sfx_menu_back_popup");
		matchPanel.visible = !open;
		shopPage.visible = open;
		tabSelect.setPosition(open ? 334 : 168, 0);
		if (open) refreshInventory(false);
		else {
			// free the inventory rows while the match panel is showing
			shopPage.children.clear();
			shopScroll = null;
			// Refreshes the gun slot so it shows what was equipped in the inventory.
			refreshLoadout();
		}
	}

	@Override
	protected void refreshInventory (boolean resetScroll) {
		// Rebuilds the whole page on every call; resetScroll starts at the top, otherwise the
		// saved position carries into the new list.
		if (resetScroll) shopScrollY = 0;
		shopPage.children.clear();
		// top bar with the way back to the room
		Widget bar = addChild("Shop/MenuBar", shopPage);
		Widget back = setAction(bar.addChild(new Widget(ui.config.get("Shop/Button").withWidth(240))), () -> setShopOpen(false));
		back.setPosition(48, 3);
		back.setChildText("Text", Language.localize("< VOLTAR PARA A SALA", "< BACK TO THE ROOM"));
		bar.addChild(new Widget(spec("Info", new String[] {"type", "Text", "font", "Myriad", "color", "cecece",
			"width", "520", "height", "46", "alignX", "Right", "paddingX", "48", "paddingY", "3",
			"textAlignX", "Right", "textAlignY", "Middle"}))).text
			= Language.localize("O que voc\u00ea equipar aqui vale na partida",
				"What you equip here is used in the match");
		// buildInventory returns the scroll list, which updateScreen advances every frame and
		// reads back into shopScrollY.
		shopScroll = buildInventory(addChild("Shop/Content", shopPage), shopScrollY);
	}

	@Override
	protected void onItemEquipped () {
		// Sends the current loadout with the current weapon, then the gear stats, so the match
		// uses what was equipped here.
		Network.SelectLoadout loadout = Network.SelectLoadout.of(GameSettings.currentLoadout(), GameSettings.currentWeapon());
		session.send(loadout);
		GearItem.GearStats gear = GameSettings.gearStats();
		Network.SetGear setGear = new Network.SetGear();
		setGear.armor = gear.armor;
		setGear.headArmor = gear.headArmor;
		setGear.armorRatio = gear.armorRatio;
		setGear.headArmorRatio = gear.headArmorRatio;
		setGear.fallReduction = gear.fallReduction;
		// The back item is sent as its id, or null when none is worn.
		setGear.back = gear.back == null ? null : gear.back.id;
		session.send(setGear);
		refreshLoadout();
	}

	@Override
	protected boolean onScroll (float delta) {
		// While open, the friend popup's list takes all wheel scrolling; the shop scrolls only
		// when built and no popup covers it. Returns false when neither takes the input.
		if (friendScroll != null) {
			friendScroll.velocity = 0;
			friendScroll.scrollBy(delta * 60);
			return true;
		}
		if (shopScroll == null || hasPopup()) return false;
		shopScroll.velocity = 0;
		shopScroll.scrollBy(delta * 70);
		return true;
	}

	@Override
	protected void touchDown (float x, float y) {
		// While the friend popup is open, touches never start a shop drag; a friend drag starts
		// only inside its list area.
		if (friendScroll != null) {
			draggingFriends = friendScroll.area.contains(x, y);
			if (draggingFriends) friendScroll.beginDrag();
			lastTouchY = y;
			return;
		}
		draggingShop = shopScroll != null && !hasPopup()
			&& shopScroll.area.contains(x, y);
		if (draggingShop) shopScroll.beginDrag();
		lastTouchY = y;
	}

	@Override
	protected boolean touchDragged (float x, float y) {
		// A drag moves the list by the change in y since the last event, then stores the new y.
		if (draggingFriends && friendScroll != null) {
			friendScroll.drag(y - lastTouchY);
			lastTouchY = y;
			return true;
		}
		if (!draggingShop || shopScroll == null) return false;
		shopScroll.drag(y - lastTouchY);
		lastTouchY = y;
		return true;
	}

	@Override
	protected boolean touchUp (float x, float y) {
		// Ends whichever drag was active and clears both flags; always returns false.
		if (draggingShop && shopScroll != null) shopScroll.endDrag();
		if (draggingFriends && friendScroll != null) friendScroll.endDrag();
		draggingFriends = draggingShop = false;
		return false;
	}

	private void sendChat () {
		// Only an empty string is skipped; the text is sent as typed and the field is cleared. The
		// message appears when the session's chat log grows.
		String message = chatInput.getText();
		if (message.isEmpty()) return;
		Network.ChatMessage chat = new Network.ChatMessage();
		chat.text = message;
		session.send(chat);
		chatInput.setText("");
	}

	/**
	 * Asks the server to remove the player by id; the list changes when the lobby update arrives.
	 */
	private void kickPlayer (int id) {
		Network.KickPlayer kick = new Network.KickPlayer();
		kick.id = id;
		session.send(kick);
	}

	/** Friend invite popup. */
	private Widget friendPopup;
	private Widget friendList;
	private ListLayout friendScroll;
	private boolean draggingFriends;

	/**
	 * lastFriendsVersion holds the account's friendsVersion at the last rebuild, so updateScreen
	 * rebuilds only after it changes.
	 */
	private int lastFriendsVersion = -1;
	/**
	 * Both serve the "invite" arg; friendsRequested stops the per-frame roster request once sample
	 * friends are in place.
	 */
	private boolean pendingInviteOpen, friendsRequested;

	/**
	 * Vertical step between friend rows; the rows are 58 px tall, leaving 2 px between them.
	 */
	private static final float FRIEND_ROW_HEIGHT = 60;

	private void openFriendPopup () {
		// Ignores a second open while one is showing, and needs a pending state or a live
		// connection.
		if (friendPopup != null) return;
		if (!MainGame.hasPendingState() && !isConnected()) return;
		friendPopup = loadWidget(new String[] {"Friend/BG", "Friend/Popup"});
		// Index 1 is the panel from "Friend/Popup", the second template passed to openPopup; index
		// 0 is the backdrop.
		Widget panel = friendPopup.children.get(1);
		panel.setChildText("Title", Language.localize("CONVIDAR AMIGOS", "INVITE FRIENDS"));
		setAction(addChild("Friend/Close", panel), this::closeFriendPopup);
		Widget tip = panel.addChild(new Widget(spec("Info", new String[] {"type", "Text", "font", "Arial",
			"color", "ffffff", "width", "320", "height", "200", "paddingX", "25", "paddingY", "60",
			"textAlignY", "Top"})));
		tip.wrapText = true;
		tip.text = Language.localize("Chame seus amigos para esta sala.\n\nQuem estiver online recebe o convite na "
			+ "hora e entra direto pelo menu (o convite vale por 2 minutos).\n\nPara chamar quem n\u00e3o \u00e9 seu amigo, "
			+ "adicione pelo bot\u00e3o AMIGOS do menu.",
			"Call your friends to this room.\n\nFriends that are online get the invite right away and join "
			+ "straight from the menu (the invite lasts 2 minutes).\n\nTo call someone else, add them with the "
			+ "FRIENDS button in the menu.");
		addChild("Friend/MemberBG", panel);
		Widget lamp = addChild("Friend/FollowButton", panel);
		lamp.setChildText("Title", Language.localize("Amigos", "Friends"));
		friendList = panel.addChild(new Widget(spec("InviteContent")));
		if (game.accountClient != null) game.accountClient.requestFriends(true); // refresh the roster on open
		// Builds the list from the roster already held; the reply to requestFriends triggers a
		// rebuild through the version check in updateScreen.
		refreshFriends();
	}

	/** Rebuilds the invite list: accepted friends, online ones first. */
	private void refreshFriends () {
		// Does nothing once the popup has closed, since closeFriendPopup nulls friendList.
		if (friendList == null) return;
		lastFriendsVersion = game.accountClient == null ? 0 : game.accountClient.friendsVersion;
		// Keeps the scroll position across rebuilds so roster updates don't make the list jump.
		float keptScroll = friendScroll == null ? 0 : friendScroll.scroll;
		friendList.children.clear();
		Array<AccountNetwork.Friend> own = new Array<>();
		if (game.accountClient != null) for (AccountNetwork.Friend friend : game.accountClient.friends)
			if (friend.state == 0) own.add(friend);
		// Online friends first, then by nick, ignoring case.
		own.sort((left, right) -> left.online != right.online ? (left.online ? -1 : 1)
			: left.nick.compareToIgnoreCase(right.nick));
		int online = 0;
		// The list takes the right column, beside the tip and above the online count.
		Widget box = friendList.addChild(new Widget(ui.config.get("Friend/ListMember").with("paddingX", "366", "width", "298")));
		friendScroll = new ListLayout(box, keptScroll);
		Template item = ui.config.get("Friend/ListMemberItem").withWidth(298);
		for (int i = 0; i < own.size; i++) {
			AccountNetwork.Friend friend = own.get(i);
			Widget row = new Widget(item);
			box.addChild(row);
			friendScroll.add(row, 0, i * FRIEND_ROW_HEIGHT, 58);
			row.child("BG").alpha = i % 2 == 0 ? .45f : .3f;
			row.child("Notification").visible = false;
			addRankIcon(ui, row.child("Avatar"), LevelTable.levelFor(friend.xp), 42);
			row.setChildText("Name", friend.nick);
			row.child("VIP").visible = false;
			setFriendStatus(row.child("Status"), friend);
			// Only online friends get an INVITE button; offline names turn grey.
			if (friend.online) {
				online++;
				int id = friend.id;
				addActionButton(row, "F_BUTTON_GREEN", Language.localize("CONVIDAR", "INVITE"),
					0, () -> inviteFriend(id));
				row.child("ButtonF_BUTTON_GREEN").setPosition(196, 0);
			} else row.child("Name").color = Color.valueOf("bbbbbb");
		}
		// Layout runs once, after all rows are added.
		friendScroll.layout();
		if (own.isEmpty()) showEmptyMessage(box,
			Language.localize("Voc\u00ea ainda n\u00e3o tem amigos.\nAdicione pelo bot\u00e3o AMIGOS do menu.",
				"No friends yet.\nAdd some with the FRIENDS button in the menu."));
		// online count at the bottom
		friendList.addChild(new Widget(spec("Footer", new String[] {"type", "Text", "font", "Arial", "color", "ffffff",
			"width", "270", "height", "35", "paddingX", "380", "paddingY", "360", "textAlignY", "Middle"}))).text
			= Language.localize(online + " de " + own.size + " online", online + " of " + own.size + " online");
	}

	private void inviteFriend (int friendId) {
		// Needs a logged-in account; otherwise only isConnected() is called and its result is
		// ignored.
		if (game.accountClient != null && game.accountClient.loggedIn()) {
			AccountNetwork.InviteFriend invite = new AccountNetwork.InviteFriend();
			invite.friendId = friendId;
			game.accountClient.send(invite);
			playSound("sfx_menu_confirm");
			return;
		}
		isConnected();
	}

	private void closeFriendPopup () {
		// The fields are nulled before closing so refreshFriends, scrolling and dragging stop
		// touching the popup at once.
		if (friendPopup == null) return;
		Widget popup = friendPopup;
		friendList = null;
		friendPopup = null;
		friendScroll = null;
		draggingFriends = false;
		dismiss(popup, null);
	}

	private void confirmQuit () {
		createConfirmDialog(Localizer.get("TXT_QUESTION_QUIT_ROOM"), this::quitRoom);
	}

	private void quitRoom () {
		// Closes the session before returning to the menu, with no message.
		session.close();
		game.returnToMenu(null);
	}

	@Override
	protected void updateScreen (float delta) {
		// keep the room map's ui loaded
		if (session.lobby != null) AssetList.preloadMap(session.lobby.map);
		elapsed += delta;
		boolean dirty = false;
		Object message;
		// Drains every queued message each frame; a message that leaves the screen returns at once
		// and leaves the rest unread.
		while ((message = session.poll()) != null) {
			if (message instanceof Network.Kicked) {
				game.returnToMenu(((Network.Kicked)message).reason);
				return;
			}
			if (message == GameClient.DISCONNECTED || message instanceof Network.RoomClosed) {
				game.returnToMenu(message instanceof Network.RoomClosed
					? Language.localize("O dono fechou a sala.", "The room owner closed the room.")
					: Localizer.get("TXT_LOBBY_DISCONNECTED"));
				return;
			}
			if (message instanceof Network.MatchStart) {
				game.setScreen(new MatchLoadingScreen(game, session, (Network.MatchStart)message));
				dispose();
				return;
			}
			// State messages only set a flag, so a burst of them leads to one refreshLobby at the
			// end of the frame.
			if (message instanceof Network.LobbyState || message instanceof Network.PlayerInfo
				|| message instanceof Network.PlayerLeft || message instanceof Network.MatchEnd
				|| message instanceof Network.ScoreUpdate)
				dirty = true;
		}
		// count the running match's time down locally
		if (session.lobby.state == 1) {
			// The local clock refreshes the lobby only when the whole second changes: 60.01 to
			// 59.99 does, 59.98 to 59.96 doesn't.
			int before = (int)session.timeLeft;
			session.timeLeft = Math.max(0, session.timeLeft - delta);
			if ((int)session.timeLeft != before) dirty = true;
		}
		if (dirty) refreshLobby();
		// Runs every frame but returns early unless the log size changed.
		refreshChat();
		// "invite" arg: open the friends panel with sample friends
		if (pendingInviteOpen && session.isOwner() && elapsed > 0.5f) {
			pendingInviteOpen = false;
			friendsRequested = true;
			// Replaces the account's friends with sample entries and bumps the version so
			// refreshFriends picks them up.
			game.accountClient.friends = createSampleFriends();
			game.accountClient.friendsVersion++;
			openFriendPopup();
		}
		// live friend roster: ask for a refresh and rebuild on change
		if (friendPopup != null) {
			// While the popup is open the roster is requested every frame unless sample friends
			// are in use, and a version change rebuilds the list.
			if (game.accountClient != null && !friendsRequested) game.accountClient.requestFriends(false);
			if (game.accountClient != null && lastFriendsVersion != game.accountClient.friendsVersion) refreshFriends();
			if (friendScroll != null) friendScroll.update(delta);
		}
		if (shopScroll != null) {
			shopScroll.update(delta);
			// The saved position follows the list so closing and reopening the inventory returns
			// to it.
			shopScrollY = shopScroll.scroll;
		}
		// pulse the Start/Ready text
		float pulse = 0.8f + 0.2f * MathUtils.sin(elapsed * 5);
		startButton.child("Start").alpha = pulse; readyButton.child("Ready").alpha = pulse;
		// "hosting" arg: start the match automatically
		if (MainGame.hosting && session.isOwner() && !startRequested && elapsed > 0.5f) {
			// The flag is cleared first, so only one attempt is made even if requestStart refuses
			// because someone isn't ready.
			MainGame.hosting = false;
			requestStart();
		}
		// "latejoin" arg: join a running match automatically
		if ("latejoin".equals(MainGame.debugAction) && elapsed > 1
			&& session.lobby != null && session.lobby.state == 1) joinMatch();
	}

	@Override
	protected boolean onKeyDown (int keycode) {
		// Keys handled by handleKey never reach the checks below.
		if (handleBackKey(keycode)) return true;
		// Escape closes the inventory or asks to leave the room
		if (keycode == Input.Keys.ESCAPE && !hasPopup()) {
			if (shopPage.visible) setShopOpen(false);
			else confirmQuit();
			return true;
		}
		return false;
	}

	@Override
	protected boolean isFinished () {
		// demoDelay is capped at 30 s.
		return "lobby".equals(MainGame.loginUser) && elapsed > Math.min(MainGame.demoDelay, 30);
	}
}

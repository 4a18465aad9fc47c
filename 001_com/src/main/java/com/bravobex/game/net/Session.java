/*
 * Session keeps lobby and match state built up from network events. The constructor seeds it from
 * a JoinResponse. Each poll() reads one event from the client, applies it to lobby, players, chat,
 * result or timeLeft, and returns it so the caller can react as well. Full server lists replace
 * the whole player map, while single PlayerInfo and PlayerLeft events edit it in place. match()
 * turns the current state back into a MatchStart, and send() and close() pass straight to the
 * client.
 */
package com.bravobex.game.net;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntMap;
import com.bravobex.game.net.Network.ChatMessage;
import com.bravobex.game.net.Network.JoinResponse;
import com.bravobex.game.net.Network.LobbyState;
import com.bravobex.game.net.Network.MatchEnd;
import com.bravobex.game.net.Network.MatchStart;
import com.bravobex.game.net.Network.PingUpdate;
import com.bravobex.game.net.Network.PlayerInfo;
import com.bravobex.game.net.Network.PlayerLeft;
import com.bravobex.game.net.Network.ScoreUpdate;
import com.bravobex.game.data.Rewards;
import com.bravobex.game.ui.widget.Localizer;
import com.bravobex.game.ui.Language;

/**
 * Wrapper do {@link GameClient} que mantém o estado da sala e da partida agregados a partir
 * dos eventos da rede.
 */
public class Session {
	public final GameClient client;
	public final int myId;
	public final LobbyState lobby = new LobbyState();
	public final IntMap<PlayerInfo> players = new IntMap<PlayerInfo>();
	public MatchEnd result;
	public final Array<String> chat = new Array<String>();
	public String leftName;
	/** true se a saída foi um kick */
	public boolean leftKicked;
	/** true se o último evento do poll foi um novo jogador entrando */
	public boolean newPlayer;
	public int bestStreak;
	public int startXp;
	public final Rewards rewards = new Rewards();
	public AccountNetwork.MatchBoxes boxes;
	/** tempo restante — vem no JoinResponse, MatchStart e ScoreUpdate */
	public float timeLeft;
	/** nomes dos clãs em guerra por equipe (TEAMn = teamNames[n-1]), ou null fora de guerra de clãs */
	public final String[] teamNames;

	public Session(GameClient client, JoinResponse join) {
		this.client = client;
		this.myId = join.yourId;
		lobby.state = join.state;
		lobby.map = join.map;
		lobby.mode = join.mode;
		lobby.scoreLimit = join.scoreLimit;
		lobby.timeLimit = join.timeLimit;
		lobby.autoAim = join.autoAim;
		// An owner id of zero or less is stored as -1 here, but later LobbyState updates copy
		// ownerId exactly as sent.
		lobby.ownerId = join.ownerId > 0 ? join.ownerId : -1;
		lobby.roomName = join.roomName;
		lobby.maxPlayers = join.maxPlayers;
		timeLeft = join.timeLeft;
		// Names are kept only when exactly two arrive; any other length leaves null, which
		// clanWar() reads as no clan war.
		teamNames = join.teamNames != null && join.teamNames.length == 2 ? join.teamNames : null;
		setPlayers(join.players);
	}

	/** true se a sala é uma guerra de clãs. */
	public boolean clanWar() {
		return teamNames != null;
	}

	/** nome legível da equipe (1/2) — o do clã, ou o texto localizado TXT_TEAMn. */
	public String teamName(int team) {
		// A clan name is used only for team 1 or 2 with a non-null slot; otherwise any team other
		// than 1 falls to TXT_TEAM2, so team 3 gives the team 2 text.
		if (teamNames != null && (team == 1 || team == 2) && teamNames[team - 1] != null) return teamNames[team - 1];
		return Localizer.get(team == 1 ? "TXT_TEAM1" : "TXT_TEAM2");
	}

	/** nome curto da equipe — só a tag do clã entre colchetes;
	 	 recai em {@link #teamName(int)} fora de guerra de clãs. */
	public String teamShort(int team) {
		String n = teamName(team);
		if (teamNames == null) return n;
		int end = n.indexOf(']');
		// With the name "[ABC] Wolves", end is 4 and "[ABC]" is returned; a name without a leading
		// "[" or without a "]" comes back whole.
		return n.startsWith("[") && end > 0 ? n.substring(0, end + 1) : n;
	}

	/** "<equipe> VENCEU"/"WINS" — nome do clã (ou TXT_TEAMnWIN fora de guerra de clãs). */
	public String teamWinText(int team) {
		if (teamNames == null) return Localizer.get(team == 1 ? "TXT_TEAM1WIN" : "TXT_TEAM2WIN");
		// Clan names are not localizer keys, so the text is the clan name plus one of two fixed
		// suffixes picked by Language.localize.
		return Language.localize(teamName(team) + " VENCEU", teamName(team) + " WINS");
	}

	/**
	 * Lê o próximo evento da rede e o aplica ao estado da sessão. Retorna o objeto lido.
	 */
	public Object poll() {
		Object obj = client.poll();
		// Both flags are cleared before each event so they describe only the event just read;
		// leftKicked is not cleared and keeps its value until the next PlayerLeft.
		leftName = null;
		newPlayer = false;
		// A null from the client matches no branch and is returned unchanged after the flags are
		// cleared.
		if (obj instanceof LobbyState) {
			LobbyState u = (LobbyState)obj;
			lobby.state = u.state;
			lobby.roomName = u.roomName;
			lobby.map = u.map;
			lobby.mode = u.mode;
			lobby.scoreLimit = u.scoreLimit;
			lobby.timeLimit = u.timeLimit;
			lobby.maxPlayers = u.maxPlayers;
			lobby.autoAim = u.autoAim;
			lobby.ownerId = u.ownerId;
			setPlayers(u.players);
		} else if (obj instanceof MatchStart) {
			MatchStart u = (MatchStart)obj;
			// MatchStart forces state 1 (MatchEnd below forces 2) and leaves roomName, maxPlayers
			// and ownerId as they were.
			lobby.state = 1;
			lobby.map = u.map;
			lobby.mode = u.mode;
			lobby.scoreLimit = u.scoreLimit;
			lobby.timeLimit = u.timeLimit;
			lobby.autoAim = u.autoAim;
			timeLeft = u.timeLeft;
			setPlayers(u.players);
		} else if (obj instanceof ScoreUpdate) {
			timeLeft = ((ScoreUpdate)obj).timeLeft;
		} else if (obj instanceof MatchEnd) {
			// result stays set through later events until the next MatchEnd replaces it.
			result = (MatchEnd)obj;
			lobby.state = 2;
			setPlayers(result.players);
		} else if (obj instanceof PlayerInfo) {
			PlayerInfo p = (PlayerInfo)obj;
			// A repeat PlayerInfo for a known id replaces the entry but leaves newPlayer false.
			newPlayer = !players.containsKey(p.id);
			players.put(p.id, p);
		} else if (obj instanceof PlayerLeft) {
			// For an unknown id leftName stays null, yet leftKicked is still updated.
			PlayerInfo gone = players.remove(((PlayerLeft)obj).id);
			leftName = gone == null ? null : gone.name;
			leftKicked = ((PlayerLeft)obj).kicked;
		} else if (obj instanceof PingUpdate) {
			PingUpdate u = (PingUpdate)obj;
			// pings[i] belongs to ids[i]; the loop runs over ids.length, so pings must be at least
			// as long, and ids not in the map are skipped.
			for (int i = 0; i < u.ids.length; i++) {
				PlayerInfo p = players.get(u.ids[i]);
				if (p != null) p.ping = u.pings[i];
			}
		} else if (obj instanceof ChatMessage) {
			ChatMessage m = (ChatMessage)obj;
			// The name is resolved when the message arrives, so stored lines do not change if the
			// player later leaves; the 31st line drops the oldest.
			chat.add(name(m.playerId) + ": " + m.text);
			if (chat.size > 30) chat.removeIndex(0);
		}
		return obj;
	}

	/** Recria o mapa de jogadores a partir de uma lista recebida do servidor. */
	private void setPlayers(PlayerInfo[] list) {
		// Clearing first drops players missing from the new list; a null list leaves the map
		// empty, and duplicate ids keep the last entry.
		players.clear();
		if (list != null) for (PlayerInfo p : list) players.put(p.id, p);
	}

	/** True se o jogador local é o dono da sala (host). */
	public boolean isOwner() {
		return lobby.ownerId == myId;
	}

	/** O jogador local (ou null se ausente da lista de jogadores). */
	public PlayerInfo me() {
		return players.get(myId);
	}

	/** Nome amigável do jogador de id {@code id}. */
	public String name(int id) {
		return Network.displayName(players.get(id));
	}

	/** Snapshot do estado de lobby como um {@link MatchStart} (para iniciar a partida). */
	public MatchStart match(float timeLeft) {
		MatchStart m = new MatchStart();
		m.map = lobby.map;
		m.mode = lobby.mode;
		m.scoreLimit = lobby.scoreLimit;
		m.timeLimit = lobby.timeLimit;
		m.autoAim = lobby.autoAim;
		m.timeLeft = timeLeft;
		// The order follows IntMap iteration, not join order; the timeLeft argument shadows the
		// field, so the session's own timeLeft is not used.
		m.players = players.values().toArray().toArray(PlayerInfo.class);
		return m;
	}

	/** Envia uma mensagem TCP confiável ao servidor. */
	public void send(Object obj) {
		client.sendTCP(obj);
	}

	/** Fecha a conexão com o servidor. */
	public void close() {
		client.close();
	}
}

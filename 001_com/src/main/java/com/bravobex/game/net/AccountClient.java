/*
 * The game's side of the account service: the login state, the friends list, the profiles and
 * notices it received, handed to the game through take/poll methods once per frame, and send for
 * the requests. Until a connection is opened (the account issue joins the server link) it stays
 * logged out and every take gives nothing.
 */
package com.bravobex.game.net;

import com.badlogic.gdx.utils.ObjectIntMap;
import com.badlogic.gdx.utils.Queue;

/** Cliente do servidor de contas. */
public class AccountClient {
	public AccountNetwork.Friend[] friends = new AccountNetwork.Friend[0];
	/** Grows every time the friends list changes. */
	public int friendsVersion;
	/** The player's own account, once logged in. */
	public AccountNetwork.Profile profile;

	private boolean loggedIn, freshLogin;
	private AccountNetwork.Profile ownProfile;
	private AccountNetwork.PlayerProfile playerProfile;
	private AccountNetwork.MatchBoxes matchBoxes;
	private int[] levels;
	private ObjectIntMap<String> shop;
	private final Queue<AccountNetwork.FriendNotice> notices = new Queue<>();
	private final Queue<Object> outgoing = new Queue<>();

	public boolean loggedIn () {
		return loggedIn;
	}

	/** Queues a request for the server. */
	public void send (Object message) {
		if (loggedIn) outgoing.addLast(message);
	}

	/** Asks for the friends list again (force: even if one is already held). */
	public void requestFriends (boolean force) {
		if (force || friends.length == 0) send(new AccountNetwork.Friend());
	}

	/** 0 friends, 1 they asked, 2 request sent, -1 none. */
	public int friendState (String nick) {
		for (AccountNetwork.Friend friend : friends)
			if (friend.nick != null && friend.nick.equalsIgnoreCase(nick)) return friend.state;
		return -1;
	}

	public AccountNetwork.FriendNotice pollNotice () {
		return notices.isEmpty() ? null : notices.removeFirst();
	}

	public int[] takeLevels () {
		int[] taken = levels;
		levels = null;
		return taken;
	}

	public ObjectIntMap<String> takeShop () {
		ObjectIntMap<String> taken = shop;
		shop = null;
		return taken;
	}

	public AccountNetwork.Profile takeProfile () {
		AccountNetwork.Profile taken = ownProfile;
		ownProfile = null;
		return taken;
	}

	/** True once after a login. */
	public boolean takeLogin () {
		boolean taken = freshLogin;
		freshLogin = false;
		return taken;
	}

	public AccountNetwork.PlayerProfile takePlayerProfile () {
		AccountNetwork.PlayerProfile taken = playerProfile;
		playerProfile = null;
		return taken;
	}

	public AccountNetwork.MatchBoxes takeMatchBoxes () {
		AccountNetwork.MatchBoxes taken = matchBoxes;
		matchBoxes = null;
		return taken;
	}

	public void close () {
		loggedIn = false;
		outgoing.clear();
	}
}

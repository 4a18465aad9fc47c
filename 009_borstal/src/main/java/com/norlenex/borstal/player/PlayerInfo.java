/*
 * Keeps per-campaign win, loss and best-day counts in the application's Preferences, keyed by
 * campaign id plus a suffix such as "_wins". init stores references taken from the campaign and
 * calls load, which is empty. Each win or loss increments its counter, updates the day record,
 * then flushes so the values persist.
 */
package com.norlenex.borstal.player;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.norlenex.borstal.campaign.Campaign;
import com.norlenex.borstal.world.World;

public class PlayerInfo {

	public Campaign		campaign;
	public Player			player;
	public World			world;
	protected Preferences	preferences	=	Gdx.app.getPreferences("com.norlenex.borstal");

	public void init (Campaign camp) {
		this.campaign = camp;
		this.player = camp.player;
		this.world = camp.world;
		load();
	}

	public void load () {

	}

	public int getCampaignWins (String campId) {
		return preferences.getInteger(campId + "_wins", 0);
	}

	public int getCampaignLosses (String campId) {
		return preferences.getInteger(campId + "_losses", 0);
	}

	public int getCampaignDays (String campId) {
		return preferences.getInteger(campId + "_days", 0);
	}

	public void campaignWin (Campaign camp) {
		int val = getCampaignWins(camp.id);
		preferences.putInteger(camp.id + "_wins", val + 1);
		checkCampaignDays(camp);
		preferences.flush();
	}

	public void campaignLose (Campaign camp) {
		int val = getCampaignLosses(camp.id);
		preferences.putInteger(camp.id + "_losses", val + 1);
		checkCampaignDays(camp);
		preferences.flush();
	}

	/**
	 * Stores the current day only when it beats the saved record; an unplayed campaign reads 0, so
	 * reaching day 3 saves 3.
	 */
	protected void checkCampaignDays (Campaign camp) {
		int val = getCampaignDays(camp.id);
		if (camp.time.day > val)
			preferences.putInteger(camp.id + "_days", camp.time.day);
	}
}

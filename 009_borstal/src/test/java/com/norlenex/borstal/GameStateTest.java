/*
 * Drives a started borstal game through its goal and game-over checks, records one win and one
 * loss in PlayerInfo, then reads a fresh PlayerInfo to check that the record was kept.
 */
package com.norlenex.borstal;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.norlenex.borstal.BorstalTestSupport.TestScreen;
import com.norlenex.borstal.campaign.Campaign;
import com.norlenex.borstal.player.PlayerInfo;

/** The goal and game-over scripts, and the record kept in Preferences. */
class GameStateTest {

	@Test
	void goalAndGameOverUpdateTheRecord() throws Exception {
		TestScreen screen = BorstalTestSupport.startGame("borstal");
		Campaign campaign = screen.campaign;
		PlayerInfo info = screen.main.playerInfo;
		// The counts are read first because the record persists between runs, so only the
		// increments are checked.
		int wins = info.getCampaignWins("borstal"), losses = info.getCampaignLosses("borstal");

		assertFalse(campaign.checkGoal());
		for (int day = 1; day < 5; day++) campaign.time.addHours(24);
		assertTrue(campaign.checkGoal());
		info.campaignWin(campaign);

		assertFalse(campaign.checkGameOver());
		// starving past zero food takes life
		campaign.player.setStat("life", 0.1f);
		campaign.player.setStat("food", 0.05f);
		// Food 0.05 less 0.2 goes 0.15 past zero, more than the 0.1 life left, so checkGameOver
		// turns true.
		campaign.player.updateStat("food", -0.2f);
		assertTrue(campaign.checkGameOver());
		campaign.time.day = 2;
		info.campaignLose(campaign);

		PlayerInfo reread = new PlayerInfo();
		assertEquals(wins + 1, reread.getCampaignWins("borstal"));
		assertEquals(losses + 1, reread.getCampaignLosses("borstal"));
		assertEquals(5, reread.getCampaignDays("borstal"));
	}
}

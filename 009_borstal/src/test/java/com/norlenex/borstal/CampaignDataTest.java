/*
 * Checks the campaign data that CampaignManager loads, after BorstalTestSupport.initGdx has set up
 * the Gdx backend. The first test looks up and creates the borstal campaign and checks its
 * starting state. The second walks every loaded campaign and checks its texts, start and rain
 * images, and every image file its gfx.json lists.
 */
package com.norlenex.borstal;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Json;
import com.norlenex.borstal.campaign.Campaign;
import com.norlenex.borstal.campaign.CampaignManager;
import com.norlenex.borstal.campaign.Files;
import com.norlenex.borstal.player.PlayerInfo;
import com.norlenex.borstal.world.Place;

class CampaignDataTest {

	/** The title lists the campaigns with their record; a second click creates one. */
	@Test
	void titleListsCampaignsAndStartsOne() throws Exception {
		BorstalTestSupport.initGdx();
		CampaignManager manager = new CampaignManager();
		Campaign campaign = manager.get("borstal");
		assertEquals("Borstal", campaign.name);
		assertNotNull(campaign.description);
		PlayerInfo info = new PlayerInfo();
		// A campaign id that has never been played reads as zero wins.
		assertEquals(0, info.getCampaignWins("unplayed"));

		// create returns the same object that get gave and makes it the current campaign; the
		// checks after it expect the clock at 12 and the player on the mainland.
		assertSame(campaign, manager.create("borstal"));
		assertSame(campaign, manager.getCurrentCampaign());
		assertEquals(12f, campaign.time.time, 1e-4f);
		assertTrue(campaign.world.isMainland(campaign.player.pos.x, campaign.player.pos.y));
		// startScript gives the starting items
		assertTrue(campaign.player.hasItem("lantern"));
		assertTrue(campaign.player.hasItem("food_ration"));
	}

	/** Every campaign has its texts, start image and all tiles the renderer draws. */
	@Test
	void everyCampaignHasIntroAndArt() throws Exception {
		BorstalTestSupport.initGdx();
		CampaignManager manager = new CampaignManager();
		// The loop below would pass with nothing to check, so at least one campaign must load.
		assertFalse(manager.campaigns.size == 0);
		for (Campaign campaign : manager.campaigns.values()) {
			// Each campaign's files sit under campaigns/<id>/ in the internal files.
			String dir = "campaigns/" + campaign.id + "/";
			for (String text : new String[] {campaign.name, campaign.introText, campaign.winText, campaign.loseText})
				assertNotNull(text, campaign.id);
			assertTrue(Gdx.files.internal(dir + "start.png").exists());
			for (int i = 1; i <= 3; i++) assertTrue(Gdx.files.internal(dir + "gfx/rain" + i + ".png").exists());

			// gfx.json is read into Files, whose files list names every image; each listed name
			// must exist under gfx/.
			Files gfx = new Json().fromJson(Files.class, Gdx.files.internal(dir + "gfx/gfx.json"));
			for (String file : gfx.files) assertTrue(Gdx.files.internal(dir + "gfx/" + file).exists(), file);
			assertTrue(gfx.files.contains("water.png", false));
			assertTrue(gfx.files.contains("player.png", false));
			// Tile names are zero-padded to two digits, e.g. i = 7 gives ground_07.png; 18 ground
			// and 16 fog tiles are required.
			for (int i = 0; i < 18; i++) assertTrue(gfx.files.contains(String.format("ground_%02d.png", i), false));
			for (int i = 0; i < 16; i++) assertTrue(gfx.files.contains(String.format("fog_%02d.png", i), false));
			// The campaign is created before its places are built from the ids in campaign.places.
			manager.create(campaign.id);
			for (String placeId : campaign.places.keys()) assertNotNull(campaign.placeManager.create(placeId), placeId);
			// A place's bitmap is stored without its extension, so .png is appended before the
			// lookup.
			for (Place place : campaign.placeManager.places.values())
				assertTrue(gfx.files.contains(place.bitmap + ".png", false), place.bitmap);
		}
	}
}

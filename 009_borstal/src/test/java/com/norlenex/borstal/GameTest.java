/*
 * Exercises a started borstal game through its TestScreen: the player, world, fog, time, event
 * manager and item manager. The tests cover moving and revealing fog, event option scripts, random
 * event selection, time passing with rest and explore, and the eight-slot inventory. Each test
 * starts its own game with BorstalTestSupport.startGame and reads its results from the screen's
 * fields, such as shown, which collects the events put on screen.
 */
package com.norlenex.borstal;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

import com.badlogic.gdx.files.FileHandle;
import com.norlenex.borstal.BorstalTestSupport.TestScreen;
import com.norlenex.borstal.blocks.BlockType;
import com.norlenex.borstal.blocks.Water;
import com.norlenex.borstal.campaign.Campaign;
import com.norlenex.borstal.events.Event;
import com.norlenex.borstal.events.EventManager;
import com.norlenex.borstal.items.Item;
import com.norlenex.borstal.player.Player;
import com.norlenex.borstal.world.Time;
import com.norlenex.borstal.world.Weather;

/** The game on the island. */
class GameTest {

	@Test
	void movingRevealsFogAndWaterBlocks() throws Exception {
		TestScreen screen = BorstalTestSupport.startGame("borstal");
		Player player = screen.player;
		int x = (int) player.pos.x, y = (int) player.pos.y;
		int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
		int d = 0;
		while (!screen.world.isWalkable(x + dirs[d][0], y + dirs[d][1])) d++;
		int dx = dirs[d][0], dy = dirs[d][1];
		float time = screen.time.time;

		player.move(dx, dy);
		// 0.3 seconds of update is enough to finish the one-tile move.
		player.update(0.3f);
		assertEquals(x + dx, player.pos.x, 1e-4f);
		assertEquals(y + dy, player.pos.y, 1e-4f);
		// The tile two steps ahead in the same direction is no longer fog after the step.
		assertNotEquals(BlockType.Fog, screen.fog.get(x + 2 * dx, y + 2 * dy).type);
		// moveCompleteScript advances half an hour
		assertEquals(time + 0.5f, screen.time.time, 1e-3f);

		// The tile just left is turned into water, so the move back is refused and the position
		// stays at x+dx, y+dy.
		screen.world.set(x, y, new Water(), true);
		player.move(-dx, -dy);
		player.update(0.3f);
		assertEquals(x + dx, player.pos.x, 1e-4f);
		assertEquals(y + dy, player.pos.y, 1e-4f);
	}

	@Test
	void eventOptionsRunTheirScripts() throws Exception {
		TestScreen screen = BorstalTestSupport.startGame("borstal");
		EventManager em = screen.eventManager;
		Player player = screen.player;

		player.setStat("food", 0.5f);
		Event rabbit = em.events.get("dead_rabbit");
		// runScript returns null for an option that closes the event; eating raises food from 0.5
		// to 0.75.
		assertNull(em.runScript(rabbit.options.get("Eat it").get(0)));
		assertEquals(0.75f, player.getStat("food"), 1e-4f);

		// an option that chains a consequence event keeps the window open
		Event house = em.events.get("house");
		assertNotNull(em.runScript(house.options.get("Search the rooms").get(0)));
		assertEquals("house_food", screen.shown.peek().id);
		// The ration is dropped first, so that holding it afterwards proves the option's pickup
		// added it.
		player.dropItem("food_ration");
		assertNull(em.runScript(screen.shown.peek().options.get("Take it").get(0)));
		assertTrue(player.hasItem("food_ration"));
		// a memory never set reads as -1 in a script, as getMemoryInt does
		assertEquals(-1f, em.runScript("player.getMemoryFloat(\"visits\")"));
	}

	@Test
	void eventsFollowTheirFiltersAndStartScripts() throws Exception {
		TestScreen screen = BorstalTestSupport.startGame("borstal");
		EventManager em = screen.eventManager;
		Player.PlayerStatus healthy = Player.PlayerStatus.Healthy;

		// With a Noon, Clear or Rain, Healthy filter, the food_box group gives food_box and the
		// coast in rain gives the storm.
		assertEquals("food_box", em.randomEvent("food_box", Time.DayTime.Noon, Weather.WeatherType.Clear, healthy).id);
		assertEquals("storm", em.randomEvent("places_coast", Time.DayTime.Noon, Weather.WeatherType.Rain, healthy).id);
		// the boar's start script refuses the night, so only the rabbit is left
		screen.time.addHours(11);
		// Three draws that all give the rabbit show the pick is not left to chance.
		for (int i = 0; i < 3; i++)
			assertEquals("dead_rabbit", em.randomEvent("places_mainland", Time.DayTime.Night, Weather.WeatherType.Clear, healthy).id);

		// a start script that fails when run refuses its event instead of aborting the selection
		File trapFile = File.createTempFile("trap", ".json");
		trapFile.deleteOnExit();
		FileHandle trap = new FileHandle(trapFile);
		trap.writeString("{id: trap, startScript: \"return player.noSuchMethod();\"}", false);
		em.loadFile(trap);
		// startEventScript returns false for the failing script rather than throwing.
		assertFalse(em.startEventScript(em.events.get("trap")));
	}

	@Test
	void timeExploreAndRestAdvanceTheDay() throws Exception {
		TestScreen screen = BorstalTestSupport.startGame("borstal");
		Campaign campaign = screen.campaign;
		Player player = screen.player;

		// Five hours from the 12 o'clock start gives 17, which getDayTime counts as afternoon.
		campaign.advanceTime(5);
		assertEquals(17f, screen.time.time, 1e-3f);
		assertEquals(Time.DayTime.Afternoon, screen.time.getDayTime());
		assertEquals(0.9f, player.getStat("food"), 1e-4f);

		player.setStat("stamina", 0.5f);
		// rest takes four hours, from 17 to 21, and raises stamina from 0.5 to above 0.6.
		campaign.rest();
		assertEquals(21f, screen.time.time, 1e-3f);
		assertTrue(player.getStat("stamina") > 0.6f);

		int shown = screen.shown.size;
		// explore takes one hour and puts one event on screen.
		campaign.explore();
		assertEquals(22f, screen.time.time, 1e-3f);
		assertEquals(shown + 1, screen.shown.size);

		// Four more hours from 22 roll past midnight to day 2 at 2, which is night with a sun
		// value of zero.
		campaign.advanceTime(4);
		assertEquals(2, screen.time.day);
		assertEquals(Time.DayTime.Night, screen.time.getDayTime());
		assertEquals(0f, screen.time.getSunValue());
	}

	@Test
	void inventoryUseDropAndReplace() throws Exception {
		TestScreen screen = BorstalTestSupport.startGame("borstal");
		Player player = screen.player;
		Item lantern = player.getItem("lantern");

		// use returns null and toggles the lantern's isOn parameter, first to 1 and then back to
		// 0.
		assertNull(lantern.use());
		assertEquals(1f, lantern.getParamFloat("isOn"));
		lantern.use();
		assertEquals(0f, lantern.getParamFloat("isOn"));

		player.setStat("food", 0.2f);
		Item food = player.getItem("food_ration");
		// The ration is used up and removed from the inventory, raising food from 0.2 to about
		// 0.6.
		assertNull(food.use());
		assertFalse(player.hasItem("food_ration"));
		assertEquals(0.6f, player.getStat("food"), 0.01f);

		while (player.items.contains(null, true)) assertTrue(player.pickupItem(screen.itemManager.create("food_ration")));
		assertEquals(8, player.items.size);
		Item incoming = screen.itemManager.create("lantern");
		screen.campaign.screen = null;
		assertFalse(player.pickupItem(incoming));
		screen.campaign.screen = screen;

		Item old = player.items.get(3);
		// replaceItem returns the item it took out and puts the new one in the same slot, index 3;
		// dropping that item leaves the slot null.
		assertSame(old, player.replaceItem(old, incoming));
		assertSame(incoming, player.items.get(3));
		player.dropItem(incoming);
		assertNull(player.items.get(3));
	}
}

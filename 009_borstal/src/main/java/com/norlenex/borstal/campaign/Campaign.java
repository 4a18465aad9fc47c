/*
 * Holds one campaign as loaded from JSON: its texts, timing, place rules and BeanShell script
 * sources, plus the runtime state that create builds (world, fog, item, event and place managers,
 * clock, weather and player). Game actions call into it, and each binds the current objects into
 * the interpreter as named variables before evaluating the matching script. advanceTime moves the
 * clock, weather and player, runs the time script, then tests the win and lose scripts and
 * switches to the matching end screen. setGameScreen must follow create, because the managers
 * start without a screen and checkEvent, replaceItem and the end-screen switch go through it.
 */
package com.norlenex.borstal.campaign;

import bsh.EvalError;
import bsh.Interpreter;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.ObjectMap;
import com.norlenex.borstal.events.Event;
import com.norlenex.borstal.events.EventManager;
import com.norlenex.borstal.items.Item;
import com.norlenex.borstal.items.ItemManager;
import com.norlenex.borstal.player.Player;
import com.norlenex.borstal.player.PlayerInfo;
import com.norlenex.borstal.renderers.SimpleRenderer;
import com.norlenex.borstal.screens.GameLoseScreen;
import com.norlenex.borstal.screens.GameScreen;
import com.norlenex.borstal.screens.GameWinScreen;
import com.norlenex.borstal.world.FogWorld;
import com.norlenex.borstal.world.PlaceManager;
import com.norlenex.borstal.world.Time;
import com.norlenex.borstal.world.Weather;
import com.norlenex.borstal.world.World;

public class Campaign {
	/**
	 * Evaluated into each new interpreter so scripts can name block, item and world classes and
	 * MathUtils without package prefixes.
	 */
	public static final transient String SCRIPT_IMPORTS =
			"import com.norlenex.borstal.blocks.*;\n" +
					"import com.norlenex.borstal.items.*;\n" +
					"import com.norlenex.borstal.world.*;\n" +
					"import com.badlogic.gdx.math.MathUtils;";

	public String id;
	public String name;
	public String description;
	public String introText;
	public String winText;
	public String loseText;

	public float startTime; // time to start at
	/**
	 * Probability from 0 to 1 that an unforced checkEvent goes on, compared against
	 * MathUtils.random().
	 */
	public float eventChance; // chance that an event will occur

	/**
	 * Keyed by place name; each PlaceDef gives a location, minimum and maximum counts and a
	 * distance.
	 */
	public ObjectMap<String, PlaceDef> places = new ObjectMap<String, PlaceDef>();

	// scripts evaluated by the BeanShell interpreter
	public String goalScript;
	/**
	 * Both condition scripts must return a Boolean, which runScriptForResult casts directly.
	 */
	public String gameOverScript;

	public String advanceTimeScript;
	public String startScript;

	public String exploreScript;

	public String restScript;

	public String moveCompleteScript;

	/**
	 * Values that scripts store through setParam; create and reset start it empty.
	 */
	protected ObjectMap<String, Object> params;

	/**
	 * Json skips transient fields; create or reset rebuilds them, or the manager and setGameScreen
	 * attach them.
	 */
	public transient GameScreen screen;
	public transient CampaignManager manager;
	public transient String dir;

	public transient World world;
	public transient ItemManager itemManager;
	public transient EventManager eventManager;
	public transient PlaceManager placeManager;
	public transient FogWorld fog;
	public transient Player player;

	public transient Time time;
	public transient Weather weather;

	public transient Interpreter interpreter;
	protected transient PlayerInfo playerInfo;

	public static class PlaceDef {
		public String location;
		public int minCount;
		public int maxCount;
		public int distance = 0;
	}

	public void create() {
		params = new ObjectMap<String, Object>();
		interpreter = new Interpreter();
		try {
			interpreter.eval(SCRIPT_IMPORTS);
		} catch (EvalError e) {
			e.printStackTrace();
		}

		// Managers start with no screen; setGameScreen fills in their main field later.
		itemManager = new ItemManager(null, this);
		eventManager = new EventManager(null, this);
		placeManager = new PlaceManager(null, this);

		world = new World(this);
		fog = new FogWorld(this);

		time = new Time();
		time.addHours(startTime);
		weather = new Weather();

		player = new Player(this);

		world.initPlaces();
		// Runs the time script and the win/lose check once at the start without moving the clock.
		advanceTime(0);
		if (startScript != null) {
			runScript(startScript);
		}
	}

	public Object setParam(String name, Object val) {
		params.put(name, val);
		return val;
	}

	public Object getParam(String name) {
		return params.get(name, null);
	}

	/**
	 * Parses the value's text form; a missing value or non-integer text gives 0, so a stored 2.5f
	 * reads back as 0 here while 3 reads as 3.
	 */
	public int getParamInt(String name) {
		try {
			return Integer.parseInt(getParamStr(name));
		} catch (Exception ex) {
			return 0;
		}
	}

	public float getParamFloat(String name) {
		try {
			return Float.parseFloat(getParamStr(name));
		} catch (Exception ex) {
			return 0;
		}
	}

	public String getParamStr(String name) {
		Object res = getParam(name);
		if (res == null)
			return null;
		return res.toString();
	}

	// attach game screen
	public void setGameScreen(GameScreen screen) {
		this.screen = screen;
		screen.campaign = this;
		itemManager.main = screen;
		eventManager.main = screen;
		placeManager.main = screen;
	}

	public Event checkEvent(boolean force) {
		// should the event be spawned?
		float rand = MathUtils.random();
		// A random number is drawn even when forced; unforced, with eventChance 0.3 a draw of 0.5
		// returns null and a draw of 0.2 goes on.
		if (!force) {
			if (rand > eventChance) {
				return null;
			}
		}

		// check if there already is an event, otherwise spawn a new event
		Event event;
		// An event already stored on the player's block is shown again instead of rolling a new
		// one.
		if (player.getBlock().event != null) {
			event = player.getBlock().event;
		} else {
			event = eventManager.randomEvent();
		}

		if (event != null) {
			screen.showEvent(event);

			// check for one-time events
			if (!event.oneTime) {
				// Only repeatable events are kept on the block, so a one-time event is not
				// re-shown from the block on later checks.
				player.getBlock().event = event;
			}
		}

		return event;
	}

	public void runEvent(String eventId){
		if (eventManager != null){
			eventManager.runEvent(eventId);
		}
	}

	public boolean checkGoal() {
		return runScriptForResult(goalScript);
	}

	public boolean checkGameOver() {
		return runScriptForResult(gameOverScript);
	}

	/**
	 * Rebinds the current objects before every eval because create and reset replace them; an eval
	 * error is logged with the script text and yields null.
	 */
	public Object runScript(String script) {
		try {
			interpreter.set("campaign", this);
			interpreter.set("world", world);
			interpreter.set("player", player);
			interpreter.set("items", itemManager);
			interpreter.set("weather", weather);
			interpreter.set("time", time);
			interpreter.set("em", eventManager);
			return interpreter.eval(script);
		} catch (EvalError e) {
			Gdx.app.log("Borstal", "Error while running script: \n" + script);
			Gdx.app.log("Borstal", e.getMessage());
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Binds no variables, so the script sees whatever the last runScript, advanceTime, rest or
	 * explore call left; an eval error counts as false.
	 */
	public boolean runScriptForResult(String scr) {
		Object res;
		try {
			res = interpreter.eval(scr);
		} catch (EvalError e) {
			e.printStackTrace();
			return false;
		}
		return (Boolean) res;
	}

	/**
	 * The goal is tested first, so when both conditions hold the campaign counts as won.
	 */
	public void checkGameState() {
		if (checkGoal()) {
			screen.main.playerInfo.campaignWin(this);
			screen.main.setCurrentScreen(new GameWinScreen(screen.main));
		} else if (checkGameOver()) {
			screen.main.playerInfo.campaignLose(this);
			screen.main.setCurrentScreen(new GameLoseScreen(screen.main));
		}
	}

	public void moveComplete() {
		try {
			interpreter.eval(moveCompleteScript);
		} catch (EvalError e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clock, weather and player change before the script sees them, and the end check follows the
	 * script so it reads the updated state.
	 */
	public void advanceTime(float hours) {
		time.addHours(hours);
		weather.addHours(hours);

		player.advanceTime(hours);

		try {
			interpreter.set("campaign", this);
			interpreter.set("world", world);
			interpreter.set("player", player);
			interpreter.set("weather", weather);
			interpreter.set("hours", hours);
			interpreter.eval(advanceTimeScript);
		} catch (EvalError e) {
			e.printStackTrace();
		}

		checkGameState();
		// Screen is null during the advanceTime(0) call in create, so icons refresh only once a
		// screen is attached.
		if (screen != null)
			screen.updateIcons();
	}

	public void rest() {
		try {
			interpreter.set("campaign", this);
			interpreter.set("world", world);
			interpreter.set("player", player);
			interpreter.set("terrain", player.getTerrainType());
			interpreter.set("weather", weather);
			interpreter.eval(restScript);
		} catch (EvalError e) {
			e.printStackTrace();
		}
	}

	public void explore() {
		try {
			interpreter.set("campaign", this);
			interpreter.set("world", world);
			interpreter.set("player", player);
			interpreter.set("terrain", player.getTerrainType());
			interpreter.set("weather", weather);
			// Only this script gets the imports text prepended on each call.
			interpreter.eval(SCRIPT_IMPORTS + "\n\n" + exploreScript);
		} catch (EvalError e) {
			e.printStackTrace();
		}
	}

	public boolean isEvent() {
		if (screen == null)
			return false;
		SimpleRenderer rend = screen.renderer;
		if (rend != null) {
			if (rend.isDisplayingEvent())
				return true;
		}
		return false;
	}

	/**
	 * Does nothing until a game screen is attached.
	 */
	public void replaceItem(Item newItem) {
		if (screen == null)
			return;
		screen.renderer.showReplaceItem(newItem);
	}

	public void setIntroText(String text) {
		introText = text;
	}

	public void setWinText(String text) {
		winText = text;
	}

	public void setLoseText(String text) {
		loseText = text;
	}

	/**
	 * Rebuilds the run state like create but keeps the interpreter, item manager and place
	 * manager; the new event manager has no screen until setGameScreen is called again.
	 */
	public void reset() {
		params = new ObjectMap<String, Object>();
		eventManager = new EventManager(null, this);

		world = new World(this);
		fog = new FogWorld(this);

		time = new Time();
		time.addHours(startTime);
		weather = new Weather();

		player = new Player(this);
		world.initPlaces();
		advanceTime(0);
		if (startScript != null) {
			runScript(startScript);
		}
	}
}

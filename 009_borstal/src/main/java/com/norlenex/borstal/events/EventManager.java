/*
 * Loads the events named in a directory's events.json index, turns each start script into a method
 * in the campaign's shared BeanShell interpreter, and picks events that fit the current terrain,
 * time, weather and player status. Non-consequence ids are kept in eventNames in shuffled order,
 * and selection walks that order. A picked repeatable event moves to the end of the list, so other
 * events are tried first next time. The constructor must load before preparing and shuffling
 * names, because eventNames is built from the loaded map.
 */
package com.norlenex.borstal.events;

import bsh.EvalError;
import bsh.Interpreter;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.ObjectMap;
import com.norlenex.borstal.Borstal;
import com.norlenex.borstal.campaign.Campaign;
import com.norlenex.borstal.campaign.Files;
import com.norlenex.borstal.player.Player;
import com.norlenex.borstal.screens.GameScreen;
import com.norlenex.borstal.world.Time;
import com.norlenex.borstal.world.Weather;

/**
 * Manages game events
 */
public class EventManager {

	/**
	 * Every loaded event keyed by id, consequence events included; runEvent looks events up here.
	 */
	public ObjectMap<String, Event> events = new ObjectMap<String, Event>();
	
	public GameScreen main;
	public Campaign campaign;
	/**
	 * Shared with the campaign, so start script methods defined here stay visible to later
	 * evaluations.
	 */
	protected Interpreter interpreter;
	
	protected Json json;
	
	/**
	 * Selection order for random picks; it holds only non-consequence ids and is reordered on each
	 * pick.
	 */
	protected Array<String> eventNames = new Array<String>();
	
	public EventManager(GameScreen main, Campaign campaign) {
		this.main = main;
		json = new Json();
		this.campaign = campaign;
		interpreter = campaign.interpreter;
		load(Borstal.FILE_PREFIX + "campaigns/" + campaign.id + "/events");
		prepareNames();
		shuffleNames();
	}
	
	public void test() {
		
		Event ev = new Event();
		ev.id = "dead_rabbit";
		ev.text = "You found a dead rabbit.";
		FileHandle fh = Gdx.files.external("events/" + ev.id + ".json");
		fh.writeString(json.prettyPrint(ev), false);
		System.out.println(fh.file().getAbsolutePath());
		
		ev.id = "food_box";
		ev.text = "You found supply crate. It is full of food. ";
		ev.terrain.add("food_box");
		ev.options.clear();
		
		fh = Gdx.files.external("events/" + ev.id + ".json");
		fh.writeString(json.prettyPrint(ev), false);
		
		Event ev2 = json.fromJson(Event.class, fh);
		System.out.println(ev2.id + "   " + ev2.text);
		for (String key : ev2.options.keys()) {
			String script = ev2.options.get(key).get(0);
			runScript(script);
		}
		
	}
	
	/**
	 * Rebinds the game objects on every call so scripts see the current references, then returns
	 * the value of the evaluated script; a script error is logged and yields null.
	 */
	public Object runScript(String script) {
		try {
			interpreter.set("main", main);
			interpreter.set("world", main.world);
			interpreter.set("player", main.player);
			interpreter.set("items", main.itemManager);
			interpreter.set("weather", main.weather);
			interpreter.set("time", main.time);
			interpreter.set("em", this);
			return interpreter.eval(script);
		} catch (EvalError e) {
			Gdx.app.log("Borstal", "Error while running script: \n" + script);
			Gdx.app.log("Borstal", e.getMessage());
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * The first pass considers only events that have at least one filter with all filters
	 * matching, and it runs no start scripts. Any such match returns there, so the second pass can
	 * only return events with no filters whose start script allows them. Example: with names [a,
	 * b, c], picking repeatable b leaves [a, c, b].
	 */
	public Event randomEvent(String terrain, Time.DayTime time, Weather.WeatherType weather, Player.PlayerStatus status) {
		
		long t = System.currentTimeMillis();
		
		// first check events that have filters, without running start scripts
		for (int i = 0; i < eventNames.size; i++) {
			Event event = events.get(eventNames.get(i));
			if (event.isConsequence) continue;
			// if there are filters
			int filterCount = event.terrain.size + event.time.size + event.weather.size + event.playerStatus.size;
			if (filterCount == 0) continue;
			// check filters
			boolean isAdequate = (event.terrain.size == 0 || event.terrain.contains(terrain, false));
			isAdequate = isAdequate && (event.time.size == 0 || event.time.contains(time, true));
			isAdequate = isAdequate && (event.weather.size == 0 || event.weather.contains(weather, true));
			isAdequate = isAdequate && (event.playerStatus.size == 0 || event.playerStatus.contains(status, true));
			if (!isAdequate) continue;
			// Removing the id from both collections means a one-time event is never returned
			// again.
			if (event.oneTime) {
				events.remove(event.id);
				eventNames.removeValue(event.id, false);
			} else {
				eventNames.removeValue(event.id, false);
				eventNames.add(event.id);
			}
			Gdx.app.log("Borstal", "Event found in " + (System.currentTimeMillis() - t) +"ms");
			return event;
		}
		
		// then check all events, also running their start scripts
		for (int i = 0; i < eventNames.size; i++) {
			Event event = events.get(eventNames.get(i));
			if (event.isConsequence) continue;
			boolean isAdequate = (event.terrain.size == 0 || event.terrain.contains(terrain, false));
			isAdequate = isAdequate && (event.time.size == 0 || event.time.contains(time, true));
			isAdequate = isAdequate && (event.weather.size == 0 || event.weather.contains(weather, true));
			isAdequate = isAdequate && (event.playerStatus.size == 0 || event.playerStatus.contains(status, true));
			if (!isAdequate) continue;
			isAdequate = isAdequate && startEventScript(event);
			if (isAdequate) {
				if (event.oneTime) {
					events.remove(event.id);
					eventNames.removeValue(event.id, false);
				} else {
					eventNames.removeValue(event.id, false);
					eventNames.add(event.id);
				}
				Gdx.app.log("Borstal", "Event found in " + (System.currentTimeMillis() - t) +"ms");
				return event;
			}
		}
		
		// Returns null when nothing fits, so callers must handle the case of no event.
		Gdx.app.log("Borstal", "No event found in " + (System.currentTimeMillis() - t) +"ms");
		return null;
		
	}
	
	/**
	 * Reads the current conditions from the campaign's player, time and weather.
	 */
	public Event randomEvent() {
		return randomEvent(
				campaign.player.getTerrainType(),
				campaign.time.getDayTime(),
				campaign.weather.getType(),
				campaign.player.getStatus());
	}
	
	public boolean startEventScript(Event ev) {
		// An event without a start script is always allowed.
		if (ev.startScript == null || ev.startScript.equals("")) return true;
		// Calls the method that loadFile defined from the script. Only a Boolean true result
		// allows the event, so null from a script error, or any other value, rejects it.
		Object result = runScript(ev.id + "StartScript()");
		return result instanceof Boolean && (Boolean) result;
	}
	
	public void runEvent(String eventId) {
		Event event = events.get(eventId);
		// Unknown ids are ignored; consequence events can still be started this way because the
		// map keeps them.
		if (event != null) main.updateEvent(event);
	}
	
	protected void prepareNames() {
		eventNames.clear();
		for (String key : events.keys()) {
			Event event = events.get(key);
			if (event.isConsequence) continue;
			eventNames.add(key);
		}
	}
	
	/**
	 * Swaps each position with a uniformly chosen position anywhere in the list, since
	 * MathUtils.random(n) includes n; an empty list is left as it is.
	 */
	public void shuffleNames() {
		for (int i = 0; i < eventNames.size; i++) {
			int toSwitch = MathUtils.random(eventNames.size - 1);
			String ev1 = eventNames.get(i);
			String ev2 = eventNames.get(toSwitch);
			eventNames.set(i, ev2);
			eventNames.set(toSwitch, ev1);
		}
	}
	
	public void load(String dir) {
		FileHandle fh = Gdx.files.internal(dir);
		long t = System.currentTimeMillis();
		load(fh);
		Gdx.app.log("Borstal", "Events loaded in " + (System.currentTimeMillis() - t) + "ms");
	}
	
	public void load(FileHandle fh) {
		// The index file lists event file names relative to the given directory.
		Files f = json.fromJson(Files.class, Gdx.files.internal(fh.path() + "/events.json"));
		for (String file : f.files)
			loadFile(fh.path() + "/" + file);
	}
	
	public void loadDir(String dir) {
		FileHandle fh = Gdx.files.internal(dir);
		loadDir(fh);
	}
	
	public void loadDir(FileHandle fh) {
		for (FileHandle f : fh.list())
			if (f.path() != fh.path())
				loadFile(f);
	}
	
	public void loadFile(FileHandle fh) {
		Event event = json.fromJson(Event.class, fh);
		// A missing or empty id falls back to the file name, so dead_rabbit.json gives the id
		// dead_rabbit; a repeated id replaces the earlier event.
		if (event.id == null || event.id.equals("")) event.id = fh.nameWithoutExtension();
		events.put(event.id, event);
		
		// Creating event start script as method
		if (event.startScript != null && !event.startScript.equals("")) {
			// Wraps the script body in a no-argument method named after the id; if the script
			// fails to parse, the error is logged and the event is still kept.
			try { interpreter.eval(event.id + "StartScript() {" + event.startScript + "}"); }
			catch (EvalError e) {
				Gdx.app.error("Borstal", "Error while loading '" + event.id + "' event");
				e.printStackTrace();
			}
		}
		
	}
	
	public void loadFile(String filepath) {
		loadFile(Gdx.files.internal(filepath));
	}

}

/*
 * Holds an event as read from JSON: its text, an optional start script, and filters in which an
 * empty array matches any value. The manager drops oneTime events after they are picked and never
 * picks consequence events at random.
 */
package com.norlenex.borstal.events;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.OrderedMap;
import com.norlenex.borstal.player.Player;
import com.norlenex.borstal.world.Time;
import com.norlenex.borstal.world.Weather;

/**
 * Think of this as blueprint
 */
public class Event {

	public String id = "", text, startScript;
	public Array<String> terrain = new Array<String>();
	public Array<Time.DayTime> time = new Array<Time.DayTime>();
	public Array<Weather.WeatherType> weather = new Array<Weather.WeatherType>();
	public Array<Player.PlayerStatus> playerStatus = new Array<Player.PlayerStatus>();
	
	public OrderedMap<String, Array<String>> options = new OrderedMap<String, Array<String>>();
	
	public boolean oneTime = false, isConsequence = false;
	
}

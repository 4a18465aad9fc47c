/*
 * Keeps an in-game clock in hours from 0 to DAY_LENGTH plus day, year and season counters;
 * update() and addHours() advance it, roll into the next day past 24 and cache the part of the
 * day. Sun value and time string are derived from the clock on request.
 */
package com.norlenex.borstal.world;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;

public class Time {

	public static final int YEAR_DAYS = 999999;
	public static final float DAY_LENGTH = 24f;
	
	public enum Season {
		Spring, Summer, Autumn, Winter
	}
	
	public enum DayTime {
		Morning, Noon, Afternoon, Evening, Night
	}
	
	public int year = 1;
	public int day = 1;
	public Season season;
	
	public float time = 0f;
	public float morningStart = 6f;
	public float noonStart = 11.04f;
	public float afterNoonStart = 14.400001f;
	public float eveningStart = 18.960001f;
	public float nightStart = 21.84f;
	
	protected Interpolation lerp = Interpolation.sine;
	
	protected DayTime dayTime;

	public void update(float delta){
		
		time += delta;
		
		if (time > DAY_LENGTH){
			time %= DAY_LENGTH;
			addDays(1);
		}
		
		dayTime = getDayTime(time);
		
	}
	
	public void addHours(float hours){

		time += ((hours / 24) * DAY_LENGTH);
		
		if (time > DAY_LENGTH){
			time %= DAY_LENGTH;
			addDays(1);
		}
		
		dayTime = getDayTime(time);
	}

	private void addDays(int count){
		
		day += count;
		
		if (day > YEAR_DAYS){
			year++;
			day %= YEAR_DAYS;
		}
		
		// YEAR_DAYS / 4 is 249999 in integer division, so day 1 maps to Spring and day 500000 to
		// Autumn; season stays null until the first day passes.
		season = Season.values()[day / (YEAR_DAYS / 4)];
	}

	private DayTime getDayTime(float t){

		// Thresholds are checked in ascending order and the last one exceeded wins, so 12 gives
		// Noon and anything up to 6 gives Night.
		DayTime result = DayTime.Night;

		if (t > morningStart) result = DayTime.Morning;
		if (t > noonStart) result = DayTime.Noon;
		if (t > afterNoonStart) result = DayTime.Afternoon;
		if (t > eveningStart) result = DayTime.Evening;
		if (t > nightStart) result = DayTime.Night;

		return result;
	}
	
	/**
	 * Null until update() or addHours() has run once.
	 */
	public DayTime getDayTime(){
		return dayTime;
	}

	public float getDayProgress(){
		return time / DAY_LENGTH;
	}

	public float getSunValue(){
		if (getDayTime(time) == DayTime.Night) return 0;

		// Progress is 0 at morningStart and 1 at nightStart; the sine curve peaks at 1 halfway, at
		// hour 13.92.
		float progress = (time - morningStart) / (nightStart - morningStart);

		if (progress <= 0.5f) return lerp.apply(0, 1, progress * 2);
		else return lerp.apply(1, 0, (progress - 0.5f) * 2);

	}

    public float getTime(){
        return time / 24f * 24f;
    }

	public boolean isNight(){

		if (time >= nightStart || time <= morningStart){
			return true;
		}

		return false;
	}

	public String getTimeStr(){

		float val = getTime();

		// Hours and whole minutes, unpadded: 7.25 gives "7:15".
		return (int) val + ":" + (int)((val - MathUtils.floor(val)) * 60f);
	}

	public float getSunHeight(float t){

		return 1;
	}
}

/*
 * Models weather as one wetness value from 0 to 1 that drifts at random; each band of that value
 * maps to a weather type, a sickness factor and a rain level.
 */
package com.norlenex.borstal.world;

import com.badlogic.gdx.math.MathUtils;

public class Weather {
	
	public enum WeatherType {
		Clear, Cloudy, Drizzle, Rain, Shower
	}
	
	public float cloudyStart = 0.15f;
	public float drizzleStart = 0.36f;
	public float rainStart = 0.5f;
	public float showerStart = 0.85f;
	
	protected float nextChangeIn = 0f;
	
	protected float start;
	protected float target;
	protected float current;

	public void addHours(float hours){		
		update((hours/24f * 24f));
	}

	public void update(float delta){
		
		// nextChangeIn starts at 0, so the first update picks new weather; later changes come
		// every 1 to 3 time units.
		nextChangeIn -= delta;		
		
		if (nextChangeIn <= 0){
			calcWeather();
			nextChangeIn = MathUtils.random(1f, 3f);
		}
		
	}
	
	public void calcWeather(){
		
		// current takes the previous target, while the new target moves up to 0.35 either way,
		// clamped to 0 to 1.
		current = target;
		target = MathUtils.clamp(current + MathUtils.random(-0.35f, 0.35f), 0, 1);
		
	}

	public WeatherType getType(){

		WeatherType result = WeatherType.Clear;

		// Thresholds are strict and checked in ascending order; e.g. 0.4 is Drizzle, with sickness
		// factor 2 and rain level 1.
		if (current > cloudyStart) result = WeatherType.Cloudy;
		if (current > drizzleStart) result = WeatherType.Drizzle;
		if (current > rainStart) result = WeatherType.Rain;
		if (current > showerStart) result = WeatherType.Shower;

		return result;
	}

	public float getSicknessFactor(){
		if (current > showerStart) return 5f;
		if (current > rainStart) return 3f;
		if (current > drizzleStart) return 2f;

		return 1f;
	}

	public float getRainLevel(){

		if (current > showerStart) return 3;
		if (current > rainStart) return 2;
		if (current > drizzleStart) return 1;

		return 0;
	}
	
}

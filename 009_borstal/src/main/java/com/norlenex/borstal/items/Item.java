/*
 * Holds an item's id, name, script texts and a map of named parameters. Numeric parameter reads go
 * through the value's string form and fall back to -999. advanceTime and use hand the script text
 * and this item to the manager, so manager must be set first. copy returns a new Item that shares
 * the manager and scripts and puts every parameter into its own map.
 */
package com.norlenex.borstal.items;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.ObjectMap;

public class Item {

	public String 			id;
	public String			name;
	public transient ItemManager			manager;
	public boolean			oneTime	=	false;
	public String			beforeUseScript;
	public String			useScript;
	public String			advanceTimeScript;
	protected ObjectMap<String, Object>		params	=	new ObjectMap<String, Object>();

	public Object setParam (String name, Object val) {
		params.put(name, val);
		return val;
	}

	/**
	 * Adds val to the current value and clamps the sum to [min, max]. A missing key reads as -999,
	 * so adding 0.3 with min 0 stores 0.
	 */
	public float updateParam (String name, float val, float min, float max) {
		float v = getParamFloat(name) + val;
		v = MathUtils.clamp(v, min, max);
		return (Float) setParam(name, v);
	}

	public Object updateParam01 (String name, float val) {
		return updateParam(name, val, 0, 1);
	}

	public Object getParam (String name) {
		return params.get(name, null);
	}

	/**
	 * Integer.parseInt throws for null and for strings like "0.5", so a missing or fractional
	 * param gives -999.
	 */
	public int getParamInt (String name) {
		try {
			return Integer.parseInt(getParamStr(name));
		} catch (Exception ex) {
			return -999;
		}
	}

	public float getParamFloat (String name) {
		try {
			return Float.parseFloat(getParamStr(name));
		} catch (Exception ex) {
			return -999f;
		}
	}

	public String getParamStr (String name) {
		Object res = getParam(name);
		if (res != null)
			return res.toString();
		else
			return null;
	}

	public void advanceTime (float time) {
		manager.runAdvanceTimeScript(advanceTimeScript, time, this);
	}

	public Object use () {
		return manager.runUseScript(useScript, this);
	}

	public Item copy () {
		Item res = new Item();
		res.id = id;
		res.name = name;
		res.manager = manager;
		res.oneTime = oneTime;
		res.beforeUseScript = beforeUseScript;
		res.useScript = useScript;
		res.advanceTimeScript = advanceTimeScript;
		for (String key: params.keys()) {
			res.setParam(key, getParam(key));
		}
		return res;
	}

}

/*
 * Tracks the player's grid position, an eight-slot inventory, stats clamped to [0, 1], free-form
 * memory values and a sick/wounded status. move starts a one-tile step, update eases it with a
 * sine curve each frame, and moveComplete reports the arrival to the campaign. The constructor
 * registers itself on the campaign and reads world and fog from it, so those must exist first; it
 * then places the player on a mainland cell near a map edge and reveals fog there.
 */
package com.norlenex.borstal.player;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.norlenex.borstal.blocks.Block;
import com.norlenex.borstal.campaign.Campaign;
import com.norlenex.borstal.items.Item;
import com.norlenex.borstal.world.FogWorld;
import com.norlenex.borstal.world.World;

import java.util.Iterator;

public class Player {

	public enum PlayerStatus {
		Healthy,	// No bad status effects
		Wounded,
		Sick,
		SickAndWounded;
	}

	public Campaign					campaign;
	public World					world;
	public FogWorld					fog;
	public Vector2					pos	=	new Vector2();
	/**
	 * The constructor fills eight slots with null; empty slots stay null, so every loop over items
	 * skips nulls.
	 */
	public Array<Item>			items	=	new Array<Item>();

	// Stats dropping below 0 reduce life, unless listed in statsNotAffectingLife
	protected ObjectMap<String, Float>		stats	=	new ObjectMap<String, Float>();
	protected ObjectMap<String, Object>		memory		=	new ObjectMap<String, Object>();

	/**
	 * Names added by setStatDoesntAffectLife; updateStat lets these fall below zero without
	 * touching life.
	 */
	protected Array<String>			statsNotAffectingLife	= new Array<String>();

	protected Interpolation	lerp;
	protected Vector2		startPos		=	new Vector2();
	protected Vector2		targetPos	=	new Vector2();
	protected boolean		isMoving			=	false;
	protected float			moveTime			=	0;
	/**
	 * Seconds a one-tile move takes; update divides moveTime by this to get progress.
	 */
	protected float			moveDuration	=	0.25f;

	protected PlayerStatus	status;

	public Player (Campaign campaign) {
		campaign.player = this;
		this.campaign = campaign;
		this.world = campaign.world;
		this.fog = campaign.fog;
		lerp = Interpolation.sine;

		for (int i = 0; i < 8; i++) {
			items.add(null);
		}

		setStat("life", 1f);
		setStat("stamina", 1f);
		setStat("food", 1f);

		status = PlayerStatus.Healthy;

		calcStartPoint();
	}

	public Object setMemory (String name, Object val) {
		memory.put(name, val);
		return val;
	}

	public Object removeMemory (String name) {
		if (memory.containsKey(name))
			return memory.remove(name);
		else
			return null;
	}

	public Object getMemory (String name) {
		return memory.get(name, null);
	}

	/**
	 * Integer.parseInt also throws NumberFormatException for null, so a missing key and a
	 * non-integer value both give -1.
	 */
	public int getMemoryInt (String name) {
		try {
			return Integer.parseInt(getMemoryStr(name));
		} catch (NumberFormatException ex) {
			return -1;
		}
	}

	/**
	 * Float.parseFloat throws NullPointerException for null, which is why a missing key needs the
	 * second catch.
	 */
	public float getMemoryFloat (String name) {
		try {
			return Float.parseFloat(getMemoryStr(name));
		} catch (NumberFormatException ex) {
			return -1;
		} catch (NullPointerException ex) {
			return -1;
		}
	}

	public String getMemoryStr (String name) {
		Object res = getMemory(name);
		if (res != null)
			return res.toString();
		else
			return null;
	}

	public boolean hasMemory (String name) {
		return memory.containsKey(name);
	}

	/**
	 * With moveDuration 0.25 and delta 0.1, progress goes 0.4, then 0.8, then 1.2; at that point
	 * pos snaps to targetPos and moveComplete fires.
	 */
	public void update (float delta) {
		if (isMoving) {
			moveTime += delta;
			float progress = moveTime / moveDuration;
			if (progress >= 1) {
				isMoving = false;
				pos.set(targetPos);
				moveComplete();
			} else {
				pos.x = lerp.apply(startPos.x, targetPos.x, progress);
				pos.y = lerp.apply(startPos.y, targetPos.y, progress);
			}
		}
	}

	public void advanceTime (float hours) {
		for (Item item: items) {
			if (item != null) {
				item.advanceTime(hours);
			}
		}
	}

	public void setStatDoesntAffectLife (String stat) {
		statsNotAffectingLife.add(stat);
	}

	/**
	 * Adds val and clamps the result to [0, 1]. Any shortfall below zero on a stat other than life
	 * is passed on as a change to life. Example: food 0.2 plus -0.5 gives -0.3, so life drops by
	 * 0.3 and food is stored as 0.
	 */
	public float updateStat (String name, float val) {
		float v = getStat(name) + val;
		if (!name.equals("life") && v < 0 && !statsNotAffectingLife.contains(name, false))
			updateStat("life", v);
		v = MathUtils.clamp(v, 0, 1);
		stats.put(name, v);
		return v;
	}

	public float setStat (String name, float val) {
		stats.put(name, val);
		return val;
	}

	public float getStat (String name) {
		return stats.get(name, 0f);
	}

	public String getStatStr () {
		String result = "";
		for (String stat : stats.keys()) {
			result += stat + ": " + stats.get(stat) + "\n";
		}
		return result;
	}

	public boolean hasItem (String name) {
		for (Item item: items)
			if (item != null && item.id.equalsIgnoreCase(name))
				return true;
		return false;
	}

	public Item getItem (String name) {
		for (Item item: items)
			if (item != null && item.id.equalsIgnoreCase(name))
				return item;
		return null;
	}

	/**
	 * Returns -9999 when no held item matches. A matching item without the param contributes -999
	 * from Item.getParamFloat.
	 */
	public float getMaxItemParam (String item, String param) {
		float result = -9999f;
		for (Item it: items) {
			if (it != null && it.id.equalsIgnoreCase(item)) {
				float tmp = it.getParamFloat(param);
				if (tmp > result) {
					result = tmp;
				}
			}
		}
		return result;
	}

	public float getMinItemParam (String item, String param) {
		float result = -9999f;
		for (Item it: items) {
			if (it != null && it.id.equalsIgnoreCase(item)) {
				float tmp = it.getParamFloat(param);
				// -9999 means nothing has been found yet, so the first match always sets result;
				// with no match, -9999 is returned.
				if (tmp < result || result == -9999f) {
					result = tmp;
				}
			}
		}
		return result;
	}

	/**
	 * Compares by reference, clears every slot holding this exact item, then refreshes the
	 * inventory UI.
	 */
	public void dropItem (Item item) {
		for (int i = 0; i < items.size; i++) {
			if (items.get(i) == item) {
				items.set(i, null);
			}
		}
		campaign.screen.updateInventoryUI();
	}

	/**
	 * Clears only the first slot whose id matches exactly, which is case-sensitive unlike hasItem;
	 * the UI refreshes only when a slot is cleared.
	 */
	public void dropItem (String id) {
		for (int i = 0; i < items.size; i++) {
			Item it = items.get(i);
			if (it != null && it.id.equals(id)) {
				items.set(i, null);
				campaign.screen.updateInventoryUI();
				return;
			}
		}
	}

	/**
	 * Puts the item in the first empty slot and returns true. With all eight slots full, it passes
	 * the item to campaign.replaceItem and returns false.
	 */
	public boolean pickupItem (Item item) {
		for (int i = 0; i < items.size; i++) {
			if (items.get(i) == null) {
				items.set(i, item);
				if (campaign.screen != null)
					campaign.screen.updateInventoryUI();
				return true;
			}
		}
		campaign.replaceItem(item);
		return false;
	}

	/**
	 * Swaps the first slot holding itemToReplace, compared by reference, and returns the old item,
	 * or null when it is not held.
	 */
	public Item replaceItem (Item itemToReplace, Item newItem) {
		for (int i = 0; i < items.size; i++) {
			if (items.get(i) == itemToReplace) {
				items.set(i, newItem);
				campaign.screen.updateInventoryUI();
				return itemToReplace;
			}
		}
		return null;
	}

	public void calcStartPoint () {
		// Chooses one of four map edges and starts near the middle of that edge, offset randomly
		// by up to 4 cells. It then steps inward until a mainland cell is reached; case 0 starts
		// at x 0 and walks right.
		switch (MathUtils.random(0, 3)) {
			case 0:
				pos.x = 0;
				pos.y = World.HEIGHT / 2 + MathUtils.random(-4, 4);
				while (!world.isMainland(pos.x, pos.y)) {
					pos.x++;
				}
				break;
			case 1:
				pos.x = World.WIDTH / 2 + MathUtils.random(-4, 4);
				pos.y = 0;
				while (!world.isMainland(pos.x, pos.y)) {
					pos.y++;
				}
				break;
			case 2:
				pos.x = World.WIDTH - 1;
				pos.y = World.HEIGHT / 2 + MathUtils.random(-4, 4);
				while (!world.isMainland(pos.x, pos.y)) {
					pos.x--;
				}
				break;
			case 3:
				pos.x = World.WIDTH / 2 + MathUtils.random(-4, 4);
				pos.y = World.HEIGHT - 1;
				while (!world.isMainland(pos.x, pos.y)) {
					pos.y--;
				}
				break;
		}
		discover(pos.x, pos.y);
	}

	public void move (int dx, int dy) {
		// A move is ignored while another is running or an event is active. An unwalkable target
		// leaves pos unchanged. Fog around the target is revealed when the move starts, not when
		// it ends.
		if (!isMoving && !campaign.isEvent()) {
			startPos.set(pos);
			targetPos.set(pos.x + dx, pos.y + dy);
			if (world.isWalkable(targetPos.x, targetPos.y)) {
				isMoving = true;
				moveTime = 0;
				discover(targetPos.x, targetPos.y);
			}
		}
	}

	public void moveComplete () {
		campaign.moveComplete();
	}

	/**
	 * Reveals a plus shape: the cell and its four orthogonal neighbours.
	 */
	public void discover (float x, float y) {
		fog.discover(x, y);
		fog.discover(x - 1, y);
		fog.discover(x + 1, y);
		fog.discover(x, y - 1);
		fog.discover(x, y + 1);
	}

	/**
	 * Returns the place id. For a block without a place it returns "places_coast" when bitmask is
	 * below 0xF and "places_mainland" otherwise.
	 */
	public String getTerrainType () {
		Block bl = world.get(pos.x, pos.y);
		if (bl.place == null) {
			if (bl.bitmask < 0xF)
				return "places_coast";
			else
				return "places_mainland";
		} else {
			return bl.place.id;
		}
	}

	public boolean isSpecialPlace () {
		Block bl = world.get(pos.x, pos.y);
		if (bl.place != null && bl.place.isSpecial)
			return true;
		else
			return false;
	}

	public Block getBlock () {
		return world.get(pos.x, pos.y);
	}

	public boolean isOutdoors () {
		Block bl = world.get(pos.x, pos.y);
		if (bl.place == null || bl.place.isOutdoors)
			return true;
		return false;
	}

	public PlayerStatus getStatus () {
		return status;
	}

	/**
	 * The enum encodes two independent flags; this changes only the sick flag and keeps the
	 * wounded one, so SickAndWounded with false becomes Wounded.
	 */
	public void setSick (boolean val) {
		switch (status) {
			case Healthy:
				if (val)
					status = PlayerStatus.Sick;
				break;
			case Wounded:
				if (val)
					status = PlayerStatus.SickAndWounded;
				break;
			case Sick:
				if (!val)
					status = PlayerStatus.Healthy;
				break;
			case SickAndWounded:
				if (!val)
					status = PlayerStatus.Wounded;
				break;
		}
	}

	public void setWounded (boolean val) {
		switch (status) {
			case Healthy:
				if (val)
					status = PlayerStatus.Wounded;
				break;
			case Wounded:
				if (!val)
					status = PlayerStatus.Healthy;
				break;
			case Sick:
				if (val)
					status = PlayerStatus.SickAndWounded;
				break;
			case SickAndWounded:
				if (!val)
					status = PlayerStatus.Sick;
				break;
		}
	}

	public boolean isSick () {
		if (status == PlayerStatus.Sick || status == PlayerStatus.SickAndWounded)
			return true;
		else
			return false;
	}

	public boolean isWounded () {
		if (status == PlayerStatus.Wounded || status == PlayerStatus.SickAndWounded)
			return true;
		else
			return false;
	}

	public boolean isHealthy () {
		if (status == PlayerStatus.Healthy)
			return true;
		else
			return false;
	}

	public String getStatusStr () {
		switch (status) {
			case Healthy:
				return "Healthy";
			case Wounded:
				return "Wounded";
			case Sick:
				return "Sick";
			case SickAndWounded:
				return "Sick and wounded";
			default:
				return "";
		}
	}

}

/*
 * The player's settings, kept in static fields that the game reads anywhere. currentState writes the
 * stored ones as one JSON text, which save keeps in the preferences (through Prefs) and the account
 * server keeps as the profile's state; load and applyProfile read such a text back.
 */
package com.bravobex.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.IntIntMap;
import com.badlogic.gdx.utils.IntSet;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;
import com.badlogic.gdx.utils.ObjectLongMap;
import com.badlogic.gdx.utils.ObjectSet;
import com.bravobex.game.core.Prefs;
import com.bravobex.game.data.GearItem;
import com.bravobex.game.data.Weapon;
import com.bravobex.game.net.AccountNetwork;

/** Configuracoes do jogador. */
public final class GameSettings {
	/** Idioma escolhido: "pt" ou "en". */
	public static String language = "en";

	// --- Video, audio and controls ---
	public static int fpsLimit = 60, quality = 1;
	public static float speed = 1f, uiScale = 1f, sfxVolume = 1f, musicVolume = 0.6f;
	public static float fieldOfView = 67f, sensitivity = 1f;
	public static boolean invertY, autoShoot, dynamicControls = true, shootpadLarge, dpadLarge;
	/** Room list row, server row and whether that server is on (the "room,server,flag" start option). */
	public static int roomIndex, serverIndex;
	public static boolean enabled;

	// --- Crosshair ---
	public static int crosshairShape, crosshairColor;
	public static float crosshairSize = 1f, crosshairThickness = 1f, crosshairSpread = 1f, crosshairOpacity = 1f;
	public static boolean crosshairDot = true, crosshairShadow, crosshairEffects = true;

	// --- Player ---
	public static String nick = "";
	public static int exp, cash, character = 1;
	public static int clanId;
	public static boolean isClanLeader, isClanOfficer;

	// --- Inventory: weapon ids per bag and slot (0 gun, 1 pistol, 2 melee, 3 grenade) ---
	public static final int SLOTS = 4;
	public static final int[][] loadout = new int[2][SLOTS];
	public static int selectedBag;
	public static boolean bag2Owned;
	public static final IntSet owned = new IntSet(), consumables = new IntSet(), ownedCharacters = new IntSet();
	public static final ObjectSet<String> gearOwned = new ObjectSet<>(), gearEquipped = new ObjectSet<>();
	public static final IntIntMap weaponLevels = new IntIntMap();
	/** Expiry (epoch seconds) of timed items by key (keyOf / gearKey); absent = forever. */
	public static final ObjectLongMap<String> expiries = new ObjectLongMap<>();
	/** Items whose time comes from the VIP subscription. */
	public static final IntSet vipItems = new IntSet();
	public static int regenCount, regenHeal = 30, renameCards;

	// --- The last room settings chosen ---
	public static int lastMode, lastScoreLimit;
	public static boolean lastAutoAim;

	// --- The match: picture, and the last match's summary for the menus ---
	/** Colour grade of the match picture (ScreenFx): 0 none, 1 warm, 2 cold. */
	public static int screenGrade;
	public static int matchStat, lastKills, lastDeaths, lastResult, lastBestStreak;
	public static String lastMap;
	/** What the account's profile adds to a match's rewards (nothing for a guest): VIP money (%), the medal and its
	 * bonus, and the clan's name and EXP and money shares. */
	public static int vipBonus, medalBonus;
	public static String medalIcon, clanTitle;
	public static float clanExp, clanMoney;

	/** The state last written to the preferences. */
	private static String savedState;

	private GameSettings () {
	}

	// --- Inventory ---

	public static void selectBag (int bag) {
		selectedBag = bag == 1 && bag2Owned ? 1 : 0;
	}

	public static void equip (int slot, int weaponId) {
		loadout[selectedBag][slot] = weaponId;
	}

	public static void unequip (int slot) {
		loadout[selectedBag][slot] = 0;
	}

	/** The loadout slot of a weapon: 1 pistols, 2 melee, 3 grenades, 0 the other guns. */
	public static int slotOf (Weapon weapon) {
		if (weapon.isMelee) return 2;
		if (weapon.isGrenade) return 3;
		return "Pistol".equals(weapon.type) ? 1 : 0;
	}

	/** Equips a gear item in place of the one of its type, or takes it off. */
	public static void toggleGear (String id) {
		if (gearEquipped.remove(id)) return;
		GearItem item = GearItem.find(id);
		if (item == null) return;
		ObjectSet.ObjectSetIterator<String> worn = gearEquipped.iterator();
		while (worn.hasNext()) {
			GearItem other = GearItem.find(worn.next());
			if (other != null && other.type.equals(item.type)) worn.remove();
		}
		gearEquipped.add(id);
	}

	public static int upgradeLevel (int weaponId) {
		return weaponLevels.get(weaponId, 0);
	}

	public static boolean isTimed (int weaponId) {
		return vipItems.contains(weaponId);
	}

	public static String keyOf (int weaponId) {
		return "W" + weaponId;
	}

	public static String gearKey (String gearId) {
		return "G" + gearId;
	}

	/** Seconds left for a timed item, -1 for a permanent one. */
	public static long expiryOf (String key) {
		if (!expiries.containsKey(key)) return -1;
		return Math.max(0, expiries.get(key, 0) - System.currentTimeMillis() / 1000);
	}

	/** "2d 5h", "5h 20m" or "20m". */
	public static String formatTime (long seconds) {
		long days = seconds / 86400, hours = seconds / 3600 % 24, minutes = seconds / 60 % 60;
		if (days > 0) return days + "d " + hours + "h";
		if (hours > 0) return hours + "h " + minutes + "m";
		return Math.max(minutes, seconds > 0 ? 1 : 0) + "m";
	}

	/** Time left of an item; a VIP item shows it the same way. */
	public static String formatTimeFor (long seconds, String key) {
		return formatTime(seconds);
	}

	/** Frame of the VIP badge of a level. */
	public static String vipFrame (int vipLevel) {
		return "F_VIP_" + Math.max(1, Math.min(vipLevel, 4));
	}

	/** The main weapon of the selected bag (its gun, else its pistol, else its melee weapon). */
	public static Weapon currentLoadout () {
		for (int slot = 0; slot < 3; slot++) {
			Weapon weapon = Weapon.find(loadout[selectedBag][slot]);
			if (weapon != null) return weapon;
		}
		return null;
	}

	/** The bag's main weapon at the player's upgrade level. */
	public static Weapon loadoutPrimary () {
		return equippedVariant(currentLoadout());
	}

	/** The bag's pistol at the player's upgrade level, or null. */
	public static Weapon loadoutSecondary () {
		return isSlotEmpty(1) ? null : equippedVariant(Weapon.byId(loadout[selectedBag][1]));
	}

	public static boolean isSlotEmpty (int slot) {
		return loadout[selectedBag][slot] == 0;
	}

	/** The variant of the weapon at the level the player upgraded it to. */
	public static Weapon equippedVariant (Weapon weapon) {
		return weapon == null ? null : weapon.level(upgradeLevel(weapon.root().id));
	}

	public static String clanName (int id) {
		return id == clanId && clanTitle != null ? clanTitle : "";
	}

	public static float clanExpBonus () {
		return clanExp;
	}

	public static float clanMoneyBonus () {
		return clanMoney;
	}

	public static int screenEffect () {
		return screenGrade;
	}

	/** The weapon shown in the lobby and held first in the match. */
	public static Weapon currentWeapon () {
		return currentLoadout();
	}

	public static GearItem.GearStats gearStats () {
		java.util.List<String> worn = new java.util.ArrayList<>();
		for (String id : gearEquipped) worn.add(id);
		return GearItem.GearStats.combine(worn);
	}

	// --- Saving ---

	/** The stored settings as one JSON text. */
	public static String currentState () {
		JsonValue state = new JsonValue(JsonValue.ValueType.object);
		state.addChild("language", new JsonValue(language));
		state.addChild("fpsLimit", new JsonValue(fpsLimit));
		state.addChild("quality", new JsonValue(quality));
		state.addChild("speed", new JsonValue(speed));
		state.addChild("uiScale", new JsonValue(uiScale));
		state.addChild("sfxVolume", new JsonValue(sfxVolume));
		state.addChild("musicVolume", new JsonValue(musicVolume));
		state.addChild("fieldOfView", new JsonValue(fieldOfView));
		state.addChild("sensitivity", new JsonValue(sensitivity));
		state.addChild("invertY", new JsonValue(invertY));
		state.addChild("autoShoot", new JsonValue(autoShoot));
		state.addChild("dynamicControls", new JsonValue(dynamicControls));
		state.addChild("shootpadLarge", new JsonValue(shootpadLarge));
		state.addChild("dpadLarge", new JsonValue(dpadLarge));
		state.addChild("crosshairShape", new JsonValue(crosshairShape));
		state.addChild("crosshairColor", new JsonValue(crosshairColor));
		state.addChild("crosshairSize", new JsonValue(crosshairSize));
		state.addChild("crosshairThickness", new JsonValue(crosshairThickness));
		state.addChild("crosshairSpread", new JsonValue(crosshairSpread));
		state.addChild("crosshairOpacity", new JsonValue(crosshairOpacity));
		state.addChild("crosshairDot", new JsonValue(crosshairDot));
		state.addChild("crosshairShadow", new JsonValue(crosshairShadow));
		state.addChild("crosshairEffects", new JsonValue(crosshairEffects));
		state.addChild("nick", new JsonValue(nick));
		state.addChild("character", new JsonValue(character));
		state.addChild("selectedBag", new JsonValue(selectedBag));
		state.addChild("bag1", ints(loadout[0]));
		state.addChild("bag2", ints(loadout[1]));
		state.addChild("gear", strings(gearEquipped));
		state.addChild("lastMode", new JsonValue(lastMode));
		state.addChild("lastScoreLimit", new JsonValue(lastScoreLimit));
		state.addChild("lastAutoAim", new JsonValue(lastAutoAim));
		return state.toJson(JsonWriter.OutputType.json);
	}

	/** Reads a text made by currentState; missing entries keep their values. */
	public static void applyState (String text) {
		if (text == null || text.isEmpty()) return;
		JsonValue state = new JsonReader().parse(text);
		language = state.getString("language", language);
		fpsLimit = state.getInt("fpsLimit", fpsLimit);
		quality = state.getInt("quality", quality);
		speed = state.getFloat("speed", speed);
		uiScale = state.getFloat("uiScale", uiScale);
		sfxVolume = state.getFloat("sfxVolume", sfxVolume);
		musicVolume = state.getFloat("musicVolume", musicVolume);
		fieldOfView = state.getFloat("fieldOfView", fieldOfView);
		sensitivity = state.getFloat("sensitivity", sensitivity);
		invertY = state.getBoolean("invertY", invertY);
		autoShoot = state.getBoolean("autoShoot", autoShoot);
		dynamicControls = state.getBoolean("dynamicControls", dynamicControls);
		shootpadLarge = state.getBoolean("shootpadLarge", shootpadLarge);
		dpadLarge = state.getBoolean("dpadLarge", dpadLarge);
		crosshairShape = state.getInt("crosshairShape", crosshairShape);
		crosshairColor = state.getInt("crosshairColor", crosshairColor);
		crosshairSize = state.getFloat("crosshairSize", crosshairSize);
		crosshairThickness = state.getFloat("crosshairThickness", crosshairThickness);
		crosshairSpread = state.getFloat("crosshairSpread", crosshairSpread);
		crosshairOpacity = state.getFloat("crosshairOpacity", crosshairOpacity);
		crosshairDot = state.getBoolean("crosshairDot", crosshairDot);
		crosshairShadow = state.getBoolean("crosshairShadow", crosshairShadow);
		crosshairEffects = state.getBoolean("crosshairEffects", crosshairEffects);
		nick = state.getString("nick", nick);
		character = state.getInt("character", character);
		selectedBag = state.getInt("selectedBag", selectedBag) == 1 ? 1 : 0;
		readInts(state.get("bag1"), loadout[0]);
		readInts(state.get("bag2"), loadout[1]);
		if (state.has("gear")) {
			gearEquipped.clear();
			for (JsonValue id = state.get("gear").child; id != null; id = id.next) gearEquipped.add(id.asString());
		}
		lastMode = state.getInt("lastMode", lastMode);
		lastScoreLimit = state.getInt("lastScoreLimit", lastScoreLimit);
		lastAutoAim = state.getBoolean("lastAutoAim", lastAutoAim);
	}

	private static JsonValue ints (int[] values) {
		JsonValue array = new JsonValue(JsonValue.ValueType.array);
		for (int value : values) array.addChild(new JsonValue(value));
		return array;
	}

	private static JsonValue strings (ObjectSet<String> values) {
		JsonValue array = new JsonValue(JsonValue.ValueType.array);
		for (String value : values) array.addChild(new JsonValue(value));
		return array;
	}

	private static void readInts (JsonValue array, int[] into) {
		if (array == null) return;
		int i = 0;
		for (JsonValue value = array.child; value != null && i < into.length; value = value.next) into[i++] = value.asInt();
	}

	/** Reads the settings saved by the last run; a first run equips the starter weapons. */
	public static void load () {
		savedState = Prefs.get().getString("settings", null);
		// The weapons table is part of the game files, which may be missing (MissingAssetsScreen).
		if (Gdx.files.internal(Weapon.TABLE).exists()) giveStarterItems(savedState == null);
		applyState(savedState);
	}

	/**
	 * Without an account the player owns the starter weapons (tier 0, the knife and the grenade);
	 * equip puts the first of each slot in both bags.
	 */
	public static void giveStarterItems (boolean equip) {
		for (Weapon weapon : Weapon.all()) {
			if (weapon.isBomb || weapon.isTool || weapon.tier > 0) continue;
			owned.add(weapon.id);
			int slot = slotOf(weapon);
			if (equip && loadout[0][slot] == 0) loadout[0][slot] = loadout[1][slot] = weapon.id;
		}
	}

	/** Writes the settings when they changed since the last save. */
	public static void save () {
		String state = currentState();
		if (state.equals(savedState)) return;
		savedState = state;
		Prefs.get().putString("settings", state);
		Prefs.flush();
	}

	/** Takes the account's profile; a fresh login also takes its stored settings. True when they were applied. */
	public static boolean applyProfile (AccountNetwork.Profile profile, boolean fresh) {
		// The stored settings first, so the account's own values below win over the ones kept in them.
		boolean applied = fresh && profile.state != null;
		if (applied) applyState(profile.state);
		if (profile.nick != null) nick = profile.nick;
		exp = profile.xp;
		cash = profile.cash;
		regenCount = profile.healthKits;
		clanId = profile.clanId;
		isClanLeader = profile.clanRank == 2;
		isClanOfficer = profile.clanRank == 1;
		// The account's weapons, each up to its level, join the owned ones.
		for (int i = 0; profile.weapons != null && i < profile.weapons.length; i++) {
			Weapon weapon = Weapon.byName(profile.weapons[i]);
			int level = profile.weaponLevels != null && i < profile.weaponLevels.length ? profile.weaponLevels[i] : 0;
			if (weapon != null) for (int l = 0; l <= Math.min(level, weapon.root().maxLevel()); l++) owned.add(weapon.root().level(l).id);
		}
		if (profile.characters != null) for (int id : profile.characters) ownedCharacters.add(id);
		if (profile.gear != null) for (String id : profile.gear) gearOwned.add(id);
		bag2Owned = profile.bag2;
		return applied;
	}

	/** The settings sent to the account server when they changed. */
	public static AccountNetwork.Profile buildSyncMessage () {
		AccountNetwork.Profile sync = new AccountNetwork.Profile();
		sync.nick = nick;
		sync.xp = exp;
		sync.cash = cash;
		sync.state = currentState();
		return sync;
	}
}

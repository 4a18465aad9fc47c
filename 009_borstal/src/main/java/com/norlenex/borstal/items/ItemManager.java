package com.norlenex.borstal.items;

import bsh.EvalError;
import bsh.Interpreter;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.ObjectMap;
import com.norlenex.borstal.Borstal;
import com.norlenex.borstal.campaign.Campaign;
import com.norlenex.borstal.campaign.Files;
import com.norlenex.borstal.screens.GameScreen;

/**
 * Holds one template item per id; create hands out copies of them.
 */
public class ItemManager {

	public ObjectMap<String, Item> items	= new ObjectMap<String, Item>();
	public GameScreen	main;
	public Campaign		campaign;
	protected Interpreter	interpreter;
	protected Json				json;
	protected Array<String>		ItemNames	=	new Array<String>();

	/**
	 * Initialise the ItemManager and load items from the campaign
	 * @param main Instance of the main GameScreen
	 * @param campaign Instance of the campaign
	 */
	public ItemManager (GameScreen main, Campaign campaign) {
		this.main = main;
		this.campaign = campaign;
		// The interpreter is the campaign's, so names bound here stay bound for later scripts on
		// it.
		this.interpreter = campaign.interpreter;
		json = new Json();
		load(Borstal.FILE_PREFIX + "campaigns/" + campaign.id + "/items");
	}

	/**
	 * Writes a sample item to external storage and reads it back, to check the Json round trip.
	 */
	public void test () {
		Item ev = new Item();
		// Init test item
		ev.manager = this;
		ev.id = "food_ration";
		ev.name = "Food";
		ev.advanceTimeScript = "";
		ev.useScript = "player.dropItem(this); player.updateStat(\"food\", 0.4f);";
		ev.useScript = ev.useScript + " player.updateStat(\"stamina\", 0.2f); world.advanceTime(MathUtils.random(0.15f, 0.35f));";

		// Write to external
		FileHandle fh;
		fh = Gdx.files.external("items/" + ev.id + ".json");
		fh.writeString(json.prettyPrint(ev), false);
		System.out.println(fh.file().getAbsolutePath());

		// Read from external
		Item ev2 = json.fromJson(Item.class, fh);
		System.out.println(ev2.id + "   " + ev2.name);
	}

	/**
	 * Returns true when the script is empty or fails to evaluate. Otherwise the script's last
	 * value must be a Boolean, or the cast throws.
	 */
	public boolean runBeforeUseScript (String script, Item item) {
		if (script != null && !script.equals("")) {
			try {
				interpreter.set("main", main);
				interpreter.set("world", main.world);
				interpreter.set("player", main.player);
				interpreter.set("item", item);
				interpreter.set("em", main.eventManager);
				interpreter.set("im", this);
				// Prepended imports let scripts use game classes and MathUtils unqualified. The
				// last import has no newline, so the script goes on the same line after its
				// semicolon.
				script = "import com.norlenex.borstal.blocks.*;\n"
						+ "import com.norlenex.borstal.items.*;\n"
						+ "import com.norlenex.borstal.world.*;\n"
						+ "import com.badlogic.gdx.math.MathUtils;" + script;
				return (Boolean) interpreter.eval(script);
			} catch (EvalError e) {
				e.printStackTrace();
			}
			return true;
		} else {
			return true;
		}
	}

	public Object runUseScript (String script, Item item) {
		try {
			interpreter.set("main", main);
			interpreter.set("world", main.world);
			interpreter.set("player", main.player);
			interpreter.set("item", item);
			interpreter.set("em", main.eventManager);
			interpreter.set("im", this);
			script = "import com.norlenex.borstal.blocks.*;\n"
					+ "import com.norlenex.borstal.items.*;\n"
					+ "import com.norlenex.borstal.world.*;\n"
					+ "import com.badlogic.gdx.math.MathUtils;" + script;
			// The last statement's value. It is null on EvalError and also when the script yields
			// nothing.
			return interpreter.eval(script);
		} catch (EvalError e) {
			e.printStackTrace();
			return null;
		}
	}

	public Object runAdvanceTimeScript (String script, float time, Item item) {
		try {
			interpreter.set("main", main);
			interpreter.set("world", main.world);
			interpreter.set("player", main.player);
			interpreter.set("item", item);
			// Bound only here, but it stays bound in the interpreter afterwards.
			interpreter.set("hours", time);
			interpreter.set("em", main.eventManager);
			interpreter.set("im", this);
			script = "import com.norlenex.borstal.blocks.*;\n"
					+ "import com.norlenex.borstal.items.*;\n"
					+ "import com.norlenex.borstal.world.*;\n"
					+ "import com.badlogic.gdx.math.MathUtils;" + script;
			return interpreter.eval(script);
		} catch (EvalError e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns a copy so per-instance params never change the template. Returns null for an unknown
	 * id.
	 */
	public Item create (String id) {
		Item res = items.get(id, null);
		if (res != null) {
			return res.copy();
		} else
			return null;
	}

	/**
	 * Loads all items from the declaration file in the given directory.
	 * @param path
	 * The path to the items folder
	 */
	public void load (String path) {
		FileHandle fh = Gdx.files.internal(path);
		long t = System.currentTimeMillis();
		load(fh);
		Gdx.app.log("Borstal", "Items loaded in " + (System.currentTimeMillis() - t) + "ms");
	}

	/**
	 * Loads all items from the declaration file in the given directory.
	 * @param fh
	 * The handle of the items folder
	 */
	public void load (FileHandle fh) {
		// items.json in the folder lists the file names to load, relative to that folder. Files it
		// doesn't list are not loaded.
		Files f = json.fromJson(Files.class, Gdx.files.internal(fh.path() + "/items.json"));
		for (String file : f.files) {
			loadFile(fh.path() + "/" + file);
		}
	}

	/**
	 * Loads all items from the given directory.
	 * @param path
	 * The path to the items folder
	 */
	public void loadDir (String path) {
		FileHandle fh = Gdx.files.internal(path);
		loadDir(fh);
	}

	/**
	 * Loads all items from the given directory.
	 * @param fh
	 * The handle of the items folder
	 */
	public void loadDir (FileHandle fh) {
		for (FileHandle handle : fh.list()) {
			if (handle.path() != fh.path())
				loadFile(handle);
		}
	}

	public void loadFile (FileHandle fh) {
		Item item = json.fromJson(Item.class, fh);
		item.manager = this;
		// The id defaults to the file name; a later file with the same id replaces the earlier
		// item.
		if (item.id == null)
			item.id = fh.nameWithoutExtension();
		items.put(item.id, item);
	}

	public void loadFile (String filepath) {
		loadFile(Gdx.files.internal(filepath));
	}

}

/*
 * Loads every campaign listed in campaigns.json under the campaigns folder when constructed,
 * turning each folder's campaign.json into a Campaign keyed by its id. create(id) then builds that
 * campaign's runtime state and remembers it as current; test writes a sample campaign to external
 * storage and reads it back.
 */
package com.norlenex.borstal.campaign;

import bsh.Interpreter;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.ObjectMap;
import com.norlenex.borstal.Borstal;

public class CampaignManager {
	public static final String SCRIPT_IMPORTS =
			"import com.norlenex.borstal.blocks.*;\n" +
					"import com.norlenex.borstal.items.*;\n" +
					"import com.norlenex.borstal.world.*;\n" +
					"import com.badlogic.gdx.math.MathUtils;";

	public ObjectMap<String, Campaign> campaigns = new ObjectMap<String, Campaign>();

	protected Interpreter interpreter;
	protected Json json;
	protected Array<String> ItemNames = new Array<String>();
	protected Campaign current;

	public CampaignManager() {
		interpreter = new Interpreter();
		json = new Json();

		// Runs during construction, so Gdx.files must already be available.
		load(Borstal.FILE_PREFIX + "campaigns");
	}

	/**
	 * The id must name a loaded campaign.
	 */
	public Campaign create(String id) {
		Campaign res = campaigns.get(id, null);
		res.create();
		current = res;
		return res;
	}

	public Campaign getCurrentCampaign() {
		return current;
	}

	public Campaign get(String id) {
		return campaigns.get(id, null);
	}

	public void load(String path) {
		FileHandle fh = Gdx.files.internal(path);
		load(fh);
	}

	public void load(FileHandle fh) {
		Files f = json.fromJson(Files.class, Gdx.files.internal(fh.path() + "/campaigns.json"));

		for (String file : f.files) {
			// Each listed name is a subfolder holding its own campaign.json.
			loadFile(fh.path() + "/" + file + "/campaign.json");
		}
	}

	public void loadFile(FileHandle fh) {
		Campaign campaign = json.fromJson(Campaign.class, fh);
		campaign.manager = this;
		// Campaign.create later replaces this shared interpreter with a fresh one.
		campaign.interpreter = interpreter;
		// A later file with the same id replaces the earlier campaign.
		campaigns.put(campaign.id, campaign);
		Gdx.app.log("Borstal", "loaded campaign: " + campaign.id);
	}

	public void loadFile(String filepath) {
		loadFile(Gdx.files.internal(filepath));
	}

	public void test() {
		Campaign camp = new Campaign();
		camp.id = "borstal";
		camp.name = "Borstal";
		camp.startTime = 12;

		Campaign.PlaceDef pl = new Campaign.PlaceDef();
		pl.location = "house";
		pl.minCount = 3;
		pl.maxCount = 6;

		camp.places.put("house", pl);

		camp.goalScript = "return campaign.time.day >= 10;";
		camp.advanceTimeScript = "";

		// Writes to external storage, overwriting any earlier file of that name.
		FileHandle fh = Gdx.files.external("campaigns/" + camp.id + ".json");
		fh.writeString(json.prettyPrint(camp), false);

		System.out.println(fh.file().getAbsolutePath());

		Campaign ev2 = json.fromJson(Campaign.class, fh);
		System.out.println(ev2.id + "   " + ev2.name);
	}
}

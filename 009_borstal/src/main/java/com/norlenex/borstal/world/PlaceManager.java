/*
 * Loads the place definitions of one campaign into a map keyed by id and hands out copies on
 * request. The constructor reads the campaign's places directory under FILE_PREFIX, whose
 * places.json lists the files to parse, and each parsed place gets this manager as owner. create()
 * looks a place up and returns a copy, so callers can change it without touching the stored
 * template.
 */
package com.norlenex.borstal.world;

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

public class PlaceManager {
	
	public ObjectMap<String, Place> places = new ObjectMap<String, Place>();

	public GameScreen main;
	public Campaign campaign;
	
	/**
	 * Java import lines joined by newlines, the last without a trailing newline.
	 */
	public static final String SCRIPT_IMPORTS = ""
			+ "import com.norlenex.borstal.blocks.*;\n"
			+ "import com.norlenex.borstal.items.*;\n"
			+ "import com.norlenex.borstal.world.*;\n"
			+ "import com.badlogic.gdx.math.MathUtils;";

	protected Interpreter interpreter;
	protected Json json;

	protected Array<String> ItemNames = new Array<String>();
	
	public PlaceManager(GameScreen main, Campaign campaign){
		this.main = main;
		this.campaign = campaign;
		interpreter = campaign.interpreter;

		json = new Json();
		
		load(Borstal.FILE_PREFIX + "campaigns/" + campaign.id + "/places");

	}

	public void test(){

	}

	public Place create(String id){

		Place res = places.get(id, null);
		
		// Unknown ids yield null rather than an exception.
		if (res != null) return res.copy();
		
		return null;
		
	}

	/** Path to a directory with a places.json listing */
	public void load(String path){
		FileHandle fh = Gdx.files.internal(path);
		
		long t = System.currentTimeMillis();
		
		load(fh);
		
		Gdx.app.log("Borstal", "Places loaded in " + (System.currentTimeMillis() - t) + "ms");
		
	}
	
	
	public void load(FileHandle fh){
		
		Files f = json.fromJson(Files.class, Gdx.files.internal(fh.path() + "/places.json"));
		
		// Each listed name n is resolved inside the same directory as path/n.
		for (String s : f.files) loadFile(fh.path() + "/" + s);
		
	}

	public void loadDir(String path){
		FileHandle fh = Gdx.files.internal(path);
		loadDir(fh);
	}

	public void loadDir(FileHandle fh){

		for (FileHandle handle : fh.list()){
			if (handle.path() != fh.path()) loadFile(handle);
		}

	}

	public void loadFile(FileHandle fh){
		Place place = json.fromJson(Place.class, fh);
		
		place.manager = this;
		
		// A later file with the same id replaces the earlier entry.
		places.put(place.id, place);
	}
	
	public void loadFile(String filepath){
		loadFile(Gdx.files.internal(filepath));
	}
	
	


}

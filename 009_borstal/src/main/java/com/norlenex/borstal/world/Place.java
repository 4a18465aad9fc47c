/*
 * Describes one place loaded from JSON; copy() makes a new instance with the same id, bitmap and
 * flags but no manager reference.
 */
package com.norlenex.borstal.world;

public class Place {
	
	public String id;
	public String bitmap;
	
	public boolean isOutdoors = true;
	public boolean isSpecial = true;
	
	public PlaceManager manager;
	
	public Place(){
		
	}
	
	/**
	 * The bitmap name defaults to the id.
	 */
	public Place(String id){
		this.id = id;
		this.bitmap = this.id;
	}

	public Place(String id, String bitmap){
		this.id = id;
		this.bitmap = bitmap;
	}
	
	public Place copy(){
		Place res = new Place(id, bitmap);
		
		res.isOutdoors = this.isOutdoors;
		res.isSpecial = this.isSpecial;
		
		return res;
	}
	
	
}

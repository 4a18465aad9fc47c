/*
 * JSON shape of campaigns.json: the names of campaign folders to load, in order.
 */
package com.norlenex.borstal.campaign;

import com.badlogic.gdx.utils.Array;

public class Files {
	public Array<String> files;
}

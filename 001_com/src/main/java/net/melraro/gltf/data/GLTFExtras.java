/*
 * Keeps the raw extras JSON from read() and lists its top-level children, by name or as nodes,
 * while write() emits nothing. keys() and entries() follow child links from value, so read() must
 * have set it first.
 */
package net.melraro.gltf.data;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;

public class GLTFExtras implements Json.Serializable {

	public JsonValue value;

	@Override
	public void write(Json json) {
	}

	@Override
	public void read(Json json, JsonValue jsonData) {
		this.value = jsonData;
	}
	
	public Array<String> keys(){
		Array<String> result = new Array<String>();
		for(JsonValue child=value.child ; child!=null ; child=child.next){
			result.add(child.name);
		}
		return result;
	}
	
	public Array<JsonValue> entries(){
		Array<JsonValue> result = new Array<JsonValue>();
		for(JsonValue child=value.child ; child!=null ; child=child.next){
			result.add(child);
		}
		return result;
	}
}

/*
 * Holds a glTF extensions object lazily. read() keeps the raw JSON, get() parses one key into the
 * requested type on first access and caches it, and set() stores entries directly. write() emits
 * only cached entries, not unparsed ones.
 */
package net.melraro.gltf.data;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.ObjectMap;

public class GLTFExtensions implements Json.Serializable {

	private final static Json json = new Json();
	
	private JsonValue value;
	private ObjectMap<String, Object> extentions = new ObjectMap<String, Object>();
	
	@Override
	public void write(Json json) {
		for(ObjectMap.Entry<String, Object> ent : extentions){
			json.writeValue(ent.key, ent.value);
		}
	}

	@Override
	public void read(Json json, JsonValue jsonData) {
		value = jsonData;
	}

	public <T> T get(Class<T> type, String key) {
		Object ext = extentions.get(key);
		// On a cache hit nothing is parsed, so a later get with another type gets the first
		// object.
		if (ext == null && value != null) {
			ext = json.readValue(type, value.get(key));
			extentions.put(key, ext);
		}
		return (T) ext;
	}

	public void set(String key, Object value) {
		extentions.put(key, value);
	}
}

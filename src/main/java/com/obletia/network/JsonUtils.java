package com.obletia.network;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * JSON for the SDK's requests and replies. Requests are flat objects of strings. A reply object
 * is read into a HashMap whose values are all strings (numbers, true/false, nested objects and
 * lists as their JSON text, null as ""); a reply string is read into its text, and a bare word
 * that is not JSON (e.g. fail) into that word.
 */
public class JsonUtils {

	/** Keys are written with toString, values as strings. */
	public static String toJson(Map params) throws Exception {
		JSONObject json = new JSONObject();
		for (Object o : params.entrySet()) {
			Map.Entry entry = (Map.Entry) o;
			json.put(String.valueOf(entry.getKey()), entry.getValue() == null ? JSONObject.NULL : entry.getValue().toString());
		}
		return json.toString();
	}

	/** null gives null. */
	public static Object parse(String text) throws Exception {
		if (text == null) return null;
		Object value = new JSONTokener(text.trim()).nextValue();
		if (value instanceof JSONObject) {
			JSONObject json = (JSONObject) value;
			HashMap<String, String> map = new HashMap<String, String>();
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object item = json.get(key);
				map.put(key, item == JSONObject.NULL ? "" : item.toString());
			}
			return map;
		}
		return value;
	}
}

package ru.zenrenix.www.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a reply of the 2can service: parse takes the JSON text, and the getters read a field of
 * the top object or of one of its objects, giving the default when it is missing. A field that
 * is not a string (an array of errors, say) is read as its JSON text.
 */
public class JSONParser {

	private JSONObject root;

	public boolean parse(String text) {
		try {
			root = new JSONObject(text);
			return true;
		} catch (JSONException e) {
			Logger.error("JSONParser: " + e.toString());
			// A failed parse clears the earlier reply, so every getter then gives its default.
			root = null;
			return false;
		}
	}

	public String getString(String name, String defValue) {
		// isNull also treats a JSON null as missing; optString alone would return the text "null".
		if (root == null || root.isNull(name))
			return defValue;
		return root.optString(name, defValue);
	}

	public String getString(String object, String name, String defValue) {
		JSONObject obj = root == null ? null : root.optJSONObject(object);
		if (obj == null || obj.isNull(name))
			return defValue;
		return obj.optString(name, defValue);
	}

	public int getInt(String object, String name, int defValue) {
		JSONObject obj = root == null ? null : root.optJSONObject(object);
		if (obj == null)
			return defValue;
		// A numeric string is read too and a double is cut to its whole part; anything else gives
		// the default.
		return obj.optInt(name, defValue);
	}
}

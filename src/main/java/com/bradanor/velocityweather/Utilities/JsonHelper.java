package com.bradanor.velocityweather.Utilities;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Units;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JsonHelper {

	private JsonHelper() {
	}

	/**
	 * The value of the first member named key, searched depth first through nested objects and
	 * arrays; null when there is none.
	 */
	public static Object recursiveObjectForKey(JSONObject json, String key) {
		if (json.has(key)) {
			return json.opt(key);
		}
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			Object found = recursiveObjectForValue(json.opt(keys.next()), key);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static Object recursiveObjectForValue(Object value, String key) {
		if (value instanceof JSONObject) {
			return recursiveObjectForKey((JSONObject) value, key);
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			for (int i = 0; i < array.length(); i++) {
				Object found = recursiveObjectForValue(array.opt(i), key);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * The number under key in the given units, or null when it is missing or not a number.
	 */
	public static DataValue optDataValue(JSONObject json, String key, Units units) {
		double value = json.optDouble(key);
		return Double.isNaN(value) ? null : new DataValue(value, units);
	}

	/**
	 * The date under key read with the given format, or null when it is missing or does not parse.
	 */
	public static Date optDate(JSONObject json, String key, DateFormat format) {
		String text = json.isNull(key) ? null : json.optString(key, null);
		if (text == null) {
			return null;
		}
		try {
			return format.parse(text);
		} catch (ParseException e) {
			return null;
		}
	}
}

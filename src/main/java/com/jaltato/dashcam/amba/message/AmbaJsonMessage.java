package com.jaltato.dashcam.amba.message;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a received JSON object. Its getters return a default ("" or 0, or null for the param
 * getters) when a key is missing or has the wrong type, and do not throw.
 */
public class AmbaJsonMessage extends AmbaMessage {
	private final JSONObject json;
	
	public AmbaJsonMessage(JSONObject json) {
		this.json = json;
	}

	@Override
	public String getString(String key) {
		String value = "";
		
		try {
			value = json.getString(key);
		} catch (Exception e) {

		}
		return value;
	}

	@Override
	public int getInt(String key) {
		int value = 0;
		
		try {
			value = json.getInt(key);
		} catch (Exception e) {

		}
		return value;
	}
	
	public JSONObject getJsonParam() {
		JSONObject param = null;
		
		try {
			param = json.getJSONObject(AmbaMessage.KEY_PARAM);
		} catch (Exception e) {

		}
		return param;
	}
	
	/**
	 * Get string value from param.
	 */
	public String getStringParam(String key) {
		String value = null;
		
		try {
			// Params can be received as both a JSONObject and a JSONArray
			Object param = json.get(AmbaMessage.KEY_PARAM);
			JSONObject paramObject;
			if (param instanceof JSONArray) {
				// This rewrites param inside the wrapped object, so later calls find a JSONObject
				// and skip the merge.
				parseArrayParam();
				paramObject = json.getJSONObject(KEY_PARAM);
			} else {
				paramObject = (JSONObject) param;
			}
			value = paramObject.getString(key);
		} catch (Exception e) {

		}
		return value;
	}
	
	/**
	 * Handle param processing and reformat it into the more usable JSONObject format.
	 * @throws JSONException when given array with malformed contents.
	 */
	private void parseArrayParam() throws JSONException {
		JSONObject param = new JSONObject();
		
		JSONArray arr = json.getJSONArray(AmbaMessage.KEY_PARAM);
		int len = arr.length();
		for (int i = 0; i < len; i++) {
			JSONObject obj = arr.getJSONObject(i);
			Iterator<String> iter = obj.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				param.put(key, obj.get(key));
			}
		}
		
		json.put(AmbaMessage.KEY_PARAM, param);
	}
	
	
	public int getIntParam(String key) {
		int value = 0;
		
		try {
			// Params can be received as both a JSONObject and a JSONArray
			Object param = json.get(AmbaMessage.KEY_PARAM);
			JSONObject paramObject;
			if (param instanceof JSONArray) {
				parseArrayParam();
				paramObject = json.getJSONObject(KEY_PARAM);
			} else {
				paramObject = (JSONObject) param;
			}
			value = paramObject.getInt(key);
		} catch (Exception e) {

		}
		return value;
	}
	
	public String getJsonString() {
		return json.toString();
	}
}

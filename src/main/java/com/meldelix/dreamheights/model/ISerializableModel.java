/*
 * Contract for models that restore their state from a JSONObject and produce one back.
 */
package com.meldelix.dreamheights.model;

import org.json.JSONObject;

public interface ISerializableModel {
	public void load(JSONObject obj);
	public JSONObject save();
}

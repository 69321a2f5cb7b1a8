// Stand-in for the old Facebook Android SDK's Util (com.facebook.android): JSON parsing of
// Graph and REST answers.
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {
	private Util() {
	}

	/**
	 * Parses an answer; an answer that carries an error, or "false", throws FacebookError.
	 */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		if ("false".equals(response)) {
			throw new FacebookError("request failed");
		}
		// Unlike the SDK, "true" is not mapped to {value: true}, and error_code answers are not
		// thrown as errors.
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			JSONObject error = json.optJSONObject("error");
			throw new FacebookError(error != null ? error.optString("message") : json.getString("error"));
		}
		return json;
	}
}

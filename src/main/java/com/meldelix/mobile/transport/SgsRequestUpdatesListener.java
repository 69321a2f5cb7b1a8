/*
 * Callback that receives a JSON result object for a request update.
 */
package com.meldelix.mobile.transport;

import org.json.JSONObject;

public interface SgsRequestUpdatesListener {
	void onSgsRequestUpdateOccurred(final JSONObject result);
}

/*
 * Extends the base dialog listener so that, after the base class handles a completed dialog, one
 * "send_request" count is recorded through the stats manager.
 */
package com.meldelix.dreamheights.social;

import android.os.Bundle;

import com.meldelix.dreamheights.model.DreamheightsStatsManager;
import com.meldelix.toybox.facebook.listeners.BaseFacebookDialogListener;

public class DreamheightsFacebookDialogListener extends BaseFacebookDialogListener {

	@Override
	public void onComplete(Bundle values) {
		super.onComplete(values);
		
		DreamheightsStatsManager.getInstance().t_count("spartan", "send_request", "", "", "", "", "1");
	}

}

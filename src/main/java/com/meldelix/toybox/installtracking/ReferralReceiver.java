/*
 * Turns an install referrer broadcast into an analytics event. onReceive brackets the work between
 * the analytics manager's onStart and onStop calls. Between them it reads the referrer extra and
 * hands it to formatAndLogReferrer. That method pulls the utm source, medium and campaign out of
 * the referrer and logs them as one install_referral event.
 */
package com.meldelix.toybox.installtracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.ToyboxConstants;

import java.util.HashMap;
import java.util.Map;

public class ReferralReceiver extends BroadcastReceiver
{
	private static final String LOG_TAG = "wwf_referral";
	private static final String UTM_SOURCE = "utm_source";
	private static final String UTM_MEDIUM = "utm_medium";
	private static final String UTM_CAMPAIGN = "utm_campaign";
	private static final String INSTALL_REFERRAL = "install_referral";
	
	public void onReceive(Context _context, Intent _intent)
	{
		Toybox.getAnalyticsManager().onStart(_context);
		
		if (ToyboxConstants.DEBUG_MODE)
		{
			Log.d(LOG_TAG, "InstallReceiver onReceive context: " + _context + " intent: " + _intent);
		}

		// A missing extra gives null, which is logged as null fields.
		String referrer = _intent.getStringExtra("referrer");
		formatAndLogReferrer(referrer);
		Toybox.getAnalyticsManager().onStop(_context);
	}
	
	private void formatAndLogReferrer(String referrerRaw)
	{
		if (ToyboxConstants.DEBUG_MODE)
		{
			Log.d(LOG_TAG, "formatAndLogReferrer: " + referrerRaw);
		}

		// The Play referrer is a bare query (utm_source=...&utm_medium=...), so it is parsed as the
		// query of a URI to read its parameters.
		Uri referrerUri = Uri.parse("?" + referrerRaw);
		String utmSource = referrerUri.getQueryParameter(UTM_SOURCE);
		String utmMedium = referrerUri.getQueryParameter(UTM_MEDIUM);
		String utmCampaign = referrerUri.getQueryParameter(UTM_CAMPAIGN);
		
		if (ToyboxConstants.DEBUG_MODE)
		{
			Log.d(LOG_TAG, "referrer source: " + utmSource + " medium: " + utmMedium + " campaign: " + utmCampaign);
		}

		Map<String,String> params = new HashMap<String,String>();
		// Joined with & in fixed order, and a missing parameter shows as the text null: source ads
		// with no medium or campaign gives ads&null&null.
		params.put("referrer", utmSource+"&"+utmMedium+"&"+utmCampaign);
		Toybox.getAnalyticsManager().logEvent(INSTALL_REFERRAL, params);
	}
}

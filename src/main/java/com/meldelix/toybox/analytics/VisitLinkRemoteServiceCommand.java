/*
 * Passes no event map and no detailer, so the command always sends a plain GET to the url.
 */
package com.meldelix.toybox.analytics;

import android.content.Context;

/**
 * GETs an analytics link; only the visit counts, the answer is not read.
 */
public class VisitLinkRemoteServiceCommand extends AnalyticsRemoteServiceCommand {

    public VisitLinkRemoteServiceCommand(Context context, String url) {
        super(context, url, null, null);
    }
}

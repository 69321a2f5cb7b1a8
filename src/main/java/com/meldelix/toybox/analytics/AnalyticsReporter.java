package com.meldelix.toybox.analytics;

import android.content.Context;

/**
 * Reports the app's own stats at the points of the analytics session.
 */
public interface AnalyticsReporter {
    /** Once, at the first session start of the process. */
    void reportOnceAStartupData(Context context);

    /** At each new session start. */
    void reportOnceASessionData(Context context);

    /** When a session ends. */
    void reportOnceASessionEndData(Context context);
}

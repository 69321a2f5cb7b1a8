/*
 * One hook: the request itself is changed; nothing is returned.
 */
package com.meldelix.toybox.analytics;

import org.apache.http.HttpRequest;

/**
 * Lets the app add its own headers to each ZTrack request.
 */
public interface AnalyticsDetailer {
    void addCustomHeaders(HttpRequest request);
}

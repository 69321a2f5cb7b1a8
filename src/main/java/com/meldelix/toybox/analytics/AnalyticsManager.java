/*
 * Only the contract is declared. init comes first with one config per service, and the detailer
 * adds headers to ZTrack requests. onStart and onStop take the context of each visible activity.
 * The logEvent overloads go to Flurry; the zt methods record ZTrack events.
 */
package com.meldelix.toybox.analytics;

import android.content.Context;

import java.util.Map;

/**
 * Flurry sessions and events, and ZTrack events sent in batches to the ZTrack server. Nothing
 * is reported until init is called with the configs of the services to use.
 */
public interface AnalyticsManager {
    void init(Context context, AnalyticsDetailer detailer, AnalyticsConfig... configs);

    /**
     * Reporters are added and removed in pairs; deregister one before its owner goes away.
     */
    void registerAnalyticsReporter(AnalyticsReporter reporter);

    void deregisterAnalyticsReporter(AnalyticsReporter reporter);

    void onStart(Context context);

    void onStop(Context context);

    void logEvent(String eventName);

    /**
     * Names map to values here; the varargs overload below takes the same pairs flattened.
     */
    void logEvent(String eventName, Map<String, String> params);

    /**
     * @param params alternating names and values
     */
    void logEvent(String eventName, String... params);

    void ztCount(String counterName, String kingdomName, String phylumName, String className, String familyName,
            String sampleValue, String milestoneValue);

    /**
     * The plain ztCount arguments plus sampleRate.
     */
    void ztSampledCount(String counterName, String kingdomName, String phylumName, String className, String familyName,
            String sampleValue, String milestoneValue, int sampleRate);

    void ztCount(String counterName, String kingdomName, String phylumName, String className, String familyName,
            String sampleValue, String milestoneValue, boolean includeTs);

    void ztSocialWithUid(String uid, String verb, String targetUid, boolean includeTs);

    void ztMessageFromUid(String fromUid, String toUid, String channel, String category, String subCategory, boolean includeTs);

    void ztAssociateWithUid(String uid, String key, String kingdomValue, String phylumValue, String classValue, String value,
            boolean includeTs);

    /**
     * A shorter form that links a device id to a uid under a key.
     */
    void ztAssociateWithUid(String deviceId, String uid, String key);

    void ztInstallWithUid(String user_id, boolean includeTs);

    void ztVisitWithUid(String user_id, boolean includeTs);

    void ztSessionStatCounterIncrementMemoryWarning();

    void ztSessionStatCounterIncrement(String counterName);

    /**
     * The interval is a boxed Long, so a caller may pass null.
     */
    void ztSessionStatTimingAdd(String timingName, Long interval);

    int sessionRandomNegative();

    /**
     * Fetches the link in the background, ignoring the answer.
     */
    void visitAnalyticsLink(String url);
}

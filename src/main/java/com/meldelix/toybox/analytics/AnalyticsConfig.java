/*
 * Each subclass carries one service's settings as public fields set in its constructor; init picks
 * a service by the config's class.
 */
package com.meldelix.toybox.analytics;

/**
 * Settings for one analytics service; the type of config passed to init turns that service on.
 */
public abstract class AnalyticsConfig {

    /**
     * Holds the Flurry id.
     */
    public static class FlurryAnalyticsConfig extends AnalyticsConfig {
        public String flurryId;

        public FlurryAnalyticsConfig(String flurryId) {
            this.flurryId = flurryId;
        }
    }

    /**
     * Holds the ZTrack game and client ids and the server address events are sent to.
     */
    public static class ZTrackAnalyticsConfig extends AnalyticsConfig {
        public int zTrackGameId;
        public int zTrackClientId;
        public String zTrackServerUrl;

        public ZTrackAnalyticsConfig(int zTrackGameId, int zTrackClientId, String zTrackServerUrl) {
            this.zTrackGameId = zTrackGameId;
            this.zTrackClientId = zTrackClientId;
            this.zTrackServerUrl = zTrackServerUrl;
        }
    }
}

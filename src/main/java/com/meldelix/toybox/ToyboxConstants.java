/*
 * Gathers shared values: a cache name, feature and config key strings, network limits and
 * changeable debug switches.
 */
package com.meldelix.toybox;

public class ToyboxConstants
{
    /**
     * The private constructor keeps the class from being instantiated, so it is used only for its
     * static fields.
     */
    private ToyboxConstants()
    {}

    // cache
    public static final String CACHE = "cache";

    /**
     * These four flags are the only non-final fields, so any code can switch them at runtime.
     */
    public static boolean DEBUG_MODE = false;
    public static boolean DATABASE_DEBUG_MODE = false;
    public static boolean BENCHMARK_MODE = false;
    public static boolean PROFILER_MODE = false;

	public static final int NETWORK_REQUEST_TIMEOUT = 30000;
	public static final String FEATURE_SIDEBOARD_LOGGING = "sideboard-logging";
	public static final String FEATURE_ZTRACK = "ztrack";
	public static final String FEATURE_FLURRY = "flurry";
    public static final String FEATURE_PROFILER = "profiler";
    public static final String FEATURE_UNIQUE_NOTIFICATIONS = "unique_notifications";
    public static final String CONFIG_KEY_ENABLE_SOUNDS = "enable_sounds";
    public static final String CONFIG_KEY_ENABLE_VIBRATION = "enable_vibration";
    public static final String SD_CARD_LOC = "Android/data";

    public final static int NETWORK_SOCKET_BUFFER_SIZE = 8192;
    
}

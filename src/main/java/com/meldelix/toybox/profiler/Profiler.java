/*
 * Declares keyed profiling: each key names one run that is started, optionally with its own log
 * tag, given checkpoints, and stopped or printed by that key.
 */
package com.meldelix.toybox.profiler;

/**
 * Keyed timing profiles. Profiling only runs while ToyboxConstants.PROFILER_MODE is set.
 */
public interface Profiler {
    String DEFAULT_LOG_TAG = "Profiler";

    void startProfile(String key);

    void startProfile(String key, String logTag);

    void stopProfile(String key);

    void stopProfileAndPrint(String key);

    void checkpoint(String key, String message);

    void printProfileStats();

    void printProfileStats(String key);

    boolean isProfileRunning(String key);
}

/*
 * Keeps one shared set of timing profiles, each named by a string key, and logs them through
 * Android's Log. Starting a key creates a Profile in the active map, checkpoints are added to it
 * while it runs, and stopping ends it and moves it to the completed list. Every public method is
 * synchronized on the single instance, so the map and the list change together. All work except
 * isProfileRunning is skipped unless ToyboxConstants.PROFILER_MODE is set.
 */
package com.meldelix.toybox.profiler;

import android.util.Log;

import com.meldelix.toybox.ToyboxConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The default implementation of a {@link Profiler} for the Android Toybox.
 */

public class DefaultProfiler implements Profiler {

    /**
     * Created eagerly; the constructor is private, so getInstance is the only way to reach it.
     */
    private static final DefaultProfiler sSingleton = new DefaultProfiler();

    /**
     * Profiles in progress, at most one per key, because a restart first stops the running one.
     */
    private Map<String, Profile> mActiveProfiles;
    /**
     * Finished profiles in the order they were stopped; entries are only appended, so one key can
     * appear here many times.
     */
    private List<Profile> mCompletedProfiles;

    public static DefaultProfiler getInstance() {
        return sSingleton;
    }

    private DefaultProfiler() {
        mActiveProfiles = new HashMap<String, Profile>();
        mCompletedProfiles = new ArrayList<Profile>();
    }

    @Override
    public synchronized void startProfile(String key) {
        startProfile(key, DEFAULT_LOG_TAG);
    }

    @Override
    public synchronized void startProfile(String key, String logTag) {
        if (ToyboxConstants.PROFILER_MODE) {
            // Without this stop the put below would overwrite the running profile and lose it;
            // here it is ended, kept in the completed list and printed first.
            if (isProfileRunning(key)) {
                Log.w(logTag, "Implicitly stopping profile for: " + key);
                // Implicitly stop the profile that is still running under this key
                stopProfile(key, true);
            }

            if (ToyboxConstants.DEBUG_MODE) {
                Log.i(logTag, "Starting profile for: " + key);
            }
            // The log tag given here is used for every later log line about this profile.
            mActiveProfiles.put(key, new Profile(key, logTag));
        }
    }

    /**
     * Shared stop path. The print flag controls both the result log and the warning for an unknown
     * key. The call from startProfile re-enters the same monitor, which Java allows.
     */
    private synchronized void stopProfile(String key, boolean print) {
        if (ToyboxConstants.PROFILER_MODE) {
            if (mActiveProfiles.containsKey(key)) {
                Profile profile = mActiveProfiles.get(key);
                // The profile is ended before it is moved, so the completed list holds only ended
                // profiles.
                profile.end();
                String logTag = profile.getLogTag();
                mCompletedProfiles.add(profile);
                mActiveProfiles.remove(key);

                if (print) {
                    if (ToyboxConstants.DEBUG_MODE) {
                        Log.i(logTag, "Stopping profiler for: " + key);
                    }
                    Log.i(logTag, profile.toString());
                }
            } else if (print) {
                // The default tag is used because there is no profile to supply its own tag.
                Log.w(DEFAULT_LOG_TAG, "Profile is not active for: " + key);
            }
        }
    }

    @Override
    public synchronized void stopProfile(String key) {
        // Silent stop, so an unknown key is ignored without any warning.
        stopProfile(key, false);
    }

    @Override
    public synchronized void stopProfileAndPrint(String key) {
        stopProfile(key, true);
    }

    @Override
    public synchronized void checkpoint(String key, String message) {
        if (ToyboxConstants.PROFILER_MODE) {
            if (mActiveProfiles.containsKey(key)) {
                Profile profile = mActiveProfiles.get(key);
                // A checkpoint for a key that is not running is dropped without a log.
                profile.checkpoint(message);
            }
        }
    }

    @Override
    public synchronized void printProfileStats() {
        if (ToyboxConstants.PROFILER_MODE) {
            // Active profiles are logged first, in the map's unspecified order, and then completed
            // ones in stop order.
            for (Profile currentProfile : mActiveProfiles.values()) {
                Log.i(currentProfile.getLogTag(), currentProfile.toString());
            }

            for (Profile completedProfile : mCompletedProfiles) {
                Log.i(completedProfile.getLogTag(), completedProfile.toString());
            }
        }
    }

    /**
     * Like the other methods this is synchronized, so it reads the maps in a consistent state.
     */
    @Override
    public synchronized void printProfileStats(String key) {
        if (ToyboxConstants.PROFILER_MODE) {
            if (mActiveProfiles.containsKey(key)) {
                Profile currentProfile = mActiveProfiles.get(key);
                Log.i(currentProfile.getLogTag(), currentProfile.toString());
            }

            for (Profile completedProfile : mCompletedProfiles) {
                // Every completed run with this key is logged; a key started and stopped three
                // times logs three entries, plus the running one if any.
                if (completedProfile.getKey().equals(key)) {
                    Log.i(completedProfile.getLogTag(), completedProfile.toString());
                }
            }
        }
    }

    /**
     * Not gated by the profiler mode flag; with profiling off it always returns false because
     * nothing is ever added.
     */
    @Override
    public synchronized boolean isProfileRunning(String key) {
        return mActiveProfiles.containsKey(key);
    }
}

/*
 * Times one run with SystemClock.elapsedRealtime, which counts from boot and ignores wall-clock
 * changes. Checkpoints are stored as ready-made text. toString reports the time so far, or the
 * fixed span once end() has been called.
 */
package com.meldelix.toybox.profiler;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * One timing run under a key: started when made, with named checkpoints, until end() is called.
 */
public class Profile {
    private final String mKey;
    private final String mLogTag;
    private final long mStartTime;
    /**
     * -1 marks a run that has not ended; toString tests for a negative value.
     */
    private long mEndTime = -1;
    private final List<String> mCheckpoints = new ArrayList<String>();

    public Profile(String key, String logTag) {
        mKey = key;
        mLogTag = logTag;
        mStartTime = SystemClock.elapsedRealtime();
    }

    public String getKey() {
        return mKey;
    }

    public String getLogTag() {
        return mLogTag;
    }

    public void end() {
        mEndTime = SystemClock.elapsedRealtime();
    }

    /**
     * Records the time since the start under the message.
     */
    public void checkpoint(String message) {
        // Example: started at 5000 ms, checkpoint("load") at 5250 stores "load: 250 ms".
        mCheckpoints.add(message + ": " + (SystemClock.elapsedRealtime() - mStartTime) + " ms");
    }

    /**
     * The key, the time so far (or the whole time once ended) and each checkpoint.
     */
    @Override
    public String toString() {
        long end = (mEndTime < 0) ? SystemClock.elapsedRealtime() : mEndTime;
        StringBuilder b = new StringBuilder();
        // Gives text such as "Profile net (running): 420 ms" before end(), and the same without
        // "(running)" after it.
        b.append("Profile ").append(mKey).append(mEndTime < 0 ? " (running): " : ": ").append(end - mStartTime).append(" ms");
        for (String checkpoint : mCheckpoints) {
            b.append("\n  ").append(checkpoint);
        }
        return b.toString();
    }
}

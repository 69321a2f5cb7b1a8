/*
 * Wraps android.util.Log with per-tag filtering and a minimum level, and adds named in-memory
 * buckets that hold messages for a later dump. All state lives in one lazily created instance
 * reached through static methods. Every level method first checks the disabled tags, then the
 * level. A rejected call returns FILTERED (-1) without reaching Android; otherwise Android's
 * return value is passed back. logToBucket stores messages per bucket name, and sendBucketToLog
 * replays them through the debug method, so replayed entries are filtered like any other debug
 * message.
 */
package com.meldelix.sdk.util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Provides a wrapper class to android.util.log, supporting filters so
 * out Log can be very specific to a class or method.
 *
 * Note that the method names in this class match those in Log to provide
 * drop in replacement.
 */
public final class Log {

    /**
     * TAG used in this file
     */
    public static final String TAG = Log.class.getSimpleName();
    /**
     * Tag used by logStackTrace. Passing it to disableTag silences stack dumps without touching
     * other tags.
     */
    public static final String TAG_STACKTRACE = TAG + ".logStackTrace";

    /**
     * Return codes for filtered and failed log calls
     */
    public static final int FILTERED = -1;
    /**
     * ERROR is returned by the bucket methods for a bad name, a failed bucket creation or an
     * unknown bucket. It is distinct from FILTERED and from Android's non-negative return values.
     */
    public static final int ERROR = -2;


    /**
     * Max logging variables
     */
    public static final int MAX_BUCKET_COUNT = 50;
    /**
     * Every bucket is created with this capacity. The LogBucket constructor rejects values below
     * 10, in which case logToBucket returns ERROR.
     */
    public static final int MAX_BUCKET_SIZE = 500;

    /**
     * Max depth for stacktrace logging
     */
    private static final int MAX_STACK_DEPTH = 10;

    /**
     * This is private to force users to use our public method calls
     */
    private static Log singleton;
    /**
     * Exact tag strings to suppress. Each tag appears at most once because disableTag skips
     * duplicates.
     */
    private ArrayList<String> mDisabledFilters;
    /**
     * Maps each bucket name to its bucket. Buckets are created on first use and never removed by
     * the shown code.
     */
    private HashMap<String, LogBucket> mBuckets;

    /**
     * These map directly to android.util.Log we would prefer users
     * setting this directly so we have hooks into the functions
     */
    private int mLogLevel = android.util.Log.VERBOSE;
    private int mErrorReportingLevel = android.util.Log.ERROR;
    
    /*
     * Settings for reporting to a file on the filesystem.
     */
    private boolean mReportToFile = false;
    private String mReportFilePath = "";

    /**
     * Inner "singleton" style getter
     * @return
     */
    private static Log getInstance() {
        // The first use of any static method creates the instance; every later call shares its
        // filters, level and buckets.
        if (Log.singleton == null) {
            Log.singleton = new Log();
        }
        return Log.singleton;
    }

    private Log() {
        this.mDisabledFilters = new ArrayList<String>();
        this.mBuckets = new HashMap<String, LogBucket>();
    }

    /**
     * Don't log the specific Tag
     *
     * @param filter the Tag to filter from Log
     */
    public static void disableTag(String filter) {
        ArrayList<String> localArray = Log.getInstance().mDisabledFilters;
        // Null, empty and already disabled tags are ignored, so a single enableTag call fully
        // re-enables a tag.
        if (filter == null || filter.length() <= 0 || localArray.contains(filter)) {
            return;
        }

        localArray.add(filter);
    }

    /**
     * Reverse a previous disable call for a specific filter
     *
     * @param filter
     */
    public static void enableTag(String filter) {
        ArrayList<String> localArray = Log.getInstance().mDisabledFilters;
        // Enabling a tag that was never disabled does nothing.
        if (filter == null || !localArray.contains(filter)) {
            return;
        }
        localArray.remove(filter);
    }

    /**
     * Set the minimum logging level
     *
     * @param newLevel
     */
    public static int setLogLevel(int newLevel) throws Exception {
        // Only the Android constants VERBOSE (2) through ASSERT (7) are accepted. Example: WARN is
        // stored and returned, while 1 or 8 throw and leave the old level in place.
        if (newLevel < android.util.Log.VERBOSE || newLevel > android.util.Log.ASSERT) {
            throw new Exception(newLevel + " is an invalid value. Please use VERBOSE, DEBUG, INFO, WARN, " +
                    "ERROR, or ASSERT values found in android.util.Log to set log level.");
        }

        Log l = Log.getInstance();
        l.mLogLevel = newLevel;
        return l.mLogLevel;
    }

    /**
     * Get whatever our current minimum log level is
     *
     * @return Current level
     */
    public static int getLogLevel() {
        return Log.getInstance().mLogLevel;
    }

    public static int setErrorReportingLevel(int newErrorReportingLevel) throws Exception {
        // Same range check as setLogLevel, applied to a separate stored value.
        if (newErrorReportingLevel < android.util.Log.VERBOSE || newErrorReportingLevel > android.util.Log.ASSERT) {
            throw new Exception(newErrorReportingLevel + " is an invalid value. Please use VERBOSE, DEBUG, INFO, WARN, " +
                    "ERROR, or ASSERT values found in android.util.Log to set log level.");
        }

        Log l = Log.getInstance();
        l.mErrorReportingLevel = newErrorReportingLevel;
        return l.mErrorReportingLevel;
    }

    /**
     * Get whatever our current error reporting log level is
     *
     * @return Current level
     */
    public static int getErrorReportingLevel() {
        return Log.getInstance().mErrorReportingLevel;
    }

    /**
     * Checks to see if a tag is being filtered out of android.util.Log
     *
     * @param tag
     * @return
     */
    public static boolean isTagDisabled(String tag) {
        ArrayList<String> localArray = Log.getInstance().mDisabledFilters;
        // Matching uses equals, so it is exact and case-sensitive.
        if (localArray.contains(tag)) {
            return true;
        }
        return false;
    }

    /**
     * Checks to see if the level is something we should be filtering out of android.util.Log
     *
     * @param level level to check
     * @return true if we should not log out this level
     */
    public static boolean isLevelDisabled(int level) {

        Log l = Log.getInstance();

        // Check log level
        if (l.mLogLevel > level) {
            // A level is suppressed when it is below the minimum. Example: with the minimum at
            // WARN (5), DEBUG (3) is suppressed because 5 > 3, while ERROR (6) passes.
            return true;
        }

        return false;
    }

    /**
     * Sends the current stack trace to Log
     */
    public static int logStackTrace() {
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        StringBuilder sb = new StringBuilder();

        int counter = 0;
        if (ste != null) {
            for (StackTraceElement e : ste) {
                // The pre-increment stops the loop at the eleventh frame, so at most
                // MAX_STACK_DEPTH (10) frames are written, innermost first.
                if (++counter > MAX_STACK_DEPTH)
                    break;
                sb.append(e.getFileName());
                sb.append(": ");
                sb.append(e.getMethodName());
                sb.append("() line: ");
                sb.append(e.getLineNumber());
                sb.append('\n');
            }
        }

        // The dump is sent at INFO, so it is also suppressed whenever the minimum level is above
        // INFO.
        return Log.i(Log.TAG_STACKTRACE, sb.toString());
    }

    /**
     * Send a debug level message to android.util.Log
     *
     * @param tag
     * @param msg
     * @return
     */
    public static int d(String tag, String msg) {
        // The same guard opens every level method: the tag filter first, then the level, and
        // FILTERED on rejection without calling Android.
        if (Log.isTagDisabled(tag) || Log.isLevelDisabled(android.util.Log.DEBUG)) {
            return FILTERED;
        }
        return android.util.Log.d(tag, msg);
    }

    /**
     * Send a debug level message with throwable to android.util.Log
     *
     * @param tag
     * @param msg
     * @param tr
     * @return
     */
    public static int d(String tag, String msg, Throwable tr) {
        if (Log.isTagDisabled(tag) || Log.isLevelDisabled(android.util.Log.DEBUG)) {
            return FILTERED;
        }

        return android.util.Log.d(tag, msg, tr);
    }

    /**
     * Send an error level message to android.util.Log
     *
     * @param tag
     * @param msg
     * @return
     */
    public static int e(String tag, String msg) {
        if (Log.isTagDisabled(tag) || Log.isLevelDisabled(android.util.Log.ERROR)) {
            return FILTERED;
        }

        return android.util.Log.e(tag, msg);
    }

    /**
     * Send an error level message with throwable to android.util.Log
     *
     * @param tag
     * @param msg
     * @param tr
     * @return
     */
    public static int e(String tag, String msg, Throwable tr) {
        if (Log.isTagDisabled(tag) || Log.isLevelDisabled(android.util.Log.ERROR)) {
            return FILTERED;
        }

        return android.util.Log.e(tag, msg, tr);
    }

    /**
     * Send an information level message to android.util.Log
     *
     * @param tag
     * @param msg
     * @return
     */
    public static int i(String tag, String msg) {
        if (Log.isTagDisabled(tag) || Log.isLevelDisabled(android.util.Log.INFO)) {
            return FILTERED;
        }

        // Passing a null throwable logs the message alone.
        return android.util.Log.i(tag, msg, null);
    }

    /**
     * Send an information level message with throwable to android.util.Log
     *
     * @param tag
     * @param msg
     * @param tr
     * @return
     */
    public static int i(String tag, String msg, Throwable tr) {
        if (Log.isTagDisabled(tag) || Log.isLevelDisabled(android.util.Log.INFO)) {
            return FILTERED;
        }

        return android.util.Log.i(tag, msg, tr);
    }

    /**
     * Send a verbose level message to android.util.Log
     *
     * @param tag
     * @param msg
     * @return
     */
    public static int v(String tag, String msg) {
        if (Log.isTagDisabled(tag) || Log.isLevelDisabled(android.util.Log.VERBOSE)) {
            return FILTERED;
        }

        return android.util.Log.v(tag, msg, null);
    }

    /**
     * Send a verbose level message with throwable to android.util.Log
     *
     * @param tag
     * @param msg
     * @param tr
     * @return
     */
    public static int v(String tag, String msg, Throwable tr) {
        if (Log.isTagDisabled(tag) || Log.isLevelDisabled(android.util.Log.VERBOSE)) {
            return FILTERED;
        }

        return android.util.Log.v(tag, msg, tr);
    }

    /**
     * Send a warn level message to android.util.Log
     *
     * @param tag
     * @param msg
     * @return
     */
    public static int w(String tag, String msg) {
        if (Log.isTagDisabled(tag) || Log.isLevelDisabled(android.util.Log.WARN)) {
            return FILTERED;
        }

        return android.util.Log.w(tag, msg, null);
    }

    /**
     * Send a warn level message with throwable to android.util.Log
     *
     * @param tag
     * @param msg
     * @param tr
     * @return
     */
    public static int w(String tag, String msg, Throwable tr) {
        if (Log.isTagDisabled(tag) || Log.isLevelDisabled(android.util.Log.WARN)) {
            return FILTERED;
        }

        return android.util.Log.w(tag, msg, tr);
    }

    /**
     * Send a warn level message with throwable to android.util.Log
     *
     * @param tag
     * @param tr
     * @return
     */
    public static int w(String tag, Throwable tr) {
        if (Log.isTagDisabled(tag) || Log.isLevelDisabled(android.util.Log.WARN)) {
            return FILTERED;
        }

        return android.util.Log.w(tag, tr);
    }

    /**
     * Record a what a terrible failure message to Log
     *
     * @param tag
     * @param msg
     * @return
     */
    public static int wtf(String tag, String msg) {
        // Delegates with no throwable, so tag filtering still applies.
        return Log.wtf(tag, msg, null);
    }

    /**
     * Record a what a terrible failure message to Log
     *
     * @param tag
     * @param tr
     * @return
     */
    public static int wtf(String tag, Throwable tr) {
        // tr must be non-null because its message is read before delegating; a null message is
        // simply passed on.
        return Log.wtf(tag, tr.getMessage(), tr);
    }

    /**
     * Record a what a terrible failure message with throwable to Log
     *
     * @param tag
     * @param msg
     * @return
     */
    public static int wtf(String tag, String msg, Throwable tr) {
        // ASSERT is the highest level setLogLevel accepts, so the level check never suppresses
        // wtf; only a disabled tag does.
        if (Log.isTagDisabled(tag) || Log.isLevelDisabled(android.util.Log.ASSERT)) {
            return FILTERED;
        }

        return android.util.Log.wtf(tag, msg, tr);
    }

    /**
     * An Advanced Logging method that allows clients to log to an in memory bucket and that
     * bucket can be later sent to log at a later time.
     *
     * New LogBuckets are created with a maximum size of MAX_BUCKET_SIZE.
     *
     * @param bucketName
     * @param msg
     * @return size of the logged message if log was successful.  ERROR if error
     */
    public static int logToBucket(String bucketName, String tag, String msg, Throwable tr) {

        // Make sure we have proper input
        if (bucketName == null || bucketName.length() < 1) {
            // A null or empty bucket name is rejected before any bucket is created.
            return ERROR;
        }

        HashMap<String, LogBucket> localMap = Log.getInstance().mBuckets;

        // Check to see if we have bucket
        if (!localMap.containsKey(bucketName)) {

            // Create a new bucket
            try {
                // Buckets are created lazily, on the first message logged to a new name.
                localMap.put(bucketName, new LogBucket(MAX_BUCKET_SIZE));
            } catch (Exception e) {
                android.util.Log.e(TAG, "MAX_BUCKET_SIZE set too low!", e);
                return ERROR;
            }
        }


        // Log to bucket
        LogBucket lBucket = localMap.get(bucketName);

        // Returns the stored message's length, not Android's byte count. Example: tag Net and
        // message timeout return 10. tag and msg must be non-null, since their lengths are read.
        return lBucket.addMessage(tag, msg, tr);
    }

    /**
     * Private class used by Logtobucket for messages
     * Make class static so it doesn't need parent reference (no parent reference is really needed)
     */
    private static class LogMessage {

        public long mTime;
        public String mMessage;
        public String mTag;
        public Throwable mTr;

        LogMessage(String tag, String msg, Throwable tr) {
            this.mMessage = msg;
            this.mTag = tag;
            // The timestamp records when the message was bucketed, not when it is dumped. It is
            // printed later as raw epoch milliseconds.
            this.mTime = System.currentTimeMillis();
            this.mTr = tr;
        }

        public int size() {
            return this.mMessage.length() + this.mTag.length();
        }

        /**
         * Sends the message to Log, for debugging
         */
        public int sendToLog() {
            int ret = 0;
            StringBuilder sb = new StringBuilder();
            sb.append("Time: ");
            sb.append(this.mTime);
            sb.append(", Message: ");
            sb.append(this.mMessage);

            if (this.mTr != null) {
                // Replay goes through the debug method, so a bucketed entry is dropped if its tag
                // is disabled or the minimum is above DEBUG at dump time.
                ret = Log.d(this.mTag, sb.toString(), this.mTr);
            } else {
                ret = Log.d(this.mTag, sb.toString(), this.mTr);
            }

            return ret;

        }

    }

    /**
     * Sends a particular bucket to log
     *
     * @param bucketName ,  The bucket to send to log.
     * @return ,            The size of messages logged
     */
    public static int sendBucketToLog(String bucketName) {
        // Make sure we have proper input
        if (bucketName == null || bucketName.length() < 1) {
            return ERROR;
        }

        HashMap<String, LogBucket> localMap = Log.getInstance().mBuckets;
        // ERROR stays the result when no bucket has that name.
        int ret = ERROR;

        // Check to see if we have bucket
        if (localMap.containsKey(bucketName)) {
            LogBucket bucket = localMap.get(bucketName);
            // Sending does not empty the bucket, so a later send repeats the same messages.
            ret = bucket.sendToLog();
        }

        return ret;
    }

    /**
     * Not implemented; always returns false.
     * @param bucketName
     * @return
     */
    public static boolean flushBucket(String bucketName) {
        return false;
    }

    /**
     *
     * Private class used by logToBucket, Support to add a message to a bucket, then
     * be able to send that bucket at a later time to log.
     *
     * Make class static so it doesn't need parent reference (no parent reference is really needed)
     */
    private static class LogBucket {


        ArrayList<LogMessage> mMessages;
        /**
         * Trimming compares the message count against this number; message lengths play no part.
         */
        int mMaxSize;

        LogBucket(int size) throws Exception {
            // Min size is 10
            if (size < 10) {
                // Sizes below 10 throw, which logToBucket turns into an ERROR return.
                throw new Exception("Minimum Bucket size is 10, size requested: " + size);
            }

            this.mMessages = new ArrayList<LogMessage>();
            this.mMaxSize = size;
        }

        /**
         * Adds a message to the bucket.  Once the bucket is over its size the
         * oldest message gets removed.
         *
         * @param tag
         * @param msg
         * @param tr
         * @return
         */
        public int addMessage(String tag, String msg, Throwable tr) {

            // At most one oldest message is dropped per call, keeping memory bounded near mMaxSize
            // entries.
            if (this.mMessages.size() > this.mMaxSize) {
                // Trim oldest message off
                this.mMessages.remove(0);
            }

            LogMessage newMessage = new LogMessage(tag, msg, tr);
            this.mMessages.add(newMessage);
            return newMessage.size();
        }

        /**
         * Sends all of the events in bucket to log
         */
        public int sendToLog() {
            int ret = 0;

            int len = this.mMessages.size();

            for (int i = 0; i < len; i++) {
                // The result is the sum of the debug method's return values, so filtered entries
                // each subtract one. Example: three filtered messages give -3.
                ret += this.mMessages.get(i).sendToLog();
            }

            return ret;
        }


    }


}

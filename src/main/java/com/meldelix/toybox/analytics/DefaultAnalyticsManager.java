/*
 * Sends app analytics to two back ends: Flurry through FlurryAgent, and a ZTrack server through
 * batched HTTP posts run on background threads. A single eager instance is configured by init, and
 * Activity onStart/onStop calls drive a reference count of visible screens. That count opens a
 * session and fires startup/session callbacks on registered reporters. Session end is deferred by
 * a five-minute timer so that a quick return continues the same session. ZTrack events are flat
 * string maps queued under a one-permit semaphore and flushed when the queue passes its limit or
 * the session ends. Feature-flag changes can switch either back end off and discard queued ZTrack
 * events.
 */
package com.meldelix.toybox.analytics;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.features.DefaultFeatureManager;
import com.meldelix.toybox.features.FeatureManagerListener;
import com.meldelix.toybox.utils.CurrentDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

public class DefaultAnalyticsManager implements AnalyticsManager, FeatureManagerListener {

    private static final String LOG_TAG = "DefaultAnalyticsManager";
    private static final String LIFECYCLE_LOG_TAG = "Lifecycle";
    private static final String ZTRACK_TAG = "ZTrack";
    private static final boolean ENABLE_SESSION_STATS_UPLOAD = true;

    private static boolean DEBUG_ACTIVITY_LIFECYCLE = false;
    private static boolean DEBUG_ZTRACK = false;

    /**
     * One permit with fair ordering, so it acts as a non-reentrant mutex guarding mZtEvents; a
     * method holding it must not call another method that acquires it.
     */
    private static final Semaphore mLock = new Semaphore(DefaultAnalyticsManager.MAX_AVAILABLE, true);

    /**
     * Created when the class loads, so the constructor's feature-manager registration happens
     * before any caller can reach getInstance.
     */
    private static DefaultAnalyticsManager sSingleton = new DefaultAnalyticsManager();

    /**
     * Null until init runs; the end-of-session task, transmitTo ZTrack and visitAnalyticsLink all
     * read it.
     */
    private Context mContext;
    private String mFlurryId;
    private int mZTrackGameId;
    private int mZTrackClientId;
    private String mZTrackServerUrl;
    private AnalyticsDetailer mDetailer;

    // Session data
    private long mZTrackSessionStartTime = -1;
    /**
     * Number of onStart calls not yet matched by onStop; 0 means no screen is visible.
     */
    private int mSessionCounter = 0;
    /**
     * Set on the first onStart and never cleared, so startup reporting happens once per process.
     */
    private boolean mStartedUp = false;
    private boolean mFlurryEnabled = false;
    private boolean mZTrackEnabled = false;
    /**
     * Queue length that may be held before a flush; with 5, adding the sixth event triggers one.
     */
    public int mMaxZTrackQueueSize = 5;
    /**
     * Pending ZTrack events; read and written only while mLock is held.
     */
    private List<Map<String, String>> mZtEvents = new ArrayList<Map<String, String>>();
    /**
     * Non-null only while a session-end task is scheduled; it is how a restart within the timeout
     * is detected.
     */
    private Timer mSessionEndTimer;
    /**
     * 0 means not yet drawn; randomNegative never returns 0, so the sentinel is unambiguous.
     */
    private int mRandomNegative = 0;
    /**
     * Per-session stats, uploaded and cleared at session end; the counter map holds occurrence
     * counts and the timing map holds summed intervals.
     */
    private Map<String, Integer> mSessionCounterMap = new HashMap<String, Integer>();
    private Map<String, Long> mSessionTimingMap = new HashMap<String, Long>();

    public static final String ZT_DEVICE_LAUNCH = "device_launch";
    public static final String ZT_ADS = "ads";
    public static final String ZT_CLICKED = "clicked";
    public static final String ZT_BANNER = "banner";
    public static final String ZT_INTERSTITIAL = "interstitial";
    public static final String ZT_RENTAVIK = "rentavik";
    private static final String ZT_SESSION = "session";
    private static final String ZT_STARTED = "started";
    private static final String ZT_ENDED = "ended";
    private static final String ZT_SESSION_STATS = "session_stats";
    private static final String ZT_SESSION_LENGTH = "session_length";
    private static final String ZT_TOTAL_TIME = "total_time";
    public static final String ZT_MEMORY_WARNINGS = "memory_warnings";

    /**
     * Guarded by synchronizing on the set itself, both for changes and for every callback loop.
     */
    private Set<AnalyticsReporter> mAnalyticsReporters = new HashSet<AnalyticsReporter>();

    private static final int MAX_AVAILABLE = 1;

    private static final int SESSION_END_TIMEOUT = 300000; // 5 minutes in milliseconds

    public static DefaultAnalyticsManager getInstance() {
        return sSingleton;
    }

    /**
     * Subscribes to feature changes so onFeatureChanged can turn back ends off later.
     */
    private DefaultAnalyticsManager() {
        DefaultFeatureManager.getInstance().register(this);
    }

    @Override
    public void init(Context context, AnalyticsDetailer detailer, AnalyticsConfig... configs) {
        // Null or empty configs throw before any state changes, so a failed call leaves earlier
        // settings intact.
        if(configs ==null || configs.length == 0){
            throw new IllegalArgumentException("Must provide one or more configs during initialization");
        }

        // Keeps the application context rather than the caller's, which may be a short-lived
        // Activity, because timer and network threads use it later.
        mContext = context.getApplicationContext();
        // Configs of other types are ignored; if two configs share a type, the later one's values
        // win. Flags only turn on here.
        for (AnalyticsConfig config : configs) {
            if (config instanceof AnalyticsConfig.FlurryAnalyticsConfig) {
                mFlurryEnabled = true;
                mFlurryId = ((AnalyticsConfig.FlurryAnalyticsConfig) config).flurryId;
            } else if (config instanceof AnalyticsConfig.ZTrackAnalyticsConfig) {
                mZTrackEnabled = true;
                mZTrackGameId = ((AnalyticsConfig.ZTrackAnalyticsConfig) config).zTrackGameId;
                mZTrackClientId = ((AnalyticsConfig.ZTrackAnalyticsConfig) config).zTrackClientId;
                mZTrackServerUrl = ((AnalyticsConfig.ZTrackAnalyticsConfig) config).zTrackServerUrl;
            }
        }

        // Passed to every AnalyticsRemoteServiceCommand built by transmitToZTrackServer.
        mDetailer = detailer;
    }

    @Override
    public void registerAnalyticsReporter(AnalyticsReporter reporter) {
        // Duplicate registrations collapse, because the container is a set.
        synchronized (mAnalyticsReporters) {
            mAnalyticsReporters.add(reporter);
        }
    }

    @Override
    public void deregisterAnalyticsReporter(AnalyticsReporter reporter) {
        synchronized (mAnalyticsReporters) {
            mAnalyticsReporters.remove(reporter);
        }
    }

    /**
     * Starts or resumes a session on the 0-to-1 transition; further increments only raise the
     * count.
     */
    private void sessionIncrementCounter(Context context) {
        // Reporters see startup data before the session-start callback on the very first onStart.
        if ( !mStartedUp ) {
            mStartedUp = true;
            reportOnceAStartupData(context);
        }

        mSessionCounter++;
        if (DEBUG_ACTIVITY_LIFECYCLE) {
            if( mSessionCounter == 1 ) {
                Log.i(LIFECYCLE_LOG_TAG, "Analytics : new Session");
            } else {
                Log.i(LIFECYCLE_LOG_TAG, "Analytics : Session counter up to " + mSessionCounter);
            }
        }
        // On the first visible screen, a pending end timer means the last stop was under five
        // minutes ago. Cancelling it keeps the old session, and no start event is sent.
        if( mSessionCounter == 1) {
            if( mSessionEndTimer != null) {
                if (DEBUG_ACTIVITY_LIFECYCLE) {
                    Log.i(LIFECYCLE_LOG_TAG, "Analytics : cancel pending end");
                }
                mSessionEndTimer.cancel();
                mSessionEndTimer = null;
            } else {
                if (DEBUG_ACTIVITY_LIFECYCLE) {
                    Log.i(LIFECYCLE_LOG_TAG, "Analytics : report start");
                }

                // No pending end, so this is a new session: reporters are notified, a
                // session/started count of 1 is queued, and the wall-clock start is stamped.
                reportOnceASessionData(context);
                // Marks the beginning of the session
                getInstance().ztCount(ZT_SESSION,
                                      ZT_STARTED,
                                      null,
                                      null,
                                      null,
                                      "1",
                                      null);

                if( ENABLE_SESSION_STATS_UPLOAD ) {
                    // Read back by ztUploadSessionStats to compute the session length.
                    mZTrackSessionStartTime = System.currentTimeMillis();
                }
            }
        }
    }

    private void reportOnceASessionData(Context context) {
        synchronized (mAnalyticsReporters) {
            for (AnalyticsReporter reporter : mAnalyticsReporters) {
                reporter.reportOnceASessionData(context);
            }
        }
    }

    private void reportOnceASessionEndData(Context context) {
        synchronized (mAnalyticsReporters) {
            for (AnalyticsReporter reporter : mAnalyticsReporters) {
                reporter.reportOnceASessionEndData(context);
            }
        }
    }

    private void reportOnceAStartupData(Context context) {
        synchronized (mAnalyticsReporters) {
            for (AnalyticsReporter reporter : mAnalyticsReporters) {
                reporter.reportOnceAStartupData(context);
            }
        }
    }

    /**
     * Schedules the session end on the 1-to-0 transition instead of ending it at once.
     */
    private void sessionDecrementCounter(Context context) {
        mSessionCounter--;

        // The null check stops a second timer being stacked if the count reaches 0 again while one
        // is pending.
        if( (mSessionCounter == 0) && ( mSessionEndTimer == null ) ){
            if (DEBUG_ACTIVITY_LIFECYCLE) {
                Log.i(LIFECYCLE_LOG_TAG, "Analytics : schedule pending end");
            }
            mSessionEndTimer = new Timer("Session End Timer");
            mSessionEndTimer.schedule(
                    new TimerTask() {

                        @Override
                        public void run() {
                            if (DEBUG_ACTIVITY_LIFECYCLE) {
                                Log.i(LIFECYCLE_LOG_TAG, "Analytics : report end");
                            }
                            // Runs on the Timer's own thread 300000 ms later, unless
                            // sessionIncrementCounter cancels it first.
                            reportOnceASessionEndData(mContext);

                            getInstance().ztCount(ZT_SESSION,
                                    ZT_ENDED,
                                    null,
                                    null,
                                    null,
                                    "1",
                                    null);

                            // The stats are uploaded before they are cleared, so the session's
                            // counters and timings are queued as events before the maps are
                            // emptied.
                            if( ENABLE_SESSION_STATS_UPLOAD ) {
                                ztUploadSessionStats();
                                ztClearSessionStats();
                            }


                            // Sends everything queued, including the just-added end and stats
                            // events, whatever the queue size.
                            flushZTrackEvents();
                            mSessionEndTimer = null;
                        }
                    },
                    SESSION_END_TIMEOUT);
        }

        // Unmatched onStop calls would drive the count below zero; clamping to 0 means the next
        // onStart is still treated as a first screen. Reaching -1 skips scheduling, because the
        // test above needs exactly 0.
        if (mSessionCounter < 0) {
            if (DEBUG_ACTIVITY_LIFECYCLE) {
                Log.i(LIFECYCLE_LOG_TAG, "Analytics : Session counter is negative " + mSessionCounter);
            }
            mSessionCounter = 0;
        } else {
            if (DEBUG_ACTIVITY_LIFECYCLE) {
                Log.i(LIFECYCLE_LOG_TAG, "Analytics : Session counter down to " + mSessionCounter);
            }
        }
    }

    @Override
    public void onStart(Context context) {
        // Session bookkeeping runs whether or not Flurry is enabled; only the Flurry call is
        // gated.
        getInstance().sessionIncrementCounter(context);
        if (mFlurryEnabled) {
            FlurryAgent.onStartSession(context, mFlurryId);
        }

    }

    @Override
    public void onStop(Context context) {
        // Decrements first, so a stop that ends the last screen schedules the session-end timer
        // before Flurry is told.
        getInstance().sessionDecrementCounter(context);
        if (mFlurryEnabled) {
            FlurryAgent.onEndSession(context);
        }
    }

    @Override
    public void logEvent(String eventName) {
        if (mFlurryEnabled) {
            FlurryAgent.onEvent(eventName);
        }
    }

    @Override
    public void logEvent(String eventName, Map<String, String> params) {
        if (mFlurryEnabled) {
            FlurryAgent.onEvent(eventName, params);
        }
    }

    /**
     * Reads params as alternating key, value; an odd trailing key is dropped, and a repeated key
     * keeps its last value. For example, ("a","1","b","2","c") sends {a=1, b=2}.
     */
    @Override
    public void logEvent(String eventName, String... params) {
        if (mFlurryEnabled) {
            Map<String, String> paramMap = new HashMap<String, String>();
            int counter = 0;
            String eventKey = null;
            for (String param : params) {
                if (counter == 0) {
                    eventKey = param;
                    counter = 1;
                } else if (counter == 1) {
                    paramMap.put(eventKey, param);
                    counter = 0;
                }
            }
            FlurryAgent.onEvent(eventName, paramMap);
        }
    }

    /**
     * Queues the event under the lock, then flushes after releasing it, because flushZTrackEvents
     * acquires the same non-reentrant semaphore and would block forever if called inside.
     */
    private void addZTrackEventToQueue(Map<String, String> event) {
        boolean doFlush = false;
        try {
            mLock.acquire();
            mZtEvents.add(event);
            if(DEBUG_ZTRACK) {
                Log.i(ZTRACK_TAG, event.toString());
            }

            // Events still queue while ZTrack is off; only the size-triggered flush needs it
            // enabled.
            if (mZTrackEnabled && mZtEvents.size() > mMaxZTrackQueueSize) {
                doFlush = true;
            }
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "Interrupted Exception: " + e);
        } finally {
            mLock.release();
        }
        if (doFlush) {
            flushZTrackEvents();
        }
    }

    /**
     * Drops queued events without sending them; used when ZTrack is turned off.
     */
    private void purgeZTrackEvents() {
        try {
            mLock.acquire();
            mZtEvents.clear();
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "Interrupted Exception: " + e);
        } finally {
            mLock.release();
        }
    }

    /**
     * Copies and clears the queue inside the lock and does network work outside it, so producers
     * wait only for the copy.
     */
    private void flushZTrackEvents() {
        List<Map<String, String>> events = null;

        try {
            mLock.acquire();
            if (mZtEvents.size() > 0) {
                events = new ArrayList<Map<String, String>>(mZtEvents.size());
                events.addAll(mZtEvents);
                mZtEvents.clear();
            }
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "Interrupted Exception: " + e);
        } finally {
            mLock.release();
        }
        // An empty queue sends nothing; otherwise every event goes in one request under the
        // "stats_batch" key.
        if (events != null && events.size() > 0) {
            Map<String, List<Map<String, String>>> postData = new HashMap<String, List<Map<String, String>>>();
            postData.put("stats_batch", events);
            transmitToZTrackServer(postData);
        }
    }

    /**
     * Each batch gets its own new thread; callers are not told whether delivery succeeded.
     */
    private void transmitToZTrackServer(Map<String, List<Map<String, String>>> eventData) {
        AnalyticsRemoteServiceCommand command = new AnalyticsRemoteServiceCommand(
                mContext,
                mZTrackServerUrl,
                eventData,
                mDetailer);
        Thread thread = new Thread(command);
        thread.start();
    }

    /**
     * Ids are stored as decimal strings and overwrite any same-named keys the caller put in the
     * event.
     */
    private void addZTrackSharedParameters(Map<String, String> event) {
        event.put("client_id", "" + mZTrackClientId);
        event.put("game_id", "" + mZTrackGameId);
    }

    @Override
    public void ztCount(String counterName,
                        String kingdomName,
                        String phylumName,
                        String className,
                        String familyName,
                        String sampleValue,
                        String milestoneValue) {
        // Delegates with includeTs false, so these events carry no "ts" field.
        ztCount(counterName, kingdomName, phylumName, className, familyName, sampleValue, milestoneValue, false);
    }

    @Override
    public void ztSampledCount(String counterName,
                               String kingdomName,
                               String phylumName,
                               String className,
                               String familyName,
                               String sampleValue,
                               String milestoneValue,
                               int sampleRate) {
        // Builds the same fields as ztCount plus "rate", without checking mZTrackEnabled; the
        // queue helper still applies its own enabled check before flushing.
        HashMap<String, String> event = new HashMap<String, String>();
        event.put("type", "count");
        event.put("counter", counterName);
        event.put("kingdom", kingdomName);
        if (phylumName != null)
            event.put("phylum", phylumName);
        if (className != null)
            event.put("class", className);
        if (familyName != null)
            event.put("family", familyName);
        if (sampleValue != null)
            event.put("value", sampleValue);
        if (milestoneValue != null)
            event.put("milestone", milestoneValue);

        event.put("rate", Integer.toString(sampleRate));
        addZTrackSharedParameters(event);
        addZTrackEventToQueue(event);
    }

    @Override
    public void ztCount(String counterName,
                        String kingdomName,
                        String phylumName,
                        String className,
                        String familyName,
                        String sampleValue,
                        String milestoneValue,
                        boolean includeTs) {
        // When ZTrack is disabled nothing is built or queued. Optional fields left null are
        // omitted rather than sent empty, while counter and kingdom are always put.
        if (mZTrackEnabled) {
            HashMap<String, String> event = new HashMap<String, String>();
            event.put("type", "count");
            event.put("counter", counterName);
            event.put("kingdom", kingdomName);
            if (phylumName != null)
                event.put("phylum", phylumName);
            if (className != null)
                event.put("class", className);
            if (familyName != null)
                event.put("family", familyName);
            if (sampleValue != null)
                event.put("value", sampleValue);
            if (milestoneValue != null)
                event.put("milestone", milestoneValue);

            if (includeTs) {
                // Timestamp is whole seconds since the epoch, using integer division of the
                // millisecond clock by 1000.
                event.put("ts", String.valueOf(System.currentTimeMillis() / 1000));
            }

            addZTrackSharedParameters(event);
            addZTrackEventToQueue(event);
        }
    }

    @Override
    public void ztSocialWithUid(String uid, String verb, String targetUid, boolean includeTs) {
        // The caller's ids go into "uid" and "target"; a null verb or target is left out.
        if (mZTrackEnabled) {
            HashMap<String, String> event = new HashMap<String, String>();
            event.put("type", "social");
            event.put("uid", uid);
            if (verb != null)
                event.put("verb", verb);
            if (targetUid != null)
                event.put("target", targetUid);
            if (includeTs) {
                event.put("ts", String.valueOf(System.currentTimeMillis() / 1000));
            }
            addZTrackSharedParameters(event);
            addZTrackEventToQueue(event);
        }
    }

    @Override
    public void ztMessageFromUid(String fromUid, String toUid, String channel, String category, String subCategory, boolean includeTs) {
        // Every field of a message event is optional, so a call with all nulls still queues just
        // type, ids and any ts.
        if (mZTrackEnabled) {
            HashMap<String, String> event = new HashMap<String, String>();
            event.put("type", "message");
            if (fromUid != null) {
                event.put("fromuid", fromUid);
            }
            if (toUid != null) {
                event.put("touid", toUid);
            }
            if (channel != null) {
                event.put("channel", channel);
            }
            if (category != null) {
                event.put("category", category);
            }
            if (subCategory != null) {
                event.put("subcategory", subCategory);
            }
            if (includeTs) {
                event.put("ts", String.valueOf(System.currentTimeMillis() / 1000));
            }
            addZTrackSharedParameters(event);
            addZTrackEventToQueue(event);
        }
    }

    @Override
    public void ztAssociateWithUid(String uid, String key, String kingdomValue, String phylumValue, String classValue, String value, boolean includeTs) {
        // uid and key are always put, even when null; the other fields are put only when present.
        if (mZTrackEnabled) {
            HashMap<String, String> event = new HashMap<String, String>();
            event.put("type", "associate");
            event.put("user_id", uid);
            event.put("key", key);
            if (kingdomValue != null)
                event.put("kingdom", kingdomValue);
            if (phylumValue != null)
                event.put("phylum", phylumValue);
            if (classValue != null)
                event.put("class", classValue);
            if (value != null) {
                event.put("value", value);
            }
            if (includeTs) {
                event.put("ts", String.valueOf(System.currentTimeMillis() / 1000));
            }
            addZTrackSharedParameters(event);
            addZTrackEventToQueue(event);
        }
    }

    @Override
    public void ztAssociateWithUid(String deviceId, String uid, String key) {
        // Fills the generic form from the device: app version as kingdom, OS version as phylum,
        // model as class, and deviceId as value, with no timestamp.
        if (mZTrackEnabled) {
            ztAssociateWithUid(uid,
                    key,
                    Toybox.getConfigManager().getSoftwareVersion(),
                    CurrentDevice.getOSVersion(),
                    CurrentDevice.getModelAndVersion(),
                    deviceId,
                    false);
        }
    }

    @Override
    public void ztInstallWithUid(String user_id, boolean includeTs) {
        // Install and visit events carry only type, user_id, the shared ids and an optional
        // timestamp.
        if (mZTrackEnabled) {
            Map<String, String> event = new HashMap<String, String>();
            event.put("type", "install");
            event.put("user_id", user_id);
            if (includeTs) {
                event.put("ts", String.valueOf(System.currentTimeMillis() / 1000));
            }
            addZTrackSharedParameters(event);
            addZTrackEventToQueue(event);
        }
    }

    @Override
    public void ztVisitWithUid(String user_id, boolean includeTs) {
        if (mZTrackEnabled) {
            Map<String, String> event = new HashMap<String, String>();
            event.put("type", "visit");
            event.put("user_id", user_id);
            if (includeTs) {
                event.put("ts", String.valueOf(System.currentTimeMillis() / 1000));
            }
            addZTrackSharedParameters(event);
            addZTrackEventToQueue(event);
        }
    }

    @Override
    public void onFeatureChanged(String feature) {
        // ANDs each flag with its feature state, so this can only turn a back end off; once off,
        // only another init turns it back on.
        mZTrackEnabled = mZTrackEnabled && DefaultFeatureManager.getInstance().isActive("ztrack");
        mFlurryEnabled = mFlurryEnabled && DefaultFeatureManager.getInstance().isActive("flurry");
        // Queued ZTrack events are discarded rather than sent once ZTrack is disabled.
        if (!mZTrackEnabled) {
            purgeZTrackEvents();
        }
    }

    @Override
    public void ztSessionStatCounterIncrementMemoryWarning() {
        ztSessionStatCounterIncrement(ZT_MEMORY_WARNINGS);
    }

    @Override
    public synchronized void ztSessionStatCounterIncrement(String counterName) {
        // A null name is ignored; otherwise the count starts at 1 and then rises by one per call.
        if(counterName != null) {
            Integer counter = mSessionCounterMap.get(counterName);
            if( counter == null ) {
                counter = 1;
            } else  {
                counter = counter + 1;
            }
            mSessionCounterMap.put(counterName, counter);
        }
    }

    @Override
    public synchronized void ztSessionStatTimingAdd(String timingName, Long interval) {
        // Zero or negative intervals are ignored. Positive ones sum per name, so 2500 then 1700
        // stores 4200.
        if( timingName != null && interval > 0 ) {
            Long timing = mSessionTimingMap.get(timingName);
            if( timing == null ) {
                timing = interval;
            } else  {
                timing = timing + interval;
            }
            mSessionTimingMap.put(timingName, timing);
        }
    }

    private void ztUploadSessionStats() {
        //Session Length
        if(mZTrackSessionStartTime != -1) {
            // Measured when the end timer fires, so it includes the 300000 ms wait after the last
            // stop. For example, a start of 1,000,000 and an end of 1,365,400 gives 365 seconds.
            long totalSessionTime = System.currentTimeMillis() - mZTrackSessionStartTime;
            totalSessionTime = totalSessionTime / 1000; // convert to seconds
            if(totalSessionTime >=0 ) {
                getInstance().ztCount(  ZT_SESSION_STATS,
                                        ZT_SESSION_LENGTH,
                                        ZT_TOTAL_TIME,
                                        null,
                                        null,
                                        String.valueOf(totalSessionTime),
                                        null);
            }
            // Reset so a later upload without a new start does not report a length again.
            mZTrackSessionStartTime = -1;
        }

        //Session Counters
        Set<String> counters = mSessionCounterMap.keySet();
        // Each counter becomes a session_stats count whose kingdom is the counter's name and whose
        // value is its total.
        Iterator<String> iterator = counters.iterator();
        while(iterator.hasNext()){
            String counter = iterator.next();
            getInstance().ztCount(  ZT_SESSION_STATS,
                    counter,
                    null,
                    null,
                    null,
                    String.valueOf(mSessionCounterMap.get(counter)),
                    null);
        }

        //Session Timings
        iterator = mSessionTimingMap.keySet().iterator();
        while(iterator.hasNext()){
            String timer = iterator.next();
            // Timings are divided by 1000 with integer division, so a stored 4200 is sent as 4.
            getInstance().ztCount(  ZT_SESSION_STATS,
                    timer,
                    ZT_TOTAL_TIME,
                    null,
                    null,
                    String.valueOf(mSessionTimingMap.get(timer) / 1000),
                    null);
        }
    }

    /**
     * Not synchronized like the increment methods; it runs on the timer thread right after the
     * upload.
     */
    private void ztClearSessionStats() {
        mSessionCounterMap.clear();
        mSessionTimingMap.clear();
    }

    private int getRandomFromRange(int minimum, int maximum) {
        Random rand = new Random();
        // nextInt(maximum - minimum) + minimum gives a value from minimum up to maximum - 1.
        return rand.nextInt(maximum - minimum) + minimum;
    }

    private int randomNegative() {
        // The span is -1 - Integer.MIN_VALUE = Integer.MAX_VALUE, which does not overflow, so
        // results run from Integer.MIN_VALUE to -2 and are never 0.
        return getRandomFromRange(Integer.MIN_VALUE, -1);
    }

    @Override
    public int sessionRandomNegative() {
        // Drawn once on the first call and returned unchanged afterward; nothing in this class
        // resets it at session end.
        if(mRandomNegative == 0) {
            mRandomNegative = randomNegative();
        }
        return mRandomNegative;
    }

    @Override
    public void visitAnalyticsLink(String url) {
        // Needs init to have set mContext; the request runs on its own new thread and nothing is
        // returned to the caller.
        VisitLinkRemoteServiceCommand command = new VisitLinkRemoteServiceCommand(mContext, url);
        Thread thread = new Thread(command);
        thread.start();
    }

}

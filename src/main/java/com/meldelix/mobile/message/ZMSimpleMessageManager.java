package com.meldelix.mobile.message;

import android.util.Log;

import com.meldelix.mobile.config.BaseConfig;
import com.meldelix.mobile.config.BaseUserSettings;
import com.meldelix.toybox.VersionUtil;

import java.util.Comparator;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class maintains the list of simple messages to be displayed in-game.
 */
public class ZMSimpleMessageManager implements Comparator<ZMSimpleMessage> {

    private static final String TAG = ZMSimpleMessageManager.class.getSimpleName();

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before widening.
     */
    private static final long DAY_MILLIS = (24 * 60 * 60 * 1000); // by hours * mins * seconds * millis

    protected TreeSet<ZMSimpleMessage> _messages;

    public ZMSimpleMessageManager() {}

    /**
     * Read in the messages from the provided data.
     * Can handle being called a second time w/o lots of issues - only clears-out
     * the previous data and re-builds.
     */
    public void initializeMessages(JSONObject data, BaseUserSettings userSettings, String clientVersion,
            int userReputationLevel, int userLevel) {
        // Dropping the old set first means a null data object or empty "messages" leaves the
        // manager with no messages.
        clearAllMessages();
        if (data != null) {
            JSONArray messagesJSON = data.optJSONArray("messages");
            buildMessagesFromJSON(messagesJSON, userSettings, clientVersion, userReputationLevel, userLevel);
        }
        if (BaseConfig.DEBUG_LOGGING) {
            Log.d(TAG, String.format("message manager initialized (%d messages)", getMessageCount()));
        }
    }

    /**
     * Clears all the data.
     */
    public void clearAllMessages() {
        if (_messages != null) {
            _messages.clear();
        }
        _messages = null;
    }

    /**
     * Get the count of messages from last init.
     * @return the number of messages
     */
    public int getMessageCount() {
        return (_messages == null || _messages.size() == 0) ? 0 : _messages.size();
    }

    /**
     * Check to see if the next message is blocking - to disable any game actions.
     * @return true if next is blocking
     */
    public boolean hasBlockingMessage() {
        // Only the single highest-priority message is checked, so a blocking message under a
        // higher non-blocking one is not reported.
        return (getNextMessage(true) != null);
    }

    /**
     * Grab the next message of the desired blocking state.
     * @param grabBlocking allow grabbing a blocking message
     * @return next message or null if none
     */
    public ZMSimpleMessage getNextMessage(boolean grabBlocking) {
        if (_messages == null || _messages.size() == 0)
            return null;

        // The comparator sorts ascending by priority, so last() is the highest priority.
        ZMSimpleMessage top = _messages.last();
        if (grabBlocking != top._blocking) {
            // top is the HIGHEST priority message, so if it isn't of the requested
            // blocking type, then there is no message that meets that requirement
            return null;
        }
        return top;
    }

    /**
     * Remove the provided message.
     * @param message the message to be removed
     */
    public void removeMessage(ZMSimpleMessage message) {
        // Throws if no messages were ever loaded, since the set is null then.
        _messages.remove(message);
    }

    /**
     * Add the provided message.
     * @param message the message to add
     */
    public void addMessage(ZMSimpleMessage message) {
        if  (_messages == null) {
            // The manager itself is the comparator, so ordering is by _priority, with ties broken
            // by id and then identity.
            _messages = new TreeSet<ZMSimpleMessage>(this);
        }
        _messages.add(message);
    }

    /**
     * Mark the provided message displayed.
     * @param message the message that was displayed
     */
    public void markMessageDisplayed(ZMSimpleMessage message, BaseUserSettings userSettings) {
        // mark with timestamp
        String timestampUserSettingsKey = message._id+"_TIMESTAMP_0";
        userSettings.setLong(timestampUserSettingsKey, System.currentTimeMillis());
        // mark count
        String frequencyUserSettingsKey = message._id+"_DISPLAY_COUNT_0";
        // A missing counter reads as -1, so the first display stores 0, the second 1, and so on.
        int frequency = userSettings.getInt(frequencyUserSettingsKey, -1);
        userSettings.setInt(frequencyUserSettingsKey, frequency+1);
    }

    // ----------------------------------------------------------------------
    // internals
    // ----------------------------------------------------------------------

    protected void buildMessagesFromJSON(JSONArray json, BaseUserSettings userSettings, String clientVersion,
            int userReputationLevel, int userLevel) {
        // Leaves _messages null when the JSON array is missing or empty.
        _messages = buildList(json, userSettings, clientVersion, userReputationLevel, userLevel);
    }

    protected TreeSet<ZMSimpleMessage> buildList(JSONArray json, BaseUserSettings userSettings, String clientVersion,
            int userReputationLevel, int userLevel) {
        TreeSet<ZMSimpleMessage> messages = null;
        if (json != null && json.length() != 0) {
            messages = new TreeSet<ZMSimpleMessage>(this);
            int len = json.length();
            for (int v = 0; v < len; ++v) {
                try {
                    ZMSimpleMessage msg = new ZMSimpleMessage();
                    // A message that fails to parse is logged and skipped; the others are still
                    // loaded.
                    msg.initialize(json.getJSONObject(v));
                    if (filterSatisfied(msg, userSettings, clientVersion, userReputationLevel, userLevel)) {
                        messages.add(msg);
                    }
                } catch (JSONException ex) {
                    Log.e(TAG, "could not parse message", ex);
                }
            }
        }
        return messages;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compare(ZMSimpleMessage lhs, ZMSimpleMessage rhs) {
        // Plain subtraction; priorities far apart in sign and size could overflow int and invert
        // the order.
        int result = lhs._priority - rhs._priority;
        if (result == 0 && lhs != rhs) {
            // Equal priorities are kept apart by id, then by identity, so neither is dropped.
            result = String.valueOf(lhs._id).compareTo(String.valueOf(rhs._id));
            if (result == 0) {
                int l = System.identityHashCode(lhs);
                int r = System.identityHashCode(rhs);
                result = (l < r) ? -1 : ((l == r) ? 0 : 1);
            }
        }
        return result;
    }

    protected boolean filterSatisfied(ZMSimpleMessage msg, BaseUserSettings userSettings, String clientVersion,
            int userReputationLevel, int userLevel) {
        return frequencySatisfied(msg, userSettings)
                && thresholdSatisfied(msg, userSettings)
                && dateSatisfied(msg, userSettings)
                && appVersionSatisfied(msg, clientVersion)
                && levelSatisfied(msg, userLevel)
                && reputationSatisfied(msg, userReputationLevel);
    }

    protected boolean frequencySatisfied(ZMSimpleMessage msg, BaseUserSettings userSettings) {
        if (msg.isDaily()) {
            return true;
        }
        int frequency = msg.getFrequencyAsInt();
        String frequencyUserSettingsKey = msg._id+"_DISPLAY_COUNT_0";
        // Counter 0 means displayed once; with frequency 2 the message passes at counter 0 and 1
        // and stops at 2, i.e. after three displays. A frequency of 0 still allows the first
        // display, because -1 marks never shown.
        int counter = userSettings.getInt(frequencyUserSettingsKey, -1);
        // return TRUE if the counter doesn't exist yet (never displayed), or
        // if it's under the frequency maximum; FALSE otherwise
        return (counter < 0 || counter < frequency);
    }

    protected boolean thresholdSatisfied(ZMSimpleMessage msg, BaseUserSettings userSettings) {
        String timestampUserSettingsKey = msg._id+"_TIMESTAMP_0";
        long timestamp = userSettings.getLong(timestampUserSettingsKey, -1);
        // At most one display per rolling 24 hours, including daily messages, since the frequency
        // check lets those through unconditionally.
        return (timestamp < 0 || timestamp < System.currentTimeMillis() - DAY_MILLIS);
    }

    protected boolean dateSatisfied(ZMSimpleMessage msg, BaseUserSettings userSettings) {
        // use the config starts/ends date filters
        long ts_now = System.currentTimeMillis();
        // Zero or negative bounds mean no limit; both ends are inclusive and compared in epoch
        // millis.
        boolean earliest = (msg._startDate <= 0 || msg._startDate <= ts_now);
        boolean latest = (msg._endDate <= 0 || msg._endDate >= ts_now);
        return earliest && latest;
    }

    protected boolean appVersionSatisfied(ZMSimpleMessage msg, String clientVersion) {
        return VersionUtil.compareVersion(msg._clientMinVer, clientVersion) <= 0 &&
                VersionUtil.compareVersion(msg._clientMaxVer, clientVersion) >= 0;
    }

    protected boolean levelSatisfied(ZMSimpleMessage msg, int userLevel) {
        // Minimum defaults to 0 and so imposes nothing for non-negative levels; a max of 0 or less
        // means no upper bound.
        return userLevel >= msg._minLevel && (msg._maxLevel <= 0 || userLevel <= msg._maxLevel);
    }

    protected boolean reputationSatisfied(ZMSimpleMessage msg, int userReputationLevel) {
        return userReputationLevel >= msg._minReputation && (msg._maxReputation <= 0 || userReputationLevel <= msg._maxReputation);
    }


}

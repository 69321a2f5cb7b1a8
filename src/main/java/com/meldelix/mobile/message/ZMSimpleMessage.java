/*
 * Holds one in-game message's display rules and content, filled from a JSON object by initialize.
 * Required keys are read with throwing getters and the rest with opt getters, which fall back to
 * zero, false or an empty string. Button actions and labels come from JSON arrays, and an optional
 * infoDict supplies four days of bonus types and amounts. The other methods answer questions about
 * the parsed fields: daily repeat, numeric repeat count, bonus-award type, and which button action
 * opens a given view.
 */
package com.meldelix.mobile.message;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a single message that will be displayed
 * (as a dialog or toast) somewhere in-game.
 */
public class ZMSimpleMessage {

    // message type
    public final static byte TYPE_GOOD_NEWS = 0x00;
    public final static byte TYPE_BAD_NEWS = 0x01;
    public final static byte TYPE_FACT = 0x02;
    public final static byte TYPE_SALE = 0x03;
    /**
     * isBonusAwarded compares _type against this value, after widening the byte to int.
     */
    public final static byte TYPE_BONUS_AWARED = 0x04;

    // action names
    public final static String ACTION_SGS = "sgs";
    public final static String ACTION_ADD_FRIENDS = "add_friends";
    public final static String ACTION_MARKET = "store";
    public final static String ACTION_HABITAT = "habitat";
    public final static String ACTION_SETTINGS = "settings";
    public final static String ACTION_GIFT_FRIENDS = "gift_friend";

    // configuration values
    public String _id;
    /**
     * The manager keeps the message only when VersionUtil.compareVersion places the client version
     * between these two bounds, both inclusive.
     */
    public String _clientMinVer;
    public String _clientMaxVer;
    public boolean _blocking;
    /**
     * Raw "repeat" text: either "daily", which isDaily tests for, or a display count that
     * getFrequencyAsInt parses.
     */
    public String _frequency;
    /**
     * The manager requires the user's value to be at least the minimum, and applies the maximum
     * only when it is above zero.
     */
    public int _minReputation;
    public int _maxReputation;
    public int _minLevel;
    public int _maxLevel;
    /**
     * The manager sorts by this value, and getNextMessage takes the highest.
     */
    public int _priority;
    public int _goalPriority;

    // message config data
    public String _title;
    public String _icon;
    public String _body;
    public String _background;
    public int _type;
    /**
     * Epoch milliseconds, checked against System.currentTimeMillis by the manager; a value of zero
     * or less turns that bound off.
     */
    public long _startDate;
    public long _endDate;
    public int _hudType;
    public boolean _onceDaily;
    public String[] _buttonActions;
    public String[] _buttonLabels;
    public boolean _firstButtonOk;
    public boolean _closeButton;
    /**
     * These three stay at zero or null unless initialize finds an infoDict.
     */
    public int _bonusConsecutiveDays;
    public String[] _bonusTypes;
    public int[] _bonusAmounts;
    /**
     * initialize never sets this; only setHasNPC changes it.
     */
    public boolean _hasNPC = false; 

    /**
     * Initialize the message object from the provided JSON
     * @param messageJSON
     * @throws JSONException
     */
    public void initialize(JSONObject messageJSON) throws JSONException {
        // required params - exceptions thrown if missing for parsing
        _id = messageJSON.getString("id");
        _clientMinVer = messageJSON.getString("clientmin");
        _clientMaxVer = messageJSON.getString("clientmax");
        _priority = messageJSON.getInt("priority");
        _frequency = messageJSON.getString("repeat");
        // optional params
        _blocking = messageJSON.optBoolean("blocking"); // false if not included
        // reputation defaults to zero which means 'no limit' if not included
        _minReputation = messageJSON.optInt("repmin");
        _maxReputation = messageJSON.optInt("repmax");
        // level defaults to zero which means 'no limit' if not included
        _minLevel = messageJSON.optInt("levelmin");
        _maxLevel = messageJSON.optInt("levelmax");
        // Title is read with getString, so a message without one fails to parse.
        _title = messageJSON.getString("title");
        _type = messageJSON.optInt("type");

        _startDate = messageJSON.optLong("start");
        _endDate = messageJSON.optLong("end");
        _hudType = messageJSON.optInt("hudType");
        _goalPriority = messageJSON.optInt("goalPriority");

        _onceDaily = messageJSON.optBoolean("isOnceDaily");

        _firstButtonOk = messageJSON.optBoolean("isFirstButtonOkay");

        _closeButton = messageJSON.optBoolean("displayCloseButton"); // false if not included
        _icon = messageJSON.optString("icon");
        _background = messageJSON.optString("backgroundImage");

        _body = messageJSON.optString("body");
        if (_body != null) {
            // The regex matches a backslash followed by n as two literal characters, so a body
            // holding those two characters gets a real line break there instead.
            _body = _body.replaceAll("\\\\n", "\n"); // newline handling
        }

        // action & buttons (may not be present, essentially optional)
        _buttonActions = extractArrayStrings(messageJSON, "action");
        _buttonLabels = extractArrayStrings(messageJSON, "button");

        JSONObject infoDict = messageJSON.optJSONObject("infoDict");
        if (infoDict != null) {
            // Once infoDict exists, consecutiveDaysPlayed is required, and getInt throws without
            // it.
            _bonusConsecutiveDays = infoDict.getInt("consecutiveDaysPlayed");

            // A day object that is missing gives a null type, but a day present without "type"
            // throws and aborts initialize.
            _bonusTypes = new String[4];
            _bonusTypes[0] = extractBonusField(infoDict, "day1", "type");
            _bonusTypes[1] = extractBonusField(infoDict, "day2", "type");
            _bonusTypes[2] = extractBonusField(infoDict, "day3", "type");
            _bonusTypes[3] = extractBonusField(infoDict, "day4", "type");

            _bonusAmounts = new int[4];
            // An amount that is missing or not numeric becomes 0, because Integer.parseInt throws
            // NumberFormatException on null or bad text; "50" gives 50.
            _bonusAmounts[0] = extractBonusFieldInt(infoDict, "day1", "amount");
            _bonusAmounts[1] = extractBonusFieldInt(infoDict, "day2", "amount");
            _bonusAmounts[2] = extractBonusFieldInt(infoDict, "day3", "amount");
            _bonusAmounts[3] = extractBonusFieldInt(infoDict, "day4", "amount");
        }
    }

    /**
     * Attempt to find an action that contains "&view=" and return its position.
     * @param view the value after "view="
     * @return index of the action
     */
    public int findButtonShowViewActionIndex(String view) {
        if (view == null || _buttonActions == null || _buttonActions.length == 0)
            return -1;
        String viewCmp = "&view=" + view;
        int index = -1;
        // Scans from the last index down, so the highest matching index wins, and matching is by
        // substring. With ["a&view=shop", "b&view=shop"] and view "shop", the result is 1.
        for (int i = _buttonActions.length-1; i >= 0; --i) {
            if (_buttonActions[i] != null && _buttonActions[i].contains(viewCmp)) {
                index = i;
                break;
            }
        }
        return index;
    }

    public boolean isDaily() { return "daily".equals(_frequency); }

    public int getFrequencyAsInt() {
        int int_frequency = 0;
        try {
            // "3" gives 3, while "daily" or null give 0. The manager keeps a message while its
            // display count stays below this value.
            int_frequency = Integer.parseInt(_frequency);
        } catch (NumberFormatException ex) {}
        return int_frequency;
    }

    /**
     * @return true if the message is a notification of awarded bonus
     */
    public boolean isBonusAwarded() {
        return (_type == TYPE_BONUS_AWARED);
    }

    public static boolean isInternalAction(String action) {
        if (action == null) return false;
        // The prefix test ignores case, so "InternalStore" counts as internal.
        action = action.toLowerCase();
        return (action.startsWith("internal"));
    }
    
    /**
     * @return true if message has NPC in it
     */
    public boolean hasNPC() {
        return _hasNPC;
    }

    /**
     * @param NPC
     */
    public void setHasNPC(boolean NPC) {
        _hasNPC = NPC;
    }
    
    // ----------------------------------------------------------------------
    // private helpers
    // ----------------------------------------------------------------------

    private int extractBonusFieldInt(JSONObject infoDict, String dayKey, String valueKey) throws JSONException {
        String number = extractBonusField(infoDict, dayKey, valueKey);
        int int_number = 0;
        try {
            int_number = Integer.parseInt(number);
        } catch (NumberFormatException ex) {}
        return int_number;
    }

    private String extractBonusField(JSONObject infoDict, String dayKey, String valueKey) throws JSONException {
        JSONObject day = infoDict.optJSONObject(dayKey);
        if (day == null) return null;
        return day.getString(valueKey);
    }

    private String[] extractArrayStrings(JSONObject messageJSON, String key) {
        JSONArray strings = null;
        try {
            // A missing key or a value that is not an array is swallowed here, and the method then
            // returns null.
            strings = messageJSON.getJSONArray(key);
        } catch (JSONException ex) {}
        int length = strings == null ? 0 : strings.length();
        if (length == 0) return null;
        ArrayList<String> nonEmptyStrings = new ArrayList<String>(length);
        for (int i = 0; i < length; ++i) {
            String string = strings.optString(i);
            if (string != null && string.length() > 0) {
                nonEmptyStrings.add(string);
            }
        }
        // If every entry was empty, the result is a zero-length array rather than null.
        return nonEmptyStrings.toArray(new String[nonEmptyStrings.size()]);
    }

}

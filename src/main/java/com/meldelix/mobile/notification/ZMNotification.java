/*
 * One notification's fields, written as a line and read back. serialize puts the first field bare
 * and prefixes each later one with '|', including two reserved empty ones. deserialize splits on
 * '|' and maps index 0 to 11 back onto the fields, turning empty strings into null.
 */
package com.meldelix.mobile.notification;

import java.util.Calendar;

/**
 * A local notification as NotificationUtility persists it: one line of 14 '|'-separated fields
 * in localNotifs.txt. Subclasses append their own fields after these (from index 14 on).
 */
public class ZMNotification {

    /**
     * Field values must not contain '|'; it also has to be escaped when used as a split regex.
     */
    private static final String DELIMITER = "|";

    public String _type;
    public String _category;
    public String _title;
    public String _message;
    public String _messageKey;
    public String _entityType;
    /** class name of the activity started when the notification is tapped */
    public String _activity;
    /** when to fire, in seconds since the epoch */
    public long _fireWhenSeconds;
    public int _icon;
    public int _entityId;
    public int _groupCount;
    public int _groupPriority;

    public ZMNotification() {
    }

    /**
     * Appends the 14 fields, without a line end. A null string is written empty.
     */
    public void serialize(StringBuilder buf) {
        // 14 fields give 13 separators, e.g. type "a" with all else unset starts
        // "a|||||||0|0|0|0|0||".
        appendField(buf, _type, false);
        appendField(buf, _category, true);
        appendField(buf, _title, true);
        appendField(buf, _message, true);
        appendField(buf, _messageKey, true);
        appendField(buf, _entityType, true);
        appendField(buf, _activity, true);
        appendField(buf, String.valueOf(_fireWhenSeconds), true);
        appendField(buf, String.valueOf(_icon), true);
        appendField(buf, String.valueOf(_entityId), true);
        appendField(buf, String.valueOf(_groupCount), true);
        appendField(buf, String.valueOf(_groupPriority), true);
        // reserved
        appendField(buf, null, true);
        appendField(buf, null, true);
    }

    /**
     * Reads the fields serialize wrote (extra trailing fields are left to subclasses); an empty
     * string field reads back as null.
     * @return this notification
     */
    public ZMNotification deserialize(String str) {
        // Limit -1 keeps trailing empty fields. Without it, the empty reserved fields and any
        // empty last field would be dropped.
        String[] s = str.split("\\" + DELIMITER, -1);
        _type = readString(s[0]);
        _category = readString(s[1]);
        _title = readString(s[2]);
        _message = readString(s[3]);
        _messageKey = readString(s[4]);
        _entityType = readString(s[5]);
        _activity = readString(s[6]);
        // The numeric fields must hold digits; an empty or malformed one throws
        // NumberFormatException.
        _fireWhenSeconds = Long.parseLong(s[7]);
        _icon = Integer.parseInt(s[8]);
        _entityId = Integer.parseInt(s[9]);
        _groupCount = Integer.parseInt(s[10]);
        _groupPriority = Integer.parseInt(s[11]);
        return this;
    }

    /**
     * @return the local time of day of the fire time, in seconds since midnight
     */
    public long getFireSecondsFromMidnight() {
        // Uses the device's default time zone. A fire time of 09:30:15 local gives 9×3600 + 30×60
        // + 15 = 34215.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(_fireWhenSeconds * 1000L);
        return cal.get(Calendar.HOUR_OF_DAY) * 3600L + cal.get(Calendar.MINUTE) * 60L + cal.get(Calendar.SECOND);
    }

    private static void appendField(StringBuilder buf, String value, boolean delimit) {
        if (delimit)
            buf.append(DELIMITER);
        if (value != null)
            buf.append(value);
    }

    private static String readString(String field) {
        // Null is written as empty and empty reads back as null, so an empty string does not
        // survive the round trip.
        return (field.length() == 0) ? null : field;
    }
}

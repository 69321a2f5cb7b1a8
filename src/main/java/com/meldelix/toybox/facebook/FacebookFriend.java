/*
 * Models a friend as a numeric id and a display name, with equality and hashing based on the id
 * alone. Two comparators sort friends by full name or by surname, and a static helper shortens a
 * name to its first word plus an initial.
 */
package com.meldelix.toybox.facebook;

import java.util.Comparator;

public class FacebookFriend {
    private static final String LOG_TAG = FacebookFriend.class.getSimpleName();

    private long mId = 0;
    private String mName;

    /**
     * Case-insensitive comparison of whole names; a null friend or null name sorts as smaller when
     * it is the first argument and as larger when it is the second.
     */
    public static final Comparator<FacebookFriend> ALPHA_ORDER_COMPARATOR = new Comparator<FacebookFriend>() {
        @Override
        public int compare(FacebookFriend ff1, FacebookFriend ff2) {
            int result = 0;

            if (ff1 == null || ff1.mName == null) {
                result = -1;
            } else {
                if (ff2 == null || ff2.mName == null) {
                    result = 1;
                } else if (ff1.mName.compareToIgnoreCase(ff2.mName) < 0) {
                    result = -1;
                } else if (ff1.mName.compareToIgnoreCase(ff2.mName) > 0) {
                    result = 1;
                } else {
                    result = 0;
                }
            }
            return result;
        }
    };

    /**
     * Compares the text from the last space onward, so for "Ann Lee" and "Bob Kay", " Lee" is
     * compared with " Kay" and Bob sorts first. This comparator does no null checks, so both
     * friends and their names must be non-null.
     */
    public static final Comparator<FacebookFriend> ALPHA_SURNAME_ORDER_COMPARATOR = new Comparator<FacebookFriend>() {
        @Override
        public int compare(FacebookFriend ff1, FacebookFriend ff2) {
            int result = 0;

            // lastIndexOf gives -1 when there is no space, so the index is clamped to 0 and the
            // whole name is compared.
            String surname1 = ff1.mName.substring(Math.max(0, ff1.mName.lastIndexOf(" ")));
            String surname2 = ff2.mName.substring(Math.max(0, ff2.mName.lastIndexOf(" ")));

            if (surname1.compareToIgnoreCase(surname2) > 0) {
                result = 1;
            } else if (surname1.compareToIgnoreCase(surname2) < 0) {
                result = -1;
            } else {
                result = 0;
            }

            return result;
        }
    };

    /**
     * Keeps the text before the first space and adds the next character as an initial, so "Ann
     * Marie Lee" becomes "Ann M."; a name with no space comes back unchanged, and the argument
     * must be non-null.
     */
    public static String getShortDisplayName(String incomingName) {
        int spaceIdx = incomingName.indexOf(' ');
        if (spaceIdx != -1) {
            String name = incomingName.substring(0, spaceIdx);

            String initial = null;
            // The initial is taken only if at least one character follows the space; for "Ann "
            // spaceIdx is 3 and the length is 4, 3 <= 2 is false, and the result is just "Ann".
            if (spaceIdx <= incomingName.length() - 2) {
                initial = incomingName.substring(spaceIdx + 1, spaceIdx + 2);
            }

            if (initial == null) {
                incomingName = name;
            } else {
                incomingName = String.format("%s %s.", name, initial);
            }
        }

        return incomingName;
    }

    public FacebookFriend(long id, String name) {
        mId = id;
        mName = name;
    }

    public long getFacebookId() {
        return mId;
    }

    public String getDisplayName() {
        return mName;
    }

    public String getShortDisplayName() {
        return getShortDisplayName(mName);
    }

    @Override
    public String toString() {
        return String.format("<FacebookFriend id:%d name:%s>", mId, mName);
    }

    /**
     * Only the id is compared, so two friends with the same id and different names are equal,
     * which matches hashCode and lets hash-based collections deduplicate by id.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o != null && o instanceof FacebookFriend) {
            FacebookFriend other = (FacebookFriend) o;
            result = (mId == other.mId);
        }
        return result;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(mId).hashCode();
    }

}

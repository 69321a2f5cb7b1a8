/*
 * Holds the logged-in user's profile fields and two friend lists, all friends and app friends. A
 * null list means not loaded; a non-null list, even an empty one, means loaded. setInfo fills the
 * profile and marks it loaded, and clearInfo returns the profile and both lists to the unloaded
 * state. The list methods are synchronized on the instance, and lookups scan a list linearly by
 * id.
 */
package com.meldelix.toybox.facebook;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class FacebookUser {

    private long mId;
    private String mFirstName;
    private String mLastName;
    private String mEmail;
    private String mGender;
    private String mBirthday;
    private List<FacebookFriend> mFacebookFriends;
    private List<FacebookFriend> mAppFriends;
    private boolean mInfoLoaded = false;
    private Bitmap mCurrentUserBitmap;

    /**
     * With unset fields String.format prints "null null".
     */
    public String getDisplayName() {
        return String.format("%s %s", mFirstName, mLastName);
    }

    /**
     * For first name "Ann" and last name "Lee" this gives "Ann L."; a null or empty last name
     * falls back to the full display name.
     */
    public String getShortDisplayName() {
        String name;

        if (mLastName != null && mLastName.length() > 0) {
            char lastInitial = mLastName.charAt(0);
            name = String.format("%s %c.", mFirstName, lastInitial);
        } else {
            name = getDisplayName();
        }

        return name;
    }

    public Bitmap getBitmap() {
        return mCurrentUserBitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        mCurrentUserBitmap = bitmap;
    }

    public long getId() {
        return mId;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getGender() {
        return mGender;
    }

    public String getBirthday() {
        return mBirthday;
    }

    /**
     * Returns the stored list itself, so a caller iterating it is outside this lock.
     */
    public synchronized List<FacebookFriend> getAppFriends() {
        return mAppFriends;
    }

    /**
     * Returns a new list that is empty when app friends are not loaded, so it cannot tell "not
     * loaded" from "no app friends"; areAppFriendsLoaded makes that distinction.
     */
    public synchronized List<Long> getAppFriendIds() {
        List<Long> appFriendIds;

        if (mAppFriends == null) {
            appFriendIds = new ArrayList<Long>();
        } else {
            appFriendIds = new ArrayList<Long>(mAppFriends.size());

            for (FacebookFriend ff : mAppFriends) {
                appFriendIds.add(ff.getFacebookId());
            }
        }

        return appFriendIds;
    }

    /**
     * Marks the info as loaded whatever values are passed, nulls included.
     */
    public void setInfo(long id, String firstName, String lastName, String email, String gender, String birthday) {
        mFirstName = firstName;
        mLastName = lastName;
        mId = id;
        mEmail = email;
        mGender = gender;
        mBirthday = birthday;
        mInfoLoaded = true;
    }

    public boolean isInfoLoaded() {
        return mInfoLoaded;
    }

    /**
     * Goes back to the not-loaded state for the info and the lists.
     */
    public synchronized void clearInfo() {
        setInfo(0, null, null, null, null, null);
        // This must follow setInfo, which has just set the flag to true; the id is reset to 0.
        mInfoLoaded = false;
        mFacebookFriends = null;
        mAppFriends = null;
    }

    /**
     * Stores the list reference as given; passing null returns the friends to the not-loaded
     * state.
     */
    public synchronized void setFacebookFriends(List<FacebookFriend> friends) {
        mFacebookFriends = friends;
    }

    public synchronized void setAppFriends(List<FacebookFriend> friends) {
        mAppFriends = friends;
    }

    public synchronized boolean areFacebookFriendsLoaded() {
        return mFacebookFriends != null;
    }

    public synchronized boolean areAppFriendsLoaded() {
        return mAppFriends != null;
    }

    public synchronized List<FacebookFriend> getFacebookFriends() {
        return mFacebookFriends;
    }

    /**
     * Linear scan by id; returns false when the list is not loaded.
     */
    public synchronized boolean isFacebookFriend(long fbid) {
        boolean result = false;

        if (mFacebookFriends != null) {
            for (FacebookFriend ff : mFacebookFriends) {
                if (fbid == ff.getFacebookId()) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    public synchronized boolean isAppFriend(long fbid) {
        boolean result = false;

        if (mAppFriends != null) {
            for (FacebookFriend ff : mAppFriends) {
                if (fbid == ff.getFacebookId()) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    public synchronized int getFacebookFriendCount() {
        int count = 0;

        // Calling another synchronized method here is allowed because Java monitors are reentrant.
        // The count is 0 both when the list is not loaded and when it is loaded but empty.
        if (areFacebookFriendsLoaded()) {
            count = mFacebookFriends.size();
        }

        return count;
    }

    public synchronized int getAppFriendCount() {
        int count = 0;

        if (areAppFriendsLoaded()) {
            count = mAppFriends.size();
        }

        return count;
    }

    /**
     * Returns the first friend with a matching id, or null when there is no match or the list is
     * not loaded; FacebookImageHandler uses a null result to decide not to download a friend's
     * picture.
     */
    public synchronized FacebookFriend getFacebookFriendById(long fb_id) {
        FacebookFriend result = null;

        if (mFacebookFriends != null) {
            for (FacebookFriend ff : mFacebookFriends) {
                if (fb_id == ff.getFacebookId()) {
                    result = ff;
                    break;
                }
            }
        }

        return result;
    }

    @Override
    public String toString() {
        return String.format("<%s: %d - '%s %s' (%s)>", getClass().getName(), mId, mFirstName, mLastName, mEmail);
    }

}

package com.meldelix.toybox.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.facebook.android.Facebook;
import com.meldelix.toybox.facebook.listeners.BaseFacebookDialogListener;
import com.meldelix.toybox.facebook.listeners.FacebookFriendImageListener;
import com.meldelix.toybox.facebook.listeners.FacebookLoginListener;
import com.meldelix.toybox.facebook.listeners.FacebookSessionListener;
import com.meldelix.toybox.facebook.listeners.SimpleFacebookListener;

/**
 * general facebook interface. Tried to generalize the use of the facebook api implementation
 * 
 */
public interface FacebookManager {
    /**
     * Request code for the single sign-on activity result, passed back through authorizeCallback.
     */
    public static final int FACEBOOK_SSO_ACTIVITY_CODE = 32665;

    /**
     * Takes the application id used for all later calls.
     */
    void init(Context context, String appId);

    /**
     * When set, login uses the dialog flow instead of single sign-on.
     */
    void setForceDialogBasedAuth(boolean forceDialog);

    /**
     * Chooses between the default and the extended permission lists in FacebookConstants.
     */
    void setUseExtendedPermissions(boolean extended);

    boolean forceDialogBasedAuth();

    /** Returns whether there is an existing Facebook session. */
    boolean isSessionValid();

    /** Returns whether we're currently refreshing. */
    boolean isRefreshing(Context context);

    /** Validate the current session and log in again if necessary. */
    void validateSession(FacebookSessionListener callback);

    /** Returns the user's current access token. */
    String getAccessToken();

    /** Returns the access tokens expiration time. */
    long getAccessExpires();

    /** Returns True if extended the access token if necessary. */
    boolean extendAccessTokenIfNecessary(Activity source, Facebook.ServiceListener listener, boolean useCached);

    boolean hasCachedAccessToken();

    /** Returns the current FacebookUser. */
    FacebookUser getCurrentFacebookUser();

    /** Retrieves the facebook imaged from cache if possible, other SD card if fails, and then fb servers. */
    Bitmap getFBImage(Context context, long fb_id, boolean replace, boolean noDownload, FacebookFriendImageListener callback);

    /** Retrieves the facebook imaged from cache if possible, other SD card if fails, and then fb servers. */
    Bitmap getFBImage(Context context, long fb_id, boolean replace, boolean noDownload,
            FacebookFriendImageListener callback, boolean nodefault);

    /**
     * Clears cached facebook images from cache / SD / queue
     * 
     * @param context
     *            The context that will be used to pull the setting.
     * @param deleteCache
     *            Whether to delete the cached items even if not marked as not valid.
     */
    void resetImageHandler(Context context, boolean deleteCache);

    /** Clear current user's facebook id once they logout. */
    void clearSession(Context context);

    /**
     * The outcome reaches the callback; a failure maps to FB_LOGOUT_FAILURE.
     */
    void logout(Context context, SimpleFacebookListener callback);

    /**
     * Login failure and cancel arrive as FB_LOGIN_FAILURE and FB_LOGIN_CANCELED.
     */
    void login(Activity activity, FacebookLoginListener callback);

    /** Completes the current user's info. */
    void refreshCurrentUserInfo(Context context, SimpleFacebookListener callback);

    /** Optionally forces a refresh. */
    void refreshCurrentUserInfo(Context context, SimpleFacebookListener callback, boolean forceRefresh);

    /** Retrieves the active facebook session if it can. */
    boolean restoreSession(Context context);

    /** Saves the active session. */
    boolean saveSession(Context context);

    /** Send message to friends wall */
    void postMessageToFriendsWall(long fb_id, String message);

    /** Post message to friend's wall */
    void postFeedMessageToFriendsWall(Activity parent, long friend_fb_id, String message);

    /** Post message to user's wall */
    void postFeedMessageToWall(Activity parent, String msg);

    /**
     * Sends requests to other users.
     */
    void makeAppRequest(Activity source, long toId, String message, String titleText,
            SimpleFacebookListener commandListener);

    /**
     * Sends requests to multiple users.
     */
    void makeAppRequest(Activity source, String commaSeparatedAppIds, String message, BaseFacebookDialogListener listener);

    void postToWallDialog(Activity activity);

    void postToWallDialog(Activity activity, String attachment);

    void postFeedMessageToFriendsWall(Activity activity, final long id, final String feed, final String link,
            final String linkTitle);

    void postToFriendsWallDialog(Activity activity, long fbid);

    void postToFriendsWallDialog(Activity activity, long friendId, String attachment);

    /**
     * Forward the activity result here so the single sign-on login can complete.
     */
    void authorizeCallback(int requestCode, int resultCode, Intent data);

    void clearGameNotifications(long fbid);
}

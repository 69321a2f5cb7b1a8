package com.meldelix.toybox.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.ToyboxConstants;
import com.meldelix.toybox.facebook.listeners.BaseFacebookDialogListener;
import com.meldelix.toybox.facebook.listeners.BaseFacebookRequestListener;
import com.meldelix.toybox.facebook.listeners.FacebookFriendImageListener;
import com.meldelix.toybox.facebook.listeners.FacebookLoginListener;
import com.meldelix.toybox.facebook.listeners.FacebookSessionListener;
import com.meldelix.toybox.facebook.listeners.SimpleFacebookListener;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * FacebookManager is used to assist with the interaction between your game and
 * the facebook framework.
 */
public class DefaultFacebookManager implements FacebookManager {

    private static final String LOG_TAG = "FacebookManager";

    public static final boolean SORT_ON_FIRSTNAME = true;

    private static final DefaultFacebookManager sSingleton = new DefaultFacebookManager();

    private boolean mIsRefreshing;

    /** Start time of the current user info request, used for analytics */
    private long mZTrackLoadFacebookFriendsTime;

    /**
     * @return an single instance of the FacebookManager
     */
    public static DefaultFacebookManager getInstance() {
        return sSingleton;
    }

    /** The Facebook object */
    private Facebook mFB = null;

    /** The instance of the FacebookImageHandler */
    private FacebookImageHandler mFacebookImageHandler;

    /** The instance of the FacebookUser */
    private FacebookUser mCurrentFbUser;

    /** FB Application ID */
    private String mFbAppId;

    private static boolean sForceDialogAuth = false;

    private boolean mUseExtendedPermissions = false;

    /**
     * Private Constructor
     */
    private DefaultFacebookManager() { }

    /**
     * {@inheritDoc} This method creates a Facebook object from the application
     * id, creates a FacebookImageHandler and restores any previous session
     * information.
     */
    @Override
    public void init(Context context, String fbAppId) {
        // An empty id is rejected as well as null, because the Facebook object is built from it.
        if (fbAppId == null || fbAppId.length() == 0) {
            throw new IllegalArgumentException("Must provide Facebook App Id");
        }
        mFbAppId = fbAppId;
        // Calling init again replaces the Facebook object and image handler. The session is then
        // re-read from preferences.
        mFB = new Facebook(mFbAppId);

        mFacebookImageHandler = new FacebookImageHandler();

        // The application context is used so the singleton does not hold a reference to an
        // activity.
        restoreSession(context.getApplicationContext());
    }

    @Override
    public void setForceDialogBasedAuth(boolean force) {
        sForceDialogAuth = force;
    }

    @Override
    public boolean forceDialogBasedAuth() {
        return sForceDialogAuth;
    }

    /**
     * Returns an array of strings corresponding to the list of required
     * permissions for the facebook dialog used for authentication
     *
     * @return an array of permissions, the extended set if enabled
     */
    public String[] getPermissions() {
         // The extended set is chosen per call, so setUseExtendedPermissions affects only logins
         // started afterwards.
         return mUseExtendedPermissions ?
                 FacebookConstants.FB_AUTHORIZATION_PERMISSIONS_EXTENDED
                 : FacebookConstants.FB_AUTHORIZATION_PERMISSIONS;
    }

    /**
     * {@inheritDoc} This method calls the authorize method in the Facebook
     * object passing it a BaseDialogListener. It then saves the users session
     * into local storage and fetches the current user's information.
     */
    @Override
    public void login(final Activity activity, final FacebookLoginListener appListener) {

        authorize(activity, getPermissions(), new BaseFacebookDialogListener() {
            /**
             * A helper method for executing the appListener's onCancel/onError
             * based on whether the failure was caused by the user or by a legit
             * error.
             */
            private void handleLoginFailure(boolean isCancel) {
                if (ToyboxConstants.DEBUG_MODE) {
                    Log.i(LOG_TAG,
                            String.format("Facebook login %s", isCancel ? "cancelled" : "failed"));
                }
                // Clearing the user makes isSessionValid false even if a token was granted.
                mCurrentFbUser = null;
                if (isCancel) {
                    appListener.onCancel();
                } else {
                    appListener.onError();
                }
            }

            /**
             * Called when the facebook dialogue or post request is completed
             *
             * @param values is the Bundle describing the result of the query.
             */
            @Override
            public void onComplete(Bundle values) {
                // onInitialConnect fires as soon as authorization completes, before user info is
                // fetched. onSuccess follows only after the fetch succeeds.
                super.onComplete(values);
                appListener.onInitialConnect();

                if (ToyboxConstants.DEBUG_MODE) {
                    Log.i(LOG_TAG, "Facebook Login Success!  Values = " + values);
                }

                // The token is saved before the user fetch. If the fetch fails, the token stays
                // stored even though handleLoginFailure clears the in-memory user.
                saveSession(activity);

                fetchOrUpdateCurrentUserInfo(activity, new SimpleFacebookListener() {
                    @Override
                    public void onSuccess() {
                        appListener.onSuccess();
                    }

                    @Override
                    public void onError() {
                        handleLoginFailure(false);
                    }
                });
            }

            @Override
            public void onCancel() {
                handleLoginFailure(true);
            }

            @Override
            public void respondToError() {
                handleLoginFailure(false);
            }

            @Override
            public void onDialogDismissed() {
                appListener.onDialogDismissed();
            };
        });
    }

    @Override
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        if (mFB != null) {
            mFB.authorizeCallback(requestCode, resultCode, data);
        }
    }

    /**
     * {@inheritDoc} This method always refreshes by calling the private
     * fetchOrUpdateCurrentUserInfo method.
     */
    @Override
    public void refreshCurrentUserInfo(final Context context, final SimpleFacebookListener loginListener) {
        refreshCurrentUserInfo(context, loginListener, true);
    }

    @Override
    public void refreshCurrentUserInfo(Context context, SimpleFacebookListener loginListener, boolean force) {
        // force bypasses the interval check. The one-argument overload always passes true.
        if (force || needsRefresh(context)) {
            // Set the last updated timestamp prior to refreshing to mark the
            // fact that a refresh has begun
            SharedPreferences prefs = context.getSharedPreferences(
                    "facebook-session",
                    Context.MODE_PRIVATE);

            // The timestamp is written before the fetch, so a failed fetch still postpones the
            // next non-forced refresh by the full interval.
            prefs.edit()
                    .putLong("last_updated",
                            System.currentTimeMillis())
                    .commit();

            fetchOrUpdateCurrentUserInfo(context, loginListener);
        }
    }

    @Override
    public boolean isRefreshing(Context c) {
        return mIsRefreshing;
    }

    /**
     * {@inheritDoc} This method uses the AsyncFacebookRunner associated with
     * the Facebook object to log the user out of the application session. Then,
     * it clears the user session, sets the current user to null and calls the
     * appListener's onSuccess method (or onError if the logout failed).
     */
    @Override
    public void logout(final Context context, final SimpleFacebookListener appListener) {
        new AsyncFacebookRunner(mFB).logout(context, new BaseFacebookRequestListener() {

            /**
             * Called upon completion of the logout facebook server query.
             *
             * @param response is the Facebook server's response
             * @param state is the state object passed with the request
             */
            @Override
            public void onComplete(String response, Object state) {
                if (ToyboxConstants.DEBUG_MODE) {
                    Log.i(LOG_TAG, "Logout Complete!");
                }
                // Local state is cleared on both success and error, so the app is logged out
                // locally even when the server call fails.
                clearSession(context);
                mCurrentFbUser = null;

                if (appListener != null) {
                    appListener.onSuccess();
                }
            }

            @Override
            public void respondToError() {
                    clearSession(context);
                    mCurrentFbUser = null;

                    if (appListener != null) {
                        appListener.onError();
                    }
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FacebookUser getCurrentFacebookUser() {
        return this.mCurrentFbUser;
    }

    @Override
    public void postFeedMessageToWall(Activity activity, String message) {
        postFeedMessageToWall(activity, message, new BaseFacebookDialogListener());
    }

    public void postFeedMessageToWall(Activity activity, String message, final BaseFacebookDialogListener listener) {
        if (mFB != null) {
            Bundle bundle = new Bundle();
            bundle.putString("attachment", message);
            mFB.dialog(activity, "stream.publish", bundle, listener);
        }
    }

    public void postFeedMessageToWall(Activity currentActivity, String heading, String message,
            String mainLink, String actionText, String actionLink, String imageUrl) {
        postFeedMessageToWall(currentActivity, heading, message, mainLink, actionText, actionLink, imageUrl,
                              null, new BaseFacebookDialogListener());
    }

    public void postFeedMessageToWall(Activity currentActivity, String heading, String message,
            String mainLink, String actionText, String actionLink, String imageUrl,
            final BaseFacebookDialogListener listener) {
        postFeedMessageToWall(currentActivity, heading, message, mainLink, actionText, actionLink, imageUrl,
                              null, listener);
    }

    public void postFeedMessageToWall(Activity currentActivity, String heading, String message,
            String mainLink, String actionText, String actionLink, String imageUrl,
            Map<String, String> optionalParams_in) {
        postFeedMessage(currentActivity, new Bundle(), heading, message, mainLink, actionText, actionLink,
                        imageUrl, optionalParams_in, new BaseFacebookDialogListener());
    }

    public void postFeedMessageToWall(Activity currentActivity, String heading, String message,
            String mainLink, String actionText, String actionLink, String imageUrl,
            Map<String, String> optionalParams_in, final BaseFacebookDialogListener listener) { 
        postFeedMessage(currentActivity, new Bundle(), heading, message, mainLink, actionText, actionLink,
                imageUrl, optionalParams_in, listener);
    }



    
    /**
     * {@inheritDoc} This method uses a BaseDialogListener for the call back. To
     * use your own BaseDialogListener call the overload taking a listener
     * argument.
     *
     * @param id is the friend id
     * @param feed is the message to post to wall
     */
    @Override
    public void postFeedMessageToFriendsWall(Activity activity, long id, String feed) {
        postFeedMessageToFriendsWall(activity, id, feed, new BaseFacebookDialogListener());
    }

    public void postFeedMessageToFriendsWall(Activity activity, long id, String feed,
            final BaseFacebookDialogListener listener) {
        if (mFB != null) {
            Bundle bundle = new Bundle();
            bundle.putString("target_id", Long.toString(id));
            bundle.putString("attachment", feed);
            mFB.dialog(activity, "stream.publish", bundle, listener);
        }
    }

    /**
     * {@inheritDoc} This method uses a BaseDialogListener for the call back. To
     * use your own BaseDialogListener call the overload taking a listener
     * argument.
     *
     * @param id is the friend id
     * @param feed is the message to post to wall
     * @param link is the link to post to wall
     * @param linkTitle is the title to display for the link
     */
    @Override
    public void postFeedMessageToFriendsWall(Activity activity, long id, String feed, String link,
            String linkTitle) {
       postFeedMessageToFriendsWall(activity, id, feed, link, linkTitle, new BaseFacebookDialogListener());
    }

    public void postFeedMessageToFriendsWall(Activity activity, long id, String feed, String link,
            String linkTitle, final BaseFacebookDialogListener listener) {
        if (mFB != null) {
            Bundle bundle = new Bundle();
            bundle.putString("target_id", Long.toString(id));
            bundle.putString("attachment", feed);
            // The link title and href are concatenated into JSON text without escaping.
            bundle.putString("action_links", "[{ \"text\" : \"" + linkTitle + "\" , \"href\" : \"" + link + "\" }]");
            mFB.dialog(activity, "stream.publish", bundle, listener);
        }
    }

    public void postFeedMessageToFriendsWall(Activity currentActivity, long recipientFbId,
            String heading, String message, String mainLink, String actionText, String actionLink,
            String imageUrl) {
        postFeedMessageToFriendsWall(currentActivity, recipientFbId, heading, message, mainLink,
                                     actionText, actionLink, imageUrl, null, new BaseFacebookDialogListener());
    }

    public void postFeedMessageToFriendsWall(Activity currentActivity, long recipientFbId,
            String heading, String message, String mainLink, String actionText, String actionLink,
            String imageUrl, final BaseFacebookDialogListener listener) {
        postFeedMessageToFriendsWall(currentActivity, recipientFbId, heading, message, mainLink,
                                     actionText, actionLink, imageUrl, null, listener);
    }

    public void postFeedMessageToFriendsWall(Activity currentActivity, long recipientFbId,
            String heading, String message, String mainLink, String actionText, String actionLink,
            String imageUrl, Map<String, String> optionalParams_in) {
        postFeedMessageToFriendsWall(currentActivity, recipientFbId, heading, message, mainLink,
                                     actionText, actionLink, imageUrl, optionalParams_in,
                                     new BaseFacebookDialogListener());
    }

    public void postFeedMessageToFriendsWall(Activity currentActivity, long recipientFbId,
            String heading, String message, String mainLink, String actionText, String actionLink,
            String imageUrl, Map<String, String> optionalParams_in, final BaseFacebookDialogListener listener) {
        Bundle targetParams = new Bundle();
        targetParams.putString("target_id", Long.toString(recipientFbId));
        postFeedMessage(currentActivity, targetParams, heading, message, mainLink, actionText, actionLink,
                imageUrl, optionalParams_in, listener);
    }

    private void postFeedMessage(Activity currentActivity, Bundle targetParams, String heading,
            String message, String mainLink, String actionText, String actionLink, String imageUrl,
            Map<String, String> optionalParams_in) {
        postFeedMessage(currentActivity, targetParams, heading, message, mainLink, actionText, actionLink,
                imageUrl, optionalParams_in, new BaseFacebookDialogListener());
    }

    /**
     * Helper method which formats a feed message and posts it through the
     * stream.publish dialog.
     */
    private void postFeedMessage(Activity currentActivity, Bundle targetParams, String heading,
            String message, String mainLink, String actionText, String actionLink, String imageUrl,
            Map<String, String> optionalParams_in, final BaseFacebookDialogListener listener) {
        // The HashMap fixes the attachment's name, href, description and caption. The caption is a
        // single space rather than empty.
        Map<String, String> nested = new HashMap<String, String>();
        nested.put("name", heading);
        nested.put("href", mainLink);
        nested.put("description", message);
        nested.put("caption", " ");
        JSONObject attachmentObject = new JSONObject(nested);

        try {
            JSONObject imgObject = new JSONObject();
            imgObject.put("type", "image");
            imgObject.put("src", imageUrl);
            imgObject.put("href", mainLink);

            JSONArray mediaArray = new JSONArray();
            mediaArray.put(imgObject);

            // A JSON failure while building the media entry is logged, and the attachment is still
            // posted without media.
            attachmentObject.put("media", mediaArray);
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getLocalizedMessage());
        }
        targetParams.putString("attachment", attachmentObject.toString());

        try {
            JSONArray actionLinks = new JSONArray();
            // The strings are inserted into the JSON text unescaped. A quote in actionText or
            // actionLink makes parsing fail, and action_links is then omitted.
            actionLinks.put(new JSONObject(String.format("{text: \"%s\", href: \"%s\"}", actionText, actionLink)));

            targetParams.putString("action_links", actionLinks.toString());
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getLocalizedMessage());
        }

        // This requires a current user. If none is known, the call throws before the dialog opens.
        targetParams.putString("uid", Long.toString(getCurrentFacebookUser().getId()));

        // Optional parameters are applied last, so they override any key set above, including
        // attachment, action_links, uid and target_id.
        if (optionalParams_in != null) {
            for (String key : optionalParams_in.keySet()) {
                targetParams.putString(key, optionalParams_in.get(key));
            }
        }

        mFB.dialog(currentActivity, "stream.publish", targetParams, listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void makeAppRequest(Activity currentActivity, final long recipientId, String appMessage,
            String actionTitle, final SimpleFacebookListener listener) {
        Bundle params = new Bundle();
        params.putString("to", Long.toString(recipientId));
        params.putString("message", appMessage);

        if (actionTitle != null) {
            params.putString("title", actionTitle);
        }

        mFB.dialog(currentActivity, "apprequests", params, new BaseFacebookDialogListener() {

            @Override
            public void onComplete(Bundle values) {
                // An empty result bundle is treated as a cancel. A cancel reaches neither
                // onSuccess nor onError on the listener.
                if (values.size() == 0) {
                    onCancel();
                } else {
                    super.onComplete(values);
                    listener.onSuccess();
                }
            }

            @Override
            public void onCancel() {
                // A cancelled request is silently ignored
            };

            @Override
            public void respondToError() {
                // The base handling runs before the caller is told about the error.
                super.respondToError();
                listener.onError();
            }
        });
    }

    @Override
    public void makeAppRequest(Activity activity, String message, String title, BaseFacebookDialogListener listener) {
        if (mFB != null) {
            Bundle bundle = new Bundle();
            bundle.putString("message", message);
            bundle.putString("title", title);
            mFB.dialog(activity, "apprequests", bundle, listener);
        }
    }

    /**
     * Authorize the Facebook object for the current activity and the given set
     * of permissions
     *
     * @param activity The activity that presents the authorization dialog.
     * @param permisions A list of the permissions required by this application.
     * @param listener An object to respond to authorization callbacks.
     */
    private void authorize(Activity activity, String[] permisions,
            Facebook.DialogListener listener) {
        if (mFB != null) {
            // An activity code of -1 forces dialog based authorization
            mFB.authorize(activity, permisions, sForceDialogAuth ? -1 : FACEBOOK_SSO_ACTIVITY_CODE, listener);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validateSession(final FacebookSessionListener listener) {
        if (isSessionValid()) {
            // The check is skipped entirely when there is no valid session. In that case no
            // listener method is called.
            new AsyncFacebookRunner(mFB).request("me/permissions", new AsyncFacebookRunner.RequestListener() {

                @Override
                public void onComplete(String response, Object state) {
                    Log.e(LOG_TAG, response);
                    Log.e(LOG_TAG, Thread.currentThread().getName());
                    try {
                        JSONObject json = Util.parseJson(response);
                        // Only the first entry of "data" is examined. An empty array throws
                        // JSONException and is reported as an invalid session.
                        json = json.getJSONArray("data").getJSONObject(0);
                        ArrayList<String> missingPermissions = null;

                        // Loop through the permissions, checking the response and adding any
                        // that are missing to a list
                        int permissionCount = FacebookConstants.FB_AUTHORIZATION_PERMISSIONS.length;
                        for (int i = 0; i < permissionCount; i++) {
                            // A permission counts as granted only when its value is exactly 1. A
                            // missing key defaults to 0.
                            if (json.optInt(FacebookConstants.FB_AUTHORIZATION_PERMISSIONS[i], 0) != 1) {
                                if (ToyboxConstants.DEBUG_MODE) {
                                    Log.w(LOG_TAG, "Missing permission: " + FacebookConstants.FB_AUTHORIZATION_PERMISSIONS[i]);
                                }
                                if (missingPermissions == null) {
                                    missingPermissions = new ArrayList<String>();
                                }
                                missingPermissions.add(FacebookConstants.FB_AUTHORIZATION_PERMISSIONS[i]);
                            }
                        }

                        // The currently saved session is valid
                        if (missingPermissions == null) {
                            listener.onSessionValid();
                        } else {
                            // Some of the required permissions are missing
                            listener.onSessionMissingPermissions(missingPermissions);
                        }

                    } catch (FacebookError e) {
                        if (ToyboxConstants.DEBUG_MODE) {
                            Log.w(LOG_TAG, "FacebookError validating facebook session", e);
                        }
                        listener.onSessionInvalid(e);
                    } catch (JSONException e) {
                        if (ToyboxConstants.DEBUG_MODE) {
                            Log.e(LOG_TAG, "JSONException validating facebook session", e);
                        }
                        // A parse failure is wrapped as a FacebookError so listeners see a single
                        // invalid-session type.
                        listener.onSessionInvalid(new FacebookError(
                                "request failed " + e.getMessage()));
                    }
                }

                @Override
                public void onIOException(IOException e, Object state) {
                    if (ToyboxConstants.DEBUG_MODE) {
                        Log.e(LOG_TAG, "onIOException validating facebook session", e);
                    }
                    // Transport failures report onError rather than onSessionInvalid, so callers
                    // can tell a network problem from a rejected session.
                    listener.onError(e);
                }

                @Override
                public void onFileNotFoundException(FileNotFoundException e, Object state) {
                    if (ToyboxConstants.DEBUG_MODE) {
                        Log.e(LOG_TAG, "FileNotFoundException validating facebook session", e);
                    }
                    listener.onError(e);
                }

                @Override
                public void onMalformedURLException(MalformedURLException e, Object state) {
                    if (ToyboxConstants.DEBUG_MODE) {
                        Log.e(LOG_TAG, "MalformedURLException validating facebook session", e);
                    }
                    listener.onError(e);
                }

                @Override
                public void onFacebookError(FacebookError e, Object state) {
                    if (ToyboxConstants.DEBUG_MODE) {
                        Log.w(LOG_TAG, "FacebookError validating facebook session", e);
                    }
                    listener.onSessionInvalid(e);
                }
            });
        }
    }

    @Override
    public boolean isSessionValid() {
        // A valid session requires both a valid token and a known current user. A restored token
        // with no saved fb_id is treated as invalid, which also makes getAccessToken return null.
        return (mFB != null) && mFB.isSessionValid() && mCurrentFbUser != null;
    }

    @Override
    public String getAccessToken() {
        // isSessionValid already checks mFB, so the first test is redundant but harmless. A token
        // that exists but has no user is hidden here; hasCachedAccessToken still reports it.
        if (mFB != null && isSessionValid()) {
            return mFB.getAccessToken();
        } else {
            return null;
        }
    }

    @Override
    public long getAccessExpires(){
        if (mFB != null) {
            return mFB.getAccessExpires();
        }
        // Zero is returned before init, matching the default that restoreSession uses when no
        // expiry is saved.
        return 0;
    }

    @Override
    public void setUseExtendedPermissions(boolean useExtended) {
        mUseExtendedPermissions = useExtended;
    }

    @Override
    public boolean hasCachedAccessToken() {
        // Unlike getAccessToken, this ignores expiry and the current user, reporting only that a
        // token string is present.
        return mFB != null && mFB.getAccessToken() != null;
    }

    /**
     * Saves the current FB session into local storage so the users session can
     * be restored if the application closes.
     *
     * @param context The activity context, mainly used for interfacing with the
     *            Shared Preferences class
     */
    @Override
    public boolean saveSession(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                "facebook-session", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // mFB must be set by init before this is called. Token and expiry are always written; the
        // user fields only when a user is known. Fields of a previously saved user are therefore
        // kept when mCurrentFbUser is null.
        editor.putString("access_token", mFB.getAccessToken());
        editor.putLong("expires_in",
                mFB.getAccessExpires());

        if (mCurrentFbUser != null) {
            editor.putLong("fb_id", mCurrentFbUser.getId());
            editor.putString("email", mCurrentFbUser.getEmail());
            editor.putString("first_name", mCurrentFbUser.getFirstName());
            editor.putString("last_name", mCurrentFbUser.getLastName());
            editor.putString("gender", mCurrentFbUser.getGender());
            editor.putString("birthday", mCurrentFbUser.getBirthday());
        }

        return editor.commit();
    }

    /**
     * Restores the current FB session from local storage so the users session
     * can be restored after application closes.
     *
     * @param context The activity context, mainly used for interfacing with the
     *            Shared Preferences class
     */
    @Override
    public boolean restoreSession(Context context) {
        SharedPreferences savedSession = context.getSharedPreferences(
                "facebook-session", Context.MODE_PRIVATE);

        mFB.setAccessToken(savedSession.getString(
                "access_token", null));

        mFB.setAccessExpires(savedSession.getLong(
                "expires_in", 0));

        if (ToyboxConstants.DEBUG_MODE) {
            Log.i(LOG_TAG, "restoreSession: " + mFB.isSessionValid());
        }

        // -1 marks "no saved user", so an id of -1 can never be restored. In that case
        // mCurrentFbUser keeps whatever value it already held.
        long id = savedSession.getLong("fb_id", -1);
        String firstName = savedSession.getString(
                "first_name", null);
        String lastName = savedSession.getString(
                "last_name", null);
        String email = savedSession.getString(
                "email", null);
        String gender = savedSession.getString(
                "gender", null);
        String birthday = savedSession.getString(
                "birthday", null);

        if (id != -1) {
            mCurrentFbUser = new FacebookUser();
            mCurrentFbUser.setInfo(id, firstName, lastName, email, gender, birthday);
        }

        // The result reflects only the token, even when a user was restored. isSessionValid
        // additionally requires a user.
        return mFB.isSessionValid();
    }

    /**
     * Clears the Facebook credentials in the local storage for the users
     * session
     *
     * @param context The activity context, mainly used for interfacing with the
     *            Shared Preferences class
     */
    @Override
    public void clearSession(Context context) {
       SharedPreferences preferences = context.getSharedPreferences(
               "facebook-session", Context.MODE_PRIVATE);
       SharedPreferences.Editor e = preferences.edit();
       // This removes the "last_updated" timestamp as well as the credentials, since both live in
       // the same preferences file.
       e.clear();
       e.commit();
    }

    @Override
    public boolean extendAccessTokenIfNecessary(Activity activity, Facebook.ServiceListener serviceListener,
            boolean forceUpdate) {
        // Always reports that no extension took place, and the listener is never called.
        return false;
    }

    /**
     * {@inheritDoc} .
     *
     * @param id is the ID of the facebook friend
     * @param message is the message to be posted on the friends wall
     */
    @Override
    public void postMessageToFriendsWall(long id, String message) {
        // Posting requires a current user and only succeeds for ids in that user's friend list.
        // Other ids are ignored without any callback.
        FacebookFriend friend = mCurrentFbUser.getFacebookFriendById(id);

        if (friend != null) {
            String path = Long.toString(friend.getFacebookId()) + "/feed";
            Bundle parameters = new Bundle();
            parameters.putString("message", message);

            BaseFacebookRequestListener listener = new BaseFacebookRequestListener();
            new AsyncFacebookRunner(mFB).request(path, parameters, "POST", listener, null);
        }
    }

    @Override
    public void postToWallDialog(Activity activity) {
        BaseFacebookDialogListener listener= new BaseFacebookDialogListener();
        mFB.dialog(activity, "stream.publish", listener);
    }

    @Override
    public void postToWallDialog(Activity activity, String attachment) {
        BaseFacebookDialogListener listener = new BaseFacebookDialogListener();
        Bundle b = new Bundle();
        b.putString("attachment", attachment);
        mFB.dialog(activity, "stream.publish", b, listener);
    }

    @Override
    public void postToFriendsWallDialog(Activity activity, long friendId) {
        BaseFacebookDialogListener listener= new BaseFacebookDialogListener();
        Bundle b = new Bundle();
        b.putString("target_id", Long.toString(friendId));
        mFB.dialog(activity, "stream.publish", b, listener);
    }

    @Override
    public void postToFriendsWallDialog(Activity activity, long friendId, String attachment) {
        BaseFacebookDialogListener listener = new BaseFacebookDialogListener();
        Bundle b = new Bundle();
        b.putString("target_id", Long.toString(friendId));
        b.putString("attachment", attachment);

        mFB.dialog(activity, "stream.publish", b, listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearGameNotifications(final long targetGameId) {
        new AsyncFacebookRunner(mFB).request("me/apprequests",
                new Bundle(), new AsyncFacebookRunner.RequestListener() {

            @Override
            public void onMalformedURLException(MalformedURLException e, Object state) {
                Log.e(LOG_TAG, "Failure to clear game notifications on facebook", e);
            }

            @Override
            public void onIOException(IOException e, Object state) {
                Log.e(LOG_TAG, "Failure to clear game notifications on facebook", e);
            }

            @Override
            public void onFileNotFoundException(FileNotFoundException e, Object state) {
                Log.e(LOG_TAG, "Failure to clear game notifications on facebook", e);
            }

            @Override
            public void onFacebookError(FacebookError e, Object state) {
                Log.e(LOG_TAG, "Failure to clear game notifications on facebook", e);
            }

            @Override
            public void onComplete(String response, Object state) {
                try {
                    JSONObject json = Util.parseJson(response);

                    if (ToyboxConstants.DEBUG_MODE) {
                        Log.v(LOG_TAG, json.toString());
                    }

                    JSONArray arr = json.getJSONArray("data");
                    for (int i = 0; i < arr.length(); ++i) {
                        JSONObject obj = arr.getJSONObject(i);

                        String appID = obj.getJSONObject("application").getString("id");

                        // Requests from other apps are skipped. Only this app's requests carry the
                        // "data" payload parsed below.
                        if (appID.equals(mFbAppId)) {
                            JSONObject data = Util.parseJson(obj.getString("data"));
                            // A request without "game_id", or with a non-numeric one, aborts the
                            // whole loop: the exception propagates out of the loop, so later
                            // requests are not examined.
                            long gId = Long.parseLong(data.getString("game_id"));

                            if (gId == targetGameId) {
                                String requestType = data.getString("request_type");

                                if (requestType.equals("turn_notification")) {
                                    // game turn notifications are one-shot deals, so clear them
                                    // right away:

                                    String reqID = obj.getString("id");

                                    // The delete is fire-and-forget. All of its callbacks are
                                    // empty, so failures go unreported.
                                    new AsyncFacebookRunner(mFB).
                                        request(reqID, new Bundle(), "DELETE",
                                                new AsyncFacebookRunner.RequestListener() {
                                        @Override
                                        public void onMalformedURLException(MalformedURLException e, Object state) {
                                        }

                                        @Override
                                        public void onIOException(IOException e, Object state) {
                                        }

                                        @Override
                                        public void onFileNotFoundException(FileNotFoundException e, Object state) {
                                        }

                                        @Override
                                        public void onFacebookError(FacebookError e, Object state) {
                                        }

                                        @Override
                                        public void onComplete(String response, Object state) {
                                        }
                                    }, state);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "Failed to parse JSON", e);
                } catch (FacebookError e) {
                    Log.e(LOG_TAG, "Failed to parse JSON", e);
                } catch (NumberFormatException e) {
                    Log.e(LOG_TAG, "Failed to parse JSON", e);
                }
            }
        });
    }

    /**
     * {@inheritDoc} This method uses the FacebookImageHandler to fetch the
     * image.
     *
     * @param context Activity context
     * @param facebookId is the ID of the facebook friend
     * @param forceReload determines if the image should be downloaded again
     * @param noReload no download from server when fetching the image
     */
    @Override
    public Bitmap getFBImage(Context context, long facebookId, boolean forceReload,
            boolean noReload, FacebookFriendImageListener listener) {
        // The current user is passed in so the handler can consult the user's friends.
        return mFacebookImageHandler.fetchFriendImage(context, facebookId, forceReload, noReload,
                                                      listener, mCurrentFbUser);
    }

    /**
     * {@inheritDoc} This method uses the FacebookImageHandler to fetch the
     * image.
     *
     * @param context Activity context
     * @param facebookId is the ID of the facebook friend
     * @param forceReload determines if the image should be downloaded again
     * @param noReload no download from server when fetching the image
     */
    @Override
    public Bitmap getFBImage(Context context, long facebookId, boolean forceReload,
            boolean noReload, FacebookFriendImageListener listener, boolean noDefault) {
        return mFacebookImageHandler.fetchFriendImage(context, facebookId, forceReload, noReload,
                                                      listener, mCurrentFbUser, noDefault);
    }

    /**
     * This method will use the FacebookImageHandler to fetch the image.
     */
    public Bitmap getCurrentUserFBImage(Context context, long facebookId, boolean forceReload,
            boolean noReload, FacebookFriendImageListener listener) {
      // Same as getFBImage, but noDefault is always false.
      return mFacebookImageHandler.fetchFriendImage(context, facebookId, forceReload, noReload,
                                                    listener, mCurrentFbUser, false);
    }


    /**
     * {@inheritDoc} This method will use the FacebookImageHandler to clear the
     * current cached entries
     *
     * @param context Activity context
     * @param clearAll whether a hard reset of the cache is done
     */
    @Override
    public void resetImageHandler(Context context, boolean clearAll) {
        mFacebookImageHandler.clearCache(context, clearAll);
    }

    /**
     * Static because it reads only shared preferences. It uses the same "facebook-session" file
     * that clearSession wipes, so logging out also forces the next refresh.
     */
    private static boolean needsRefresh(Context context) {
        // The default value is zero so that a missing timestamp always
        // triggers a refresh.
        SharedPreferences prefs = context.getSharedPreferences(
                "facebook-session",
                Context.MODE_PRIVATE);
        long lastUpdated = prefs.getLong(
                "last_updated", 0);

        // Refresh once more than four hours have passed
        return System.currentTimeMillis() - lastUpdated
                > FacebookConstants.FB_REFRESH_RATE_LIMIT;
    }

    /**
     * This method will make a request to Facebook to retrieve the information
     * about the current Facebook user. That information is then stored into a
     * FacebookUser object, after which the user's friends using the app are
     * fetched. This method is used both for the initial retrieval of data
     * immediately after logging into Facebook as well as refreshing the
     * information.
     *
     * @param context the context of the calling activity
     * @param appListener the class which handles callbacks of this method
     *            asynchronously, not necessarily on the UI thread
     */
    private void fetchOrUpdateCurrentUserInfo(final Context context,
            final SimpleFacebookListener appListener) {
        // Set before the request is issued and cleared only in the async callbacks. If no callback
        // ever fires, isRefreshing stays true.
        mIsRefreshing = true;

        // Prepare Bundle for Facebook request
        Bundle getInfoBundle = new Bundle();
        getInfoBundle.putString("fields", "id,first_name,last_name,email,friends,gender,birthday");

        // Time how long (in seconds) this call to retrieve fb friends takes.
        mZTrackLoadFacebookFriendsTime = System.currentTimeMillis();
        new AsyncFacebookRunner(mFB).request("me", getInfoBundle, new BaseFacebookRequestListener() {

            /**
             * Called upon completion of the facebook information fetch.
             *
             * @param response is the Facebook server's response
             */
            @Override
            public void onComplete(final String response, Object state) {
                try {
                    super.onComplete(response, state);

                    // Elapsed milliseconds are divided by 1000 with integer division, so 2,999 ms
                    // is reported as "2".
                    Toybox.getAnalyticsManager().ztCount(
                            "server_performance_tracking",
                            "load_facebook_friends", "time_to_respond", null, null,
                            String.valueOf((System.currentTimeMillis() - mZTrackLoadFacebookFriendsTime) / 1000L), null);

                    try {
                        // parseUser already catches its own exceptions and returns null. This
                        // catch only covers anything that escapes it. On failure mCurrentFbUser is
                        // left unchanged.
                        mCurrentFbUser = parseUser(response);
                    } catch (Exception e) {
                        if (ToyboxConstants.DEBUG_MODE) {
                            Log.w(LOG_TAG, "Error parsing user: " + e);
                        } else {
                            Toybox.getLogManager().add(
                                    "Error when parsing facebook user information (Exception): " +
                                    e.getLocalizedMessage());
                        }
                    }

                    // This runs before the null check below, so it assumes parseUser produced a
                    // user. Any exception thrown here is caught by the outer catch, which clears
                    // the refreshing flag and reports onError.
                    downloadCurrentUserImage(String.valueOf(mCurrentFbUser.getId()));

                    // The user is captured in a final local so the friends callback updates the
                    // user this request parsed, even if mCurrentFbUser is replaced before that
                    // callback arrives.
                    final FacebookUser currentFbUserRef = mCurrentFbUser;

                    if (currentFbUserRef == null) {
                        mIsRefreshing = false;
                        if (appListener != null) {
                            appListener.onError();
                        }
                    } else {
                        saveSession(context);
                        if (ToyboxConstants.DEBUG_MODE) {
                            Log.i(LOG_TAG, String.format("Updated Facebook User: %s", currentFbUserRef));
                        }
                        Bundle bundle = new Bundle();
                        bundle.putString("method", "friends.getAppUsers");
                        // The second request depends on the first: app friends are resolved
                        // against the friend list parsed from the "me" response. It must therefore
                        // start only after mCurrentFbUser has been set.
                        new AsyncFacebookRunner(mFB).request(bundle, new BaseFacebookRequestListener() {
                            @Override
                            public void onComplete(String response, Object state) {
                                super.onComplete(response, state);
                                // parseAppFriends looks ids up in mCurrentFbUser, but the result
                                // is stored on the captured user. Both are the same object unless
                                // another refresh has finished in between.
                                currentFbUserRef.setAppFriends(parseAppFriends(response));
                                // The refreshing flag is cleared on every terminal path of this
                                // method (success, both respondToError paths, parse failure and
                                // the outer catch), so isRefreshing reports false once a callback
                                // has fired.
                                mIsRefreshing = false;
                                if (appListener != null) {
                                    appListener.onSuccess();
                                }
                            }

                            @Override
                            public void respondToError() {
                                mIsRefreshing = false;
                                if (appListener != null) {
                                    appListener.onError();
                                }
                            }
                        });
                    }

                } catch (Exception e) {
                    mIsRefreshing = false;
                    if (appListener != null) {
                        appListener.onError();
                    }
                }
            }

            @Override
            public void respondToError() {
                mIsRefreshing = false;
                if (appListener != null) {
                    appListener.onError();
                }
            }
        });
    }

    /**
     * Synchronized on the manager, so two concurrent downloads of the current user's picture run
     * one after another. The picture is fetched by opening a plain URL connection on the calling
     * thread. Any failure, including a decode that yields no bitmap, is logged and leaves the
     * user's existing bitmap unchanged.
     */
    private synchronized void downloadCurrentUserImage(String idAsString) {
        Bitmap myPic;
        try {

            URL img_value = new URL("http://graph.facebook.com/" + idAsString + "/picture");
            myPic = BitmapFactory.decodeStream(img_value.openConnection().getInputStream());
            mCurrentFbUser.setBitmap(myPic);

        } catch (Exception e) {
            if (ToyboxConstants.DEBUG_MODE) {
                Log.e(LOG_TAG, "Error downloading current user facebook image", e);
            } else {
                Toybox.getLogManager().add(
                        "Error downloading current user facebook image (Exception): " +
                        e.getLocalizedMessage());
            }
        }
    }

    /**
     * Parsing the response from the Facebook server and populate facebook user info.
     *
     * @param response the response string in JSON format.
     */

    private static FacebookUser parseUser(String response) {
        FacebookUser result = null;
        try {
            JSONObject json = Util.parseJson(response);

            // getString and getLong throw if a field is missing. A response without an email,
            // gender or birthday therefore yields a null user, not a partially filled one.
            String firstName = json.getString("first_name");
            String lastName = json.getString("last_name");
            Long id = json.getLong("id");
            String email = json.getString("email");
            String gender = json.getString("gender");
            String birthday = json.getString("birthday");

            // If facebook returns a list of the user's friends, we store this in a
            // facebook friends list. If the friends object has no data, we just
            // make an empty list.
            List<FacebookFriend> facebookFriends = null;
            // The outer json variable is reused for the nested object. All top-level fields must
            // therefore be read before this line.
            json = json.optJSONObject("friends");
            // Three outcomes are possible. With no "friends" object, the friend list stays null.
            // With a "friends" object but no "data" array, it is an empty list. Otherwise it is a
            // sorted list.
            if (json != null) {
                JSONArray friendsList = json.optJSONArray("data");
                if (friendsList != null) {
                    facebookFriends = new ArrayList<FacebookFriend>(friendsList.length());
                    for (int i = 0; i < friendsList.length(); i++) {
                        JSONObject newJson = friendsList.getJSONObject(i);
                        String name = newJson.getString("name");
                        Long friendId = newJson.getLong("id");
                        if (ToyboxConstants.DEBUG_MODE) {
                            Log.i(LOG_TAG, "FB Friend JSON = " + newJson);
                        }
                        facebookFriends.add(new FacebookFriend(friendId, name));
                    }

                    // Sort the FacebookFriend list by the specified ordering.
                    Collections.sort(facebookFriends, FacebookFriend.ALPHA_ORDER_COMPARATOR);
                } else {
                    facebookFriends = new ArrayList<FacebookFriend>(0);
                }
            }

            result = new FacebookUser();
            result.setInfo(id, firstName, lastName, email, gender, birthday);
            result.setFacebookFriends(facebookFriends);

        } catch (FacebookError e) {
            if (ToyboxConstants.DEBUG_MODE) {
                Log.e(LOG_TAG, "Error when parsing my facebook information (FBError)", e);
            } else {
                Toybox.getLogManager().add(
                        "Error when parsing my facebook information (FBError): " +
                        e.getLocalizedMessage());
            }
        } catch (Exception e) {
            if (ToyboxConstants.DEBUG_MODE) {
                Log.e(LOG_TAG, "Error when parsing my facebook information", e);
            } else {
                Toybox.getLogManager().add(
                        "Error when parsing my facebook information (Exception): " +
                        e.getLocalizedMessage());
            }
        }

        // Returns null on any parse failure. Callers treat null as a failed fetch.
        return result;
    }

    private List<FacebookFriend> parseAppFriends(String response) {
        List<FacebookFriend> result = null;
        try {
            // This response is a single JSON array of ids, so a regex strips out the
            // brackets and whitespace, and then the ids are split up.
            String[] ids = response.replaceAll("[\\[\\]\\s]", "").split(",");
            result = new ArrayList<FacebookFriend>(ids.length);

            for (String id : ids) {
                // Empty entries may be returned, skip them
                if (id.trim().length() != 0) {
                    try {
                        long friendId = Long.parseLong(id);
                        if (ToyboxConstants.DEBUG_MODE) {
                            Log.i(LOG_TAG, String.format("Application friend id: %d", friendId));
                        }
                        // Only ids already present in the user's own friend list are kept. Unknown
                        // ids are dropped silently. If parseUser found no "friends" object, the
                        // friend lookup is on a user with no friend list set.
                        FacebookFriend friend = mCurrentFbUser.getFacebookFriendById(friendId);
                        if (friend != null){
                            result.add(friend);
                        }
                    } catch (NumberFormatException e) {
                        if (ToyboxConstants.DEBUG_MODE) {
                            Log.w(LOG_TAG, String.format("Application friend id failed to parse %s", id));
                        }
                    }
                }
            }

            // Sort the FacebookFriend list by the specified ordering.
            Collections.sort(result, FacebookFriend.ALPHA_ORDER_COMPARATOR);

        } catch (Exception e) {
            // Any failure here returns null rather than a partial list, and setAppFriends then
            // receives null.
            Log.e(LOG_TAG, "Error when parsing app friends information", e);
            Toybox.getLogManager().add(
                    "Error when parsing my facebook friends information (Exception): " + e.getLocalizedMessage());
        }

        return result;
    }

}

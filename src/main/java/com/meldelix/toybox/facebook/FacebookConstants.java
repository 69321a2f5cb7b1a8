/*
 * Shared string keys, negative error codes, size limits, the Graph base URL and permission lists
 * for the Facebook code, kept as static constants in a class that cannot be instantiated.
 */
package com.meldelix.toybox.facebook;

public class FacebookConstants {
    /*
     * Facebook session/token constants
     */
    public static final String FB_KEY = "facebook-session";
    /**
     * Key names for a session's access token, its expiry and the time it was last updated.
     */
    public static final String FB_TOKEN = "access_token";
    public static final String FB_EXPIRES = "expires_in";
    public static final String FB_LAST_UPDATED = "last_updated";

    /**
     * Each failure has its own negative value, from -1 through -8, so a caller can tell by the
     * code alone which login, logout or download step failed.
     */
    public static final int FB_LOGIN_FAILURE = -1;
    public static final int FB_LOGIN_CANCELED = -2;
    public static final int FB_LOGOUT_FAILURE = -3;
    public static final int FB_DOWNLOAD_MY_INFO_FAILURE = -4;
    public static final int FB_DOWNLOAD_MY_FRIENDS_FAILURE = -5;
    public static final int FB_DOWNLOAD_MY_APP_FRIENDS_FAILURE = -6;
    public static final int FB_DOWNLOAD_FRIEND_FULL_IMAGE_FAILURE = -7;
    public static final int FB_DOWNLOAD_FRIEND_PREVIEW_IMAGE_FAILURE = -8;
    /**
     * Keys for the user's profile fields, except FB_USER_IMAGE, which is a path suffix placed
     * after a user id rather than a key.
     */
    public static final String FB_USER_ID = "fb_id"; // key to user's FB id
    public static final String FB_USER_IMAGE = "/picture"; // picture path suffix
    public static final String FB_USER_FIRST_NAME = "first_name";
    public static final String FB_USER_LAST_NAME = "last_name";
    public static final String FB_USER_EMAIL = "email";
    public static final String FB_USER_GENDER = "gender";
    public static final String FB_USER_BIRTHDAY = "birthday";

    /**
     * Caps on the number of image requests and on the number of full-size friend images kept
     * loaded.
     */
    public static final int MAX_IMAGE_REQUESTS = 40;
    public static final int MAX_LOADED_FRIEND_FULL_IMAGES = 20;

    /**
     * Field names as they appear in Graph API JSON, where lists of results come under the "data"
     * key.
     */
    public static final String FB_JSON_KEY_PAYLOAD = "data";
    public static final String FB_JSON_KEY_APPLICATION = "application";
    public static final String FB_JSON_KEY_ID = "id";
    public static final String FB_JSON_KEY_FRIENDS = "friends";
    public static final String FB_JSON_KEY_FIRST_NAME = "first_name";
    public static final String FB_JSON_KEY_LAST_NAME = "last_name";
    public static final String FB_JSON_KEY_EMAIL = "email";
    public static final String FB_JSON_KEY_NAME = "name";
    public static final String FB_JSON_KEY_GAME_ID = "game_id";
    public static final String FB_JSON_KEY_REQUEST_TYPE = "request_type";
    public static final String FB_JSON_KEY_GENDER = "gender";
    public static final String FB_JSON_KEY_BIRTHDAY = "birthday";

    /**
     * The trailing slash lets an id and a suffix be appended directly, e.g. FB_URL + 42 +
     * FB_USER_IMAGE gives the picture path for user 42.
     */
    public static final String FB_URL = "http://graph.facebook.com/";

    /**
     * The time to wait between refreshing the facebook token.
     */
    public static final long FB_REFRESH_RATE_LIMIT = 14400000; // 4 hours

    /**
     * The extended set keeps email, publish_stream and user_birthday, and replaces offline_access
     * with publish_actions.
     */
    public static final String[] FB_AUTHORIZATION_PERMISSIONS = { "email", "publish_stream", "offline_access",
            "user_birthday" };

    public static final String[] FB_AUTHORIZATION_PERMISSIONS_EXTENDED = { "email", "publish_stream",
            "publish_actions", "user_birthday" };

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private FacebookConstants() {
    }
}

/*
 * Stores per-user settings in the app's private SharedPreferences and notifies
 * KeyValueChangeResponder listeners, under the scope BaseUserSettings, when a typed setter changes
 * a stored value. Construction opens the preferences and seeds the sound and music settings on the
 * first run. Each setter reads the old value, returns early when nothing changes, commits the new
 * value and only then notifies, so listeners see the persisted value. User key and device id are
 * delegated to ZUuidManager, and the social zid is held only in memory.
 */
package com.meldelix.mobile.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldelix.mobile.uuid.ZUuidManager;
import com.meldelix.toybox.utils.StringUtils;

public abstract class BaseUserSettings extends KeyValueChangeResponder
{
    public static final String KEY_SOUND_ON = "SoundOn";
    public static final String KEY_MUSIC_ON = "MusicOn";
    public static final String KEY_PUSH_NOTIFICATIONS_ENABLED = "PushNotifications";
    public static final String KEY_PUSH_NOTIFICATION_TOKEN = "PushNotificationToken";
    public static final String KEY_PUSH_NOTIFICATIONS_STATS_COOLDOWN = "PnStatsCooldownTime";

    public static final String KEY_SERVER_TIME_OFFSET = "server_time_offset";
    public static final String KEY_SERVER_TIME = "server_time";
    public static final String KEY_HAS_SENT_AD_NETWORK_INSTALL = "has_sent_ad_network_install";

    // time of last 'this user has location sharing disabled' message
    public static final String KEY_LOCATION_LAST_DENIED = "LocationLastDenied";

    public static final String KEY_USER_ZID = "user_zid";

    /**
     * Internal flag read by isFirstTimeLaunch; it is stored as true once the first launch has been
     * recorded.
     */
    protected static final String INTERNAL_KEY_FIRST_TIME_LAUNCH = "UserSettingsFirstTimeLaunch";

    public static final String KEY_CHECK_IN_TERMS_ACCEPTED = "checkInTermsAccepted";

    public static final String LAST_REGISTRATION_CHANGE = "last_registration_change";

    public static final String TAG = BaseUserSettings.class.getSimpleName();

    protected String _socialZid;

    protected Context _context;
    /**
     * Preferences file named after the app package and opened in private mode. Every getter and
     * setter reads or writes it.
     */
    protected SharedPreferences _prefs;

    public BaseUserSettings(Context pContext)
    {
        _context = pContext;
        _prefs = pContext.getSharedPreferences(pContext.getPackageName(), Context.MODE_PRIVATE);
        setupDefaults();
    }

    /**
     * Treats the presence of KEY_SOUND_ON as the marker that defaults were written. Once
     * setupDefaults commits it, later constructions skip seeding.
     */
    public boolean haveSettingsEverBeenSet() {
        return _prefs.contains(KEY_SOUND_ON);
    }

    /**
     * Writes straight through an editor, so no listeners are notified for these initial values. An
     * override of this method runs during the base constructor.
     */
    protected void setupDefaults()
    {
        if (!haveSettingsEverBeenSet()) {
            SharedPreferences.Editor edit = _prefs.edit();
            edit.putBoolean(KEY_SOUND_ON, true);
            edit.putBoolean(KEY_MUSIC_ON, true);
            edit.commit();
        }
    }

    public final int getInt(String pKey, int pDefault)
    {
        return _prefs.getInt(pKey, pDefault);
    }

    public final long getLong(String pKey, long pDefault)
    {
        return _prefs.getLong(pKey, pDefault);
    }

    public final boolean getBoolean(String pKey, boolean pDefault)
    {
        return _prefs.getBoolean(pKey, pDefault);
    }

    public final String getString(String pKey, String pDefault)
    {
        return _prefs.getString(pKey, pDefault);
    }

    /**
     * An absent key reads as 0, so setLong(k, 0) on a new key returns early without storing or
     * notifying. Unlike setInt, this method does not check contains.
     */
    public final void setLong(String pKey, long pValue) {
        long oldValue = _prefs.getLong(pKey, 0);
        if (oldValue == pValue) return;

        SharedPreferences.Editor edit = _prefs.edit();
        edit.putLong(pKey, pValue);
        edit.commit();

        this.notifyListeners(pKey, pValue, oldValue);
    }

    public final void setInt(String pKey, int pValue)
    {
        // An absent key reads as 0; setting 0 on a new key still stores it (a display count starts at 0).
        int oldValue = _prefs.getInt(pKey, 0);
        if (oldValue == pValue && _prefs.contains(pKey)) return;

        SharedPreferences.Editor edit = _prefs.edit();
        edit.putInt(pKey, pValue);
        edit.commit();

        this.notifyListeners(pKey, pValue, oldValue);
    }

    public final void setBoolean(String pKey, boolean pValue)
    {
        // Defaulting to the opposite of pValue makes an absent key always count as a change. For
        // example, setBoolean(k, true) on a new key reads false, stores true and notifies with old
        // value false.
        boolean oldValue = _prefs.getBoolean(pKey, !pValue);
        if (oldValue == pValue) return;

        SharedPreferences.Editor edit = _prefs.edit();
        edit.putBoolean(pKey, pValue);
        edit.commit();

        this.notifyListeners(pKey, pValue, oldValue);
    }

    public final void setString(String pKey, String pValue)
    {
        // An absent key is compared using the empty-string default, and that default is what
        // listeners receive as the old value.
        String oldValue = _prefs.getString(pKey, "");
        if (StringUtils.equals(oldValue, pValue)) return;

        SharedPreferences.Editor edit = _prefs.edit();
        edit.putString(pKey, pValue);
        edit.commit();

        this.notifyListeners(pKey, pValue, oldValue);
    }

    /*
     * This function is used to let us know if certain keys are stored
     * on device or server.  By default every key is treated as a device
     * setting; override this method and check for any special keys
     * that get stored server side.
     */
    public boolean isServerSetting(String pKey)
    {
        return false;
    }

    public final String localizedStringForKey(String pKey)
    {
        return localizedKeyForKey(pKey);
    }

    /**
     * Maps the sound and music keys to their localization keys and returns any other key
     * unchanged. pKey must not be null, because equals is called on it.
     */
    public String localizedKeyForKey(String pKey)
    {
        String key = pKey;
        if (pKey.equals(KEY_SOUND_ON)) {
            key = "SettingsSound";
        }
        else if (pKey.equals(KEY_MUSIC_ON)) {
            key = "SettingsMusic";
        }
        return key;
    }

    public String getUserKey()
    {
        return ZUuidManager.getUserKey(_context);
    }

    public void setUserKey(String pNewUserKey, boolean pPersist) {
        ZUuidManager.setUserKey(_context, pNewUserKey, pPersist);
    }

    public String getDeviceId()
    {
        return ZUuidManager.getUuid(_context);
    }

    public void setDeviceId(String pNewDeviceId, boolean pPersist) {
        ZUuidManager.setUuid(_context, pNewDeviceId, pPersist);
    }

    /**
     * Held only in this field and not in preferences, so it is lost when this object is recreated.
     */
    public void setSocialZid(String pSocialZid) {
        _socialZid = pSocialZid;
    }

    public String getSocialZid() {
        return _socialZid;
    }

    /**
     * Reads and updates state. The first call on a fresh preferences file sees false, stores true
     * and returns true, and every later call returns false. Calling it more than once per launch
     * therefore loses the first-launch answer for later callers.
     */
    public final boolean isFirstTimeLaunch()
    {
        boolean result = _prefs.getBoolean(INTERNAL_KEY_FIRST_TIME_LAUNCH, false);
        if (!result) {
            SharedPreferences.Editor edit = _prefs.edit();
            edit.putBoolean(INTERNAL_KEY_FIRST_TIME_LAUNCH, true);
            edit.commit();
        }
        return !result;
    }

    public final boolean getIsMusicOn()
    {
        // Defaults to true when the key is missing, matching the values that setupDefaults seeds.
        return getBoolean(KEY_MUSIC_ON, true);
    }

    public final boolean getIsSoundOn()
    {
        return getBoolean(KEY_SOUND_ON, true);
    }

    public final void setIsMusicOn(boolean pIsOn)
    {
        setBoolean(KEY_MUSIC_ON, pIsOn);
    }

    public final void setIsSoundOn(boolean pIsOn)
    {
        setBoolean(KEY_SOUND_ON, pIsOn);
    }

    @Override
    protected final String changeScope()
    {
        return TAG;
    }

    /**
     * Reads 0 when the key was never set. Because of setLong, setPnStatsCooldownTime(0) on a
     * missing key stores nothing.
     */
    public final long getPnStatsCooldownTime()
    {
        return getLong(KEY_PUSH_NOTIFICATIONS_STATS_COOLDOWN, 0);
    }

    public final void setPnStatsCooldownTime(long pTime)
    {
        setLong(KEY_PUSH_NOTIFICATIONS_STATS_COOLDOWN, pTime);
    }

    protected void disablePushNotifications()
    {
    }

    public abstract boolean isPushNotificationsEnabled();

    public String getLocale()
    {
        // Returns the toString form of the locale from the current resources configuration, for
        // example en_US.
        return _context.getResources().getConfiguration().locale.toString();
    }
}

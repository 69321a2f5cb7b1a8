/*
 * Holds application configuration as a key-to-value map layered over a map of typed defaults, and
 * notifies listeners through KeyValueChangeResponder when a typed setter changes a value.
 * initialize rebuilds the live map from a JSON array cached on the device, and addServerConfig
 * rebuilds it from server data and writes it back to that cache. Both paths go through
 * buildConfig, which applies the bundled user_config asset last so that its entries win. Typed
 * getters look in the live map first and then in the defaults, convert string values on demand,
 * and throw when a key has no usable value.
 */
package com.meldelix.mobile.config;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.meldelix.toybox.utils.CurrentDevice;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * A simple string,value storage object for managing application level
 * configuration data. Also "flattens out" the definition of configuration
 * values by masking the underlying collection types.
 *
 * By default the base class provides access to Facebook application specific
 * settings like app id, and server name (used for protocol endpoint), but you
 * can store pretty much any other key,value pair you wish.
 */
public abstract class BaseConfig extends KeyValueChangeResponder
{
    /**
     * Static, so every instance shares it. initialize sets it from DeveloperMode, and
     * loadUserClientConfigs reads it to decide whether to log a missing asset. It stays false
     * until initialize runs.
     */
    public static boolean DEBUG_LOGGING = false;

    /**
     * The value of each key constant is its own name, so JSON entries and cached files use these
     * exact strings in their key fields.
     */
    public static final String FBAppId = "FBAppId";
    public static final String SGSGameId = "SGSGameId";
    public static final String SGSZid = "SGSZid";
    public static final String SGSInboxUrl = "SGSInboxUrl";
    public static final String CurrentAssetVersion = "CurrentAssetVersion";

    public static final String DeveloperMode = "DeveloperMode";
    public static final String OfflineMode = "OfflineMode";
    public static final String AllowAnimalCreationOnTap = "AllowAnimalCreationOnTap";
    public static final String OfflineModeKingdomAssetFile = "OfflineModeKingdomAssetFile";
    public static final String DebugUser = "DebugUser";
    public static final String DebugZid = "DebugZid";
    public static final String DebugUuid = "DebugUuid";
    public static final String DebugUserKey = "DebugUserKey";
    public static final String EnableBlockingSimpleMessages = "EnableBlockingSimpleMessages";
    public static final String DumpJson = "DumpJson";
    public static final String DumpSql = "DumpSql";
    public static final String DapiServerUrl = "DapiServerUrl";
    public static final String EnableBenchmarks = "EnableBenchmarks";
    public static final String ForceC2DMRegistrationOnStartup = "ForceC2DMRegistrationOnStartup";
    public static final String EnableCloudPersistence = "EnableCloudPersistence";

    // Meldelix Protocol server specific configuration keys
    public static final String ZGameServerHostname = "ZGameServerHostname";
    public static final String ZOTAUpdaterDomain = "ZOTAUpdaterDomain";
    public static final String ZDMGameDefinitionId = "ZDMGameDefinitionId";
    public static final String ZAssetBaseUrl = "ZAssetBaseUrl";

    public static final String ZMTransactionManagerMaxFlushSeconds = "ZMTransactionManagerMaxFlushSeconds";
    public static final String ZMTransactionManagerMinFlushSeconds = "ZMTransactionManagerMinFlushSeconds";
    public static final String ZMTransactionManagerDispatchAction = "ZMTransactionManagerDispatchAction";
    public static final String ZMTransactionManagerSendSavedTransactionOnStartup = "ZMTransactionManagerSendSavedTransactionOnStartup";
    public static final String ProtocolBSONEnabled = "ProtocolBSONEnabled";
    public static final String ZMStatsLogToConsole = "ZMStatsLogToConsole";
    public static final String EnableTraceLogging = "EnableTraceLogging";

    // Twitter specific configuration keys
    public static final String ZTwitterConsumerKey = "ZTwitterConsumerKey";
    public static final String ZTwitterConsumerSecret = "ZTwitterConsumerSecret";


    // AdMarvel specific configuration keys
    public static final String ZAdMarvelPartnerId = "ZAdMarvelPartnerId";
    public static final String ZAdMarvelSiteId = "ZAdMarvelSiteId";

    /**
     * Base name of the device cache file. getCacheFileName appends a version and .json, which
     * gives cached_config_data1.json for the version 1 that initialize and addServerConfig both
     * use.
     */
    private static final String CACHE_CONFIG_FILE = "cached_config_data";

    // leave your modified config overrides here
    private static final String DEFAULT_USER_CONFIG = "json/user_config.json.jet";

    /**
     * Returns TAG, the simple name BaseConfig, even for subclasses. This string becomes the scope
     * argument of every keyChanged call from this object.
     */
    @Override
    public String changeScope()
    {
        // we want all classes in the app to be able to listen to changes
        // in our config data
        return TAG;
    }

    /**
     * _configData holds values from the cache, the server, the user asset and the typed setters,
     * and refreshConfig replaces it wholesale. _defaultConfigData is filled only by the
     * set*Default methods and is consulted when a key is missing from _configData.
     */
    protected Context _context;
    protected Map<String, Object> _configData;
    protected Map<String, Object> _defaultConfigData;

    private static final String TAG = BaseConfig.class.getSimpleName();

    /**
     * The defaults map must exist before setDefaults runs, because setDefaults writes into it. A
     * subclass override of setDefaults runs here, before the subclass's own constructor body. The
     * live map stays empty until initialize or addServerConfig fills it.
     */
    public BaseConfig(Context pContext)
    {
        _context = pContext;
        _configData = new HashMap<String, Object>();
        // we need to build this before we can effectively set the defaults
        _defaultConfigData = new HashMap<String, Object>();
        setDefaults();
    }

    /**
     * Call this after construction for cached values to take effect. A missing, empty or
     * unreadable cache yields null, but buildConfig still produces a map holding the user_config
     * overrides, so the live map is replaced either way. DEBUG_LOGGING is refreshed afterwards, so
     * it reflects the new DeveloperMode value or its false default.
     */
    public final void initialize() {
        refreshConfig(loadConfigDataFromFile(CACHE_CONFIG_FILE, 1), false /* do not persist */);
        DEBUG_LOGGING = isDebugMode();
    }

    /**
     * Replaces rather than merges. Any key set earlier through setBool or a similar setter, and
     * absent from pConfigData and the asset, is dropped from the live map, and reads of it fall
     * back to defaults.
     */
    public final void addServerConfig(JSONArray pConfigData) {
        refreshConfig(pConfigData, true /* persist the new config */);
    }


    /**
     * Only a non-null map from buildConfig is installed. On failure the previous live map stays,
     * nothing is cached and configChanged is not called. Persisting before configChanged means the
     * cache already holds the new data when subclasses react. Per-key listeners are not notified
     * on this path.
     */
    protected final void refreshConfig(JSONArray pConfigData, boolean pPersistConfig) {
        HashMap<String, Object> config = buildConfig(pConfigData);
        if (config != null) {
            _configData = config;
            if (pPersistConfig) saveConfigDataToFile(CACHE_CONFIG_FILE, 1, config);
            configChanged();
        }
    }

    /**
     * Any exception that escapes these steps discards the partial map and returns null, so
     * refreshConfig keeps the current config. An example is a runtime error from reading the
     * asset, which loadUserClientConfigs does not catch.
     */
    protected HashMap<String, Object> buildConfig(JSONArray pConfigData) {
        HashMap<String, Object> config = null;

        try {
            config = new HashMap<String, Object>();

            // add new config items
            if (pConfigData != null) addConfigsFromJson(pConfigData, config);

            // stomp the server config with any overrides from the local client
            loadUserClientConfigs(DEFAULT_USER_CONFIG, config);
        } catch (Exception e) {
            Log.e(TAG, "could not initialize config", e);
            config = null;
        }

        return config;
    }

    /**
     * Merges into the current live map directly, without notifying listeners or calling
     * configChanged. A malformed string throws JSONException from the JSONArray constructor before
     * anything is merged.
     */
    protected void addConfigsFromJson(String pJsonConfigData) throws JSONException {
        addConfigsFromJson(new JSONArray(pJsonConfigData), _configData);
    }

    // used for live calls to the server or for static config file
    protected void addConfigsFromJson(JSONArray pJsonArray, Map<String, Object> pDestinationConfig) throws JSONException {
        if (pJsonArray != null) {
            // Walks the array from the last element to the first, so when a key appears more than
            // once the earliest entry is written last and wins. For example,
            // [{key:a,value:1},{key:a,value:2}] puts 2 and then 1, leaving a=1. Entries already in
            // the destination map are overwritten.
            for (int x = pJsonArray.length()-1; x >= 0; x--) {
                JSONObject obj = pJsonArray.optJSONObject(x);
                // Elements that are not objects, and objects with no value field, are skipped. The
                // value is stored as org.json returns it, so its Java type depends on the JSON
                // literal.
                if (obj != null) {
                    String key = obj.optString("key");
                    if (key != null && obj.has("value")) pDestinationConfig.put(key, obj.opt("value"));
                }
            }
        }
    }

    /**
     * Reads the asset through CurrentDevice.readAssetFile and merges its entries over whatever
     * pDestinationConfig already holds. A missing resource, bad JSON or a read failure is logged
     * and leaves the map unchanged. An empty filename skips loading.
     */
    private void loadUserClientConfigs(String pConfigFilename, Map<String, Object> pDestinationConfig) {
        if (!TextUtils.isEmpty(pConfigFilename)) {
            try {
                String options = CurrentDevice.readAssetFile(_context, pConfigFilename);
                addConfigsFromJson(new JSONArray(options), pDestinationConfig);
            } catch (Resources.NotFoundException nfe) {
                if (DEBUG_LOGGING) Log.d(TAG, "user client config could not be loaded from resources");
            } catch (JSONException je) {
                Log.wtf(TAG, "JSONException loading UserClient config", je);
            } catch (IOException ie) {
                Log.wtf(TAG, "IOException loading UserClient config", ie);
            }
        }
    }

    /**
     * The old value is read through getBoolean first, so the key must already hold a Boolean, a
     * string or a default; otherwise the call throws before anything is stored. The new value goes
     * into the live map only, not the cache, and listeners fire only when it differs from the old
     * value.
     */
    public final void setBool(String pKey, boolean pValue) {
        boolean oldVal = getBoolean(pKey);
        _configData.put(pKey, pValue);
        notifyListeners(pKey, pValue, oldVal);
    }

    /**
     * Same pattern as setBool. Reading the old value through getInt throws for a missing key, and
     * throws NumberFormatException if the current value is a non-numeric string.
     */
    public final void setInt(String pKey, int pValue) {
        int oldVal = getInt(pKey);
        _configData.put(pKey, pValue);
        notifyListeners(pKey, pValue, oldVal);
    }

    /**
     * Same pattern as setBool. The value is boxed as a Float, so the first branch of getFloat
     * reads it back.
     */
    public final void setFloat(String pKey, float pValue) {
        float oldVal = getFloat(pKey);
        _configData.put(pKey, Float.valueOf(pValue));
        notifyListeners(pKey, pValue, oldVal);
    }

    /**
     * The old value comes from getString, which throws unless the current value is a String.
     * Passing null stores a null that hides the default, and later getString calls on that key
     * throw.
     */
    public final void setString(String pKey, String pValue) {
        String oldVal = getString(pKey);
        _configData.put(pKey, pValue);
        notifyListeners(pKey, pValue, oldVal);
    }

    /**
     * Accepts a Boolean or a string. For a string, only "true" in any letter case or "1" gives
     * true, so "TRUE" is true and "yes" is false. The converted Boolean is written back to the
     * live map without notifying listeners, so later reads take the first branch, and a string
     * default gets copied into the live map. A missing key or any other type throws.
     */
    public final boolean getBoolean(String pKey) {
        boolean result = false;
        Object obj = getConfig(pKey);

        if ((obj instanceof Boolean)) {
            result = ((Boolean)obj).booleanValue();
        }
        else if ((obj instanceof String)) {
            String str = (String)obj;
            result = "true".equalsIgnoreCase(str) || "1".equals(str);
            _configData.put(pKey, result);
        }
        else {
            throw new RuntimeException("Failed to Retrieve Boolean value for "+ pKey);
        }

        return result;
    }

    /**
     * Accepts only an Integer or a numeric string. For example, "42" parses to 42 and is cached
     * back as an Integer, while a non-numeric string throws NumberFormatException before anything
     * is cached. A missing key or another type, such as a Long, throws RuntimeException. Not
     * final, so subclasses may change the conversion.
     */
    public int getInt(String pKey) {
        int result = 0;
        Object obj = getConfig(pKey);

        if (obj instanceof Integer) {
            result = ((Integer)obj).intValue();
        }
        else if (obj instanceof String) {
            result = Integer.parseInt((String)obj);
            _configData.put(pKey, result);
        }
        else {
            throw new RuntimeException("Failed to Retrieve Integer value for "+ pKey);
        }

        return result;
    }

    /**
     * Accepts only a Float or a string. For example, "2.5" parses to 2.5f and is cached back as a
     * Float. Any other number type, or a missing key, throws.
     */
    public float getFloat(String pKey) {
        float result = 0.0f;
        Object obj = getConfig(pKey);

        if (obj instanceof Float) {
            result = ((Float)obj).floatValue();
        }
        else if (obj instanceof String) {
            result = Float.parseFloat((String)obj);
            _configData.put(pKey, result);
        }
        else {
            throw new RuntimeException("Failed to Retrieve Float value for "+ pKey);
        }

        return result;
    }

    /**
     * Does no conversion: a missing key, a null value or any non-String value throws. Use
     * optString when the key may be absent.
     */
    public final String getString(String pKey) {
        String result = null;
        Object obj = getConfig(pKey);

        if (obj instanceof String) {
            result = (String)obj;
        }
        else {
            throw new RuntimeException("Failed to Retrieve String value for "+ pKey);
        }

        return result;
    }

    /**
     * Returns null instead of throwing when the key is missing or the value is not a String.
     */
    public final String optString(String pKey) {
        String result = null;
        Object obj = getConfig(pKey);

        if (obj instanceof String) result = (String)obj;

        return result;
    }

    /**
     * Clears only the live map. Defaults remain, so the getters and hasConfig fall back to them.
     * Neither listeners nor configChanged are told.
     */
    protected final void purgeConfigData() {
        _configData.clear();
    }

    // is a value set in the config data for this string, including default values
    public final boolean hasConfig(String pKey) {
        // Also true when the stored value is null.
        return _configData.containsKey(pKey) || _defaultConfigData.containsKey(pKey);
    }

    /**
     * Reads the cache file named by getCacheFileName. Null or empty content returns null, and any
     * failure, including invalid JSON, is logged and returns null rather than propagating.
     */
    private final JSONArray loadConfigDataFromFile(String pCacheFileName, int pAssetVersion) {
        JSONArray config = null;
        try {
            String data = CurrentDevice.readCacheData(_context, getCacheFileName(pCacheFileName, pAssetVersion));
            if (data != null && !data.equals("")) config = new JSONArray(data);
        } catch(Exception e) {
            Log.e(TAG, "could not load config data", e);
        }
        return config;
    }

    /**
     * Writes each entry as an object with key and value fields, the shape addConfigsFromJson
     * reads, so initialize can rebuild the map from this file. If building or writing fails, the
     * cache file is deleted so that a later initialize does not read stale data.
     */
    private void saveConfigDataToFile(String pCacheFileName, int pAssetVersion, Map<String, Object> pConfigData) {
        String fileName = getCacheFileName(pCacheFileName, pAssetVersion);

        // x is the next array index. Map keys are unique, so the written array holds no duplicate
        // keys.
        int x = 0;
        try {
            JSONArray arry = new JSONArray();
            for (Map.Entry<String, Object> entry : pConfigData.entrySet()) {
                arry.put(
                        x,
                        new JSONObject()
                                .put("key", entry.getKey())
                                .put("value", entry.getValue())
                );
                x++;
            }

            CurrentDevice.writeCacheData(_context, fileName, arry.toString());
        } catch(Exception e) {
            Log.e(TAG, "could not save config data", e);
            CurrentDevice.deleteCacheData(_context, fileName);
        }
    }

    /**
     * Joins name, version and .json, so ("cached_config_data", 1) gives cached_config_data1.json.
     * Both loading and saving call this method, so they agree on the file name even when a
     * subclass overrides it.
     */
    protected String getCacheFileName(String pConfigName, int pAssetVersion) {
        StringBuffer version = new StringBuffer();
        version.append(pConfigName);
        version.append(pAssetVersion);
        version.append(".json");
        return version.toString();
    }

    /**
     * Called only from refreshConfig, after the new map is installed and, if requested, cached.
     */
    protected void configChanged() {
        // we don't care... but we can use this as a dirty flag to notify
        // entire systems to reset in game
    }

    /**
     * Looks in the live map before the defaults. Because of the containsKey test, a key stored
     * with a null value hides its default instead of falling through to it.
     */
    protected Object getConfig(String pKey) {
        if (_configData.containsKey(pKey)) return _configData.get(pKey);
        return _defaultConfigData.get(pKey);
    }

    /**
     * Stores boxed values so that the instanceof checks in the typed getters match. These methods
     * write only defaults and notify no listeners.
     */
    protected void setBoolDefault(String pKey, boolean pValue) {
        _defaultConfigData.put(pKey, Boolean.valueOf(pValue));
    }

    protected void setIntDefault(String pKey, int pValue) {
        _defaultConfigData.put(pKey, Integer.valueOf(pValue));
    }

    protected void setFloatDefault(String pKey, float pValue) {
        _defaultConfigData.put(pKey, Float.valueOf(pValue));
    }

    protected void setStringDefault(String pKey, String pValue) {
        _defaultConfigData.put(pKey, pValue);
    }

    /**
     * Runs from the constructor. Keys such as AllowAnimalCreationOnTap,
     * OfflineModeKingdomAssetFile and DebugZid get no default here, so their typed getters throw
     * until config data supplies them. An override that skips super leaves every key below without
     * a default.
     */
    protected void setDefaults() {
        setStringDefault(FBAppId, "YOUR_FB_APP_ID");
        setStringDefault("SGSGameId", "YOUR_FB_APP_ID");
        setStringDefault("SGSZid", "");
        setStringDefault("SGSInboxUrl", "http://inbox.example/sgs/f/r2158b81/zoo.html");

        setStringDefault(ZGameServerHostname, "http://game-server.example");

        setStringDefault(ZDMGameDefinitionId, "");

        setStringDefault(ZAssetBaseUrl, "http://assets-cdn.example/hashed");
        setBoolDefault(ProtocolBSONEnabled, false);

        setStringDefault(ZOTAUpdaterDomain, "");

        setIntDefault(ZMTransactionManagerMaxFlushSeconds, 3);
        setIntDefault(ZMTransactionManagerMinFlushSeconds, 1);
        setStringDefault(ZMTransactionManagerDispatchAction, "zoo_game.json");

        setStringDefault(ZTwitterConsumerSecret, "");
        setStringDefault(ZTwitterConsumerKey, "");

        setStringDefault(ZAdMarvelPartnerId, "");
        setStringDefault(ZAdMarvelSiteId, "");

        setBoolDefault(ZMTransactionManagerSendSavedTransactionOnStartup, false);
        setBoolDefault(ZMStatsLogToConsole, false);
        setBoolDefault(EnableTraceLogging, false);
        setIntDefault(CurrentAssetVersion, 0);
        setBoolDefault(DeveloperMode, false);
        setBoolDefault(OfflineMode, false);
        // The only boolean default set to true here.
        setBoolDefault(EnableBlockingSimpleMessages, true);
        setStringDefault(DebugUserKey, "");
        setStringDefault(DebugUuid, "");
        setBoolDefault(DumpJson, false);
        setBoolDefault(DumpSql, false);
        setStringDefault(DapiServerUrl, "http://api.example");
        setBoolDefault(EnableBenchmarks, false);
        setBoolDefault(ForceC2DMRegistrationOnStartup, false);
        setBoolDefault(EnableCloudPersistence, false);
        setStringDefault(DebugUser, "");
    }

    /**
     * Equals DeveloperMode; initialize copies this result into DEBUG_LOGGING.
     */
    public boolean isDebugMode() {
        return isDeveloperMode();
    }

    public boolean isOfflineMode() {
        // Both flags are required: OfflineMode true with DeveloperMode false returns false.
        return (getBoolean(OfflineMode) && getBoolean(DeveloperMode));
    }

    public boolean isDeveloperMode() {
        return getBoolean(DeveloperMode);
    }

    public boolean isEnabledBlockingSimpleMessages() 
    {
        return getBoolean(EnableBlockingSimpleMessages);
    }

    public boolean isEnabledBenchmarks() 
    {
        return getBoolean(EnableBenchmarks);
    }
}

/*
 * Looks up localized strings stored in a SQLite localizations table by package and key, keeps them
 * in an LRU cache keyed "package.key", and renders them through a substituter picked for the
 * current language. initializeLocalization sets the locale, clears the cache when the locale
 * changes and chooses the substituter. If no locale has been set before the first database lookup,
 * the device's default language is used. translate, translateToken and isLocalizable all go
 * through string(), which reads the cache first and queries only on a miss. After release() no
 * more queries run, but cached strings are still returned.
 */
package com.meldelix.mobile.localization;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.meldelix.mobile.config.BaseConfig;
import com.meldelix.mobile.localization.substitution.SubstituterDe;
import com.meldelix.mobile.localization.substitution.SubstituterEs;
import com.meldelix.mobile.localization.substitution.SubstituterFr;
import com.meldelix.mobile.localization.substitution.SubstituterIt;
import com.meldelix.mobile.localization.substitution.SubstituterPt;
import com.meldelix.mobile.localization.substitution.SubstituterSimple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class ZMLocalization {

    public static final String PKG_ANIMAL_NAMES = "animal_names";
    public static final String PKG_IAP_PRODUCTS = "iap_products";
    public static final String PKG_MAIN = "Main";
    public static final String PKG_NAMES = "Names";
    public static final String PKG_MARKET = "Market";
    public static final String PKG_MESSAGES = "messages";
    public static final String PKG_PROTO_ANIMAL_SCHEMA = "proto_animal_schema";
    public static final String PKG_PROTO_COLLECTIBLES = "proto_collectibles";
    public static final String PKG_PROTO_ENTITIES = "proto_entities";
    public static final String PKG_PROTO_EVENTS = "proto_events";
    public static final String PKG_PROTO_EXPEDITIONS = "proto_expeditions";
    public static final String PKG_PROTO_FEEDS = "proto_feeds";
    public static final String PKG_PROTO_FESTS = "proto_fests";
    public static final String PKG_PROTO_FRIEND_LEVELS = "proto_friend_levels";
    public static final String PKG_PROTO_INVENTORY_ITEMS = "proto_inventory_items";
    public static final String PKG_PROTO_LEVEL = "proto_level";
    public static final String PKG_PROTO_NOTIFICATIONS = "proto_notifications";
    public static final String PKG_PROTO_OBJECTIVES = "proto_objectives";
    public static final String PKG_PROTO_PM_TASKS = "proto_pm_tasks";
    public static final String PKG_PROTO_PRODUCTS = "proto_products";
    public static final String PKG_PROTO_QUESTS = "proto_quests";
    public static final String PKG_PROTO_QUEST_DATAS = "proto_quest_datas";
    public static final String PKG_PROTO_REPUTATION = "proto_reputation";
    public static final String PKG_PROTO_SETS = "proto_sets";
    public static final String PKG_PROTO_SUBTYPES = "proto_subtypes";
    public static final String PKG_PROTO_UPGRADES = "proto_upgrades";
    public static final String PKG_PROTO_VISUALS = "proto_visuals";

    public static final String KEY_BUYFORCASH = "BuyForCash";
    public static final String KEY_CANCEL = "Cancel";
    public static final String KEY_CASH = "Cash";
    public static final String KEY_CLOSE = "Close";
    public static final String KEY_CONTINUE = "Continue";
    public static final String KEY_DAILYBONUS = "DailyBonus";
    public static final String KEY_ENERGY = "Energy";
    public static final String KEY_FINISH = "Finish";
    public static final String KEY_GOLD = "Gold";
    public static final String KEY_GOODS = "Goods";
    public static final String KEY_NOT_NOW = "NotNow";
    public static final String KEY_OK = "OK";
    public static final String KEY_PLANTWAIT = "PlantWait";
    public static final String KEY_PREPAREBUILDING = "PrepareBuilding";
    public static final String KEY_QUESTNOTNOW = "QuestNotNow";
    public static final String KEY_QUESTSAYS = "QuestSays";
    public static final String KEY_QUESTSTEPS = "QuestSteps";
    public static final String KEY_SAVE = "Save";
    public static final String KEY_SAVECANCEL = "SaveCancel";
    public static final String KEY_SHARE_GIFTS = "ShareGifts";
    public static final String KEY_STARTQUEST = "StartQuest";
    public static final String KEY_TELLFRIENDS = "TellFriends";
    public static final String KEY_XP = "XP";
    public static final String KEY_PLANTACROP = "PlantACrop";
    public static final String KEY_SELECTRESIDENT = "SelectResident";
    public static final String KEY_CONGRATS = "Congrats";
    public static final String KEY_TODAY = "Today";
    public static final String KEY_TOMORROW = "Tomorrow";
    public static final String KEY_ACCEPT = "Accept";

    /**
     * Every lookup reads this table, matching its package column and its key column, and each
     * matching row is turned into a ZMLocalizedString.
     */
    public static final String TABLE_NAME = "localizations";
    public static final String FIELD_KEY  = "key";

    public static final String KEY_TITLE           = "title";
    public static final String KEY_DESCRIPTION     = "description";
    public static final String KEY_DISPLAY_NAME    = "display_name";
    public static final String KEY_PROTO_NAME      = "proto_name";
    public static final String KEY_NAME            = "name";
    public static final String KEY_COMPLETED_DISPLAY_NAME     = "completed_display_name";
    public static final String KEY_COMPLETED_DESCRIPTION      = "completed_description";
    public static final String KEY_TITLE_REWARD    = KEY_TITLE + "_reward";
    public static final String KEY_BODY_TEXT       = "body_text";
    public static final String KEY_HINT            = "hint";
    public static final String KEY_BUTTON_LABEL    = "button_label";
    public static final String KEY_START_BUTTON    = "start_button";
    public static final String KEY_INTRO_HEADER    = "intro_header";
    public static final String KEY_HARVESTING_TEXT = "harvesting_text";
    public static final String KEY_PRODUCING_TEXT  = "producing_text";
    public static final String KEY_COLOR_NAME      = "color_name";
    public static final String KEY_HEADERTEXT      = "headerText";
    public static final String KEY_BODYTEXT        = "bodyText";

    public static final String KEY_CHANNEL_B_NAME  = "channel_B_name";
    public static final String KEY_CHANNEL_G_NAME  = "channel_G_name";
    public static final String KEY_CHANNEL_R_NAME  = "channel_R_name";

    private static final String TAG = ZMLocalization.class.getSimpleName();

    /**
     * LruCache counts each entry as one unit by default, so this caps the cache at 512 strings.
     */
    private static final int LRU_CACHE_SIZE = 512;

    /**
     * Null once release() has run or when built with the protected constructor; isOk() tests this
     * before any query.
     */
    private SQLiteDatabase _db;
    /**
     * Holds only strings that were found; keys are "package.key", for example "Main.OK".
     */
    private LruCache<String, ZMLocalizedString> _cached;
    private String _languageCode;
    private String _locale;
    /**
     * Maps a language code such as "fr" to its substituter; only the public constructor fills it.
     */
    private Map<String, SubstituterSimple> _substituters;
    /**
     * Set by initializeLocalization and handed to each ZMLocalizedString when replacements are
     * applied.
     */
    private SubstituterSimple _substituter;

    /**
     * The database stays open until release(). The five substituters are registered up front so
     * initializeLocalization can pick one by language code.
     */
    public ZMLocalization(SQLiteDatabase db) {
        _db = db;
        _cached = new LoggingLruCache<String, ZMLocalizedString>(LRU_CACHE_SIZE);
        _substituters = new HashMap<String, SubstituterSimple>();

        // Add substituters
        _substituters.put("es", new SubstituterEs());
        _substituters.put("it", new SubstituterIt());
        _substituters.put("pt", new SubstituterPt());
        _substituters.put("fr", new SubstituterFr());
        _substituters.put("de", new SubstituterDe());
    }

    /**
     * Setting _db to null makes later cache misses return null, so translate falls back to the
     * ???package.key??? text. Calling it twice does nothing the second time.
     */
    public void release() {
        if (_db != null) {
            _db.close();
            _db = null;
        }
    }

    /**
     * Leaves the database null and registers no substituters, so isOk() is false and every
     * language gets a plain SubstituterSimple.
     */
    protected ZMLocalization() {
        _cached = new LoggingLruCache<String, ZMLocalizedString>(LRU_CACHE_SIZE);
        _substituters = new HashMap<String, SubstituterSimple>();
    }

    /**
     * Takes the locale from result.user.preferredLocale. A missing result, user object or field
     * all give null, which the String overload turns into "en".
     */
    public void initializeLocalization(JSONObject result) {
        JSONObject jsonObject = result == null ? null : result.optJSONObject("user");
        String locale = jsonObject == null ? null : jsonObject.optString("preferredLocale", null);
        initializeLocalization(locale);
    }

    public void initializeLocalization(String locale) {
        // A JSON null can arrive here as the text "null", so it is treated like a missing locale.
        if (locale == null || "null".equals(locale)) {
            Log.w(TAG, "No locale, defaulting to \"en\"");
            locale = "en";
        }

        // Comparing before assigning means that re-initialising with the same locale keeps the
        // cached strings, while any other value, including the first call, clears them.
        if (!locale.equals(_locale)) {
            // Locale actually changed, evict cache.
            _cached.evictAll();
        }

        _locale = locale;

        // it_IT: for Italian, es_ES: for Spanish,
        // pt_PT: for Portuguese, fr_FR: for French, de_DE: for German
        String[] arr = _locale.split("_");
        if (arr != null) {
            _languageCode = arr[0];
        } else {
            _languageCode = _locale;
        }

        // Use the substituter for the given language, or the dummy one if none is available.
        SubstituterSimple substituter = _substituters.get(_languageCode);
        if (substituter == null) {
            substituter = new SubstituterSimple();
        }
        _substituter = substituter;
    }

    public boolean isOk() {
        return _db != null;
    }

    public String getLanguageCode() {
        return _languageCode;
    }

    public String translate(String pkg, String key) {
        return translate(pkg, key, (Map<String, Object>) null);
    }

    /**
     * Turns alternating name/value arguments into a replacement map, e.g. ("count", 3, "item",
     * "apple") becomes {count=3, item=apple}. If the count is odd or a name slot is not a String,
     * it logs an error and returns the string with no replacements.
     */
    public String translate(String pkg, String key, Object... nameAndReplacements) {
        if (nameAndReplacements != null) {
            // Need even number of objects, with each odd one being a string
            boolean validFormat = true;

            // check for even number
            if (nameAndReplacements.length % 2 != 0) {
                validFormat = false;
            }

            // check for odds as strings
            for (int index = 0; index < nameAndReplacements.length; index++) {
                Object objTest = nameAndReplacements[index];
                // Even indexes hold names and must be Strings, while odd indexes hold values of
                // any type, including null.
                if (index % 2 == 0 && !(objTest instanceof String)) {
                    validFormat = false;
                    break;
                }
            }

            if (validFormat) {
                Map<String, Object> replacements = new HashMap<String, Object>();
                for (int index = 0; index < nameAndReplacements.length; index += 2) {
                    String name = (String) nameAndReplacements[index];
                    Object value = nameAndReplacements[index + 1];
                    replacements.put(name, value);
                }
                return translate(pkg, key, replacements);
            } else {
                Log.e(TAG, String.format("The varg version of translate must be called with an even number of objects with each odd one being a string. Package: %s, key: %s", pkg, key));
            }
        }

        // Reached when the argument array is null or malformed. This resolves to the two-argument
        // overload, which passes a null map.
        return translate(pkg, key);
    }

    /**
     * A missing entry returns "???package.key???" instead of null, so callers get displayable
     * text.
     */
    public String translate(String pkg, String key, Map<String, ? extends Object> replacements) {
        ZMLocalizedString localizedString = string(pkg, key);
        return localizedString != null ? localizedString.toString(replacements, _substituter) : ZMLocalization.formatMissingString(String.format("%s.%s", pkg, key));
    }

    /**
     * The token captures the looked-up string, possibly null, now; the variant is chosen later,
     * when the token's string() is called.
     */
    public ZMLocalizationObjectToken translateToken(String pkg, String key) {
        return new ZMLocalizationObjectToken(pkg, key, null, null, string(pkg, key));
    }

    public ZMLocalizationObjectToken translateToken(String pkg, String key, Integer count) {
        return new ZMLocalizationObjectToken(pkg, key, null, count, string(pkg, key));
    }

    public ZMLocalizationObjectToken translateToken(String pkg, String key, Integer count, Set<String> attributes) {
        return new ZMLocalizationObjectToken(pkg, key, attributes, count, string(pkg, key));
    }

    /**
     * Null varargs leave attributes null, which the token treats as no extra attributes, and
     * duplicate values collapse in the set.
     */
    public ZMLocalizationObjectToken translateToken(String pkg, String key, Integer count, String... varargAttributes) {
        Set<String> attributes = null;
        if (varargAttributes != null) {
            attributes = new HashSet<String>();
            for (String attribute : varargAttributes) {
                attributes.add(attribute);
            }
        }

        return new ZMLocalizationObjectToken(pkg, key, attributes, count, string(pkg, key));
    }

    public ZMLocalizationName translateName(String name, ZMLocalizationGender gender) {
        return new ZMLocalizationName(name, gender);
    }

    /**
     * The proto key is prefixed with the numeric id: id 42 with key "title" looks up "42_title" in
     * the given package.
     */
    public String translateProto(String pkg, String key, int id) {
        return translate(pkg, String.format("%d_%s", id, key));
    }

    /**
     * With amount 5 and key Gold, amountFirst gives "5 " followed by the Main.Gold text; otherwise
     * it gives the text followed by " 5".
     */
    public String translateAmount(int amount, String key, boolean amountFirst) {
        return amountFirst ? amount + " " + translate(ZMLocalization.PKG_MAIN, key) : translate(ZMLocalization.PKG_MAIN, key) + " " + amount;
    }

    /**
     * Only found strings are cached, so a missing key queries the database again on every call.
     */
    public ZMLocalizedString string(String pkg, String key) {
        String lookupKey = String.format("%s.%s", pkg, key);
        ZMLocalizedString localizedString = _cached.get(lookupKey);
        if (localizedString == null) {
            localizedString = findLocalizedString(pkg, key);

            if (localizedString != null) {
                _cached.put(lookupKey, localizedString);
            }
        }

        return localizedString;
    }

    /**
     * Bulk-loads the rows of a package whose key contains the given text into the cache, saving
     * one query per string later. A null key becomes "%%", which matches every key in the package.
     */
    public void primeStringCache(String pkg, String key) {
        String localKey = key == null ? "" : key;

        if (isOk()) {
            Cursor c = null;
            try {
                // The key is matched as a substring, so "quest" matches "7_quest_title".
                c = _db.query(TABLE_NAME, null, "package = ? and key like ?", new String[] {pkg, "%" + localKey + "%"}, null, null, null);

                // Add any new objects
                c.moveToFirst();

                int colIndex = c.getColumnIndex(FIELD_KEY);
                while (!c.isAfterLast()) {
                    String lookupKey = String.format("%s.%s", pkg, c.getString(colIndex));
                    ZMLocalizedString localizedString = _cached.get(lookupKey);

                    // Stop priming if we get to a string that is already cached
                    if (localizedString != null) {
                        break;
                    }

                    localizedString = new ZMLocalizedString(c);
                    _cached.put(lookupKey, localizedString);

                    c.moveToNext();
                }
            } finally {
                if (c != null) {
                    // Close errors are swallowed so they cannot replace an exception thrown by the
                    // query inside the try block.
                    try {
                        c.close();
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
    }

    private ZMLocalizedString findLocalizedString(String pkg, String key) {
        // A lookup made before any initializeLocalization call falls back to the device language,
        // e.g. "fr", and that also picks the substituter.
        if (_locale == null) {
            initializeLocalization(Locale.getDefault().getLanguage());
        }

        ZMLocalizedString localizedString = null;

        if (!isOk()) {
            return localizedString;
        }

        Cursor c = null;
        try {
            c = _db.query(TABLE_NAME, null, "package = ? and key = ?", new String[] {pkg, key}, null, null, null);

            c.moveToFirst();
            // Only the first matching row is used if several rows share the same package and key.
            if (!c.isAfterLast()) {
                localizedString = new ZMLocalizedString(c);
            }
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Throwable ignored) {
                }
            }
        }

        return localizedString;
    }

    /**
     * As a side effect, a found string is cached.
     */
    public boolean isLocalizable(String pkg, String key) {
        return (string(pkg, key) != null);
    }

    /**
     * Joins two parallel lists: amounts ["1","30"] with units ["h","m"] give "1" plus the
     * Main.TimeIntervalAbbrevHour text, then " 30" plus the Main.TimeIntervalAbbrevMinute text. A
     * unit other than h, m, s or d adds the amount alone, and units must have at least as many
     * entries as amounts.
     */
    public String concatTimeIntervals(ArrayList<String> amounts, ArrayList<String> units) {
        StringBuilder concatedTime = new StringBuilder();

        Map<String, String> localizationMap = new HashMap<String, String>();
        localizationMap.put("h", "TimeIntervalAbbrevHour");
        localizationMap.put("m", "TimeIntervalAbbrevMinute");
        localizationMap.put("s", "TimeIntervalAbbrevSec");
        localizationMap.put("d", "TimeIntervalAbbrevDay");

        for (int index = 0; index < amounts.size(); index++) {
            String amount = amounts.get(index);
            if (concatedTime.length() > 0) {
                concatedTime.append(" ");
            }
            concatedTime.append(amount);

            String unit = units.get(index);
            String localKey = localizationMap.get(unit);
            if (localKey != null) {
                concatedTime.append(translate(ZMLocalization.PKG_MAIN, localKey));
            }
        }

        return concatedTime.toString();
    }

    /**
     * Returns the current locale under "locale" plus one entry per row of the versions_<locale>
     * table, with the first column as key and the second as value. With no database, only the
     * locale entry is present.
     */
    public Map<String, String> loadHashes() {
        // Collect the stored version hashes for the current locale
        Map<String, String> allHashes = new HashMap<String, String>();
        allHashes.put("locale", _locale);
        if (isOk()) {
            Cursor c = null;
            try {
                // For example, locale "fr_FR" reads the table "versions_fr_FR".
                c = _db.query("versions_" + _locale, null, null, null, null, null, null);
                c.moveToFirst();

                // An empty versions table leaves the cursor after the last row, so no row is read.
                while (!c.isAfterLast()) {
                    // A row whose first column is "locale" overwrites the entry added above.
                    allHashes.put(c.getString(0), c.getString(1));
                    c.moveToNext();
                }
            } finally {
                if (c != null) {
                    try {
                        c.close();
                    } catch (Throwable ignored) {
                    }
                }
            }
        }

        return allHashes;
    }

    /**
     * For example, "Main.OK" becomes "???Main.OK???".
     */
    public static String formatMissingString(String key) {
        return String.format("???%s???", key);
    }

    /**
     * Logs removals that LruCache reports as evictions, which include size trimming and the
     * evictAll run on a locale change, but only when debug logging is on. Replacements made by put
     * are not logged.
     */
    private static class LoggingLruCache<K, V> extends LruCache<K, V> {

        public LoggingLruCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected void entryRemoved(boolean evicted, K key, V oldValue, V newValue) {
            if (evicted && BaseConfig.DEBUG_LOGGING) {
                Log.d(TAG, "cached entry evicted: " + key);
            }
        }
    }
}

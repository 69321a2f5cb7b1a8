/*
 * Provides translated strings for the game from a SQLite localization database chosen by the
 * device language. getInstance builds the single instance lazily. Its constructor picks an asset
 * named after the locale, falling back to English when that asset is missing or under 16KB. It
 * copies the asset into a cache file, trying external storage first and internal second, when no
 * cached copy is found or the version check asks for one, then opens it and hands it to
 * ZMLocalization. The translate and goods-name methods all delegate to that ZMLocalization, which
 * stays null after release until a new instance is made.
 */
package com.meldelix.dreamheights.controller;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.util.Log;

import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.mobile.localization.ZMLocalization;
import com.meldelix.mobile.localization.ZMLocalizationObjectToken;
import com.meldelix.toybox.VersionUtil;
import com.meldelix.toybox.utils.CurrentDevice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class LocalizationManager {
    private static final String TAG = LocalizationManager.class.getSimpleName();
    
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile LocalizationManager sInstance = null;
    
    public static final String PKG_MAIN = "Main";
    public static final String PKG_MENU = "Menu";
    public static final String PKG_GOODS = "Goods";
    public static final String PKG_FLOORS = "Floors";
    public static final String PKG_COLLECTIONS = "Collections";
    public static final String PKG_SOCIAL = "Social";
    public static final String PKG_LANDMARKS = "Landmarks";
    public static final String PKG_NAMES = "Names";
    public static final String PKG_ANDROID = "Android";
    
    public static final String KEY_SINGULAR = "GenericObjectSingular";
    public static final String KEY_PLURAL = "GenericObjectPlural";
    public static final String KEY_REPLACEMENT = "replaceMe";
    
    /**
     * Asset and cached database files smaller than this are treated as unusable; the same limit is
     * used for the asset check in the constructor and for the cached-file lookup.
     */
    private static final int MIN_LOCALIZATION_DB_FILE_SIZE = 16 * 1024; // 16KB
    
    private ZMLocalization mLocalization;
    
    /**
     * Frees the ZMLocalization and clears the singleton, so the next getInstance call runs the
     * constructor again, re-reading the locale and reloading the database.
     */
    public void release() {
        if (mLocalization != null) {
            mLocalization.release();
            mLocalization = null;
        }
        
        sInstance = null;
    }
    
    /**
     * Factory method
     */
    public static LocalizationManager getInstance() {
        // The outer check skips locking once the instance exists; the inner check stops two
        // threads that both saw null from building two instances. The first call does asset and
        // file I/O inside the constructor.
        if (sInstance == null) {
            synchronized (LocalizationManager.class) {
                if (sInstance == null) {
                    sInstance = new LocalizationManager();
                }
            }
        }
        
        return sInstance;
    }
    
    public String translate(String package_name, String key) {
        return mLocalization.translate(package_name, key);
    }
    
    public String translate(String package_name, String key, Object... params) {
        return mLocalization.translate(package_name, key, params);
    }
    
    public ZMLocalizationObjectToken translateToken(String package_name, String key) {
        return mLocalization.translateToken(package_name, key);
    }
    
    public ZMLocalizationObjectToken translateToken(String package_name, String key, Integer plural, String... params) {
        return mLocalization.translateToken(package_name, key, plural, params);
    }
    
    /**
     * Looks up the goods name token in the Goods package and substitutes it for the replaceMe
     * placeholder of the generic plural pattern in Main; the singular variant below does the same
     * with the singular pattern.
     */
    public String getGoodsPluralNameById(String goodsId) {
        return translate(PKG_MAIN, KEY_PLURAL, KEY_REPLACEMENT, translateToken(PKG_GOODS, goodsId));
    }
    
    public String getGoodsSingularNameById(String goodsId) {
        return translate(PKG_MAIN, KEY_SINGULAR, KEY_REPLACEMENT, translateToken(PKG_GOODS, goodsId));
    }
    
    /**
     * Returns one of "en", "it", "es", "fr", "de", "ja", "ko", "zh-Hant" or "zh-Hans". For example
     * a zh_TW default gives "zh-Hant", zh_CN gives "zh-Hans", and pt_BR gives "en" because
     * Portuguese is not in the list.
     */
    public String getLocale() {
        String loc = Locale.ENGLISH.toString();
        // Use only the language part; the country part is looked at for Chinese only
        String locale = Locale.getDefault().getLanguage();
        if (locale.startsWith(Locale.CHINESE.toString())) {
            String localeCode = Locale.getDefault().getCountry();
            if (localeCode.equalsIgnoreCase("TW") || localeCode.equalsIgnoreCase("HK") || localeCode.equalsIgnoreCase("MO")) {
                locale = "zh-Hant";
            } else {
                locale = "zh-Hans";
            }
            loc = locale;
        } else {
            // Unsupported languages fall back to en
            String[] supportLocale = new String[]{"en", "it", "es", "fr", "de", "ja", "ko"};
            for (String support : supportLocale) {
                if (locale.equals(support)) {
                    loc = locale;
                    break;
                }
            }
        }
        
        return loc;
    }
    
    /**
     * Private constructor, so you can only get instance through getInstance method
     */
    private LocalizationManager() {
        // Load and initialize the database
        String locale = getLocale();
        String defaultLocale = Locale.ENGLISH.toString();
        
        StringBuilder sb = new StringBuilder(32);
        String defaultDbFileName = sb.append("localization_").append(defaultLocale).append(".db.jet").toString();
        sb.setLength(0);
        // The locale-specific name stays the cache file name even when the asset falls back to
        // English, so a cached copy of the English database is then stored under the locale's
        // name.
        String dbFileName = sb.append("localization_").append(locale).append(".db.jet").toString();
        
        // When the database for the locale is missing or too small, fall back to english.
        // Opening the asset as a file descriptor tells whether it exists and also gives its size.
        String assetDbFileName = dbFileName;
        try {
            AssetFileDescriptor fd = DreamheightsApplication.getContext().getAssets().openFd(dbFileName);
            // A too-small asset and any IOException from openFd both switch to the English asset
            // and the "en" locale, so initializeLocalization always gets the locale of the asset
            // actually loaded.
            if (fd.getLength() < MIN_LOCALIZATION_DB_FILE_SIZE) {
                // Fall back to default
                assetDbFileName = defaultDbFileName;
                locale = defaultLocale;
            }
        } catch (IOException e) {
            // Fall back to default
            assetDbFileName = defaultDbFileName;
            locale = defaultLocale;
        }
        
        // dumpSql is false here, so loadDatabase opens the file with a null cursor factory.
        SQLiteDatabase db = loadDatabase(assetDbFileName, dbFileName, false);
        
        mLocalization = new ZMLocalization(db);
        mLocalization.initializeLocalization(locale);
    }
    
    /**
     * Returns an open database or null. Null results when copying fails on both storages and no
     * cache file was found, or when openDatabase throws. The version stored by the controller is
     * keyed by the asset file name, not the cache name.
     */
    private SQLiteDatabase loadDatabase(String filename, String cacheFilename, boolean dumpSql) {
        SQLiteDatabase database = null;
        SQLiteDatabase.CursorFactory factory = null;
        
        if (dumpSql) {
            
            factory = new SQLiteDatabase.CursorFactory() {
                @Override
                public Cursor newCursor(SQLiteDatabase db,
                        SQLiteCursorDriver masterQuery, String editTable,
                        SQLiteQuery query) {
                    
                    return new SQLiteCursor(db, masterQuery, editTable, query);
                }};
        }
        
        Context context = DreamheightsApplication.getContext();
        // Try to get an existing file from the cache, which does not require any writing permission
        File dbFile = CurrentDevice.getExistingCacheFile(context, cacheFilename, MIN_LOCALIZATION_DB_FILE_SIZE);
        
        String appVersion = CurrentDevice.getPackageVersionName(context);
        String dbVersion = DreamheightsApplication.getController().getLocalizationDbVesion(filename);
        
        // We update the database if:
        // - There is no cached database file
        // - The asset version is greater
        if (dbFile == null || VersionUtil.compareVersion(appVersion, dbVersion) == 1) {
            dbFile = copyDatabaseFromAssets(filename, cacheFilename);
            if (dbFile != null) {
                // Remember the updated version
                DreamheightsApplication.getController().setLocalizationDbVersion(filename, appVersion);
            }
        }
        
        // Once we have properly copied a new file, or if we have found an existing good file, attempt to open it
        if (dbFile != null && dbFile.exists()) {
            try {
                // Flag 0 is SQLiteDatabase.OPEN_READWRITE; errors are logged and swallowed,
                // leaving the null result.
                database = SQLiteDatabase.openDatabase(dbFile.getPath(), factory, 0);
            } catch (Exception e) {
                Log.e(TAG, "Could not open database", e);
            }
        }
        return database;
    }
    
    /**
     * Returns null only when both the external and the internal attempt return null.
     */
    private File copyDatabaseFromAssets(String dbName, String cacheFilename) {
        // Try external storage first
        File newDatabase = copyDatabaseFromAssets(dbName, cacheFilename, false);
        if (newDatabase == null) {
            // If external fails, we try internal storage
            newDatabase = copyDatabaseFromAssets(dbName, cacheFilename, true);
        }
        return newDatabase;
    }
    
    /**
     * Streams the asset into storageDir/cacheFilename in 8KB chunks. Returns the file only when
     * the whole stream was written and flushed; a null storage directory, a null output stream or
     * an IOException all end with null.
     */
    private File copyDatabaseFromAssets(String dbName, String cacheFilename, boolean forceInternal) {
        File newDatabase = null;
        Context context = DreamheightsApplication.getContext();
        InputStream in = null;
        OutputStream out = null;
        boolean bFinishedCopy = false;
        
        try {
            // Find the storage directory first
            String storageDir = CurrentDevice.getSpecificDefaultStorageLocation(context, forceInternal);
            if (storageDir == null) {
                // Can't get the cache location, can not continue
                return newDatabase;
            }
            
            in = context.getAssets().open(dbName);
            
            // Create the cache file for writing
            newDatabase = new File(storageDir, cacheFilename);
            
            out = CurrentDevice.getCacheFileOutputStream(newDatabase);
            if (out != null) {
                byte[] buffer = new byte[8192];
                int length;
                // read returns -1 at the end of the asset, which ends the loop.
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
                out.flush();
                bFinishedCopy = true;
            } else {
                Log.e(TAG, "could not copy database " + dbName + " to " + (forceInternal ? "internal" : "external") + " storage");
            }
        } catch (IOException e) {
            Log.e(TAG, "could not copy database " + dbName + " to " + (forceInternal ? "internal" : "external") + " storage", e);
        } finally {
            // Close errors are ignored so they cannot change the result already held in
            // bFinishedCopy; this block also runs on the early return above.
            if (out != null) {
                try {
                    out.close();
                } catch (Throwable t) {  }
            }
            
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable t) {  }
            }
        }
        
        // Deleting here means no partly written database is left at the cache path.
        if (!bFinishedCopy) {
            // Something went wrong, delete the created cache file if there is one, and set return value to null
            if (newDatabase != null) {
                newDatabase.delete();
            }
            newDatabase = null;
        }
        return newDatabase;
    }
    
    
}

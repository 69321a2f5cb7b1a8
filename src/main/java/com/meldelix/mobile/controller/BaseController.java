package com.meldelix.mobile.controller;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.os.Handler;
import android.util.Log;

import com.meldelix.mobile.ads.ZMAdNetworkManager;
import com.meldelix.mobile.assets.ZMAssetsManager;
import com.meldelix.mobile.config.BaseConfig;
import com.meldelix.mobile.config.BaseUserSettings;
import com.meldelix.mobile.config.IKeyValueChangeListener;
import com.meldelix.mobile.localization.ZMLocalization;
import com.meldelix.mobile.location.ZMLocationRecordManager;
import com.meldelix.mobile.message.ZMSimpleMessageManager;
import com.meldelix.mobile.notification.ZMPushNotificationManager;
import com.meldelix.mobile.promo.ZMPromotionManager;
import com.meldelix.mobile.survey.ZMSurveyManager;
import com.meldelix.mobile.transport.ZMStatsManager;
import com.meldelix.mobile.transport.ZMTransaction;
import com.meldelix.mobile.transport.ZMTransactionManager;
import com.meldelix.toybox.VersionUtil;
import com.meldelix.toybox.utils.CurrentDevice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Locale;

public abstract class BaseController implements IKeyValueChangeListener {

  private static final String TAG = BaseController.class.getSimpleName();

  private static String PROTO_DB_NAME = "proto.db.jet";

  /** Broadcast action: display survey. */
  public static final String ACTION_SHOW_SURVEY =
      "com.meldelix.zooville.SHOW_SURVEY";

  /** Broadcast action: display simple message. */
  public static final String ACTION_SHOW_SIMPLE_MESSAGES =
      "com.meldelix.zooville.SHOW_SIMPLE_MSG";

  /** Broadcast action: application started with error. */
  public static final String ACTION_SHOW_APP_START_ERROR =
      "com.meldelix.zooville.ACTION_SHOW_APP_START_ERROR";

  /** Broadcast action: show the forced upgrade prompt. */
  public static final String ACTION_SHOW_FORCED_UPGRADE =
      "com.meldelix.zooville.ACTION_SHOW_FORCED_UPGRADE";

  /** Broadcast action: authentication to network failed. */
  public static final String ACTION_SHOW_NETWORK_AUTH_ERROR =
      "com.meldelix.zooville.ACTION_SHOW_NETWORK_AUTH_ERROR";

  /** Broadcast action: cannot connect to network. */
  public static final String ACTION_SHOW_NETWORK_CONNECT_ERROR =
      "com.meldelix.zooville.ACTION_SHOW_NETWORK_CONNECT_ERROR";

  /** Broadcast action: server appears to be down, or not available. */
  public static final String ACTION_SHOW_SERVER_DOWN_ERROR = 
      "com.meldelix.zooville.ACTION_SHOW_SERVER_DOWN_ERROR";

  /** Broadcast action: server appears to have problems. */
  public static final String ACTION_SHOW_TOO_MANY_SERVER_ERRORS = 
      "com.meldelix.zooville.ACTION_SHOW_TOO_MANY_SERVER_ERRORS";

  private ZMTransactionManager _transactionService;
  private ZMStatsManager _statsManager;
  private ZMAssetsManager _assetManager;
  private SQLiteDatabase _db; // the proto db
  private SQLiteDatabase _localizationDb;
  private ZMPromotionManager _promoManager;
  private ZMSurveyManager _surveyManager;
  private ZMLocalization _locManager;
  private ZMSimpleMessageManager _messageManager;
  private ZMAdNetworkManager _adNetworkManager;
  private ZMLocationRecordManager _locationRecordManager;

  // set of the SQL queries seen so far
  private HashSet<String> uniqueSqlQueries = new HashSet<String>();

  protected final Context _context;

  // when the system started loading
  protected long _timeLoadingInit;

  /**
   * Reset the game by exiting the application.
   */
  public void resetGame() {
    // attempt to just exit the application
    System.exit(0);
  }

  public BaseController(Context parentContext) {
    _context = parentContext;
  }

  public void onCreate() {
    // create the stats manager
    this._statsManager = new ZMStatsManager(this._context);

    this._transactionService =
        new ZMTransactionManager(_context, getConfig(),
            _statsManager, getUserSettings(), this.getTransactionListenerCallbackHandler());

    // create the asset manager
    this._assetManager = new ZMAssetsManager(this._context);

    this._assetManager.cleanUpStaleVersionedFiles();

    this._messageManager = new ZMSimpleMessageManager();

    this._adNetworkManager = new ZMAdNetworkManager(_context);

    this._promoManager = new ZMPromotionManager(this.getTransactionManager());

    this._locationRecordManager = new ZMLocationRecordManager(_context, this
        .getTransactionManager());

    this._surveyManager = new ZMSurveyManager();

    reInitDatabasesIfNecessary();
  }

  /**
   * Called whenever the main activity is destroyed. This is here primarily so
   * that the controller can destroy anything that might have been
   * activity-specific.
   * 
   * @param activity
   */
  public void onMainActivityDestroyed(Activity activity) {
    // This method is intentionally a noop at the moment: stub that can be
    // filled in.
  }

  /**
   * Check if the databases are ok.
   * 
   * @return true if all databases are ok
   */
  protected boolean areDatabasesOk() {
    // Both handles must be non-null and open. A failed load leaves a field null and makes this
    // false.
    return this._db != null && this._localizationDb != null && this._db.isOpen()
        && this._localizationDb.isOpen();
  }

  /**
   * Check if the controller is ok.
   * 
   * @return true if controller is ok
   */
  protected boolean isControllerOk() {
    // Only the localization manager is checked. It is set whenever the localization database is
    // reloaded.
    return this._locManager != null;
  }

  /**
   * Check if all databases plus the controller are ok.
   * 
   * @return true if all is ok
   */
  public boolean isEverythingOk() {
    return this.areDatabasesOk() && this.isControllerOk();
  }

  /**
   * Check and re-init databases if needed.
   * 
   * @return true if the databases are ok after this call
   */
  public boolean reInitDatabasesIfNecessary() {

    // reload the manager if it's not there
    if (this._localizationDb == null || !this._localizationDb.isOpen()) {
      // The localization database is reloaded first, and the listener is notified even if loading
      // failed and the new database is null.
      this.loadLocalizationDatabase();
      this.onLocalizationDatabaseChanged(this._localizationDb);
    }

    // load the DB if it's not there
    if (this._db == null || !this._db.isOpen()) {
      // The proto database is reloaded only when it is missing or closed. Subclasses are notified
      // synchronously with the new, possibly null, handle.
      this.loadProtoDatabase();
      this.onProtoDatabaseChanged(this._db);
    }

    return this.areDatabasesOk();
  }

  /**
   * <p>
   * Notification that the proto sql database has changed and the in-memory pointer has been
   * replaced.
   * </p>
   * 
   * <p>
   * NOTE: this needs to be synchronous!
   * </p>
   * 
   * @param newDb
   */
  protected void onProtoDatabaseChanged(SQLiteDatabase newDb) {

  }

  /**
   * <p>
   * Notification that the sql localization database has changed and the in-memory pointer has been
   * replaced.
   * </p>
   * 
   * @param newDb
   */
  protected void onLocalizationDatabaseChanged(SQLiteDatabase newDb) {
    // A new localization manager replaces the old one each time the database changes. It is
    // initialized with the device's current language.
    this._locManager = new ZMLocalization(newDb);
    this._locManager
        .initializeLocalization(Locale.getDefault().getLanguage());
  }

  /**
   * <p>
   * Copy and cache the proto SQLite database, if needed.
   * </p>
   * 
   * <p>
   * NOTE ON HOW IT WORKS: this call can block
   * </p>
   */
  protected void loadProtoDatabase() {
    this._db = this.loadDatabase(this.PROTO_DB_NAME);
  }

  /**
   * <p>
   * Copy and cache the localization SQLite database. The name is based on the device locale -
   * if the device is set to a language for which there is no localization database then the English
   * variant is loaded.
   * </p>
   * 
   * <p>
   * NOTE ON HOW IT WORKS: this call can block
   * </p>
   */
  protected void loadLocalizationDatabase() {
    String dbFileName =
        "localization_"
            + java.util.Locale.getDefault().getLanguage() + ".db.jet";
    long defaultDbSize =
        CurrentDevice.getAssetFileSize(this._context, dbFileName);
    // An asset smaller than 16 KB, or one that cannot be sized, is treated as missing, so the
    // English database is used instead. For example, a device set to a language with no bundled
    // database falls back to localization_en.db.jet.
    if (defaultDbSize < 16 * 1024) {
      dbFileName = "localization_en.db.jet";
    }
    this._localizationDb = this.loadDatabase(dbFileName);
  }

  /**
   * <p>
   * Copy and cache a bundled SQLite database and open it.
   * </p>
   * 
   * <p>
   * NOTE ON HOW IT WORKS: this call can block
   * </p>
   * 
   * @param desiredDbName
   */
  private SQLiteDatabase loadDatabase(String desiredDbName) {
    // SQL dumping requires developer mode and a DumpSql config entry that is both present and
    // true.
    return this.loadDatabase(desiredDbName, desiredDbName,
        getConfig().isDeveloperMode()
            && getConfig().hasConfig("DumpSql")
            && getConfig().getBoolean("DumpSql"));
  }

  /**
   * <p>
   * Copy and cache a bundled SQLite database and open it.
   * </p>
   * 
   * <p>
   * NOTE ON HOW IT WORKS: this call can block
   * </p>
   * 
   * @param desiredDbName
   * @param cacheName
   * @param printSql Boolean: if true, this method will add a cursor factory so
   *          the application can print every SQL statement run against this DB
   *          to logcat.
   */
  private SQLiteDatabase loadDatabase(String desiredDbName, String cacheName,
      boolean printSql) {
    SQLiteDatabase tmpDB = null;

    // The existing cache file is looked up under cacheName with the same 16 KB threshold that the
    // localization check uses. A null result here forces a fresh copy from assets.
    File dbFile =
        CurrentDevice.getExistingCacheFile(this._context, cacheName, 16 * 1024);

    String cachedBundleVersion =
        this.getUserSettings().getString(desiredDbName + ".VERSION", "0");
    String curBundleVersion = CurrentDevice.getPackageVersionName(_context);

    if (BaseConfig.DEBUG_LOGGING) {
      Log.d(TAG, "checking database " + desiredDbName + " (caching to "
          + cacheName + ", app version = " + curBundleVersion
          + " cache version = " + cachedBundleVersion + ")");
    }

    // The cached copy is replaced when it is missing or when the app version differs from the one
    // stored under "<name>.VERSION". The stored version defaults to "0", so the first run always
    // copies.
    if (dbFile == null
        || VersionUtil.compareVersion(curBundleVersion, cachedBundleVersion) != 0) {
      // copy and cache the new file
      dbFile = this.copyDatabaseFromAssets(desiredDbName, cacheName);

      // record the new version details
      if (dbFile != null) {
        this.getUserSettings().setString(desiredDbName + ".VERSION",
            curBundleVersion);
      }
    }

    SQLiteDatabase.CursorFactory cursorFactory = null;

    if (printSql) {
      // Every cursor that is created logs its SQL and the current call stack. This is enabled only
      // in developer mode when the DumpSql config is true.
      cursorFactory = new SQLiteDatabase.CursorFactory() {

        @Override
        public Cursor newCursor(SQLiteDatabase db,
            SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query) {

          logSQLiteQuery(query);
          Log.d("SQLQuery", showCallStack());
          return new SQLiteCursor(db, masterQuery, editTable, query);

        }
      };
    }

    // after the retrieval operations all the file should be ok
    if (dbFile != null && dbFile.exists()) {
      if (BaseConfig.DEBUG_LOGGING) {
        Log.d(TAG, "opening database at " + dbFile);
      }

      // A failure to open is logged and swallowed, and the method returns null. Callers detect
      // this through areDatabasesOk().
      try {
        tmpDB =
            SQLiteDatabase.openDatabase(dbFile.getPath(), cursorFactory,
                SQLiteDatabase.OPEN_READWRITE);
      } catch (Exception e) {
        Log.e(TAG, "could not open database", e);
      }
    } else {
      if (BaseConfig.DEBUG_LOGGING) {
        Log.d(TAG, "database not available: " + desiredDbName);
      }
    }
    return tmpDB;
  }

  public String showCallStack() {
    StackTraceElement[] stackTraceElements =
        Thread.currentThread().getStackTrace();
    StringBuilder stringBuilder = new StringBuilder();
    // The loop starts at 2 so that the getStackTrace frame and this method's own frame are left
    // out of the output.
    for (int i = 2; i < stackTraceElements.length; i++) {
      StackTraceElement ste = stackTraceElements[i];
      String classname = ste.getClassName();
      String methodName = ste.getMethodName();
      int lineNumber = ste.getLineNumber();
      stringBuilder.append("\t" + classname + "." + methodName + ":" + lineNumber
          + ", ");
    }
    return stringBuilder.toString();
  }

  /**
   * Print out the SQL that is being run from a Cursor
   * 
   * @param query
   */
  private void logSQLiteQuery(SQLiteQuery query) {
    try {
      Class clasz = SQLiteQuery.class;
      // This reads a private field of SQLiteQuery by reflection. If the field is absent or has
      // another type, the catch below logs a fixed message instead.
      Field field = clasz.getDeclaredField("mBindArgs");
      field.setAccessible(true);

      StringBuilder sb = new StringBuilder(query.toString());
      String[] bindArgs = (String[]) field.get(query);
      if (bindArgs != null) {
        // Each bind argument replaces the next "?" from the left, in order. A null argument, or
        // more arguments than placeholders, throws and ends up in the catch.
        for (int i = 0; i < bindArgs.length; i++) {
          int question = sb.indexOf("?");
          sb.replace(question, question + 1, bindArgs[i]);
        }
      }

      // This strips the "SQLiteQuery: " prefix that toString() puts in front of the SQL text.
      sb.delete(0, new String("SQLiteQuery: ").length());
      String sqlQuery = sb.toString();

      // remember the query; it is logged either way
      if (uniqueSqlQueries.add(sqlQuery)) {
        Log.d("SQLQuery", sqlQuery);
      } else {
        Log.d("SQLQuery", sqlQuery);
      }

    } catch (Exception e) {
      Log.d("SQLQuery", "Unable to print out SQLiteQuery");
    }
  }

  /**
   * <p>
   * Tries to do an external copy and if it fails tries an internal one.
   * </p>
   * 
   * <p>
   * NOTE ON HOW IT WORKS: this call can block
   * </p>
   * 
   * @param dbName
   * @return
   */
  protected File copyDatabaseFromAssets(String dbName, String filename) {
    File dbFile = null;

    // try the external first - this returns null if a suitable location
    // cannot
    // be found
    dbFile = this.copyDatabaseFromAssets(dbName, filename, false);

    // if we failed to copy the db then we try using the internal
    if (dbFile == null) {
      dbFile = this.copyDatabaseFromAssets(dbName, filename, true);
    }

    return dbFile;
  }

  protected File copyDatabaseFromAssets(String dbName, String filename,
      boolean wantsInternal) {
    File dbFile = null;
    boolean wasLastActionFailure = false;
    InputStream is = null;
    OutputStream os = null;
    try {

      if (BaseConfig.DEBUG_LOGGING) {
        Log.d(TAG, "copying bundled database " + dbName + " to "
            + (wantsInternal ? "internal" : "external") + " storage");
      }

      try {
        String path =
            CurrentDevice.getSpecificDefaultStorageLocation(_context,
                wantsInternal);

        // in this case it means the storage location was not available
        // (storage is not available, perhaps because of sdcard issues or
        // just
        // because the USB mount was removed)
        if (path == null) {
          if (BaseConfig.DEBUG_LOGGING) {
            Log.d(TAG, "storage path not available (perhaps media not mounted)");
          }
          return null;
        }

        dbFile = new File(path, filename);
        if (dbFile != null) {
          // Any stale file is removed before writing, so a leftover from an older version is never
          // partly overwritten.
          dbFile.delete();
        }

        // open the bundled asset
        is = this._context.getAssets().open(dbName);
        os = CurrentDevice.getCacheFileOutputStream(dbFile);

        // copy the asset to the cache file
        if (os != null) {
          byte[] buffer = new byte[8 * 1024];
          int length;
          // The asset is copied in 8 KB chunks until read() returns 0 or -1.
          while ((length = is.read(buffer)) > 0) {
            os.write(buffer, 0, length);
          }
          os.flush();
        } else {
          Log.e(TAG, "could not copy database " + dbName + " to "
              + (wantsInternal ? "internal" : "external") + " storage");
          // A null output stream counts as a failure, so the partly created file is deleted below
          // and null is returned.
          wasLastActionFailure = true;
        }
      } catch (IOException e) {
        Log.e(TAG, "could not copy database " + dbName + " to "
            + (wantsInternal ? "internal" : "external") + " storage", e);

        // flag that we did not succeed
        wasLastActionFailure = true;
      }
    } finally {
      // Each close is attempted separately and any error is ignored, so a failure on one stream
      // does not stop the other from being closed.
      try {
        if (os != null) {
          os.close();
        }
      } catch (Throwable t) {
      }

      try {
        if (is != null) {
          is.close();
        }
      } catch (Throwable t) {
      }
    }

    // if this was not ok, then we're deleting the db file (we don't want to
    // be using bad cache files)
    if (wasLastActionFailure) {
      if (dbFile != null) {
        dbFile.delete();
      }
      dbFile = null;
    }

    return dbFile;
  }

  /**
   * Records a visit request into the batch in the transaction service.
   * 
   * @param args
   */
  public void visit(String... args) {
    this.sendTransaction(this._statsManager.visit(args), true);
  }

  /**
   * Records a count request into the batch in the transaction service.
   * 
   * @param args
   */
  public void count(String... args) {
    this.sendTransaction(this._statsManager.count(args), true);
  }

  /**
   * Count an item in the special "android_debug" database.
   */
  public void countDebug(String... args) {
    // An empty argument list sends nothing. Otherwise the debug counter name is prepended, so
    // ("a","b") becomes ("dreamzoo_android_debug","a","b"), and the count is sent immediately.
    if (args.length >= 1) {
      String[] theArgs = args.clone();
      String[] realArgs = new String[theArgs.length + 1];
      realArgs[0] = "dreamzoo_android_debug";
      for (int i = 0; i < theArgs.length; i++) {
        realArgs[i + 1] = theArgs[i];
      }
      this.sendTransactionImmediately(this._statsManager
          .count(realArgs), true);
    }
  }

  /**
   * Count API sends the count request immediately to the server. Use this only in rare cases, such
   * as when you know the app is about to crash.
   * 
   * @param args
   */
  public void countImmediately(String... args) {
    this.sendTransactionImmediately(this._statsManager.count(args), true);
  }

  /**
   * Perform a sample count action.
   * 
   * @param pRate
   * @param pCounter
   */
  public void countSample(int pRate, String pCounter[]) {
    this.sendTransaction(this._statsManager.countSample(pRate, pCounter), true);
  }

  /**
   * Perform a sample count action with parameters.
   * 
   * @param args
   */
  public void countDtlSampleWithParams(String... args) {
    this.sendTransaction(this._statsManager.countDtlSampleWithParams(args),
        true);
  }

  /**
   * Records a demographic request into the batch in the transaction service.
   * 
   * @param args
   */
  public void demographic(String... args) {
    this.sendTransaction(this._statsManager.demographic(args), true);
  }

  /**
   * Records an associate request into the batch in the transaction service.
   * 
   * @param pKey
   */
  public void associate(String... pKey) {
    this.sendTransaction(this._statsManager.associate(pKey), true);
  }

  /**
   * Records a perf request into the batch in the transaction service.
   * 
   * @param pMetric
   */
  public void perf(String... pMetric) {
    this.sendTransaction(this._statsManager.perf(pMetric), true);
  }

  /**
   * Records a set user experiment request into the batch in the transaction service.
   * 
   * @param pTestName
   * @param pVariant
   */
  public void setUserExperiment(String pTestName, String pVariant) {
    this.sendTransaction(this._statsManager.setUserExperiment(pTestName,
        pVariant), true);
  }

  /**
   * Records an experiment goal request into the batch in the transaction service.
   * 
   * @param pTestName
   * @param pGoalName
   * @param pExtraValue
   */
  public void experimentGoal(String pTestName, String pGoalName,
      String pExtraValue) {
    this.sendTransaction(this._statsManager.experimentGoal(pTestName,
        pGoalName, pExtraValue), true);
  }

  /**
   * Records a milestone request into the batch in the transaction service.
   * 
   * @param pMilestone
   * @param pValue
   * @param pZid
   */
  public void milestone(String pMilestone, String pValue, String pZid) {
    this.sendTransaction(this._statsManager.milestone(pMilestone, pValue, pZid), true);
  }

  /**
   * Records a social event request into the batch in the transaction service.
   * 
   * @param pVerb
   */
  public void social(String[] pVerb) {
    this.sendTransaction(this._statsManager.social(pVerb), true);
  }

  /**
   * Report an economy event to the server.
   * 
   * @param args
   */
  public void economy(String... args) {
    this.sendTransaction(this._statsManager.economy(args), true);
  }

  /**
   * Remember that this person sent a message to another.
   * 
   * @param args
   */
  public void ztrackMessageFromTo(String... args) {
    this.sendTransaction(this._statsManager.ztrackMessageFromTo(args), true);
  }

  /**
   * Remember that someone clicked on a message.
   * 
   * @param args
   */
  public void ztrackMessageClick(String... args) {
    this.sendTransaction(this._statsManager.ztrackMessageClick(args), true);
  }

  /**
   * Report a level event to the server.
   * 
   * @param args
   */
  public void ztrackLevel(String[] args) {
    this.sendTransaction(this._statsManager.ztrackLevel(args), true);
  }

  /**
   * Log a startup event.
   * 
   * @param event
   */
  public void countStartupEvent(int event) {
    this.sendTransaction(this._statsManager.countStartupEvent(event), true);
  }

  /**
   * Return the manager in charge of transactions.
   * 
   * @return A ZMTransactionManager that you can use to control the network behavior of the medium.
   */
  public ZMTransactionManager getTransactionManager() {
    return this._transactionService;
  }

  /**
   * Requests a transaction to be sent over the network.
   * 
   * @param zmTransaction The transaction that we're trying to send over the wire.
   * @param isStats Boolean: true if this is a stats request.
   */
  public synchronized void sendTransaction(ZMTransaction zmTransaction,
      boolean isStats) {
    // Transactions added here are queued rather than sent immediately, and the manager is told
    // whether each one is a stats request.
    this.getTransactionManager().addTransaction(zmTransaction, false, isStats);
  }

  public synchronized void sendAllTransactions(
      ZMTransaction[] zmTransactionList, boolean isStats) {
    this.getTransactionManager().addAllTransactions(zmTransactionList, 
        false, isStats);
  }
  
  /**
   * Requests a transaction to be sent over the network.
   * 
   * @param zmTransaction The transaction that we're trying to send over the wire.
   */
  public synchronized void sendTransaction(ZMTransaction zmTransaction) {
    // Without an isStats argument, the transaction is queued as a non-stats request.
    this.sendTransaction(zmTransaction, false);
  }
  
  public synchronized void sendAllTransactions(ZMTransaction[] zmTransactionList) {
    this.sendAllTransactions(zmTransactionList, false);
  }

  /**
   * Identical to the normal sendTransaction(), except that the transaction is flagged for
   * immediate sending.
   * 
   * @param zmTransaction
   */
  public synchronized void sendTransactionImmediately(ZMTransaction zmTransaction) {
    // The one-argument form is always sent as a non-stats transaction.
    this.getTransactionManager().addTransaction(zmTransaction, true, false);
  }

  public synchronized void sendTransactionImmediately(ZMTransaction zmTransaction,
      boolean isStats) {
    this.getTransactionManager().addTransaction(zmTransaction, true, isStats);
  }

  /**
   * Return the time at which the controller first entered initialization, in ms.
   * 
   * @return
   */
  public long getTimeLoadingInit() {
    return this._timeLoadingInit;
  }

  /**
   * Record the time at which the controller first entered initialization, in ms.
   * 
   * @param timeLoadingInit
   */
  public void setTimeLoadingInit(long timeLoadingInit) {
    this._timeLoadingInit = timeLoadingInit;
  }


  /**
   * A key changed - no-op by default.
   */
  public void keyChanged(String prefix, String key, Object newVal, Object oldVal) {

  }

  public ZMAssetsManager getAssetManager() {
    return _assetManager;
  }

  public ZMPromotionManager getPromotionManager() {
    return _promoManager;
  }
  
  public ZMSurveyManager getSurveyManager() {
    return _surveyManager;
  }

  public ZMLocalization getLocalizationManager() {
    return _locManager;
  }

  public ZMLocationRecordManager getLocationRecordManager() {
    return _locationRecordManager;
  }

  public ZMSimpleMessageManager getMessageManager() {
    return _messageManager;
  }

  /**
   * @return Returns the in-memory instance of the proto database.
   */
  public SQLiteDatabase getSQLProtoDatabase() {
    return this._db;
  }

  /**
   * @return Returns the in-memory instance of the localization database.
   */
  public SQLiteDatabase getSQLLocalizationDatabase() {
    return this._localizationDb;
  }

  /**
   * @return Returns the in-memory instance of the advert network manager.
   */
  public ZMAdNetworkManager getAdNetworkManager() {
    return this._adNetworkManager;
  }

  /**
   * @return The game configuration.
   */
  public abstract BaseConfig getConfig();

  /**
   * @return The user settings.
   */
  public abstract BaseUserSettings getUserSettings();

  /**
   * Return a handler that you would like to use to broadcast all the callbacks from the transaction
   * manager.
   * 
   * @return A handler to which you can use to broadcast all callbacks from the transaction manager
   */
  public abstract Handler getTransactionListenerCallbackHandler();

  public abstract ZMPushNotificationManager getPushNotificationManager();

  public void retryAfterNetworkError() {
    // A retry empties the pending queue rather than resending it, so queued transactions are
    // dropped.
    this.getTransactionManager().resetAndEmptyQueue();
  }

}

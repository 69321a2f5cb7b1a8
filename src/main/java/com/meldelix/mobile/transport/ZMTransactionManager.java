package com.meldelix.mobile.transport;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.meldelix.mobile.config.BaseConfig;
import com.meldelix.mobile.config.BaseUserSettings;
import com.meldelix.mobile.json.DefaultJacksonParser;
import com.meldelix.toybox.utils.CurrentDevice;
import com.meldelix.toybox.utils.StringUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.codehaus.jackson.JsonParseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ZMTransactionManager provides an interface that lets applications make calls
 * back on the server. Performing server calls from the client is performed
 * using a ZMTransaction object that queues and bundles the requests over time.
 */
public class ZMTransactionManager {
    private static final String TAG = ZMTransactionManager.class.getSimpleName();

    private static final String ANDROID_CLIENT_ID = "5";
    private static final String CODE = "code";

    private static final String BG_HANDLER = "TransactionManagerThread";
    private static final int TIMEOUT_CONNECTION = 20000;
    private static final int TIMEOUT_SOCKET = 10000;
    private static final int SOCKET_BUFFER_SIZE = 8192;

    public static final String PHP_WARNING_SPLITTER = "{\"";
    public static final String RESPONSE_SPLITTER = "\\n";
    public static final String REDIRECT_URL = "https://www.facebook.com/login.php";
    public static final String NO_RESPONSE_BODY = "No response body";

    // request post value names
    private static final String CURRENT_USER_ZID = "current_user_zid";
    private static final String UPDATE_GAME_DATA = "update_game_data";
    private static final String UPDATE_SGS_DATA = "sgsRequestUpdates";
    private static final String SIGNED_PARAMS = "signedParams";
    private static final String TRANSACTIONS = "transactions";

    // response handling value names
    private static final String REPEATED = "Repeated";
    private static final String OOSERROR = "OOSError";
    private static final String STATUS = "Status";

    // named parameters
    public static final String FUNCTION_NAME = "functionName";
    public static final String PARAMS = "params";
    public static final String SEQUENCE = "sequence";
    public static final String HEADERS = "headers";
    public static final String ERROR_DATA = "errorData";
    public static final String ERROR_TYPE = "errorType";

    public static final int FLUSH_QUEUE = 10;

    static final String ZMTRANSACTION_TRANSACTIONS_STORE_KEY = "ZMTRANSACTION_TRANSACTIONS_STORE_KEY";
    static final String ZMTRANSACTION_SEQUENCE_STORE_KEY = "ZMTRANSACTION_SEQUENCE_STORE_KEY";
    // The game queue's keys carry this suffix, so the two queues do not overwrite each other.
    static final String ZMTRANSACTION_GAME_STORE_KEY_SUFFIX = "_GAME";

    static final int ZMTransactionManagerIntervalMaxFlushInterval = 11000;
    static final int ZMTransactionManagerIntervalMinFlushInterval = 10000;
    static final int RETRY_TRANSACTION_ERROR = 28;
    static final int ZMTRANSACTION_ZYPARAMS_LIFESPAN = 900;  // seconds
    static final int ZMTRANSACTION_RESULT_OK = 200;
    static final int ZMTRANSACTION_RESULT_ERROR = 500;
    static final int ZMTRANSACTION_RESULT_WARNING = 300;
    static final int INITIAL_SEQUENCE_NUMBER = 0;
    
    static final String ZMTRANSACTION_CONNECTION_HEALTHY                 = "ZMTransaction_CONN_HEALTHY";
    static final String ZMTRANSACTION_CONNECTION_FAILURE_ALERT           = "ZMTransaction_CONN_FAIL";
    static final String ZMTRANSACTION_CONNECTION_ERROR_IN_RESPONSE       = "ZMTransaction_ERROR_DATA";
    static final String ZMTRANSACTION_CONNECTION_MAX_RETRIES_EXCEEDED    = "ZMTransaction_CONN_FAIL_MAX_RETRIES";
    static final String ZMTRANSACTION_ERROR_INTERNAL                      = "Internal";
    static final String ZMTRANSACTION_ERROR_SERVER                        = "ServerError";
    static final String ZMTRANSACTION_ERROR_DOMAIN_AUTH_FAILURE           = "AuthFailure";
    static final String ZMTRANSACTION_ERROR_DOMAIN_OOS_ERROR              = "OOSError";

    private static final long ZLIVE_PARAMS_TTL_MILLIS = 900000;  // zlive params good for 15 min
    private static final String FB_ID = "fb_id";
    private static final String ACCESS_TOKEN = "access_token";
    private static final String EXPIRES = "expires";
    private static final String ERROR = "error";

    private static final String USER_AGENT = "User-Agent";
    private static final String ZME_USER_AGENT = "Mozilla/5.0 ZMTransaction/1.0";

    /** The threshold for considering us out of connection. */
    private static final int MAX_RETRIES_BEFORE_CONNECTIVITY_LOST = 3;

    /** The maximum amount of seconds we should wait before retrying a lost connection. */
    private static final long MAX_TRANSACTION_TIME_LIMIT_SECONDS = 5 * 60;

    // zlive auth stuff
    private static final String AUTH_HASH = "authHash";
    private static final String ZY_PARAMS = "zy_params";
    private static final String ZYUID = "zyUid";
    private static final String ZYSNUID = "zySNuid";
    private static final String ZYSNID = "zySnid";
    private static final String ZYSIG = "zySig";
    private static final String CONTENT_TYPE = "content-type";

    private static final String X_HAS_PERSISTENT_STORAGE = "X-Has-Persistent-Storage";
    private static final String X_USER_SECURE_HEADER = "X-User-Securehash";
    private static final String X_USER_KEY = "X-User-Key";
    
    private static final String X_DEVICE_NAME = "X-Device-Name";
    private static final String X_DEVICE_FAMILY = "X-Device-Family";
    private static final String APPLICATION_JSON = "application/json";
    private static final String X_USER_DEVICE = "X_USER_DEVICE";
    private static final String X_UDID = "X-UDID";
    
    
    /** The size of content buffers used to read responses from the server. */
    private static final int RESPONSE_READ_BUFFER_SIZE = 2048;
    
    private ZMTransactionManagerListener _listener;
    BaseConfig _config;
    private BaseUserSettings _userSettings;
    private Timer _timer;
    private ZMStatsManager _statsManager;
    private boolean mPaused;
    private boolean mBusy;
    private boolean mPendingFlush;
    private Context _context;
    private TransactionQueue _gameQueue;
    private TransactionQueue _engineQueue;

    Handler _backgroundThreadHandler;
    HandlerThread _backgroundThread;
    private Handler _serviceHandler;
    private Handler _callbackHandler;

    /**
     * The number of failed connection attempts. Reset this each time a successful runnable finishes
     * firing.
     */
    private int mConnectionFailedRetries;

    // auth data. if zy params exist, we are using zid auth. else, we are using either social or no
    // auth (no auth if there is no logged-in user)
    private JSONObject _zyParams;
    private long _zyParamsSetDate;
    private String mOauthToken;
    private Long mOauthExpirationDate;
    private String mOauthUserId;
    private String mZid;
    private JSONObject _headers;
    private ZAuthenticationMethod mAuthenticationMethod = ZAuthenticationMethod.None;

    private AtomicBoolean _processingOOSError = new AtomicBoolean(false);

    public ZMTransactionManager(Context context, BaseConfig config, ZMStatsManager statsManager,
            BaseUserSettings userSettings, Handler callbackHandler) {
        _context = context;
        _config = config;
        _statsManager = statsManager;
        _userSettings = userSettings;
        
        init();
        initBackgroundThread();

        _serviceHandler = new Handler(_context.getMainLooper());
        _callbackHandler = callbackHandler;
    }

    private void init() {
        _gameQueue = new TransactionQueue(
            _config.getInt("ZMTransactionManagerMinFlushSeconds") * 1000,
            _config.getInt("ZMTransactionManagerMaxFlushSeconds") * 1000, 
            0, 1);

	_engineQueue = new TransactionQueue(ZMTransactionManagerIntervalMinFlushInterval,
            ZMTransactionManagerIntervalMaxFlushInterval,
            -1, -1);
	_gameQueue.setLastRequestTime(0);
	_engineQueue.setLastRequestTime(0);
	mConnectionFailedRetries = 0;
	mPaused = true;
	_gameQueue.resetSequenceNumber();
	_engineQueue.resetSequenceNumber();
	_gameQueue.setBatchSequenceNumber(0);
	_engineQueue.setBatchSequenceNumber(0);

	// init common headers
	_headers = new JSONObject();
        try {
            _headers.put("udid", _userSettings.getDeviceId());
            _headers.put("bundle_version", CurrentDevice.getPackageVersionName(_context));
            _headers.put("bundle_identifier", _context.getApplicationInfo().packageName);
            _headers.put("batch_format_version", "1");
            _headers.put("device_family", CurrentDevice.getOperatingSystem());
            _headers.put("device_model", CurrentDevice.getModel());
            _headers.put("os_version", CurrentDevice.getOSVersion());
            _headers.put("ct_udid", Settings.Secure.getString(_context.getContentResolver(),
                    Settings.Secure.ANDROID_ID));
            _headers.put("device_type", ANDROID_CLIENT_ID);
            _headers.put("device_name", "Android");
        } catch (JSONException e) {
            Log.e(TAG, " Error creating common headers: ", e);
        }

	// initialize the auth parameters
	initAuthParameters();
    }

    private void initBackgroundThread() {
        if (_backgroundThread == null) {
            HandlerThread hThread = new HandlerThread(BG_HANDLER);
            hThread.start();
            Looper looper = hThread.getLooper();
            Handler handler = new Handler(looper);

            _backgroundThreadHandler = handler;
            _backgroundThread = hThread;
        }
    }

    public void setZMListener(ZMTransactionManagerListener listener) {
        _listener = listener;
    }
    
    public synchronized void resetGameQueueSequenceNaumber() {
        _gameQueue.setLastSequenceNumber(INITIAL_SEQUENCE_NUMBER);
    }

    public synchronized void resetGameQueue() {
        _gameQueue.setLastSequenceNumber(INITIAL_SEQUENCE_NUMBER);
        _gameQueue.getTransactionQueue().clear();
    }

    private synchronized void resetSequenceNumber(boolean isEngine) {
        if (isEngine) 
            _engineQueue.resetSequenceNumber();
        else 
            _gameQueue.resetSequenceNumber();
        
    }

    /**
     * Resets the number of failures back to 0.
     */
    public void resetFailures() {
	resetConnectionFailRetries();
    }

    /**
     * Forces a flush of the game queue.
     */
    public void flush() {
        //posts flush to the main thread to ensure consistency

        _serviceHandler.post(new Runnable() {
            @Override
            public void run() {
                flushQueue(true, false, "forced");
            }
        });
    }

    /**
     * Resets and empties the transaction queue.
     */
    public void resetAndEmptyQueue() {
        resetAndEmptyQueue(null);
    }

    /**
     * Resets and empties the transaction queue, except for the specified transaction.
     *
     * @param exceptGameTransaction The transaction to not remove from the queue.
     */
    public synchronized void resetAndEmptyQueue(String exceptGameTransaction) {
        if (BaseConfig.DEBUG_LOGGING) {
            Log.d(TAG, "resetting and emptying all queues");
        }

        stop();

        _engineQueue.clear(null);
        _gameQueue.clear(exceptGameTransaction);

        reset();

        Log.d(TAG, "queue sizes are: game = " + _gameQueue.size() + ", engine = " + _engineQueue.size());
    }

    /**
     * Resets all retries, marks the transaction manager as not busy, and resumes it.
     */
    private synchronized void reset() {
	mConnectionFailedRetries = 0;
	mPendingFlush = false;
	killTimer();
	mBusy = false;
	start();
    }

    /**
     * Starts the manager: reloads the auth parameters, resets the last request times and restarts
     * the flush timer.
     */
    public synchronized void start() {
	mPaused = true;
	initAuthParameters();
	_gameQueue.setLastRequestTime(System.currentTimeMillis());
    _engineQueue.setLastRequestTime(System.currentTimeMillis());
	killTimer();
	startTimer();
	mPaused = false;
    }

    /**
     * Kills an existing flush timer if necessary.
     */
    protected synchronized void killTimer() {
        if (_timer != null) {
            _timer.cancel();
            _timer.purge();
            _timer = null;
            
            if (BaseConfig.DEBUG_LOGGING) {
                Log.d(TAG, "timer killed");
            }
        }
    }

    /**
     * Starts a timer for sending requests of a given interval range.
     */
    protected synchronized void startTimer() {
        if (_timer == null) {
            if (BaseConfig.DEBUG_LOGGING) {
                Log.d(TAG, "timer starting");
            }

            _timer = new Timer();
            _timer.scheduleAtFixedRate(new FlushQueueTask(), _gameQueue.getMaxFlushInterval(),
                    _gameQueue.getMaxFlushInterval());
        }
    }

    /**
     * Looks in the shared preferences for auth parameters, if they exist they are initalized for use.
     */
    protected void initAuthParameters() {
        SharedPreferences sharedPref = _context.getSharedPreferences(TAG, Context.MODE_PRIVATE);

	if (sharedPref != null) {
	    mOauthToken = sharedPref.getString("FBAccessTokenKey", null);
	    mOauthExpirationDate = sharedPref.getLong("FBExpirationDateKey", 0);
	    mOauthUserId = sharedPref.getString("fb-id", null);
            mZid = sharedPref.getString("zid", "");

	    if (_config.isDeveloperMode() && _config.hasConfig("DebugZid") &&
                !TextUtils.isEmpty(_config.getString("DebugZid"))) {
		mZid = _config.getString("DebugZid");
                if (BaseConfig.DEBUG_LOGGING) {
                    Log.d(TAG, "Debug Zid set to " + mZid);
                }
	    }
    	}
    }

    /**
     * Sets an alternate or more current set of auth parameters and restarts the manager.
     * 
     * @param authToken
     * @param authUserId
     * @param authExpirationDate
     */
    public synchronized void updateAuthParameters(String authToken, String authUserId,
            Long authExpirationDate) {
        // suspend it 
        mPaused = true;
        if (BaseConfig.DEBUG_LOGGING) {
            Log.d(TAG, String.format("updateAuthParameters. token: %s, auth id: %s, expire: %d",
                  authToken == null ? null : "<hidden>", authUserId, authExpirationDate));
        }

        SharedPreferences.Editor editor =
                _context.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit();
        editor.putString("FBAccessTokenKey", authToken);
        editor.putString("fb-id", authUserId);
        editor.putLong("FBExpirationDateKey", authExpirationDate == null ? 0 : authExpirationDate);
        editor.commit();
        
        mPaused = false;
        start();
    }

    /**
     * Resets Zm parameters and all queues, saves transactions to disk.
     */
    public synchronized void logout() {
        // ask for a new set
        setZyParams(null);
        updateAuthParameters(null, null, null);
        mZid = null;
        if (!_processingOOSError.get()) {
            /**
             * When logging out or when authentication methods change, all queued responses are no
             * longer guranteed to be sent on the server side. As a result, the client should blow
             * them all away.
             */
            resetAndEmptyQueue();
            resetSequenceNumber(false);
            if (_config.getBoolean("ZMTransactionManagerSendSavedTransactionOnStartup")) {
                saveQueuedTransactionsToDisk(false);
            }
        }
        checkAuthenticationMethod();
    }

    /**
     * Pauses all transaction flushing.
     */
    public synchronized void stop() {
	if (!mPaused) {
	    mPaused = true;
            if (BaseConfig.DEBUG_LOGGING) {
                Log.d(TAG, "all transactions paused");
            }
	}
    }

    /**
     * Resumes stopped transaction flushing.
     */
    public synchronized void resume() {
	if (mPaused) {
	    mPaused = false;
            if (BaseConfig.DEBUG_LOGGING) {
                Log.d(TAG, "all transactions resumed");
            }
	}
    }

    /**
     * Called by applications when they push data to the queue. Takes a ZMTransaction object and
     * sends it off immediately if requested and either enters it into the queue or sends it off to
     * the server depending on the current state of the application.
     * 
     * @param transaction
     * @param sendsImmediately
     */
    public void addTransaction(ZMTransaction transaction, boolean sendsImmediately) {
        addTransaction(transaction, sendsImmediately, true, false);
    }

    public void addAllTransactions(ZMTransaction[] transactions, boolean sendsImmediately) {
        addAllTransactions(transactions, sendsImmediately, true, false);
    }

    public void addTransaction(ZMTransaction transaction, boolean sendsImmediately, boolean isEngineTransaction) {
        addTransaction(transaction, sendsImmediately, true, isEngineTransaction);
    }

    public void addAllTransactions(ZMTransaction[] transactions, boolean sendsImmediately, boolean isEngineTransaction) {
	addAllTransactions(transactions, sendsImmediately, true, isEngineTransaction);
    }

    public void addTransaction(ZMTransaction transaction, boolean sendsImmediately, boolean saveToDisk, boolean isEngineTransaction) {
        addTransaction(transaction, sendsImmediately, saveToDisk, false, isEngineTransaction);
    }

    public void addAllTransactions(ZMTransaction[] transactions, boolean sendsImmediately, boolean saveToDisk, boolean isEngineTransaction) {
        addAllTransactions(transactions, sendsImmediately, saveToDisk, false, isEngineTransaction);
    }

    public void addTransaction(ZMTransaction transaction, boolean sendsImmediately, boolean saveToDisk,
                               boolean forceSequenceReset, boolean isEngine) {
        addAllTransactions(new ZMTransaction[]{transaction}, sendsImmediately, saveToDisk, forceSequenceReset, isEngine);
    }

    /**
     * Called by applications when they push a collection of transactions to the queue. Takes a ZMTransaction[] collection of
     * ZMTransaction objects and sends them off immediately if requested and either enters them into the queue
     * or sends them off to the server depending on the current state of the application.
     *
     * @param sendsImmediately - <code>true</code> to send transaction queue immediately, <code>false</code> otherwise.
     * @param saveToDisk - <code>true</code> to save to disk, <code>false</code> otherwise.
     * @param forceSequenceReset - <code>true</code> to force a sequence reset immediately, <code>false</code> otherwise.
     * @param isEngine - <code>true</code> to reference engine queue, <code>false</code> otherwise.
     */
    public synchronized void addAllTransactions(ZMTransaction[] transactions, boolean sendsImmediately, boolean saveToDisk,
                               boolean forceSequenceReset, boolean isEngine) {
        if (transactions == null || transactions.length == 0) {
            Log.e(TAG, "transaction is null");
            return;
        }

        TransactionQueue transQueue = isEngine ? _engineQueue : _gameQueue;
	ArrayList<ZMTransaction> queue = transQueue.getTransactionQueue();

        ArrayList<ZMTransaction> tempQueue = null;


        if (forceSequenceReset &&
                transQueue.getLastSequenceNumber() != transQueue.getInitialSequenceNumber()) {
            if (BaseConfig.DEBUG_LOGGING) {
                Log.d(TAG, "resetting sequence numbers for " + (isEngine ? "engine queue" : "game queue"));
            }
            // remember the ones left in the queue since they need to be re-queued and
            // re-sequenced after the queue is cleared.
            tempQueue = (ArrayList<ZMTransaction>) queue.clone();
            transQueue.clear(null);
        } else {
            forceSequenceReset = false;
        }

        for (int i = 0; i < transactions.length; i++) {
            ZMTransaction transaction = transactions[i];

            if (transaction != null) {
                // set sequence number
                transaction.setSequenceNumber(transQueue.getLastSequenceNumber());
                // bump the sequence number for future requests
                transQueue.incrementLastSequenceNumber();
                queue.add(transaction);
            
                if (BaseConfig.DEBUG_LOGGING) {
                    Log.d(TAG, "queued " + (isEngine ? "engine transaction: " : "game transaction: ") + transaction);
                }
            }
        }

        if (saveToDisk && _config.getBoolean("ZMTransactionManagerSendSavedTransactionOnStartup")) {
            saveQueuedTransactionsToDisk(isEngine);
        }

        // if the sequence was reset, restore the pending requests from the previous sequence
        // behind the new ones.
        if (forceSequenceReset) {
            if (BaseConfig.DEBUG_LOGGING) {
                Log.d(TAG, "requeueing transactions due to sequence reset for " +
                      (isEngine ? "engine queue" : "game queue"));
            }

            int count = tempQueue.size();

            for (int i = 0; i < count; i++) {
                ZMTransaction transaction = tempQueue.get(i);
                transaction.setWaitingForResponse(false);
                addTransaction(transaction, false, false, false, isEngine);
            }
        }

        if (sendsImmediately && !isEngine) {
            flushQueue(true, isEngine, "immediate");
        }
    }

    /**
     * Serializes the persistent transactions of a queue, along with its last sequence number, to
     * the shared preferences.
     */
    public synchronized void saveQueuedTransactionsToDisk(boolean isEngine) {
        List<ZMTransaction> queue;
        if (isEngine) 
            queue = _engineQueue.getTransactionQueue();
        else 
            queue = _gameQueue.getTransactionQueue();

        SharedPreferences sharedPrefs = _context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        String keySuffix = isEngine ? "" : ZMTRANSACTION_GAME_STORE_KEY_SUFFIX;

        if (queue.size() > 0) {
            JSONArray transactions = new JSONArray();

            for (ZMTransaction trans : queue) {
                if (trans.getPersistentTransaction()) {
                    JSONObject transInfo = trans.serializeToDictionary();
                    transactions.put(transInfo);
                }
            }

            editor.putString(ZMTRANSACTION_TRANSACTIONS_STORE_KEY + keySuffix, transactions.toString());
            editor.putInt(ZMTRANSACTION_SEQUENCE_STORE_KEY + keySuffix,
                          isEngine ? _engineQueue.getLastSequenceNumber() : _gameQueue.getLastSequenceNumber());
        } else {
            editor.putString(ZMTRANSACTION_TRANSACTIONS_STORE_KEY + keySuffix, null);
        }

        editor.commit();
    }

    /**
     * Loads data necessary to reform the queue from disk.
     * 
     * @return Whether the data loaded was valid.
     */
    protected synchronized boolean loadAndQueueTransactionsFromDisk(boolean immediately, boolean isEngine) {
        TransactionQueue queue = isEngine ? _engineQueue : _gameQueue;
        boolean success = true;

        if (isEngine || _config.getBoolean("ZMTransactionManagerSendSavedTransactionOnStartup")) {
            SharedPreferences sharedPrefs =
                _context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            JSONArray storedTransactions = null;
            String keySuffix = isEngine ? "" : ZMTRANSACTION_GAME_STORE_KEY_SUFFIX;

            try {
                String prefsValue =
                    sharedPrefs.getString(ZMTRANSACTION_TRANSACTIONS_STORE_KEY + keySuffix, null);
                if (prefsValue != null) {
                    storedTransactions = new JSONArray(prefsValue);
                }
            } catch (JSONException e) {
                Log.e(TAG, "loadAndQueueTransactionsFromDisk caused JSONException", e);
                return false;
            }

            if (storedTransactions != null) {
                queue.getTransactionQueue().clear();
                int noOfTrans = storedTransactions.length();

                if (noOfTrans > 0) {
                    queue.setLastSequenceNumber(
                        sharedPrefs.getInt(ZMTRANSACTION_SEQUENCE_STORE_KEY + keySuffix, INITIAL_SEQUENCE_NUMBER));
                    JSONObject transInfo = null;

                    ZMTransaction[] transactions = new ZMTransaction[noOfTrans];

                    for (int i = 0, indx = 0; i < noOfTrans; i++) {
                        try {
                            transInfo = storedTransactions.getJSONObject(i);
                        } catch (JSONException e) {
                            Log.e(TAG, "loadAndQueueTransactionsFromDisk caused JSONException", e);
                        }
                        ZMTransaction trans =
                            ZMTransaction.transactionFromDictionary(transInfo);

                        if (trans != null) {
                            transactions[indx++] = trans;

                            if (BaseConfig.DEBUG_LOGGING) {
                                Log.d(TAG, "Loaded a " + trans.getClass().getName() + " transaction from disk: " +
                                      trans.getControllerFunctionName() + " params: " + trans.getParameters());
                            }
                        } else {
                            success = false;
                        }
                    }

                    addAllTransactions(transactions, immediately, isEngine);
                } else {
                    queue.resetSequenceNumber();
                }
            }
        }

        return success;
    }

    /**
     * Searches through the list of queued transactions and returns the one with the supplied
     * sequence number. Returns null if no match could be found.
     * 
     * @param seq
     * @return ZMTransaction transaction
     */
    private ZMTransaction transactionWithSequenceNumber(int seq, List<ZMTransaction> queue, String authHash) {
        if (TextUtils.isEmpty(authHash)) {
            return null;
        }

        int count = queue.size();

        for (int i = count - 1; i >= 0; i--) {
            ZMTransaction trans = queue.get(i);

            if (trans.getSequenceNumber() == seq) {
                if (authHash.equals(trans.getAuthHash())) {
                    if (trans.getWaitingForResponse()) {
                        return trans;
                    }
                }
            }
        }

        return null;
    }


    private boolean processTransaction(final ZMTransaction transaction, final JSONObject transactionResponse) {
	boolean isSuccessful = isSuccessfulResponse(transactionResponse);

	if (isSuccessful) {
        _callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                transaction.setResultCode(ZMTRANSACTION_RESULT_OK);

                JSONObject sgsData =
                    transactionResponse == null ?
                    null :
                    transactionResponse.optJSONObject(UPDATE_SGS_DATA);

                if (sgsData != null) {
                    if (_listener != null && _listener != null) {
                        _listener.handleSGSUpdateData(sgsData);
                    }
                }

                String statusResult =
                    transactionResponse == null ?
                    null :
                    transactionResponse.optString(STATUS);

                if (REPEATED.equals(statusResult)) {
                    if (BaseConfig.DEBUG_LOGGING) {
                        Log.d(TAG, "transaction repeated, success listener not called");
                    }

                    if (_statsManager != null) {
                        _statsManager.count(new String[]{"engine", "transactions", "repeated", transaction.getControllerName(), transaction.getFunctionName(), null});
                    }

                    if (_listener != null) {
                        _listener.handleRepeatedTransaction(transaction);
                    }
                } else {
                    transaction.succeededWithResult(transactionResponse);
                }
            }
        });
        } else {
            _callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    // let the transaction tell which kind of result based on error dictionary
                    transaction.setResultCode(ZMTRANSACTION_RESULT_ERROR);
                    transaction.failedWithResult(transactionResponse);
                }
            });
        }

	return isSuccessful;
    }

    private boolean isSuccessfulResponse(JSONObject response) {
        boolean successful = !response.has(ERROR);

        if (!successful && BaseConfig.DEBUG_LOGGING) {
            Log.d(TAG, "error in response: " + response.opt(ERROR).toString());
        }

	return successful;
    }

    /*** RUNLOOP SUPPORT ***/

    /**
     * Called by the flush queue timer at the max flush interval of the game queue. Fires off
     * requests when a queue is due to be flushed.
     */
    private synchronized void timerFired() {
        if (_gameQueue.timeToFlush()) {
            flushQueue(true, false, "timer");
        } else if (_engineQueue.timeToFlush()) {
            flushQueue(true, true, "timer");
        }
    }

    /**
     * Main method which controls flushing. This method is called from several options including the
     * timer, when a transaction is added etc. This method makes sure the last request was > the min
     * seconds away, if not it dispatches the flush on the main thread and waits.
     * 
     * @param flushNow Try to execute this immediately, but may hold off for a bit
     * @param isEngine Whether this is a flush of the transaction submit or engine queue (true for engine, false for game)
     */
    protected synchronized void flushQueue(boolean flushNow, boolean isEngine, String cause) {
        TransactionQueue queue = isEngine ? _engineQueue : _gameQueue;

        if (flushNow) {
            queue.setLastRequestTime(0);
        }

        if (!mBusy) {
            if (BaseConfig.DEBUG_LOGGING) {
                Log.d(TAG, "flushing " + (isEngine ? "engine queue (cause = " : "game queue (cause = ") + cause + ")");
            }

            long timeSinceLastRequest = System.currentTimeMillis() - queue.getLastRequestTime();
            long minFlushInterval = queue.getMinFlushInterval();

            if (mPaused || !flushNow || timeSinceLastRequest < minFlushInterval) {
                // not ready to flush yet, try again once the remaining interval has passed.
                long interval = minFlushInterval - timeSinceLastRequest;

                interval = Math.max(0, interval);

                if (mPaused) {
                    interval = minFlushInterval;
                }

                postDelayedFlush(interval, isEngine);
            } else {
                flushQueueImp(isEngine);

                // if we are about to flush the transaction queue, also flush the engine queue
                // following a 1000ms delay. this ensures that the stat call is delayed and
                // after-the-fact if it lands in the same batch as other game transactions.
                if (!isEngine && _engineQueue.size() > 0) {
                    postDelayedFlush(1000, true);
                }
            }
        } else if (mBusy && flushNow && !mPendingFlush) {
            mPendingFlush = true;
            if (BaseConfig.DEBUG_LOGGING) {
                Log.d(TAG, "pending flush for " + (isEngine ? "engine queue (cause = " : "game queue (cause = ") + cause + ")");
            }
        }
    }

    /**
     * Posts a delayed runnable to serviceHandler to call flushQueue.
     * 
     * @param interval Number of ms to delay
     * @param isEngine Whether this is for the engine queue (true for engine, false for game)
     */
    private void postDelayedFlush(long interval, final boolean isEngine) {
        if (BaseConfig.DEBUG_LOGGING) {
            Log.d(TAG, "posting delayed flush (delay = " + interval + " ms)");
        }

        _serviceHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                flushQueue(true, isEngine, "delayed");
            }
        }, interval);
    }

    /**
     * Builds a request from the queued transactions and posts it to the background thread.
     */
    private void flushQueueImp(boolean isEngine) {
        String userKey = _userSettings.getUserKey();

	// avoid stat calls until the user key is set
	if (isEngine && TextUtils.isEmpty(userKey)) {
            if (BaseConfig.DEBUG_LOGGING) {
                Log.d(TAG, "returning since stat call and userkey == null");
            }
	} else {
	    // flush it
	    if (!mBusy) {
                TransactionQueue queue = isEngine ? _engineQueue : _gameQueue;

                mPaused = false;

                if (queue.size() > 0) { // just double-checking
                    checkAuthenticationMethod();
                    queue.incrementBatchNumber();
                    mBusy = true;

                    if (!_backgroundThreadHandler.post(new ExecuteRemoteCallRunnable(isEngine,
                            buildJSONRequestBody(queue, isEngine), userKey))) {
                        // Execute the remoteCallRunnableFinished method to ensure there is not an
                        // infinite lock
                        Log.w(TAG, "could not post request runnable to background thread");
                        remoteCallRunnableFinished(isEngine, false);
                    }
                }
            }

            startTimer();
	}
    }

    /**
     * Called when a remote call runnable has finished. Marks the manager as not busy, handles an
     * out-of-sync error, or performs a pending flush if one was requested while busy.
     */
    protected synchronized void remoteCallRunnableFinished(boolean isEngine, boolean outOfSynch) {
	mBusy = false;

        if (BaseConfig.DEBUG_LOGGING) {
            Log.d(TAG, "finished sending " + (isEngine ? "engine request" : "game request"));
        }

        TransactionQueue transQueue = isEngine ? _engineQueue : _gameQueue;

	transQueue.setLastRequestTime(System.currentTimeMillis());

	if (outOfSynch) {
	    performOOSOnDelegate(isEngine);
	} else if (mPendingFlush) {
            mPendingFlush = false;

            if (_gameQueue.size() > 0) {
                flushQueue(true, false, "pending");
            } else if (_engineQueue.size() > 0) {
                flushQueue(true, true, "pending");
            } else if (BaseConfig.DEBUG_LOGGING) {
                Log.d(TAG, "pending flush ignored since all queues are empty");
            }
	}
    }

    /**
     * Returns a DefaultHttpClient client and sets up its connection managers.
     */
    protected HttpClient buildHttpClient() {
        HttpParams httpParameters = new BasicHttpParams();

        HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_CONNECTION);
        HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_SOCKET);
        HttpConnectionParams.setSocketBufferSize(httpParameters, SOCKET_BUFFER_SIZE);

        return new DefaultHttpClient(httpParameters);
    }

    /**
     * Returns the complete json body with headers for a request to be posted to the server.
     * 
     * @param queue The queue whose transactions should be posted
     * @return JSONObject
     */
    protected JSONObject buildJSONRequestBody(TransactionQueue queue, boolean isEngine) {
	JSONObject postBody = new JSONObject();

	try {
	    postBody.put(HEADERS, buildJSONRequestHeaders(queue));

	    postBody.put("signedParams", storedOrInventedZYParams());
	    postBody.put("transactions", buildJSONRequestMessages(queue, isEngine));
	} catch (JSONException e) {
            Log.e(TAG, "could not build json post body", e);
        }

        if (_config.isDeveloperMode() && _config.getBoolean("DumpJson")) {
            Date date = new Date();
            String dateString = "" + (date.getYear() + 1900) + date.getMonth() + date.getDay() + date.getHours() + date.getMinutes() + date.getSeconds();
            try {
                CurrentDevice.writeCacheData(this._context, "request_debug_" + dateString + ".json", postBody.toString(2));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return postBody;
    }

    /**
     * Returns the headers for a JSON request body.
     * 
     * @return JSONObject
     */
    protected JSONObject buildJSONRequestHeaders(TransactionQueue queue) {
        JSONObject headers = new JSONObject();

        try {
            for (Iterator<?> i = _headers.keys(); i.hasNext();) {
                String key = (String) i.next();
                headers.put(key, _headers.get(key));
            }

            headers.put("batch_sequence", queue.getBatchSequenceNumber());
            headers.put("locale", Locale.getDefault().getLanguage());
            headers.put("userKey", _userSettings.getUserKey());
        } catch (JSONException e) {
            Log.e(TAG, "unable to build headers", e);
        }

        return headers;
    }

    /**
     * Returns message data for a JSON request.
     * 
     * @param queue Queue whose transactions the messages are built from
     * @return JSONObject
     */
    protected JSONObject buildJSONRequestMessages(TransactionQueue queue, boolean isEngine) {
        List<ZMTransaction> tqueue = queue.getTransactionQueue();
        int count = tqueue.size();
        JSONObject messages = new JSONObject();

        if (BaseConfig.DEBUG_LOGGING) {
            Log.d(TAG, "preparing " + (isEngine ? "engine request (" : "game request (") + count + " transactions)");
        }

        for (int i = 0; i < count; i++) {
            ZMTransaction transaction = tqueue.get(i);

            // Calls subclassed innards of transaction to build it's value.
            transaction.performTransaction();

            try {
                String sequenceNumber = Integer.toString(transaction.getSequenceNumber());

                // each message is a JSONObject that is keyed by proper sequence number.
                JSONObject message = new JSONObject();
                message.put(FUNCTION_NAME, transaction.getControllerFunctionName());
                message.put(PARAMS, transaction.getParameters() != null ? transaction.getParameters() : new JSONObject());
                message.put(SEQUENCE, sequenceNumber);
                message.put(AUTH_HASH, transaction.getAuthHash());
                transaction.setWaitingForResponse(true);

                // Add this into the massive messages dictionary.
                messages.put(sequenceNumber, message);
            } catch (JSONException e) {
                Log.e(TAG, "could not build json for transaction", e);
            }
        }

        return messages;
    }


    /**
     * Converts the content of an HTTP entity into a JSON object and consumes the entity.
     * 
     * @param entity
     * @return JSONOBject
     * @throws IOException
     */
    protected JSONObject parseJSONResponse(HttpEntity entity) throws IOException {
        if (entity == null) {
            return null;
        }

        long start = System.currentTimeMillis();

        if (BaseConfig.DEBUG_LOGGING) {
            Log.d(TAG, "parsing json response");
        }

        try {
            return parseJSONResponse(new InputStreamReader(
                    entity.getContent(), getContentCharSet(entity)));
        } finally {
            try {
                entity.consumeContent();
            } catch (Throwable ignore) { }

            long finish = System.currentTimeMillis();

            if (BaseConfig.DEBUG_LOGGING) {
                Log.d(TAG, "finished parsing json response (" + (finish - start) + " ms)");
            }
        }
    }

    /**
     * Converts the content of an HTTP entity into a string and consumes the entity.
     * 
     * @param entity
     * @return String
     * @throws IOException
     */
    protected String parseStringResponse(HttpEntity entity) throws IOException {
        if (entity == null) {
            return null;
        }

        long start = System.currentTimeMillis();

        if (BaseConfig.DEBUG_LOGGING) {
            Log.d(TAG, "parsing string response");
        }

        try {
            return parseStringResponse(new InputStreamReader(
                    entity.getContent(), getContentCharSet(entity)));
        } finally {
            try {
                entity.consumeContent();
            } catch (Throwable ignore) { }

            long finish = System.currentTimeMillis();

            if (BaseConfig.DEBUG_LOGGING) {
                Log.d(TAG, "finished parsing string response (" + (finish - start) + " ms)");
            }
        }
    }

    /**
     * Custom call that converts the provided reader into a string.
     * @param in
     * @return String
     * @throws IOException
     */
    protected String parseStringResponse(Reader in) throws IOException {
        if (in == null) {
            return null;
        }

        StringBuilder buffer = new StringBuilder();

        try {
            char[] tmp = new char[RESPONSE_READ_BUFFER_SIZE];

            while (true) {
                int l = in.read(tmp);

                if (l == -1) {
                    break;
                }

                buffer.append(tmp, 0, l);
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable ignore) { }
            }
        }

        return buffer.toString();
    }

    /**
     * Custom call that converts the provided reader into a json object.
     * @param in
     * @return JSONObject
     * @throws JsonParseException
     */
    protected JSONObject parseJSONResponse(Reader in) throws JsonParseException {
        if (in == null) {
            return null;
        }

        JSONObject object;

        try {
            DefaultJacksonParser parser = new DefaultJacksonParser();
            parser.startDocument(in);
            object = parser.getJSONObject();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable ignore) { }
            }
        }

        return object;
    }

    /**
     * Called when a request fails. Increments mConnectionFailedRetries and sets up a call to
     * flushQueue after the appropriate time has passed.
     * 
     * @param errorCode - error code.
     * @param isEngine Whether this is for the engine queue (true for engine, false for game)
     */
    protected synchronized void connectionDidFailWithError(byte errorCode, boolean isEngine) {
        if (BaseConfig.DEBUG_LOGGING) {
            Log.d(TAG, "request failed");
        }

        TransactionQueue transQueue = isEngine ? _engineQueue : _gameQueue;

        mConnectionFailedRetries ++;
	transQueue.setLastRequestTime(0);
	killTimer();
	mPendingFlush = false;

        // calculate the next retry delay using powers of two, capped at
        // MAX_TRANSACTION_TIME_LIMIT_SECONDS.
        long retryDelay =
            Math.min(MAX_TRANSACTION_TIME_LIMIT_SECONDS,
                     (long) Math.pow(2.0, mConnectionFailedRetries)) * 1000;

        if (BaseConfig.DEBUG_LOGGING) {
            Log.d(TAG, "setting retry delay to " + retryDelay + " ms");
        }

	postDelayedFlush(retryDelay, isEngine);

        // check if warning needs to be activated.
	if (mConnectionFailedRetries >= MAX_RETRIES_BEFORE_CONNECTIVITY_LOST) {
            notifyConnectivityLost();
            boolean resetSequence = false;

            ArrayList<ZMTransaction> queue = transQueue.getTransactionQueue();
            int count = queue.size();
            ArrayList<ZMTransaction> newQueue = new ArrayList<ZMTransaction>(count);

            // drop the transactions that require a response and notify them.
            for (int i = 0; i < count; i++) {
                ZMTransaction trans = queue.get(i);

                if (trans.getRequiresResponse()) {
                    resetSequence = true;
                    notifyMaxRetriesReached(trans);
                } else {
                    newQueue.add(trans);
                }
            }

            // sequence numbers may be out of order, clear and requeue the transaction (which will
            // set new sequence numbers preemptively)
            if (resetSequence) {
                transQueue.clear(null);
                int keptCount = newQueue.size();

                for (int i = 0; i < keptCount; i++) {
                    ZMTransaction trans = newQueue.get(i);
                    trans.setWaitingForResponse(false);
                    addTransaction(trans, false, isEngine);
                }
            }
	}
    }

    /**
     * Called when the network request completes. Handles status checks and calls the processing of
     * the response.
     * 
     * @param response
     * @param isEngine Whether this is for the engine queue (true for engine, false for game)
     * @return boolean - True if this was an out of synch error
     * @throws IOException, JSONException
     */
    protected boolean connectionDidFinishLoading(HttpResponse response, boolean isEngine) throws IOException, JSONException {
        boolean outOfSynch = false;
        HttpEntity entity = response.getEntity();
        int statusCode = response.getStatusLine().getStatusCode();
        int statusCodeGroup = statusCode / 100;
        Header contentTypeHeader = entity == null ? null : entity.getContentType();
        String contentType = contentTypeHeader == null ? null : contentTypeHeader.getValue();

        if (BaseConfig.DEBUG_LOGGING) {
            Log.d(TAG, (isEngine ? "engine request finished (status code = " : "game request finished (status code = ") + statusCode + ", content type = " + contentType + ")");
        }

        if (statusCode == 503) {
            notifyListenerError(statusCode, 2);
        } else if (statusCodeGroup == 4 || statusCodeGroup == 5) {
            notifyListenerError(statusCode, 3);
        } else {
            if (APPLICATION_JSON.equalsIgnoreCase(contentType)) {
                outOfSynch = connectionDidFinishLoading(statusCode, parseJSONResponse(entity), isEngine);
            } else {
                connectionDidFinishLoading(statusCode, parseStringResponse(entity), isEngine);
            }
        }

        return outOfSynch;
    }

    /**
     * Internal function which handles non-json responses. These types of errors exist when a fatal
     * error happens on the server, like when the database blows up or the servers had with an
     * unexpected condition.
     * 
     * @param content
     * @param isEngine Whether this is for the engine queue (true for engine, false for game)
     */
    protected void connectionDidFinishLoading(int statusCode, String content, boolean isEngine) {
        Log.e(TAG, "received non-json response from server");

        if (content == null || content.length() == 0) {
            notifyListenerError(statusCode, 3);
        } else if (content.length() == 1 && content.equals("\n")) {
            notifyListenerError(statusCode, 1);
        } else {
            if (BaseConfig.DEBUG_LOGGING) {
                Log.d(TAG, content);
            }

            notifyListenerError(statusCode, 3);
        }
    }

    /**
     * To be called by remoteCallRunnable when a call over HTTP finishes. Processes the json
     * response data and calls the delegates to handle the data.
     * 
     * @param result The parsed response from the server
     * @param isEngine Whether this is for the engine queue (true for engine, false for game)
     * @return boolean - True if this was an out of synch error
     */
    protected boolean connectionDidFinishLoading(int statusCode, JSONObject result, boolean isEngine) {
        return processParsedResponse(statusCode, result, isEngine);
    }

    /*** DELEGATE CALLING METHODS ***/

    /**
     * Notifies the listener that connectivity was lost.
     */
    private void notifyConnectivityLost() {
        _callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (_listener != null) {
                    _listener.connectivityLost();
                }
            }
        });
    }

    /**
     * Notifies the listener that connectivity has been regained and should reset network status
     * indicator.
     */
    private void notifyConnectivityRestored() {
        _callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (_listener != null) {
                    _listener.connectivityRestored();
                }
            }
        });
    }

    /**
     * Called when the server returns an invalid response object or the server error'd for some
     * reason. These results are appropriate for displaying to the user since they are
     * things like "down for maintence" and "invalid response".
     * 
     * @param statusCode
     * @param code 1 for invalid response, 2 for maintence, 3 for arbitrary server error
     */
    private void notifyListenerError(final int statusCode, final int code) {
        setZyParams(null);

        _callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (_listener != null) {
                    _listener.handleServerError(statusCode, code);
                }
            }
        });
    }

    /**
     * Informs the delegate about possible game updates.
     * 
     * @param updatedGameData
     */
    private void notifyGameUpdateData(final JSONObject updatedGameData) {
        _callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (_listener != null) {
                    _listener.handleGameUpdateData(updatedGameData);
                }
            }
        });
    }

    /**
     * Notifies the transaction that it's retry limit has been exceeded.
     * 
     * @param trans
     */
    private void notifyMaxRetriesReached(final ZMTransaction trans) {
        _callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                trans.maxRetriesReached();
            }
        });
    }

    /**
     * Reset status-keeping variables and notify listeners when appropriate.
     */
    private synchronized void resetConnectionFailRetries() {
        if (mConnectionFailedRetries > 0) {
            if (BaseConfig.DEBUG_LOGGING) {
                Log.d(TAG, "resetting connection failed attempts");
            }

            if (mConnectionFailedRetries >= MAX_RETRIES_BEFORE_CONNECTIVITY_LOST) {
                notifyConnectivityRestored();
            }

            mConnectionFailedRetries = 0;
            start();
        }
    }

    /*** AUTH CONTROLLING METHODS ***/

    public synchronized ZAuthenticationMethod getAuthenticationMethod() {
    	return mAuthenticationMethod;
    }

    /**
     * Sets the method of authentication for server calls. Can be one of the three
     * values: ZLive, Social Network, or none.
     * 
     * @param authenticationMethod
     */
    public synchronized void setAuthenticationMethod(ZAuthenticationMethod authenticationMethod) {
	if (mAuthenticationMethod != authenticationMethod) {
	    if (mAuthenticationMethod == ZAuthenticationMethod.None ||
		authenticationMethod == ZAuthenticationMethod.None) {
		addTransaction(null, false, false, true);
	    }

	    mAuthenticationMethod = authenticationMethod;
	}
    }

    private void checkAuthenticationMethod() {
	// careful, these checks are ordered
        JSONObject zyParams = getZyParams();

        if (zyParams != null && zyParams.length() > 0) {
            mAuthenticationMethod = ZAuthenticationMethod.ZLive;
	} else if (!TextUtils.isEmpty(mOauthToken) && !TextUtils.isEmpty(mOauthUserId)) {
	    mAuthenticationMethod = ZAuthenticationMethod.SocialNetwork;
    	} else {
	    mAuthenticationMethod = ZAuthenticationMethod.None;
    	}
    }

    private JSONObject getZyParams() {
        JSONObject retVal = null;

        if (_zyParamsSetDate > 0 &&
            ((System.currentTimeMillis() - _zyParamsSetDate) > ZLIVE_PARAMS_TTL_MILLIS)) {
            if (BaseConfig.DEBUG_LOGGING) {
                Log.d(TAG, "zyparams have expired");
            }
            setZyParams(null);
        } else {
            retVal = _zyParams;
        }

        return retVal;
    }

    private String convertZyParamsToString(JSONObject params) {
        String val = null;

        if (params != null) {
            StringBuilder paramString = new StringBuilder();
            ArrayList<String> sortedParamNames = new ArrayList<String>(params.length());

            for (
                Iterator<?> ki = params.keys();
                ki.hasNext();
            ) {
                String key = (String) ki.next();
                sortedParamNames.add(key);
            }

            // put the keys in sorted order
            Collections.sort(sortedParamNames);

            int count = sortedParamNames.size();

            for (int i = 0; i < count; i++) {
                String key = sortedParamNames.get(i);

                try {
                    paramString.append(key).append('=').append(params.get(key));
                } catch (JSONException e) {
                    Log.e(TAG, "zyParamsToString caused JSONException", e);
                }
            }

            val = paramString.toString();
        }

        return val;
    }

    private synchronized void setZyParams(JSONObject params) {
        if (params != null && params.length() > 0) {
            if (!TextUtils.equals(
                    convertZyParamsToString(params),
                    convertZyParamsToString(_zyParams))) {
                _zyParams = params;
                _zyParamsSetDate = System.currentTimeMillis();

                if (BaseConfig.DEBUG_LOGGING) {
                    Log.d(TAG, "zyparams updated: " + _zyParams);
                }
            }
        } else {
            _zyParams = null;
            _zyParamsSetDate = 0;

            if (mOauthToken != null) {
                updateAuthParameters(null, null, null);

                _callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (_listener != null) {
                            _listener.handleSNLoginPrompt();
                        }
                    }
                });
            }

            if (BaseConfig.DEBUG_LOGGING) {
                Log.d(TAG, "zyparams cleared");
            }
        }
    }

    private JSONObject storedOrInventedZYParams() {
        JSONObject params = getZyParams();

        if (params == null || params.length() == 0) {
            if (!TextUtils.isEmpty(mOauthToken)) {
                // special case for oauth
                params = new JSONObject();
            } else {
                params = new JSONObject();

                try {
                    params.put(ZYUID, "0");
                    params.put(ZYSNUID, "0");
                    params.put(ZYSNID, "0");
                    params.put(ZYSIG, "0");
                } catch (JSONException e) {
                    Log.e(TAG, "storedOrInventedZYParams caused JSONException", e);
                }
            }
        }

        return params;
    }

    private synchronized HttpRequestBase urlRequestWithBase(String baseURL, String prefix,
            JSONObject bodyDict, String userKey, boolean isEngine) {
        StringBuilder urlString = new StringBuilder(baseURL);
        urlString.append("/").append(prefix).append("?manager=").append(isEngine ? "engine" : "shared");
        appendQueryParm(urlString, "clientId", ANDROID_CLIENT_ID);

        if (mAuthenticationMethod == ZAuthenticationMethod.SocialNetwork) {
        	appendSocialAuthParams(urlString);
        } else if (mAuthenticationMethod == ZAuthenticationMethod.ZLive) {
        	appendZyAuthParams(urlString);
        } else {
        	appendQueryParm(urlString, "authentication", "none");
        }

        String bodyData = null;
        try {
            bodyData = bodyDict.toString();
            if (TextUtils.isEmpty(bodyData)) {
                Log.e(TAG, "json body is empty");
            }
        } catch (Exception e) {
            Log.e(TAG, "could not stringify json body", e);
        }

        HttpRequestBase request = null;

        request = new HttpPost(urlString.toString());
        request.setHeader(X_USER_KEY, userKey);
        request.setHeader(X_USER_SECURE_HEADER, calculateSecureHashKey(bodyData,userKey));
        request.setHeader(X_USER_DEVICE, "Android");
        request.setHeader(X_HAS_PERSISTENT_STORAGE, "true");
        request.setHeader(X_DEVICE_NAME, "Android");
        request.setHeader(X_DEVICE_FAMILY, CurrentDevice.getOperatingSystem());

        request.setHeader(CONTENT_TYPE, APPLICATION_JSON);
        request.setHeader(USER_AGENT, ZME_USER_AGENT);

        try {
            ((HttpPost) request).setEntity(new StringEntity(bodyData, "UTF-8"));
        } catch (Exception e) {
            Log.e(TAG, "could not stringify json body", e);
        }

        return request;
    }

    private void appendSocialAuthParams(StringBuilder urlString) {
        appendQueryParm(urlString, ACCESS_TOKEN, mOauthToken);
        appendQueryParm(urlString, FB_ID, mOauthUserId);
        appendQueryParm(urlString, EXPIRES, mOauthExpirationDate);
    }

    private void appendZyAuthParams(StringBuilder urlString) {
        JSONObject jsonZyParams = storedOrInventedZYParams();
        JSONObject zyParams = getZyParams();

        if (jsonZyParams != null && zyParams != null) {
            Iterator<String> keyIter = jsonZyParams.keys();
            while (keyIter != null && keyIter.hasNext()) {
                String key = keyIter.next();

                try {
                    appendQueryParm(urlString, key, zyParams.get(key));
                } catch (JSONException e) {
                    Log.e(TAG, "could not marshall zyparams", e);
                }
            }
        }
    }

    private void appendQueryParm(StringBuilder buf, String key, Object value) {
        try {
            buf.append("&").append(key).append("=").append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "could not encode query string param", e);
        }
    }

    /**
     * Checks a JSONObject that results from a JSON deserialization for the existence of an OOSError
     * object and it's error code contents. If an error contains a code that is not set to the None
     * type, it returns true. Otherwise false.
     * 
     * @returns boolean If the response contained an out of synch error or not
     */
    @SuppressWarnings("cast")
    private boolean checkForOutOfSynchError(JSONObject result) {
        boolean found = false;

        if (result.has(OOSERROR)) {
            try {
                JSONObject oosError = (JSONObject) result.get(OOSERROR);

                if (oosError != null) {
                    int oosCode = oosError.getInt("code");

                    if (oosCode != OOSError.None.ordinal()) {
                        found = true;
                        Log.w(TAG, "detected out-of-sync (code = " + oosCode + ", error = " + oosError.optString("error") + ")");
                    }
                }
            } catch (JSONException e) {
                // purposely swallow this exception. it happens on malformed (not null) data.
            }
        }

        return found;
    }

    /**
     * Processes parsed JSON data and hands it off to the delegate.
     * 
     * @param result Root of the JSON object.
     * @param isEngine Whether this is for the engine queue (true for engine, false for game)
     * @return boolean - True if the parsed response was an out of synch .
     */
    private synchronized boolean processParsedResponse(int statusCode, final JSONObject result, boolean isEngine) {
        boolean outOfSynch = false;

        resetConnectionFailRetries();

        if (result != null) {
            // check for out of synch first
            if (checkForOutOfSynchError(result)) {
                outOfSynch = true;
            } else {
                try {
                    String currentUserKey = result.optString("current_user_key", null);

                    if (!TextUtils.isEmpty(currentUserKey)) {
                        _userSettings.setUserKey(currentUserKey, true);
                    }

                    setZyParams(result.optJSONObject(ZY_PARAMS));
                    setZid(result.optString(CURRENT_USER_ZID));

                    // store the server time and its offset from the local clock
                    if (result.has("server_time")) {
                        int nowSeconds = (int) (System.currentTimeMillis() / 1000);
                        int serverTime = result.getInt("server_time");

                        if (serverTime > 0) {
                            _userSettings.setInt("server_time", serverTime);
                            _userSettings.setInt("server_time_offset", serverTime - nowSeconds);
                        }
                    }

                    // process responses and separate notify them
                    handleResponse(result, isEngine);

                    final JSONObject updatedGameData = result.optJSONObject(UPDATE_GAME_DATA);

                    if (updatedGameData != null) {
                        // forward the game update data to the delegate.
                        notifyGameUpdateData(updatedGameData);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "could not process response", e);
                }
            }
        }

        return outOfSynch;
    }

    protected synchronized void setZid(String zid) {
        if (zid != null && zid.length() == 0) {
            zid = null;
        }

        if (!TextUtils.equals(_userSettings.getSocialZid(), zid)) {
            _userSettings.setSocialZid(zid);

            if (BaseConfig.DEBUG_LOGGING) {
                Log.d(TAG, "social zid = " + zid);
            }
        }
    }

    /**
     * Collects the individual transaction responses and processes them against the matching queue.
     * 
     * @param result Parsed JSONObject response.
     * @param isEngine Whether this is for the engine manager or not.
     * @throws JSONException
     */
    private void handleResponse(JSONObject result, boolean isEngine) throws JSONException {
        Map<String, JSONObject> transactionResponses = new HashMap<String, JSONObject>();
        JSONArray respArray = result.optJSONArray("responses");

        if (respArray != null) {
            int len = respArray.length();

            for (int i = 0; i < len; i++) {
                transactionResponses.put(Integer.toString(i), respArray.getJSONObject(i));
            }
        } else {
            JSONObject respMap = result.getJSONObject("responses");

            Iterator<?> keys = respMap.keys();

            while (keys.hasNext()) {
                String key = (String) keys.next();
                transactionResponses.put(key, respMap.getJSONObject(key));
            }
        }

        if (BaseConfig.DEBUG_LOGGING) {
            Log.d(TAG, (isEngine ? "processing engine response (" : "processing game response (") + transactionResponses.size() + " transactions)");
        }

        handleResponse(transactionResponses, isEngine ? _engineQueue.getTransactionQueue() : _gameQueue.getTransactionQueue());

        if (BaseConfig.DEBUG_LOGGING) {
            Log.d(TAG, (isEngine ? "finished processing engine response (" : "finished processing game response (") + transactionResponses.size() + " transactions)");
            Log.d(TAG, "queue sizes are: game = " + _gameQueue.size() + ", engine = " + _engineQueue.size());
        }
    }

    /**
     * Handles the processing of the responses on the specified queue.
     *
     * @param transactionResponses - All the transaction responses.
     * @param queue - The queue to process the transactions from.
     */
    protected void handleResponse(Map<String, JSONObject> transactionResponses, List<ZMTransaction> queue) {
        if (transactionResponses != null && transactionResponses.size() != 0 &&
            queue != null && queue.size() != 0) {

            Set<String> sortedKeys;
            if (transactionResponses.size() > 1) {
                sortedKeys = new TreeSet<String>();
                for (String key : transactionResponses.keySet()) {
                    sortedKeys.add(key);
                }
            } else {
                sortedKeys = transactionResponses.keySet();
            }

            // go through each response and process it
            for (String key : sortedKeys) {
                JSONObject transactionResponse = transactionResponses.get(key);

                ZMTransaction transaction = transactionWithSequenceNumber(Integer.parseInt(key), queue,
                                                                          transactionResponse.optString(AUTH_HASH));

                if (transaction != null) {
                    if (BaseConfig.DEBUG_LOGGING) {
                        Log.d(TAG, "processing transaction: " + transaction);
                    }

                    // remove the authHash field so it is not forwarded with the transaction result.
                    transactionResponse.remove(AUTH_HASH);
                    processTransaction(transaction, transactionResponse);
                    queue.remove(transaction);
                } else {
                    Log.w(TAG, "could not find transaction with sequence number " + key);
                }
            }
        }
    }

    /**
     * Resets the queues and the sequence numbers after an out-of-sync error and notifies the
     * listener, unless an out-of-sync error is already being handled.
     */
    protected void performOOSOnDelegate(final boolean isEngine) {
        if (!_processingOOSError.get()) {
            _processingOOSError.set(true);
            resetAndEmptyQueue();
            resetSequenceNumber(isEngine);

            _callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_listener != null) {
                        _listener.handleOOSError();
                    }
                }
            });
        }
    }

    /**
     * To signify that the controller performed the necessary handling to signal that the
     * application will start fresh.
     */
    public synchronized void OOSHandlingComplete() {
	_processingOOSError.set(false);
    }

    /**
     * Saves both queues to disk and stops the flush timer.
     */
    public void cleanup() {
        saveQueuedTransactionsToDisk(true);
        saveQueuedTransactionsToDisk(false);
        killTimer();
    }
    
    protected List<ZMTransaction> getQueue(boolean isEngine) {
    	return isEngine ? _engineQueue.getTransactionQueue() : _gameQueue.getTransactionQueue();
    }
    
    protected String getSavedQueue() {
    	SharedPreferences sharedPrefs = _context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    	return sharedPrefs.getString(ZMTRANSACTION_TRANSACTIONS_STORE_KEY, null);
    }

    private String getContentCharSet(HttpEntity entity) {
        if (entity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }
        String charset = null;
        if (entity.getContentType() != null) {
            HeaderElement[] values = entity.getContentType().getElements();
            if (values.length > 0) {
                NameValuePair param = values[0].getParameterByName("charset");
                if (param != null) {
                    charset = param.getValue();
                }
            }
        }
        if (charset == null) {
            charset = "ISO-8859-1";
        }
        return charset;
    }

    public boolean hasOAuthToken() {
        return mOauthToken != null;
    }

    private class ExecuteRemoteCallRunnable implements Runnable {
        private boolean _isEngine;
        private JSONObject _body;
        private String _userKey;

        public ExecuteRemoteCallRunnable(boolean isEngine, JSONObject body, String userKey) {
            _isEngine = isEngine;
            _body = body;
            _userKey = userKey;
        }

        @Override
        public void run() {
            if (BaseConfig.DEBUG_LOGGING) {
                Log.d(TAG, "sending " + (_isEngine ? "engine request" : "game request"));
            }

            HttpRequestBase request = urlRequestWithBase(_config.getString("ZGameServerHostname"),
                    _config.getString("ZMTransactionManagerDispatchAction"), _body, _userKey, _isEngine);
            HttpClient httpClient = buildHttpClient();
            boolean outOfSynch = false;

            try {
                // blocking call
                HttpResponse response = httpClient.execute(request);
                outOfSynch = connectionDidFinishLoading(response, _isEngine);
            } catch (IOException e) {
                Log.e(TAG, "could not read response", e);
                connectionDidFailWithError((byte) 3, _isEngine);
            } catch (Exception e) {
                Log.e(TAG, "could not parse response", e);
                notifyListenerError(ZMTRANSACTION_RESULT_ERROR, 3);
            }

            if (_config.getBoolean("ZMTransactionManagerSendSavedTransactionOnStartup")) {
                saveQueuedTransactionsToDisk(_isEngine);
            }

            remoteCallRunnableFinished(_isEngine, outOfSynch);
        }
    }

    class FlushQueueTask extends TimerTask {
        @Override
        public void run() {
            timerFired();
        }
    }

    /**
     * Generates a secure hash for the user key, transaction data, and other specific values.
     *
     * @param transData - The transaction data (i.e. json data).
     * @param userKey - The user's key.
     * @return String - The generated hash key.
     */
    private String calculateSecureHashKey(String transData, String userKey) {
        StringBuilder sb = new StringBuilder();

        sb.append(transData);
        
        if (userKey != null) {
        	sb.append(userKey);
        }
        
        sb.append("YOUR_SECURE_HASH_SALT");
        return StringUtils.md5HexDigest(sb.toString());
    }
}

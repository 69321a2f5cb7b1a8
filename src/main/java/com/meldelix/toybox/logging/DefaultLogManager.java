package com.meldelix.toybox.logging;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.meldelix.toybox.ToyboxConstants;
import com.meldelix.toybox.features.DefaultFeatureManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class to hold app logs.  Will also be used to write assert entries to the log.
 */
public class DefaultLogManager implements LogManager {

    /**
     * Singleton instance
     */
    private static final LogManager sSingleton = new DefaultLogManager();

    /**
     * Tag used for logcat output.
     */
    private static final String LOG_TAG = "ZMLogManager";

    /**
     * The max number of log entries to hold.
     */
    private static final int MAX_LOGS = 200;

    /**
     * The max depth of stack logging.
     */
    private static final int MAX_STACK_DEPTH = 10;

    /**
     * Array of log entries.  When we get to the end of the list we circle back to the beginning and
     * overwrite the old entries.
     */
    private String[] mLogMsgs;

    /**
     * The index of the next entry in the mLogMsgs ring buffer
     */
    private int mLogMsgIndex = -1;

    /**
     * Map of named temporary logs.  These are used when we want to create a log message, add to
     * it, possible add additional stuff later and write the log message all as one entry.
     */
    private Map<String, String> mSideboardLogs = new HashMap<String, String>();


    /**
     * Singleton interface.
     */
    public static LogManager getInstance() {
        return sSingleton;
    }


    /**
     * Add to the app's debug log
     * @param logMsg
     */
    public void add(String logMsg) {
        if (ToyboxConstants.DEBUG_MODE) Log.i(LOG_TAG, "add: " + logMsg);

        // Null messages are dropped before the buffer is allocated, so logCount and getLogs see
        // nothing until the first non-null message.
        if (null != logMsg) {
            if (null == mLogMsgs) {
                mLogMsgs = new String[MAX_LOGS];
                mLogMsgIndex = 0;
            }

            // The index is -1 only until the buffer is allocated just above, so from then on it
            // stays within 0..MAX_LOGS-1 and this check always passes.
            if (mLogMsgIndex >= 0 && mLogMsgIndex < MAX_LOGS) {
                mLogMsgs[mLogMsgIndex] = logMsg;
                mLogMsgIndex++;
                if (mLogMsgIndex >= MAX_LOGS) {
                    // Wrapping makes the next add overwrite the oldest entry. Example: after 201
                    // adds, slot 0 holds the 201st message and the index is 1.
                    mLogMsgIndex = 0;
                }
            }
        }
    }


    /**
     * Add to the app's log, this will add a stack trace to the entry as well.
     * @param logMsg Message to add
     */
    public void addWithStackTrace(String logMsg) {
        if (ToyboxConstants.DEBUG_MODE) Log.i(LOG_TAG, "addWithStackTrace: " + logMsg);

        if (null != logMsg) {
            if (null == mLogMsgs) {
                mLogMsgs = new String[MAX_LOGS];
                mLogMsgIndex = 0;
            }

            if (mLogMsgIndex >= 0 && mLogMsgIndex < MAX_LOGS) {
                // Frames are taken from the top of the stack, which starts with the trace call and
                // this method. Those frames count against MAX_STACK_DEPTH before any caller
                // appears.
                StackTraceElement[] trace = Thread.currentThread().getStackTrace();
                StringBuilder logEntry = new StringBuilder();
                logEntry.append(logMsg);
                logEntry.append('\n');
                int depth = 0;
                if (null != trace) {
                    for (StackTraceElement traceElem : trace) {
                        depth++;
                        if (depth <= MAX_STACK_DEPTH) {
                            logEntry.append(traceElem.getFileName());
                            logEntry.append(": ");
                            logEntry.append(traceElem.getMethodName());
                            logEntry.append("() line: ");
                            logEntry.append(traceElem.getLineNumber());
                            logEntry.append('\n');
                        } else {
                            break;
                        }
                    }
                }
                mLogMsgs[mLogMsgIndex] = logEntry.toString();

                if (ToyboxConstants.DEBUG_MODE) Log.i(LOG_TAG, "Log message: " + mLogMsgs[mLogMsgIndex]);

                mLogMsgIndex++;
                if (mLogMsgIndex >= MAX_LOGS) {
                    mLogMsgIndex = 0;
                }
            }
        }
    }


    /**
     * @return the number of valid entries the log.
     */
    public int logCount() {
        int count = 0;

        if (mLogMsgs != null) {
            // add never stores null, so this counts the messages added up to MAX_LOGS and stays at
            // 200 once the buffer has filled.
            for (int i=0; i < MAX_LOGS; i++) {
                if (mLogMsgs[i] != null) {
                    count++;
                }
            }
        }

        return count;
    }


    /**
     * @return the log.
     */
    public List<String> getLogs() {
        // Arrays.asList gives a fixed-size list backed by the buffer. It always has MAX_LOGS
        // elements, unused slots are null, and once the buffer has wrapped the order is by slot,
        // not by age.
        return (mLogMsgs != null) ? Arrays.asList(mLogMsgs) : new ArrayList<String>();
    }


    /**
     * Adds an assert entry to the app's log.
     * @param expression value of the expression being evaluated. If this value is false the expression has failed.
     * @param func the function name where the assert expression failed
     * @param msg message explaining the assert
     */
    public void ntAddAssertEntryFromFile(boolean expression, String func, String msg) {
        ntAddAssertEntryFromFile(expression, func, msg, null);
    }


    /**
     * Adds an assert entry to the app's log.
     * @param expression value of the expression being evaluated. If this value is false the expression has failed.
     * @param func the function name where the assert expression failed
     * @param msg message explaining the assert
     * @param optMsg an optional msg to add to the assert entry
     */
    public void ntAddAssertEntryFromFile(boolean expression, String func, String msg, String optMsg) {
        if (!expression) {

            if (ToyboxConstants.DEBUG_MODE) Log.i(LOG_TAG, "ntAddAssertEntryFromFile func: " + func +
                    " msg: " + msg +
                    " optMsg: " + optMsg);

            // A null func, msg or optMsg is appended as the text "null".
            StringBuilder args = new StringBuilder();
            args.append("ASSERTION FAILED - func ");
            args.append(func);
            args.append(" msg: ");
            args.append(msg);
            args.append(" optMsg: ");
            args.append(optMsg);

            // Each failed assert takes two ring slots: this entry, then the device info entry.
            add(args.toString());

            // include some useful device info
            logUsefulDeviceInfo();
        }
    }


    /**
     * Adds a soft assert entry to the app's log.
     * @param expression value of the expression being evaluated. If this value is false the expression has failed.
     * @param func the function name where the assert expression failed
     * @param msg message explaining the assert
     */
    public void ntAddSoftAssertEntryFromFile(boolean expression, String func, String msg) {
        ntAddSoftAssertEntryFromFile(expression, func, msg, null);
    }


    /**
     * Adds a soft assert entry to the app's log.
     * @param expression value of the expression being evaluated. If this value is false the expression has failed.
     * @param func the function name where the assert expression failed
     * @param msg message explaining the assert
     * @param optMsg an optional msg to add to the assert entry
     */
    public void ntAddSoftAssertEntryFromFile(boolean expression, String func, String msg, String optMsg) {
        if (!expression) {

            if (ToyboxConstants.DEBUG_MODE) Log.i(LOG_TAG, "ntAddSoftAssertEntryFromFile func: " + func +
                    " msg: " + msg +
                    " optMsg: " + optMsg);

            StringBuilder args = new StringBuilder();
            args.append("SOFT ASSERT - func ");
            args.append(func);
            args.append(" msg: ");
            args.append(msg);
            args.append(" optMsg: ");
            args.append(optMsg);

            // As with hard asserts, this entry and the device info that follows take two ring
            // slots.
            add(args.toString());

            // include some useful device info
            logUsefulDeviceInfo();
        }
    }


    /**
     * Call this to report useful device info to the log.
     * This includes stuff like os version, manufacturer, device model, etc.
     */
    public void logUsefulDeviceInfo() {
        if (ToyboxConstants.DEBUG_MODE) Log.i(LOG_TAG, "logUsefulDeviceInfo");

        StringBuilder deviceInfo = new StringBuilder();

        // we'll just enumerate the fields of android.os.Build
        deviceInfo.append("OS Version: " + Build.VERSION.RELEASE + "\n");
        deviceInfo.append("SDK Version: " + Build.VERSION.SDK_INT + "\n");
        deviceInfo.append("Manufacturer: " + Build.MANUFACTURER + "\n");
        deviceInfo.append("Model: " + Build.MODEL + "\n");
        deviceInfo.append("Product: " + Build.PRODUCT + "\n");
        deviceInfo.append("Device: " + Build.DEVICE + "\n");
        deviceInfo.append("Brand: " + Build.BRAND + "\n");

        add(deviceInfo.toString());
    }


    /**
     * Create a named temporary log to which we will append text.
     * This log can then be added to the app's log as a single entry.
     * @param sbLogName
     */
    public void createSideboardLog(String sbLogName) {
        // Creating again resets an existing log of that name to empty. When the feature is off
        // nothing is stored, so later calls find no log.
        if (DefaultFeatureManager.getInstance().isActive("sideboard-logging")) {
            mSideboardLogs.put(sbLogName, "");
        }
    }


    /**
     * Add a text string to the named temporary log.
     * This log can already exist or else the log will be created.
     * @param sbLogName
     * @param logMsg
     */
    public void addToSideboardLog(String sbLogName, String logMsg) {
        if (DefaultFeatureManager.getInstance().isActive("sideboard-logging")) {
            // A missing name starts a new log, so calling create first is optional. Every message
            // ends with a newline, which puts the end marker from addSideboardToLog on its own
            // line.
            String oldLog = mSideboardLogs.get(sbLogName);

            StringBuffer newLog = new StringBuffer();

            if (oldLog == null) {
                oldLog = "";
            }

            newLog.append(oldLog);
            newLog.append(logMsg);
            newLog.append('\n');

            mSideboardLogs.put(sbLogName, newLog.toString());
        }
    }


    /**
     * Retrieve the specified temporary log.
     * @param sbLogName
     * @return the sideboard log named in the incoming param, the log will be blank if it does not exist.
     */
    public String getSideboardLog(String sbLogName) {
        String retval = "";

        // Returns "" both when the feature is off and when no log has that name.
        if (DefaultFeatureManager.getInstance().isActive("sideboard-logging")) {
            retval = mSideboardLogs.get(sbLogName);
            if (retval == null) {
                return "";
            }
        }

        return retval;
    }


    /**
     * Remove the specified temporary log.
     * @param sbLogName
     */
    public void removeSideboardLog(String sbLogName) {
        if (DefaultFeatureManager.getInstance().isActive("sideboard-logging")) {
            mSideboardLogs.remove(sbLogName);
        }
    }


    /**
     * Add named temorary log (if it exists) to the app's log.
     * @param sbLogName
     */
    public void addSideboardToLog(String sbLogName) {
        if (DefaultFeatureManager.getInstance().isActive("sideboard-logging")) {
            // The sideboard log stays in the map after it is added; removeSideboardLog drops it.
            String myLog = mSideboardLogs.get(sbLogName);
            if(myLog != null) {
                add("Sideboard Log: " + sbLogName + " begins ============================================\n" +
                    myLog +
                    "Sideboard Log: " + sbLogName + " ends ==============================================\n");
            }
        }
    }


    /**
     * Write a given message to a file on the SDCard
     */
    public void writeToLogFileonSDCard(String logfile, String message) {
        try {
            File root = Environment.getExternalStorageDirectory();
            // When external storage is not writable, nothing is written and nothing is logged.
            if (root.canWrite()){
                File file = new File(root, logfile);
                // FileWriter without the append flag replaces any existing file with this message.
                FileWriter fileWriter = new FileWriter(file);
                BufferedWriter out = new BufferedWriter(fileWriter);
                out.write(message);
                out.close();
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not write file " + e.getMessage());
        }
    }
}

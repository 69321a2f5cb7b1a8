/*
 * Runs a looper thread that handles game saving. A repeating timer posts the model's saveData to
 * the activity's update thread every two minutes, and writeToDisk, which runs on this looper,
 * serialises the given map to tower.json, builds a key from the result and may push it to the
 * server. A push happens when exiting, when a normal push is requested, or when more than ten
 * minutes have passed; the push listener then either reschedules the timer or, when exiting, stops
 * the transaction manager. startSaveGame must set the mapper before any write runs.
 */
package com.meldelix.dreamheights.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.controller.UserSessionManager;
import com.meldelix.dreamheights.network.DreamheightsTransactionManager;
import com.meldelix.dreamheights.network.transaction.PushGameStateTransaction;
import com.meldelix.mobile.transport.ZMTransaction;
import com.meldelix.mobile.transport.ZMTransactionListener;

import java.io.FileOutputStream;
import java.util.LinkedHashMap;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

public class GameSavingThread extends Thread {
    
    private static final String TAG = GameSavingThread.class.getSimpleName();
    
    private static final String THREAD_NAME = "game_saving_thread";
    
    private static volatile GameSavingThread sInstance;
    
    /**
     * Two minutes in milliseconds between saves.
     */
    private static final long GAME_SAVE_INTERNAL = 1000 * 60 * 2;
    
    /**
     * Ten minutes in milliseconds, the minimum gap between time-based pushes.
     */
    private static final int PUSH_GAME_STATE_INTERNAL = 1000 * 60 * 10;
    
    private Handler mHandler;
    
    /**
     * Set by stopSaveGame; makes the next write push whether or not pushing is available, and
     * stops the timer from being rescheduled.
     */
    private boolean mGameExiting;
    
    /**
     * Wall-clock milliseconds of the last push, or of startSaveGame, so the first time-based push
     * comes at least ten minutes after starting.
     */
    private long mLastPushGameTime;
    
    private ObjectMapper mMapper;
    
    private ZMTransactionListener mPushGameListener = new ZMTransactionListener() {
        
        // Runs when a push ends, whether it succeeded, failed or ran out of retries.
        private void checkIfExitingGame() {
            if (mGameExiting) {
                DreamheightsTransactionManager.getManager().stopManager();
            } else {
                mHandler.postDelayed(mRunner, GAME_SAVE_INTERNAL);
            }
        }
        
        @Override
        public void succeededWithResult(JSONObject data, ZMTransaction transaction) {
            checkIfExitingGame();
        }
        
        @Override
        public void maxRetriesReached(ZMTransaction transaction) {
            checkIfExitingGame();
        }
        
        @Override
        public void failedWithResult(JSONObject data, ZMTransaction transaction) {
            checkIfExitingGame();
        }
    };
    
    /**
     * Reschedules itself even when there is no activity, so the timer keeps running until its
     * callbacks are removed.
     */
    private Runnable mRunner = new Runnable() {
        @Override
        public void run() {
            if (DreamheightsActivity.getInstance() != null) {
                DreamheightsActivity.getInstance().runOnUpdateThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        DreamheightsApplication.getController().getModel().saveData();
                    }
                });
            }
            mHandler.postDelayed(mRunner, GAME_SAVE_INTERNAL);
        }
    };
    
    private GameSavingThread() {
        setName(THREAD_NAME);
    };
    
    /**
     * Double-checked locking on a volatile field. The thread is started once here, and the first
     * call waits until run has set mHandler, so a call made immediately afterwards can use it.
     */
    public static GameSavingThread getInstance() {
        if (sInstance == null) {
            synchronized (GameSavingThread.class) {
                if (sInstance == null) {
                    GameSavingThread thread = new GameSavingThread();
                    thread.start();
                    synchronized (thread) {
                        // An interrupt is swallowed and the wait resumes until run has created
                        // mHandler.
                        while (thread.mHandler == null) {
                            try {
                                thread.wait();
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                    sInstance = thread;
                }
            }
        } 
        
        return sInstance;
    }

    @Override
    public void run() {
        // The Handler created below binds to this thread's looper, so every runnable posted to it
        // runs here, one at a time and in order.
        Looper.prepare();
        
        synchronized (this) {
            mHandler = new Handler();
            notifyAll();
        }
        
        Looper.loop();
    }
    
    public synchronized void startSaveGame() {
        mGameExiting = false;
        mMapper = ConfigMapper.getMapper();
        mHandler.postDelayed(mRunner, GAME_SAVE_INTERNAL);
        mLastPushGameTime = System.currentTimeMillis();
    }
    
    public synchronized void stopSaveGame() {
        // Removes the pending timer and any queued write or push runnables.
        mHandler.removeCallbacksAndMessages(null);
        mGameExiting = true;
    }
    
    public void writeToDisk(final LinkedHashMap<String, Object> data, final boolean normalPush) {
        if (data != null) {
            
            // Drops the pending timer so the next save is timed from the end of this write; any
            // other queued runnables are dropped too.
            mHandler.removeCallbacksAndMessages(null);
                    
            mHandler.post(new Runnable() {
                
                @Override
                public void run() {
                    String result = null;
                    long curTime = System.currentTimeMillis();
                    try {
                        // If serialising fails, result stays null, so no key, no push and no new
                        // timer follow; a failed file write alone still lets them run.
                        FileOutputStream fos = DreamheightsApplication.getContext().openFileOutput("tower.json", Context.MODE_PRIVATE);    
                        result = mMapper.writeValueAsString(data);
                        fos.write(result.getBytes());
                        fos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    
                    if (result != null) {
                        
                        PersistenceModel.genKeyForSaveData(result);
                        
                        // E.g. not exiting, no normal push, 11 minutes since the last push and
                        // pushing available means a push; when exiting, it pushes regardless of
                        // availability.
                        if ((mGameExiting || normalPush
                                || curTime - mLastPushGameTime > PUSH_GAME_STATE_INTERNAL)
                                && (mGameExiting 
                                || UserSessionManager.getInstance().isPushAvaliable())) {
                            
                            pushGameStateToServer(result, normalPush);
                            mLastPushGameTime = curTime;
                        }
                        
                        if (!mGameExiting) {
                            mHandler.postDelayed(mRunner, GAME_SAVE_INTERNAL);
                        }
                    }
                }
            });
        }
    }
    
    private void pushGameStateToServer(final String result, final boolean normalPush) {
        if (result != null) {
            // Posted rather than run inline, so the transaction is built after the current write
            // returns and reads mStateCounter at that moment.
            mHandler.post(new Runnable() {
                
                @Override
                public void run() {
                    PushGameStateTransaction pushTran = new PushGameStateTransaction(mPushGameListener);
                    int stateCount = DreamheightsApplication.getController().getModel().mStateCounter;
                    pushTran.setGameStateParameter(
                            result, 
                            String.valueOf(stateCount), 
                            DreamheightsUserSettings.getInstance().getDeviceId(),
                            normalPush);
                    DreamheightsTransactionManager.getManager().addTransaction(pushTran, true);
                }
            });
        }
    }
}

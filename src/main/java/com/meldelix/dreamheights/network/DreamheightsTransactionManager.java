/*
 * A single app-wide transaction manager built on `ZMTransactionManager` and wired with the app
 * context, config, stats, user settings and a callback `Handler`. `startManager` loads queued
 * transactions from disk before starting. `stopManager` stops processing, drops the game queue,
 * keeps at most 100 engine transactions, saves them to disk, then clears memory and kills the
 * timer.
 */
package com.meldelix.dreamheights.network;

import android.os.Handler;

import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.model.DreamheightsConfig;
import com.meldelix.dreamheights.model.DreamheightsStatsManager;
import com.meldelix.dreamheights.model.DreamheightsUserSettings;
import com.meldelix.mobile.transport.ZMTransaction;
import com.meldelix.mobile.transport.ZMTransactionManager;

import java.util.List;

public class DreamheightsTransactionManager extends ZMTransactionManager {

    private static final String TAG = DreamheightsTransactionManager.class.getSimpleName();

    private static final int MAX_ENGINE_QUEUE_BACKUP_NUMBER = 100;

    /**
     * `volatile` so that the lazily created instance is seen fully built by other threads.
     */
    private static volatile DreamheightsTransactionManager sInstance;

    // Manager settings
	private static Handler sCallbackHandler = new Handler();

    private DreamheightsTransactionManager() {
        super(DreamheightsApplication.getContext(), DreamheightsConfig.getInstance(),
                DreamheightsStatsManager.getInstance(), DreamheightsUserSettings.getInstance(), 
                sCallbackHandler);
    }

    public static synchronized DreamheightsTransactionManager getManager() {
        if(sInstance == null) { 
        	synchronized(DreamheightsTransactionManager.class) {
        		if(sInstance == null) {
                    sInstance = new DreamheightsTransactionManager();
        		}
        	}
        }
        return sInstance;
    }

    public void startManager() {
    	// Persisted transactions are queued before `start`, so they are present when processing
    	// begins.
    	this.loadAndQueueTransactionsFromDisk(true, true);
    	super.start();
    }

    public void stopManager() {
        super.stop();

        // clear the game queue
        List<ZMTransaction> gameQueue = super.getQueue(false);
        // Both queue changes lock the queue list itself, so they do not interleave with other code
        // that synchronises on the same list.
        synchronized (gameQueue) {
            gameQueue.clear();
        }

        // trim the engineQueue
        List<ZMTransaction> engineQueue = super.getQueue(true);
        synchronized (engineQueue) {
            // Trimming removes from the front. Example: 130 queued entries give a removal of 30,
            // which leaves 100.
            if (engineQueue.size() > MAX_ENGINE_QUEUE_BACKUP_NUMBER) {
                int removal = engineQueue.size() - MAX_ENGINE_QUEUE_BACKUP_NUMBER;
                for (int i = 0; i < removal ; i++) {
                    engineQueue.remove(0);
                }
            }
            // Saved inside the same lock right after trimming, then cleared, so only the on-disk
            // copy remains until the next `startManager`.
            super.saveQueuedTransactionsToDisk(true);
            engineQueue.clear();
        }

        super.killTimer();
    }
}

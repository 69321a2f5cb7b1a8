/*
 * A single shared listener that reacts to transport-manager callbacks. Only two of them do
 * anything: an OOS error resets the game queue and then restarts the session, and restored
 * connectivity restarts the session. Both session restarts are skipped when no activity instance
 * exists. Every other callback is deliberately empty.
 */
package com.meldelix.dreamheights.network;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.controller.UserSessionManager;
import com.meldelix.mobile.transport.ZMTransaction;
import com.meldelix.mobile.transport.ZMTransactionManagerListener;

import org.json.JSONObject;

public class DreamheightsTransactionController implements ZMTransactionManagerListener {

    private static final String TAG = DreamheightsTransactionController.class.getSimpleName();

    /**
     * Created eagerly when the class loads, so `getInstance` never returns null.
     */
    private static DreamheightsTransactionController sInstance = new DreamheightsTransactionController();

    public static DreamheightsTransactionController getInstance() {
        return sInstance;
    }
        
    @Override
    public void handleOOSError() {
        // The queue reset happens even without an activity; only the session restart depends on
        // it.
        DreamheightsTransactionManager.getManager().resetGameQueue();
        // restart the session
        if (DreamheightsActivity.getInstance() != null) {
            // `restSending` is called before `initSession` in both reacting callbacks; this call
            // passes 3000L, while the reconnect path uses the no-argument form.
            UserSessionManager.getInstance().restSending();
            UserSessionManager.getInstance().initSession(3000L);
        }
    }

    @Override
    public void handleGameUpdateData(JSONObject responseDict) {
        // no-op
    }

    @Override
    public void connectivityLost() {
        // no-op
    }

    @Override
    public void connectivityRestored() {
        // start the session
        if (DreamheightsActivity.getInstance() != null) {
            UserSessionManager.getInstance().restSending();
            UserSessionManager.getInstance().initSession();
        }
    }

    @Override
    public void handleSGSUpdateData(JSONObject responseDict) {
        // No-op
    }

    @Override
    public void handleRepeatedTransaction(ZMTransaction repeated) {
        // No-op
    }

    @Override
    public void handleServerError(int httpErrorCode, int errorType) {
        // No-op
    }

    @Override
    public void handleSNLoginPrompt() {
        // No-op
    }
    
}

/*
 * Wraps the Facebook manager for login, logout, app requests and feed posts, and sends the game's
 * neighbor and friend requests to the game server. Each request is queued with the transaction
 * manager, and its sequence number is mapped to a command id. succeededWithResult looks up that
 * command, routes the JSON result to the matching listener method and drops the entry. Login
 * outcomes arrive through the Facebook listener callbacks and go to both a general
 * ISocialManagerListener and a one-shot login listener, which is cleared once it is told. A valid
 * Facebook session then starts the game-server session, whose result comes back through
 * onUserSessionCallback.
 */
package com.meldelix.dreamheights.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.controller.LocalizationManager;
import com.meldelix.dreamheights.controller.UserSessionManager;
import com.meldelix.dreamheights.network.DreamheightsTransactionManager;
import com.meldelix.dreamheights.network.transaction.AddTowerCodeTransaction;
import com.meldelix.dreamheights.network.transaction.GetFacebookAppFriendsTransaction;
import com.meldelix.dreamheights.network.transaction.GetFacebookNeighborsTransaction;
import com.meldelix.dreamheights.network.transaction.GetPendingNeighborTransaction;
import com.meldelix.dreamheights.network.transaction.NeighborRequestTransaction;
import com.meldelix.dreamheights.view.dialog.FBLoginInfoDialog;
import com.meldelix.mobile.transport.ZMTransaction;
import com.meldelix.mobile.transport.ZMTransactionListener;
import com.meldelix.toybox.facebook.DefaultFacebookManager;
import com.meldelix.toybox.facebook.FacebookUser;
import com.meldelix.toybox.facebook.listeners.BaseFacebookDialogListener;
import com.meldelix.toybox.facebook.listeners.FacebookLoginListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.andengine.opengl.texture.region.TextureRegion;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DreamheightsSocialManager implements ZMTransactionListener, FacebookLoginListener,
        UserSessionManager.IUserSessionListerner
{
    private static final String TAG = DreamheightsSocialManager.class.getSimpleName();

    /**
     * Command ids stored per transaction sequence number in mProcessMap; they choose the listener
     * method when a result arrives.
     */
    private static final int CMD_GET_NEIGHBOR = 1;
    private static final int CMD_GET_FACEBOOK_APP_FRIENDS = 2;
    private static final int CMD_NEIGHBOR_REQUEST = 3;
    private static final int CMD_GET_PENDING_FRIENDS = 4;
    private static final int CMD_ADD_TOWER_CODE = 5;
    private static final int CMD_RESEND_NEIGHBOR_REQUEST = 6;

    private DefaultFacebookManager mFacebookMgr;
    /**
     * Sequence number to command id, read and written under this object's lock by the synchronized
     * send methods and by succeededWithResult.
     */
    private HashMap<Integer, Integer> mProcessMap = new HashMap<Integer, Integer>();
    private ISocialManagerListener mListener;
    /**
     * One-shot: set by loginFacebook(listener) and nulled after it is given its first login
     * outcome.
     */
    private IFacebookLoginListener mFBLoginListener;
    private Activity mActivity;

    /**
     * Sets up the shared Facebook manager with the app id, forces dialog-based auth, and registers
     * this object as the user session listener, so session results reach onUserSessionCallback.
     */
    public DreamheightsSocialManager(Activity activity, String fbAppId)
    {
        mActivity = activity;
        mFacebookMgr = DefaultFacebookManager.getInstance();
        mFacebookMgr.init(activity, fbAppId);
        mFacebookMgr.setForceDialogBasedAuth(true);

        UserSessionManager.getInstance().setSessionListener(this);
    }

    public void popupAddRequestDialog()
    {
        String title = LocalizationManager.getInstance().translate("Social", "1_request_headerText");
        String message = LocalizationManager.getInstance().translate("Social", "1_request_bodyText");
        // The dialog listener records a send_request stat when the dialog completes.
        mFacebookMgr.makeAppRequest(mActivity, message, title, new DreamheightsFacebookDialogListener());
    }

    /**
     * With no listener set, results are ignored and their entries stay in the map; a sequence
     * number with no entry is skipped.
     */
    @Override
    public synchronized void succeededWithResult(final JSONObject result, ZMTransaction transaction)
    {
        if (mListener != null)
        {
            Integer cmd = mProcessMap.get(transaction.getSequenceNumber());
            if (cmd != null)
            {
                switch (cmd)
                {
                    case CMD_GET_NEIGHBOR:
                        mListener.onNeighborListTransactionCallback(result);
                        break;

                    case CMD_GET_FACEBOOK_APP_FRIENDS:
                        mListener.onAppFriendsListTransactionCallback(result);
                        break;

                    case CMD_GET_PENDING_FRIENDS:
                        mListener.onPendingNeighborTransactionCallback(result);
                        break;

                    // A successful neighbor request triggers a fresh app-friends fetch on the UI
                    // thread instead of a listener call; its result then comes back as
                    // CMD_GET_FACEBOOK_APP_FRIENDS.
                    case CMD_NEIGHBOR_REQUEST:
                        DreamheightsActivity.getInstance().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                getFacebookAppFriends();
                            }
                        });
                        break;

                    case CMD_RESEND_NEIGHBOR_REQUEST:
                        mListener.onResendNeighborTransactionCallback(result);
                        break;

                    case CMD_ADD_TOWER_CODE:
                        mListener.onTowerCodeRequestTransacationCallback(result);
                        break;

                    default:
                        break;
                }

                // Removed after dispatch so that each sequence number is routed only once.
                mProcessMap.remove(transaction.getSequenceNumber());
            }
        }
    }

    /**
     * Failures and exhausted retries are not passed on, and their mProcessMap entries are kept.
     */
    @Override
    public void failedWithResult(JSONObject result, ZMTransaction transaction)
    {
    }

    @Override
    public void maxRetriesReached(ZMTransaction transaction)
    {
    }

    /**
     * Error: the general listener gets an app callback of false plus a login error, and the
     * one-shot listener gets LOGIN_ERROR.
     */
    @Override
    public void onError()
    {
        if (this.mListener != null)
        {
            mListener.onFacebookAppCallback(false);
            mListener.onFacebookLoginError();
        }

        if (mFBLoginListener != null)
        {
            mFBLoginListener.onFacebookLogin(IFacebookLoginListener.LOGIN_ERROR);
            mFBLoginListener = null;
        }
    }

    /**
     * The outcome is decided by the Facebook session's validity. With a valid session, it starts
     * the server session, reports LOGIN_SUCCESS and marks the player as having logged in to
     * Facebook.
     */
    @Override
    public void onSuccess()
    {
        if (this.mListener != null)
        {
            mListener.onFacebookAppCallback(mFacebookMgr.isSessionValid());
        }

        if (mFacebookMgr.isSessionValid())
        {
            createSessionWithServer();

            if (mFBLoginListener != null)
            {
                mFBLoginListener.onFacebookLogin(IFacebookLoginListener.LOGIN_SUCCESS);
                mFBLoginListener = null;
            }

            DreamheightsApplication.getController().getModel().mPlayer.beenLoginFB = true;
        }
        else
        {
            // Invalid session: in the preferences file named by TAG, the saved token is set to
            // null and its expiry to 0. The transport then logs out, and both listeners are told
            // of failure, with no tower code or azid.
            SharedPreferences sharedPref = DreamheightsApplication.getContext().getSharedPreferences(TAG,
                    Context.MODE_PRIVATE);
            // Each edit commits on its own; commit writes to storage synchronously.
            sharedPref.edit().putString("FBAccessTokenKey", null).commit();
            sharedPref.edit().putLong("FBExpirationDateKey", 0L).commit();

            DreamheightsTransactionManager.getManager().logout();
            if (mListener != null)
            {
                mListener.onFacebookUserSessionCallback(false, null, null);
            }

            if (mFBLoginListener != null)
            {
                mFBLoginListener.onFacebookLogin(IFacebookLoginListener.LOGIN_ERROR);
                mFBLoginListener = null;
            }
        }
    }

    /**
     * Cancel gives the general listener an app callback of false and the one-shot listener
     * LOGIN_CANCEL.
     */
    @Override
    public void onCancel()
    {
        if (this.mListener != null)
        {
            mListener.onFacebookAppCallback(false);
        }

        if (mFBLoginListener != null)
        {
            mFBLoginListener.onFacebookLogin(IFacebookLoginListener.LOGIN_CANCEL);
            mFBLoginListener = null;
        }
    }

    /**
     * On first connect, a login timer is set on the HUD; a click on any dialog button, whatever
     * its id, reports a failed app callback.
     */
    @Override
    public void onInitialConnect()
    {
        DreamheightsApplication.getController().getHudController()
                .setFacebookLoginTimer(new FBLoginInfoDialog.IFBLoginInfoDialgDelegate()
                {
                    @Override
                    public void onButtonClick(int btnId)
                    {
                        if (mListener != null)
                        {
                            mListener.onFacebookAppCallback(false);
                        }
                    }
                });
    }

    /**
     * Passes on success only when the server session both succeeded and is linked to Facebook; for
     * example, success true with associateFacebook false is sent as false, with the tower code and
     * azid unchanged.
     */
    @Override
    public void onUserSessionCallback(boolean success, boolean associateFacebook, String towerCode, String azid)
    {
        if (mListener != null)
        {
            mListener.onFacebookUserSessionCallback(success && associateFacebook, towerCode, azid);
        }
    }

    /**
     * initSession runs on the UI thread; its result comes back to onUserSessionCallback, because
     * the constructor registered this object as the session listener.
     */
    public void createSessionWithServer()
    {
        DreamheightsActivity.getInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                UserSessionManager.getInstance().initSession();
            }
        });
    }

    public void setListener(ISocialManagerListener listerner)
    {
        this.mListener = listerner;
    }

    public void loginFacebook()
    {
        mFacebookMgr.login(mActivity, this);
    }

    /**
     * The listener is stored before login starts; a second call before an outcome replaces the
     * first listener, which is then never told.
     */
    public void loginFacebook(IFacebookLoginListener listener)
    {
        mFBLoginListener = listener;
        loginFacebook();
    }

    public void logoutFacebook()
    {
        mFacebookMgr.logout(mActivity, this);
    }

    /**
     * Hands the activity result to the Facebook manager so it can finish a login begun here.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data)
    {
        mFacebookMgr.authorizeCallback(requestCode, resultCode, data);
    }

    /**
     * The lock is held from addTransaction until the map put, so a result delivered on another
     * thread waits in succeededWithResult until the entry exists.
     */
    public synchronized void getFacebookNeighbors()
    {
        GetFacebookNeighborsTransaction transaction = new GetFacebookNeighborsTransaction(this);
        DreamheightsTransactionManager.getManager().addTransaction(transaction, true);
        mProcessMap.put(transaction.getSequenceNumber(), CMD_GET_NEIGHBOR);
    }

    public synchronized void getFacebookAppFriends()
    {
        GetFacebookAppFriendsTransaction transaction = new GetFacebookAppFriendsTransaction(this);
        DreamheightsTransactionManager.getManager().addTransaction(transaction, true);
        mProcessMap.put(transaction.getSequenceNumber(), CMD_GET_FACEBOOK_APP_FRIENDS);
    }

    public synchronized void getPendingFriends()
    {
        GetPendingNeighborTransaction transaction = new GetPendingNeighborTransaction(this);
        DreamheightsTransactionManager.getManager().addTransaction(transaction, true);
        mProcessMap.put(transaction.getSequenceNumber(), CMD_GET_PENDING_FRIENDS);
    }

    /**
     * sendNeighborRequest and resendNeighborRequest both use NeighborRequestTransaction and differ
     * only in command id, which decides whether success refetches app friends or calls
     * onResendNeighborTransactionCallback.
     */
    public synchronized void sendNeighborRequest(ArrayList<Long> ids)
    {
        JSONObject param = getNeighborRequestParam(ids);

        NeighborRequestTransaction transaction = new NeighborRequestTransaction(param, this);
        DreamheightsTransactionManager.getManager().addTransaction(transaction, true);
        mProcessMap.put(transaction.getSequenceNumber(), CMD_NEIGHBOR_REQUEST);
    }

    public synchronized void resendNeighborRequest(long id)
    {
        ArrayList<Long> ids = new ArrayList<Long>();
        ids.add(id);

        JSONObject param = getNeighborRequestParam(ids);

        NeighborRequestTransaction transaction = new NeighborRequestTransaction(param, this);
        DreamheightsTransactionManager.getManager().addTransaction(transaction, true);
        mProcessMap.put(transaction.getSequenceNumber(), CMD_RESEND_NEIGHBOR_REQUEST);
    }

    /**
     * Builds neighborIds, channels and ts; for example, ids [5, 9] at time 1000 give neighborIds
     * [5,9], channels 2 and ts 1000. A JSONException leaves the later keys unset, and the partial
     * object is still returned.
     */
    private JSONObject getNeighborRequestParam(ArrayList<Long> ids)
    {
        JSONObject param = new JSONObject();
        try
        {
            JSONArray idArray = new JSONArray(ids);
            param.put("neighborIds", idArray);

            int channels = 2;

            param.put("channels", channels);
            long cur = System.currentTimeMillis();
            param.put("ts", cur);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return param;
    }

    /**
     * The tower code is sent under the neighborIds key as a one-element array, with no channels or
     * ts.
     */
    public synchronized void sendTowerCodeRequest(String towerCode)
    {
        JSONObject param = new JSONObject();
        try
        {
            JSONArray idArray = new JSONArray();
            idArray.put(towerCode);
            param.put("neighborIds", idArray);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        AddTowerCodeTransaction transaction = new AddTowerCodeTransaction(param, this);
        DreamheightsTransactionManager.getManager().addTransaction(transaction, true);
        mProcessMap.put(transaction.getSequenceNumber(), CMD_ADD_TOWER_CODE);
    }

    /**
     * True only when the Facebook session is valid and the game-server session has been
     * initialized.
     */
    public boolean isFacebookLogined()
    {
        return mFacebookMgr.isSessionValid() && UserSessionManager.getInstance().isSessionInited();
    }

    public boolean isFacebookSessionValied()
    {
        return mFacebookMgr.isSessionValid();
    }

    public FacebookUser getCurrentFacebookUser()
    {
        return mFacebookMgr.getCurrentFacebookUser();
    }

    public long getAccessExpires()
    {
        return mFacebookMgr.getAccessExpires();
    }

    public String getAccessToken()
    {
        return mFacebookMgr.getAccessToken();
    }

    public void postFeed2Facebook(String message, BaseFacebookDialogListener listener)
    {
        mFacebookMgr.postFeedMessageToWall(mActivity, message, listener);
    }

    /**
     * Result codes passed once to the listener given to loginFacebook.
     */
    public interface IFacebookLoginListener
    {
        final static int LOGIN_SUCCESS = 0;
        final static int LOGIN_CANCEL = 1;
        final static int LOGIN_ERROR = 2;

        public void onFacebookLogin(int result);
    }

    /**
     * Transaction callbacks run on whatever thread delivers succeededWithResult, except the
     * neighbor-request refetch, which is started on the UI thread.
     */
    public interface ISocialManagerListener
    {
        public void onFacebookAppCallback(boolean success);

        public void onFacebookLoginError();

        public void onNeighborListTransactionCallback(JSONObject result);

        public void onAppFriendsListTransactionCallback(JSONObject result);

        public void onPendingNeighborTransactionCallback(JSONObject result);

        public void onMyFacebookUserPictureCreated(TextureRegion pictureRegion);

        public void onTowerCodeRequestTransacationCallback(JSONObject result);

        public void onResendNeighborTransactionCallback(JSONObject result);

        public void onFacebookUserSessionCallback(boolean sucess, String towerCode, String azid);
    }

    @Override
    public void onDialogDismissed()
    {
    }
}

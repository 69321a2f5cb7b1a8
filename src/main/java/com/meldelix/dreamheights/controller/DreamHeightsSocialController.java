/*
 * Coordinates Facebook login, logout and neighbor requests between game code and
 * DreamheightsSocialManager, and turns the manager's JSON callbacks into FriendInfo arrays for a
 * single INeighborListDelegate. Login, logout and the three list fetches are queued as integer
 * codes, and one posted runnable drains one code at a time on the UI thread. Neighbor requests,
 * tower-code requests and feed posts post their own runnables instead. The manager reports back
 * through the listener methods, which update the HUD, show login dialogs and pass list results to
 * the delegate on the update thread. Many entry points first check isActivityRunning and do
 * nothing when the activity is missing or finishing.
 */
package com.meldelix.dreamheights.controller;

import android.content.Intent;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.model.DreamheightsConfig;
import com.meldelix.dreamheights.social.DreamheightsFacebookUserManager;
import com.meldelix.dreamheights.social.DreamheightsSocialManager;
import com.meldelix.dreamheights.view.dialog.FBLoginInfoDialog;
import com.meldelix.dreamheights.view.menu.FriendInfo;
import com.meldelix.toybox.facebook.listeners.BaseFacebookDialogListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.andengine.opengl.texture.region.TextureRegion;
import org.json.JSONArray;
import org.json.JSONObject;

public class DreamHeightsSocialController 
implements DreamheightsSocialManager.ISocialManagerListener, DreamheightsFacebookUserManager.IFacebookUserPictureDelegate
{
    /**
     * The three list callbacks arrive on the update thread, while the resend and tower-code
     * replies run on whatever thread delivers the manager callback.
     */
    public interface INeighborListDelegate
    {
        void onNeighborListReceived(FriendInfo[] neighbors);
        void onAppFriendsListReceived(FriendInfo[] appFriends);
        void onPendingFrinedsListReceived(FriendInfo[] pendingFriends);
        void onResendNeighborReply(ArrayList<Long> neighborsRequested);
        void onTowerCodeRequestReply(boolean bSuccess, int errorCode, String neighborName);
    }
    
    public interface LoginFacebookListener {
    	public void onLoginFacebook(boolean s);
    }
    private static final      String TAG = DreamHeightsSocialController.class.getSimpleName();
    private DreamheightsSocialManager mSocialManager;
    private INeighborListDelegate   mNeighborDelegate;
    private LoginFacebookListener mLoginFacebookListener;
    /**
     * Set by loginFacebook and cleared once either the success dialog or the failure dialog is
     * shown, so each explicit login shows at most one dialog.
     */
    private boolean mPopUpLoginInfoDialog = false;
    private final static int LOGIN_FACEBOOK           = 1;
    private final static int LOGOUT_FACEBOOK          = 2;
    private final static int GET_FACEBOOK_NEIGHBORS   = 3;
    private final static int GET_FACEBOOK_APP_FRIENDS = 4;
    private final static int GET_PENDING_FRIENDS      = 5;
    /**
     * A concurrent queue lets postCommand run on any thread while the UI thread polls.
     */
    private final ConcurrentLinkedQueue<Integer> mPendingCommands = new ConcurrentLinkedQueue<Integer>();
    /**
     * Each add is paired with exactly one posted runnable, and each run polls one code, so every
     * queued command runs once, in order. Every caller checks isActivityRunning first, so the
     * activity instance is non-null here.
     */
    private void postCommand(int command)
    {
        mPendingCommands.add(command);
        DreamheightsActivity.getInstance().runOnUiThread(mRunner);
    }
    public void popupAddRequestDialog() {
    	mSocialManager.popupAddRequestDialog();
    }
    /**
     * Converts an object keyed by zId strings into an array sized to its key count, or returns
     * null for null input. If any entry throws, for example one missing "displayName" or
     * "sumFloors", the stack trace is printed and that slot and all later slots stay null. So
     * {"101":{ok},"102":{no displayName}} can come back as [info101, null], and delegates must
     * tolerate null elements.
     */
    private FriendInfo[] getFriendInfoList(JSONObject neighborObj)
    {
        FriendInfo[] friendInfoList = null;
        
        if(neighborObj != null)
        {
            int numNeighbors = neighborObj.length();
            friendInfoList = new FriendInfo[numNeighbors];
            
            int i = 0;

            try
            {               
                Iterator<?> itr = neighborObj.keys();
                while (itr.hasNext())
                {
                    // Each key is the user's zId and must parse as a long.
                    String zId = (String) itr.next();                     
                    JSONObject friendObj = neighborObj.getJSONObject(zId);
                    
                    if(friendObj != null)
                    {
                                           
                        FriendInfo freindInfo = new FriendInfo();
                                    
                        freindInfo.zId = Long.parseLong(zId);
                        // A missing facebookId becomes 0.
                        freindInfo.facebookId = friendObj.optLong("facebookId");
                        freindInfo.displayName = friendObj.getString("displayName");
                        freindInfo.sumFloors = friendObj.getInt("sumFloors");
                        // The 50-pixel picture is preferred; without it the required "pic" key is
                        // read, which throws if that key is missing too.
                        String picUrl = friendObj.optString("pic50", null);
                        if (picUrl != null) {
                        	freindInfo.picUrl = picUrl;
                        }else {
                        	freindInfo.picUrl = friendObj.getString("pic");
                        }
                        // Missing fields fall back to 0 and to the empty string.
                        freindInfo.pendingState = friendObj.optInt("pendingStat");
                        freindInfo.pendingFrom = friendObj.optString("pendingFrom");
                        friendInfoList[i++] = freindInfo;
                    }else
                    {
                        friendInfoList[i++] = null;
                    }
                }
            }catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        return friendInfoList;
    }
    /**
     * volatile lets double-checked locking publish a fully constructed instance to other threads.
     */
    private static volatile DreamHeightsSocialController sInstance;
    public static DreamHeightsSocialController getInstance() 
    {
        if(sInstance == null) {
            synchronized (DreamHeightsSocialController.class) {
                if(sInstance == null) {
                    sInstance = new DreamHeightsSocialController();
                }
            }
        }
        return sInstance;
    }
    /**
     * Clears the reference; the next getInstance builds a new controller with a new social
     * manager.
     */
    public static synchronized void release()
    {
        sInstance = null;
    }
    /**
     * Requires DreamheightsActivity and DreamheightsConfig instances to exist, and registers this
     * controller as the manager's listener.
     */
    private DreamHeightsSocialController()
    {
        mSocialManager = new DreamheightsSocialManager(
                DreamheightsActivity.getInstance(), DreamheightsConfig.getInstance().getFacebooAppId());
        
        mSocialManager.setListener(this);
    }
    
    /**
     * Runs the oldest queued command each time the runnable executes on the UI thread, so
     * requests issued close together each run once, in order.
     */
    private Runnable mRunner = new Runnable()
    {
        public void run()
        {
            // If the queue is empty the run returns at once; an unrecognised code is also ignored.
            Integer command = mPendingCommands.poll();
            if (command == null) {
                return;
            }
            switch (command.intValue()) {
            	case LOGIN_FACEBOOK:
            		mSocialManager.loginFacebook();
            		break;
            	case LOGOUT_FACEBOOK:
            		mSocialManager.logoutFacebook();
            		break;
            	case GET_FACEBOOK_NEIGHBORS:
            		mSocialManager.getFacebookNeighbors();
            		break;
            	case GET_FACEBOOK_APP_FRIENDS:
            		mSocialManager.getFacebookAppFriends();
            		break;
            	case GET_PENDING_FRIENDS:
            		mSocialManager.getPendingFriends();
            		break;
            }
        }
    };
    
    public void loginFacebook()
    {
    	// The flag is set on both paths, so the already-logged-in path also arms the success
    	// dialog.
    	mPopUpLoginInfoDialog = true;
    	if (mSocialManager.isFacebookLogined() == false) {
    		UserSessionManager.getInstance().resetUserSessionCreatedFlag();
            if(isActivityRunning())
            {
                postCommand(LOGIN_FACEBOOK);
            }
    	}else {
    		// When already logged in, nothing is queued; the manager's onSuccess runs directly on
    		// the calling thread.
    		mSocialManager.onSuccess();
    	}
    	
    }
    
    /**
     * The listener is one-shot: onFacebookAppCallback calls it once and then clears it, and a
     * second login before that callback replaces the first listener.
     */
    public void loginFacebook(LoginFacebookListener listener) {
    	mLoginFacebookListener = listener;
    	loginFacebook();
    }
    
    public void logoutFacebook()
    {
    	UserSessionManager.getInstance().resetUserSessionCreatedFlag();
        if(isActivityRunning())
        {
            postCommand(LOGOUT_FACEBOOK);
        }
        
        // Runs even when the activity is gone, so the next downloadCurrentUserPicture downloads
        // again instead of reusing the cached picture.
        mCurrentUserFacebookPictureDownloaded = false;
    }
    
    public void getFacebookNeighbors()
    {
        if(isActivityRunning())
        {
            postCommand(GET_FACEBOOK_NEIGHBORS);
        }
    }
    
    public void getFacebookAppFriends()
    {
        if(isActivityRunning())
        {
            postCommand(GET_FACEBOOK_APP_FRIENDS);
        }
    }
    
    public void getPendingFriends()
    {
        if(isActivityRunning())
        {
            postCommand(GET_PENDING_FRIENDS);
        }
    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Every activity result is forwarded unfiltered.
        this.mSocialManager.authorizeCallback(requestCode, resultCode, data);
    }
    
    public boolean isFacebookSessionValied()
    {
    	return mSocialManager.isFacebookSessionValied();
    }
    
    public boolean isFacebookLogined()
    {
    	return mSocialManager.isFacebookLogined();
    }
    
    public DreamheightsSocialManager getSocialManager()
    {
        return mSocialManager;
    }
    
    public TextureRegion getCurrentFacebookUserPicture()
    {
        return DreamheightsFacebookUserManager.getInstance().getCurrentUserPicture();
    }
    
    public String getCurrentFacebookDisplayName()
    {
        return DreamheightsFacebookUserManager.getInstance().getCurrentUserDisplayName();
    }
    
    //----------------- implement ISocialManagerListener -----------------//

    public void onFacebookAppCallback(boolean isLogined) {
    	// Cleared after the call, so a later callback without a new login reaches no listener.
    	if (mLoginFacebookListener != null) {
			mLoginFacebookListener.onLoginFacebook(isLogined);
			mLoginFacebookListener = null;
		}
    }
    
    public void onFacebookUserSessionCallback(boolean isLogined, String towerCode, String azid) 
    {
        if (isActivityRunning()) {
	        // The display name is only looked up when logged in; otherwise null is passed.
	        DreamheightsApplication.getController().getHudController().changeUserSessionInfo(isLogined, isLogined ? mSocialManager.getCurrentFacebookUser().getDisplayName() : null, towerCode, azid);
	        DreamheightsApplication.getController().getHudController().changeNeighborMapButtonState(isLogined);
	        
	        // Shows the success dialog only for a login requested through loginFacebook, then
	        // disarms the flag.
	        if (mPopUpLoginInfoDialog && isLogined == true) {
	        	FBLoginInfoDialog dialog = new FBLoginInfoDialog(FBLoginInfoDialog.EMessageType.loginSuccess, mSocialManager.getCurrentFacebookUser().getDisplayName());
	        	dialog.show();
	        	mPopUpLoginInfoDialog = false;
	        }
        }
    }
    
    /**
     * True after a picture has been delivered; it lets downloadCurrentUserPicture skip the
     * download.
     */
    private boolean mCurrentUserFacebookPictureDownloaded = false;
    
    /**
     * Called both by the download delegate and directly by the cached path in
     * downloadCurrentUserPicture.
     */
    public void onMyFacebookUserPictureCreated(TextureRegion pic)
    {
        mCurrentUserFacebookPictureDownloaded = true;
        DreamheightsApplication.getController().getHudController().changeFacebookUserPicture(true, pic);
    }
    
    public void setNeighborDelegate(INeighborListDelegate neighborDelegate)
    {
        this.mNeighborDelegate = neighborDelegate;
    }
    
    
    public void onNeighborListTransactionCallback(JSONObject respObj)
    {
        // respObj must be non-null; a missing "neighbors" object results in the delegate receiving
        // null.
        JSONObject neighborObj = respObj.optJSONObject("neighbors");
        
        // The list is parsed on the calling thread and only delivered on the update thread. The
        // delegate field is read when the runnable runs, so the delegate in place at that time
        // receives the list.
        final FriendInfo[] neighbors = getFriendInfoList(neighborObj);
        
        if(isActivityRunning())
        {
            DreamheightsActivity.getInstance().runOnUpdateThread(new Runnable()
            {
    
                
                public void run()
                {
                    try
                    {
                        if(mNeighborDelegate != null)
                        {
                            mNeighborDelegate.onNeighborListReceived(neighbors);
                        }
                    }catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                
            });
        }
    }
    
    /**
     * 
     * @param respObj {"neighborsRequested":[111,222,333],...}
     */
    public void onResendNeighborTransactionCallback(JSONObject respObj)
    {
        // With no delegate set, the response is not parsed at all.
        if(mNeighborDelegate != null)
        {
            try
            {
               // For {"neighborsRequested":[111,222]} the reply carries [111, 222]. A missing key
               // or a non-numeric element throws, and then no reply is sent.
               JSONArray neighborRequestedArray = respObj.getJSONArray("neighborsRequested");
               
               ArrayList<Long> neighbors = new ArrayList<Long>();
               
               if(neighborRequestedArray != null)
               {
                   int len = neighborRequestedArray.length();
                   for(int i = 0; i < len; i++)
                   {
                       neighbors.add(neighborRequestedArray.getLong(i));
                   }
                   mNeighborDelegate.onResendNeighborReply(neighbors);
               }
                
            }catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    
    public void onAppFriendsListTransactionCallback(JSONObject respObj)
    {
        JSONObject appFriendObj = respObj.optJSONObject("appFriends");
        
        // The list is parsed before the activity check and is discarded if the activity is gone.
        final FriendInfo[] friends = getFriendInfoList(appFriendObj);
        
        if(DreamheightsActivity.getInstance() == null || !isActivityRunning())
        {
            return;
        }
        
        DreamheightsActivity.getInstance().runOnUpdateThread(new Runnable()
        {

            
            public void run()
            {
                if(mNeighborDelegate != null)
                {
                    mNeighborDelegate.onAppFriendsListReceived(friends);
                }
            }
        
        });
    }
    
    public void onPendingNeighborTransactionCallback(JSONObject respObj)
    {
        JSONObject pendingNeighborObj = respObj.optJSONObject("pendingNeighbors");
        
        final FriendInfo[] pendingFriends = getFriendInfoList(pendingNeighborObj);
        
        if(DreamheightsActivity.getInstance() == null || !isActivityRunning())
        {
            return;
        }
        
        DreamheightsActivity.getInstance().runOnUpdateThread(new Runnable()
        {
            public void run()
            {
                if(mNeighborDelegate != null)
                {
                    mNeighborDelegate.onPendingFrinedsListReceived(pendingFriends);
                }
            }
        
        });
    }
    
    /**
     * Failures take precedence over successes, and only the first entry of each array is read. For
     * {"failureReasons":[{"error":3}]} the reply is (false, 3, null). When neither array has
     * entries, no reply is sent.
     */
    public void onTowerCodeRequestTransacationCallback(JSONObject respObj) 
    {
        if(mNeighborDelegate == null)
        {return;}
        
        try
        {
           JSONArray failureReasonsJsonArray = respObj.optJSONArray("failureReasons");
           if(failureReasonsJsonArray != null && failureReasonsJsonArray.length() > 0)
           {
               JSONObject firstNeighborRequestedObj = failureReasonsJsonArray.getJSONObject(0);
               // A failure without an "error" field reports code 0, the same code used for
               // success, so delegates must check bSuccess.
               int errorCode = firstNeighborRequestedObj.optInt("error");
               mNeighborDelegate.onTowerCodeRequestReply(false, errorCode, null);
           }else
           {
               JSONArray neighborRequestedArray = respObj.optJSONArray("neighborsRequested");            
               if(neighborRequestedArray != null && neighborRequestedArray.length() > 0)
               {
                   JSONObject firstNeighborRequestedObj = neighborRequestedArray.getJSONObject(0);
                   // A missing "name" throws, the exception is printed, and no reply is sent.
                   mNeighborDelegate.onTowerCodeRequestReply(true, 0, firstNeighborRequestedObj.getString("name"));
               }
           }
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public void sendNeighborRequest(final ArrayList<Long> ids)
    {
        // No isActivityRunning check here, so the activity instance must exist. The runnable reads
        // the list later, so changes made to it before the runnable runs are seen.
        DreamheightsActivity.getInstance().runOnUiThread(new Runnable()
        {
            
            
            public void run()
            {
                mSocialManager.sendNeighborRequest(ids);
            }
        });
    }
    
    public void resendNeighborRequest(final long id)
    {
        DreamheightsActivity.getInstance().runOnUiThread(new Runnable()
        {

            
            public void run()
            {
                mSocialManager.resendNeighborRequest(id);
            }
        });
    }
    
    public void sendTowerCodeRequest(final String towerCode)
    {
        DreamheightsActivity.getInstance().runOnUiThread(new Runnable()
        {

            
            public void run()
            {
                mSocialManager.sendTowerCodeRequest(towerCode);
            }
        });
    }
    
    public void downloadCurrentUserPicture()
    {
            // On the cached path the picture is delivered immediately on the calling thread, with
            // no download.
            if(mCurrentUserFacebookPictureDownloaded)
            {
                onMyFacebookUserPictureCreated(DreamheightsFacebookUserManager.getInstance().getCurrentUserPicture());
            }else
            {
                DreamheightsFacebookUserManager.getInstance().downloadCurrentUserPicture(this);
            }
    }

	public void postFeed2Facebook(final String message, final BaseFacebookDialogListener listener) 
	{
	    // When the activity is not running, the message is dropped and the listener is never
	    // handed to the manager.
	    if(isActivityRunning())
        {
            DreamheightsActivity.getInstance().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    mSocialManager.postFeed2Facebook(message, listener);
                }
    
            });
        }
	}
    
    // -------------- implement IFacebookUserPictureDelegate ---------------//
    
    
    public void onFacebookUserPictureCreated(long fUserId, TextureRegion pic)
    {
        // The user id is ignored; any picture reported here is treated as the current user's.
        onMyFacebookUserPictureCreated(pic);
    }

    @Override
    public void onFacebookLoginError() {
    	// The failure dialog appears only for a login started through loginFacebook.
    	if (mPopUpLoginInfoDialog) {
    		FBLoginInfoDialog dialog = new FBLoginInfoDialog(FBLoginInfoDialog.EMessageType.loginFailed, null);
        	dialog.show();
        	mPopUpLoginInfoDialog = false;
    	}
    }
    
    public boolean isActivityRunning() {
        return DreamheightsActivity.getInstance() != null && !DreamheightsActivity.getInstance().isFinishing();
    }
}

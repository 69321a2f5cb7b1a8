package com.meldelix.dreamheights.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.c2dm.C2DMessaging;
import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.R;
import com.meldelix.dreamheights.controller.DreamheightsController;
import com.meldelix.dreamheights.network.DreamheightsTransactionManager;
import com.meldelix.mobile.notification.ZMPushNotification;
import com.meldelix.mobile.transport.ZMPushNotificationTransaction;
import com.meldelix.mobile.transport.ZMTransaction;
import com.meldelix.mobile.transport.ZMTransactionListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages push notification registration, display and launch handling for dreamheights
 */
public class DreamheightsPushNotificationManager implements ZMTransactionListener {

	protected static final String TAG = DreamheightsPushNotificationManager.class.getSimpleName();
	public static final String PUSH_NOTIFICATION_SENDER_ID  = "push.sender@mail.example";
	public static final int PUSH_NOTIFICATION_ID = 65599;
	public static final String PUSH_NOTIFICATION_TYPE = "pushNotification";

	/**The category of Push Notification*/
	public static final String TEST_PUSH_NOTIFICATION = "test_push_notification";
	public static final String SKYBRIDGE_CATEGORY = "skybridge_vistor";
	public static final String NEIGHTBOR_REQUEST_VIA_FACEBOOK_CATEGORY = "neighbor_add_request_by_facebook";
	public static final String NEIGHTBOR_REQUEST_VIA_TOWERCODE_CATEGORY = "neighbor_add_request_by_towercode";
	public static final String FRIENDS_JOIN_CATEGORY = "friends_join";
	public static final String FRIENDS_HEIGHT_EXCEED_CATEGORY = "friends_height_exceed";
	public static final String NEW_CONTENT_CATEGORY = "newcontent";
	
	
	private static volatile DreamheightsPushNotificationManager sInstance = null;
	public static final String PUSH_NOTIFICATION_CONTROLLER = "TowerPushNotificationController";

	/** Push notification token used to send data to towers */
	private String mRegistrationID;

	/**
	 * Constructor.
	 * <p>Singleton: private constructor</p>
	 */
	private DreamheightsPushNotificationManager() {
	}

	/**
	 * singleton instance
	 * @return An DreamheightsPushNotificationManager instance
	 */
	public static DreamheightsPushNotificationManager getInstance() {
		// Double-checked locking: the unsynchronized read keeps later calls lock-free, and the
		// second check inside the lock stops two threads that both saw null from each creating an
		// instance. This relies on sInstance being volatile.
		if (sInstance == null) {
			synchronized (DreamheightsPushNotificationManager.class) {
				if (sInstance == null) {
					sInstance = new DreamheightsPushNotificationManager();
				}
			}
		}
		return sInstance;
	}

	/**
	 * Requests to be registered for push notifications.  This method will check to see if it is already
	 * registered and if not, it will start the registration process.
	 */
	public void registerForPushNotifications(Context context, String senderId) {
		// Check to see if there is a push notification token stored locally yet.
		if (!hasRegisteredForPushNotifications()) {
			// Registration is asynchronous. The token arrives later through
			// didRegisterForPushNotifications, so nothing is stored here.
			C2DMessaging.register(context, senderId);
		}
	}

	/**
	 * Local callback when registering for push notifications finishes and
	 * returns a token string that should be used to send out push notifications.
	 * @param token The push notification token string used to send to tower backend
	 */
	public void didRegisterForPushNotifications(String token) {
		// The token is held only in memory until the game server accepts it. succeededWithResult
		// persists it, so a failed upload leaves no stored token and the next
		// registerForPushNotifications call asks again.
		mRegistrationID = token;
		registerTokenWithGameServer(mRegistrationID);
	}

	/**
	 * Stores the push notification token locally for future retrieval.
	 * @param token The push notification token string used to send to tower backend
	 */
	public void savePushNotificationToken(String token) {
		DreamheightsApplication.getController().setC2DMRegistrationID(token);
	}

	/**
	 * Clears push notification token so that we know we have to ask for one again.
	 */
	public void clearPushNotificationToken() {
		DreamheightsApplication.getController().setC2DMRegistrationID(null);
		mRegistrationID = null;
	}

	/**
	 * Gets the locally stored push notification token string.
	 * @return The push notification token string
	 */
	public String getPushNotificationToken() {
		return DreamheightsApplication.getController().getC2DMRegistrationID();
	}

	/**
	 * Checks to see if push notification tokens have been registered already.
	 * @return True if the push notification token is registered, false otherwise
	 */
	public boolean hasRegisteredForPushNotifications() {
		String deviceToken = getPushNotificationToken();
		// An empty stored token counts as unregistered, the same as null.
		if (null != deviceToken && deviceToken.length() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Registers the local push notification token with the game server to enable the server to
	 * reach us through push notifications.
	 * @param deviceToken The push notification token to register
	 */
	public void registerTokenWithGameServer(String deviceToken) {
		// A null token sends nothing, so none of the transaction callbacks run for it.
		if (null != deviceToken) {
			// set up the push notification transaction
			ZMPushNotificationTransaction tr = new ZMPushNotificationTransaction(null, this, PUSH_NOTIFICATION_CONTROLLER);
			tr.setRequiresResponse(true);
			tr.addDeviceToken(deviceToken);
			tr.setWaitingForResponse(true);

			// launch the transaction right away
			DreamheightsTransactionManager.getManager().addTransaction(tr, true);
		}
	}

	/*-----------------------------------------------------------------.
	| Transaction Callbacks
	'-----------------------------------------------------------------*/

	@Override
	public void succeededWithResult(JSONObject result, ZMTransaction transaction) {
		// Saves the token kept in mRegistrationID, not anything taken from the server result. It
		// is only written after the server confirms it.
		savePushNotificationToken(mRegistrationID);
		DreamheightsApplication.getController().sendPushNotificationSettings();
	}

	@Override
	public void failedWithResult(JSONObject result, ZMTransaction transaction) {
		// Dropping the in-memory token means succeededWithResult can never persist a token the
		// server rejected.
		mRegistrationID = null;
	}

	@Override
	public void maxRetriesReached(ZMTransaction transaction) {
		mRegistrationID = null;
	}

	/**
	 * Handle the delivered push notification in system tray.
	 * @param context The hosting context
	 * @param pushNotification The push notification to be displayed
	 */
	public void receivedPushNotification(Context context, ZMPushNotification pushNotification)
	{
		JSONObject appData = pushNotification.getAppData();
		String category = null;
		try {
			if (appData != null) {
				// getInt throws JSONException when "t" is missing or not a number. The catch below
				// then skips the notification.
				int type = appData.getInt("t");
				switch (type) {
				// Types 2 to 6 all map to the skybridge category. Any type not listed returns
				// without showing anything.
				case 1: 
				category = TEST_PUSH_NOTIFICATION;	
				break;
				case 2:
				case 3:
				case 4:
				case 5:
				case 6: 
				category = SKYBRIDGE_CATEGORY;		
				break;
				case 7: 
				category = NEIGHTBOR_REQUEST_VIA_FACEBOOK_CATEGORY;		
				break;
				case 8: 
				category = FRIENDS_JOIN_CATEGORY;		
				break;
				case 9: 
				category = FRIENDS_HEIGHT_EXCEED_CATEGORY;		
				break;
				case 10: 
				category = NEIGHTBOR_REQUEST_VIA_TOWERCODE_CATEGORY;		
				break;
				default: 
				return;
			 }	

			// Reached only when appData is non-null, so getAppData().toString() below cannot fail
			// on null.
			NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

			Intent notificationIntent = new Intent();
			String className = DreamheightsActivity.class.getName();
			notificationIntent.setClassName(DreamheightsApplication.getContext(), className);
			notificationIntent.putExtra("type", PUSH_NOTIFICATION_TYPE);
			notificationIntent.putExtra("message", pushNotification.getMessage()); // just add extra info into intent
			notificationIntent.putExtra("category", category); // just add extra info - category for push notification check
			// The full app data is carried as a JSON string, because processLaunchIntent parses it
			// back into a JSONObject.
			notificationIntent.putExtra("notificationData", pushNotification.getAppData().toString());
			// update the extras of a still pending intent so the latest notification data is delivered
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// create the notification from the message, the icon, the tickerText, and the current time
			Notification notification = new Notification(R.drawable.icon, pushNotification.getMessage(), System.currentTimeMillis());

			// use the application display name as the title
			notification.setLatestEventInfo(context, context.getString(R.string.app_name),
					pushNotification.getMessage(), contentIntent);

			// always flash the notification LED (green color)
			notification.ledARGB = 0xFF00FF00;
			notification.ledOnMS = 300;
			notification.ledOffMS = 1000;
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			// Clearing FLAG_INSISTENT keeps the sound and vibration from repeating until the user
			// responds.
			notification.flags &= ~Notification.FLAG_INSISTENT;

			// set to auto cancel the notification when clicked
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			// Constant true, so the vibration pattern is always set. The pattern reads as off/on
			// pairs in ms: wait 0, vibrate 100, pause 200, vibrate 300.
			boolean vibNotification = true;

			if ( vibNotification )
			{
				// provide vibration
				notification.vibrate = new long[] { 0, 100, 200, 300 };
			}

			// play a sound (use the default sound loaded)
			notification.defaults |= Notification.DEFAULT_SOUND;

			// send out the notification
			mNotificationManager.notify(PUSH_NOTIFICATION_ID, notification);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}



	/**
	 * If a push notification intent is delivered, translate it and send an ZM command to indicate the
	 * game has been launched from push notification
	 * @param launchIntent The activity launch intent
	 */
	public void processLaunchIntent(Intent launchIntent)
	{
		Bundle extras = launchIntent.getExtras();
		if ( null != extras )
		{
			String typeString = extras.getString("type");
			// Only intents built by receivedPushNotification carry this type value. Normal
			// launches fall through untouched.
			if ( null != typeString && typeString.equalsIgnoreCase(PUSH_NOTIFICATION_TYPE) )
			{
				DreamheightsPNTransaction obj = new DreamheightsPNTransaction(new JSONObject());
				String notificationInformation = extras.getString("notificationData");
				if ( null != notificationInformation ) {
					JSONObject data;
					try {
						data = new JSONObject(notificationInformation);
						obj.receivedPushNotificationInfo(data);
						// Queued only when the data parses. A parse failure still marks the launch
						// as push-driven below.
						DreamheightsTransactionManager.getManager().addTransaction(obj, false, true);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				DreamheightsActivity.getInstance().setLaunchType(DreamheightsActivity.LAUNCH_TYPE.LAUNCH_TYPE_PUSH_NOTIFICATION);
				
				String category = extras.getString("category");
				if(null != category) {
					// These flags are only ever set to true here. Clearing them is left to
					// DreamheightsController.
					if ( category.equalsIgnoreCase(NEIGHTBOR_REQUEST_VIA_FACEBOOK_CATEGORY) 
							||  category.equalsIgnoreCase(NEIGHTBOR_REQUEST_VIA_TOWERCODE_CATEGORY)
					)
							DreamheightsController.sPopupZMCDirectly = true;
					if( category.equalsIgnoreCase(FRIENDS_JOIN_CATEGORY) ) 
						DreamheightsController.sShowAddNeightborMenuDirectly = true;
					if( category.equalsIgnoreCase(SKYBRIDGE_CATEGORY) ) 
						DreamheightsController.sMoveToSkyBridgeDirectly = true;
				}
			}
		}
	}
}

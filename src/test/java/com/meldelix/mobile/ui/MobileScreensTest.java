/*
 * Drives AbstractBaseActivity through a test subclass that records dialog requests instead of
 * showing them. The subclass gets its controller from a static field, because Robolectric
 * constructs the activity itself. Tests send broadcasts and idle the main looper so the activity's
 * receivers run, then press the recorded button to see what follows: a retry callback, an opened
 * link, a finished activity or a game reset. The forced-upgrade case goes through a real
 * AlertDialog, and the last test loads a PNG into ZMAsyncImageView from a local server URL given
 * as a layout attribute.
 */
package com.meldelix.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import com.meldelix.mobile.R;
import com.meldelix.mobile.config.BaseConfig;
import com.meldelix.mobile.config.BaseUserSettings;
import com.meldelix.mobile.controller.BaseController;
import com.meldelix.mobile.message.ZMSimpleMessage;
import com.meldelix.mobile.notification.ZMPushNotificationManager;
import com.meldelix.mobile.promo.CrossPromo;
import com.meldelix.mobile.ui.views.ZMAsyncImageView;

import gameserver.FileServerStandIn;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The base activity turning the controller's broadcasts into dialogs and their buttons into
 * actions, and the image view that loads its picture from a URL.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MobileScreensTest {

	/**
	 * Static because the activity is built by Robolectric and reaches the controller only through
	 * getController; createController replaces it before each test.
	 */
	static BaseController sController;
	/**
	 * Counts the controller's resetGame calls and is set back to 0 in createController.
	 */
	static int sResets;

	/** A game activity: its dialogs are recorded, and pressing their buttons is left to the test. */
	public static class GameActivity extends AbstractBaseActivity {
		ZMSimpleMessage mMessage;
		BaseDialogListener mListener;
		String mProceeded;

		protected BaseController getController() {
			return sController;
		}

		public boolean isDialogShowing() {
			return mMessage != null;
		}

		public void routeInternalUrl(String url) {
		}

		/**
		 * Reward dialogs are recorded the same way as message dialogs.
		 */
		protected void showRewardDialog(ZMSimpleMessage message, BaseDialogListener listener) {
			showMessageDialog(message, listener);
		}

		protected void showMessageDialog(ZMSimpleMessage message, BaseDialogListener listener) {
			mMessage = message;
			mListener = listener;
		}

		/**
		 * Cross-promo dialog requests are dropped and never recorded.
		 */
		protected void showCrossPromoDialog(CrossPromo promo, boolean isSystemDialog, BaseDialogListener listener) {
		}

		/**
		 * Records the error code and whether the dialog was canceled; for example, code 7 with a
		 * button press gives "7 pressed".
		 */
		protected void proceedAfterNetworkAuthError(int errorCode, boolean canceled) {
			mProceeded = errorCode + (canceled ? " canceled" : " pressed");
		}

		/** Presses the recorded dialog's button and closes it. */
		void press(int button) {
			// The listener is taken before the fields are cleared, so if its callback opens
			// another dialog, that new recording is not wiped out.
			BaseDialogListener listener = mListener;
			mMessage = null;
			mListener = null;
			// There is no fragment, so null is passed as the DialogFragment along with the button
			// index.
			listener.dialogButtonClicked((DialogFragment) null, button);
		}
	}

	@Before
	public void createController() {
		final Application app = RuntimeEnvironment.getApplication();
		final BaseConfig config = new BaseConfig(app) {
		};
		final BaseUserSettings settings = new BaseUserSettings(app) {
			public boolean isPushNotificationsEnabled() {
				return false;
			}
		};
		// Listener callbacks go to the main looper, which the tests idle after each broadcast.
		final Handler handler = new Handler(Looper.getMainLooper());
		sResets = 0;
		sController = new BaseController(app) {
			public BaseConfig getConfig() {
				return config;
			}

			public BaseUserSettings getUserSettings() {
				return settings;
			}

			public Handler getTransactionListenerCallbackHandler() {
				return handler;
			}

			public ZMPushNotificationManager getPushNotificationManager() {
				return null;
			}

			// Counting instead of resetting lets the blocking-message test see that leaving the
			// game asked for a reset.
			public void resetGame() {
				sResets++;
			}
		};
		sController.onCreate();
	}

	private static void broadcast(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// sendBroadcast only queues delivery; idling the main looper runs the activity's receiver
		// before the test checks the result.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void errorBroadcastOpensTheDialogItsButtonCarriesOnAndNoneOpensAfterStateSave() {
		ActivityController<GameActivity> screen = Robolectric.buildActivity(GameActivity.class).setup();
		GameActivity activity = screen.get();

		broadcast(new Intent(BaseController.ACTION_SHOW_NETWORK_AUTH_ERROR).putExtra("errorCode", 7));
		assertNotNull("no dialog for the broadcast", activity.mMessage);
		assertEquals("Oops title", activity.mMessage._title);
		assertEquals("Server Error Game Load Issues", activity.mMessage._body);
		assertEquals("Server Error Try Again", activity.mMessage._buttonLabels[0]);
		// Pressing button 0 passes the broadcast's errorCode 7 to proceedAfterNetworkAuthError as
		// a press rather than a cancel.
		activity.press(0);
		assertEquals("7 pressed", activity.mProceeded);

		// once the state is saved, dialogs wait until the activity resumes
		screen.pause().saveInstanceState(new Bundle());
		broadcast(new Intent(BaseController.ACTION_SHOW_SERVER_DOWN_ERROR));
		assertNull(activity.mMessage);
		screen.resume();
		// A new broadcast sent after resume opens the dialog.
		broadcast(new Intent(BaseController.ACTION_SHOW_SERVER_DOWN_ERROR));
		assertEquals("Server Error Server Down For Maintenance", activity.mMessage._body);
	}

	@Test
	public void serverMessageIsShownOnceItsButtonOpensTheLinkAndABlockingOneLeavesTheGame() throws Exception {
		JSONObject plain = new JSONObject().put("id", "m1").put("clientmin", "1.0").put("clientmax", "2.0").put("priority", 1)
				.put("repeat", "1").put("title", "Sale").put("button", new JSONArray().put("Go")).put("action", new JSONArray().put("http://shop.example/sale"));
		// m2 copies m1's JSON text and adds blocking and a higher priority, so it is offered
		// first.
		JSONObject blocking = new JSONObject(plain.toString()).put("id", "m2").put("priority", 2).put("blocking", true)
				.put("title", "Update").put("action", new JSONArray().put("market://details?id=game"));
		// Messages are loaded for client 1.2 before the activity is built, so the first broadcast
		// finds both.
		sController.getMessageManager().initializeMessages(new JSONObject().put("messages", new JSONArray().put(plain).put(blocking)),
				sController.getUserSettings(), "1.2", 0, 5);
		ActivityController<GameActivity> screen = Robolectric.buildActivity(GameActivity.class).setup();
		GameActivity activity = screen.get();

		// the blocking message comes first; its button opens its link and leaves the game
		broadcast(new Intent(BaseController.ACTION_SHOW_SIMPLE_MESSAGES));
		assertEquals("Update", activity.mMessage._title);
		activity.press(0);
		assertEquals("market://details?id=game", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(activity.isFinishing());
		// Destroying the finished activity results in exactly one resetGame call.
		screen.destroy();
		assertEquals(1, sResets);

		// A new activity over the same controller is offered m1, the message that has not been
		// shown yet.
		screen = Robolectric.buildActivity(GameActivity.class).setup();
		activity = screen.get();
		broadcast(new Intent(BaseController.ACTION_SHOW_SIMPLE_MESSAGES));
		assertEquals("Sale", activity.mMessage._title);
		activity.press(0);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://shop.example/sale", opened.getDataString());
		// A second broadcast records nothing, because m1 has already been displayed and is not
		// offered again now.
		broadcast(new Intent(BaseController.ACTION_SHOW_SIMPLE_MESSAGES));
		assertNull("the message came twice", activity.mMessage);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void forcedUpgradeDialogOpensTheStoreAndLeavesTheGame() {
		ActivityController<GameActivity> screen = Robolectric.buildActivity(GameActivity.class).setup();
		GameActivity activity = screen.get();

		broadcast(new Intent(BaseController.ACTION_SHOW_FORCED_UPGRADE).putExtra("upgradeUrl", "market://details?id=game"));
		// This one is a real AlertDialog, found through Robolectric's record of the latest dialog
		// rather than through the recorded message fields.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotNull("no upgrade dialog", dialog);
		assertTrue(dialog.isShowing());
		assertEquals("Sm hard Gate title Text android", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The looper is idled after the click so anything the click queued runs before the
		// asserts.
		ShadowLooper.idleMainLooper();
		assertEquals("market://details?id=game", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void imageViewFromALayoutLoadsItsPictureFromTheUrl() throws Exception {
		// A 12 by 7 bitmap encoded as PNG; checking the size after loading shows the downloaded
		// picture itself was decoded.
		Bitmap picture = Bitmap.createBitmap(12, 7, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		FileServerStandIn server = new FileServerStandIn();
		server.putFile("/badge.png", png.toByteArray());
		try {
			String url = server.start() + "/badge.png";
			ZMAsyncImageView view = new ZMAsyncImageView(RuntimeEnvironment.getApplication(),
					Robolectric.buildAttributeSet().addAttribute(R.attr.image_url, url).build());
			assertEquals(url, view.getImageUrl());
			// Up to 250 rounds of sleeping and idling give the picture time to load and its result
			// time to reach the view.
			for (int i = 0; i < 250 && !(view.getDrawable() instanceof BitmapDrawable); i++) {
				Thread.sleep(20);
				ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			}
			assertTrue("no picture loaded", view.getDrawable() instanceof BitmapDrawable);
			Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
			assertEquals(12, shown.getWidth());
			assertEquals(7, shown.getHeight());
		} finally {
			// Stops the server even when an assert fails.
			server.stop();
		}
	}
}

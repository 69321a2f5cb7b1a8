/*
 * Base activity for the game's screens that turns app-wide broadcasts into error, message and
 * cross-promotion dialogs. onCreate registers a receiver for the actions listed in
 * initializeBroadcastFilter. Each broadcast goes to onBroadcastReceive, which drops it unless the
 * app is in the foreground and instance state is not saved, and otherwise calls the matching show
 * method. Those methods either build a ZMSimpleMessage or take one from the controller's managers.
 * They hand it to the abstract dialog methods along with a private listener that reacts to the
 * button presses. exit() flags the controller for a game reset, which onDestroy carries out after
 * the activity finishes.
 */
package com.meldelix.mobile.ui;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import com.meldelix.mobile.controller.BaseController;
import com.meldelix.mobile.localization.ZMLocalization;
import com.meldelix.mobile.message.ZMSimpleMessage;
import com.meldelix.mobile.promo.CrossPromo;
import com.meldelix.mobile.promo.CrossPromoListener;
import com.meldelix.mobile.promo.CrossPromoState;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This base class implements common game activity functionality, such as
 * dialog display and action routing.
 * 
 * Subclasses implement the abstract methods and may override the modal wait
 * methods to manage their modal wait designs.  
 */
public abstract class AbstractBaseActivity extends FragmentActivity {
	/**
	 * Passed by showTooManyServerErrors to its dialog listener, so proceedAfterNetworkAuthError
	 * receives -666 when the user answers that dialog.
	 */
	protected static final int EXIT_GAME_ERROR_CODE = -666;
	
	/**
	 * Created and registered in onCreate, then unregistered and cleared in onDestroy.
	 */
	private BaseBroadcastReceiver _broadcastReceiver;
	/**
	 * Set only by exit(). When true, onDestroy asks the controller to reset the game after the
	 * rest of the teardown.
	 */
	protected boolean _resetControllerOnDestroy = false;
    /**
     * True between onSaveInstanceState and the next onResume. onBroadcastReceive ignores every
     * broadcast while it is set, so no dialog is started after state has been saved.
     */
    private AtomicBoolean _stateSaved = new AtomicBoolean();

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_broadcastReceiver = new BaseBroadcastReceiver();
		
		IntentFilter filter = new IntentFilter();		
		// Actions a subclass adds here still reach onBroadcastReceive, whose base version ignores
		// any action it does not list.
		initializeBroadcastFilter(filter);
		// From Android 13 a runtime receiver must declare whether it is exported;
		// RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. Before that, the
		// manifest's signature permission does the same.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(_broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			this.registerReceiver(_broadcastReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}

    @Override
	protected void onDestroy() {
		super.onDestroy();
        
        // The controller is notified first. The reset below runs after this, and only when exit()
        // set the flag.
        this.getController().onMainActivityDestroyed(this);

		// Pairs with the registration in onCreate; after this no broadcast reaches
		// onBroadcastReceive.
		this.unregisterReceiver(_broadcastReceiver);
		_broadcastReceiver = null;
		
		if (_resetControllerOnDestroy) {
			this.getController().resetGame();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

        // if we drop out on state saved, we need to reactivate on app resume.
        this._stateSaved.compareAndSet(true, false);
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // on state saved, we don't allow dialogs.
        this._stateSaved.compareAndSet(false, true);
        super.onSaveInstanceState(outState);
    }

    /**
     * Read by onBroadcastReceive; subclasses can check it before starting dialogs of their own.
     */
    public boolean isStateSaved(){
        return this._stateSaved.get();
    }


	// ########################################
	// ########## ERROR METHODS
	// ########################################
		
	public void showForcedUpgradeMessage(String upgradeUrl) {
		// A finishing activity gets no dialog. exit() is called instead, so the controller is
		// still reset on destroy; showAppStartError behaves the same way.
		if (!this.isFinishing()) {
			ForcedUpgradeAlertDialog dialog = new ForcedUpgradeAlertDialog(this, upgradeUrl, getController().getLocalizationManager());
			dialog.show();	
		}
		else {
			exit();
		}
	}
	
	public void showAppStartError() {
		if (!this.isFinishing()) {
			AppErrorAlertDialog dialog = new AppErrorAlertDialog(this);
			dialog.show();
		}
		else {
			exit();
		}
	}

	/**
	 * When another dialog is already showing, no second dialog is stacked.
	 * proceedAfterNetworkAuthError runs at once with canceled false, as if the user had pressed
	 * the button. A broadcast without an errorCode extra arrives here as 0.
	 */
	public void showNetworkAuthError(int errorCode) {
		if (!isDialogShowing()) {
			ZMLocalization loc = this.getController().getLocalizationManager();
			ZMSimpleMessage msg = new ZMSimpleMessage();
			msg._title = loc.translate("Main", "Oops_title");
			msg._body = loc.translate("Main", "ServerError_GameLoadIssues");
			msg._buttonLabels = new String[] { loc.translate("Main", "ServerError_TryAgain") };
			showMessageDialog(msg, new NetworkAuthDialogListener(errorCode));
		}
		else {
			proceedAfterNetworkAuthError(errorCode, false);
		}
	}
	
	public void showServerDownError() {
		if (!isDialogShowing()) {
			ZMLocalization loc = this.getController().getLocalizationManager();
			ZMSimpleMessage msg = new ZMSimpleMessage();
			msg._title = loc.translate("Main", "Oops_title");
			msg._body = loc.translate("Main", "ServerError_ServerDownForMaintenance");
			msg._buttonLabels = new String[] { loc.translate("Main", "ServerError_TryAgain") };
			// Error code 0 is used on both the dialog path and the direct path.
			showMessageDialog(msg, new NetworkAuthDialogListener(0));
		}
		else {
			proceedAfterNetworkAuthError(0, false);
		}
	}
	
	public void showTooManyServerErrors() {
		if (!isDialogShowing()) {
			ZMLocalization loc = this.getController().getLocalizationManager();
			ZMSimpleMessage msg = new ZMSimpleMessage();
			msg._title = loc.translate("Main", "Doh_title");
			msg._body = loc.translate("Main", "Exit_App_Text");
			msg._buttonLabels = new String[] { loc.translate("Main", "Exit_App_Title") };
			msg.setHasNPC(false);
			// The dialog's listener reports -666, but the direct path below reports 0 when another
			// dialog is already open.
			showMessageDialog(msg, new NetworkAuthDialogListener(EXIT_GAME_ERROR_CODE));
		}
		else {
			proceedAfterNetworkAuthError(0, false);
		}
	}
	
	public void showNetworkConnectError() {
		if (!isDialogShowing()) {
			ZMLocalization loc = this.getController().getLocalizationManager();
			ZMSimpleMessage msg = new ZMSimpleMessage();
			msg._title = loc.translate("Main", "ServerError_ConnectionLost_Title");
			msg._body = loc.translate("Main", "ServerError_ConnectionLost_Text");
			msg._buttonLabels = new String[] { loc.translate("Main", "ServerError_TryAgain") };
			msg.setHasNPC(false);
			// No listener is given, so this message has no follow-up action of its own. When a
			// dialog is already showing, nothing happens at all.
			showMessageDialog(msg, null);
		}
	}

	
	// ########################################
	// ########## MESSAGE/SURVEY METHODS
	// ########################################
	
	public boolean showSimpleMessage() {
		// Blocking messages take priority: the non-blocking queue is checked only when no blocking
		// message was shown. Returns true if either kind was shown.
		boolean shown = false;
		
		if (!shown) {
			shown = showSimpleBlockingMessage();
		}
		if (!shown) {
			shown = showSimpleNonBlockingMessage();
		}
                
		return shown;
	}
	
	public boolean showSimpleBlockingMessage() {
        boolean shown = false;
		if (!isDialogShowing()) {
            BaseController controller = this.getController();
        	// Blocking messages appear only when the config enables them; otherwise this returns
        	// false even if one is queued.
        	if (controller.getConfig().isEnabledBlockingSimpleMessages()) {
				ZMSimpleMessage message = controller.getMessageManager().getNextMessage(true);
				if (message != null) {
					// Removed before display so a later call does not show it again. Unlike the
					// non-blocking path, it is not marked displayed in user settings.
					this.getController().getMessageManager().removeMessage(message);
                    controller.count("dialog", "simple_msg", "viewed", message._id, null, null, "1");
					// The listener calls exit() for any button or cancel, so answering this
					// message always ends the activity.
					showMessageDialog(message, new SimpleBlockingMessageListener(message));
					shown = true;
				}
        	}
		}
		return shown;
	}

	public boolean showSimpleNonBlockingMessage() {
		boolean shown = false;
		if (!isDialogShowing()) {
			ZMSimpleMessage message = this.getController().getMessageManager().getNextMessage(false);
			if (message != null) {
				// Records the display in user settings, then removes the message and logs a view,
				// all before the dialog opens.
				this.getController().getMessageManager().markMessageDisplayed(message, this.getController().getUserSettings());
				this.getController().getMessageManager().removeMessage(message);
                this.getController().count("dialog", "simple_msg", "viewed", message._id, null, null, "1");

				// Messages that award a bonus use the reward dialog; both kinds share the same
				// listener.
				if (message.isBonusAwarded()) {
					showRewardDialog(message, new SimpleNonBlockingMessageListener(message));
				}
				else {
					showMessageDialog(message, new SimpleNonBlockingMessageListener(message));
				}
				shown = true;
			}
		}
		return shown;
	}
	
	public boolean showCrossPromotions() {
		boolean shown = false;
		if (!isDialogShowing()) {
			CrossPromo promo = this.getController().getPromotionManager().getPromotion();
			if (promo != null) {
				// The promotion manager is told of the display before the dialog opens, and
				// useSystemDialog() picks the dialog style passed to the subclass.
				this.getController().getPromotionManager().onDisplayCrossPromo(promo);
				showCrossPromoDialog(promo, this.getController().getPromotionManager().useSystemDialog(), new CrossPromoDialogListener(promo));
				shown = true;
			}
		}
        return shown;
	}
	
	/**
	 * Empty here. The SHOW_SURVEY broadcast reaches this method, which a subclass may override.
	 */
	public void showSurvey() {
	}

	
	// ########################################
	// ########## MODAL METHODS
	// ########################################
	
    public void showModalWait() { }
    public void hideModalWait() { }


	// ########################################
	// ########## BASIC HELPER METHODS
	// ########################################
	
	protected abstract BaseController getController();
	/**
	 * Each show method that checks this skips its dialog when it returns true.
	 */
	public abstract boolean isDialogShowing();
	
    /**
     * Receives the button actions of non-blocking messages that ZMSimpleMessage.isInternalAction
     * recognises.
     */
    public abstract void routeInternalUrl(String url);

	protected abstract void showRewardDialog(ZMSimpleMessage message, BaseDialogListener listener);
	protected abstract void showMessageDialog(ZMSimpleMessage message, BaseDialogListener listener);
	protected abstract void showCrossPromoDialog(CrossPromo promo, boolean isSystemDialog, BaseDialogListener listener);
	

	/**
	 * Ends the activity and marks the controller for reset; the reset itself happens later, in
	 * onDestroy.
	 */
	protected void exit() {
		_resetControllerOnDestroy = true;
		this.finish();
	}

	
	// ########################################
	// ########## PROTECTED/PRIVATE HELPERS
	// ########################################

	protected void proceedAfterNetworkAuthError(int errorCode, boolean canceled) {
	}

	/**
	 * Each action here has a matching branch in onBroadcastReceive.
	 */
	protected void initializeBroadcastFilter(IntentFilter filter) {
		filter.addAction("com.meldelix.zooville.ACTION_SHOW_APP_START_ERROR");
		filter.addAction("com.meldelix.zooville.ACTION_SHOW_TOO_MANY_SERVER_ERRORS");
		filter.addAction("com.meldelix.zooville.ACTION_SHOW_NETWORK_AUTH_ERROR");
		filter.addAction("com.meldelix.zooville.ACTION_SHOW_NETWORK_CONNECT_ERROR");
		filter.addAction("com.meldelix.zooville.ACTION_SHOW_SERVER_DOWN_ERROR");
		filter.addAction("com.meldelix.zooville.SHOW_SIMPLE_MSG");
		filter.addAction("com.meldelix.zooville.SHOW_SURVEY");
		filter.addAction("com.meldelix.zooville.ACTION_SHOW_FORCED_UPGRADE");
	}
	
	protected void onBroadcastReceive(Intent intent) {
        // Broadcasts are dropped, not queued, when the app is not in the foreground or state has
        // been saved. The foreground check blocks this call until its background task finishes.
        if (this.isAppOnForeground(this) && !this.isStateSaved()) {
            String action = intent.getAction();
            if ("com.meldelix.zooville.ACTION_SHOW_APP_START_ERROR".equals(action)) {
                showAppStartError();
            } else if ("com.meldelix.zooville.ACTION_SHOW_TOO_MANY_SERVER_ERRORS".equals(action)) {
                showTooManyServerErrors();
            } else if ("com.meldelix.zooville.ACTION_SHOW_NETWORK_AUTH_ERROR".equals(action)) {
                // Missing extras fall back to defaults: errorCode becomes 0 here, and upgradeUrl
                // becomes null for the forced upgrade branch, whose button then only exits.
                showNetworkAuthError(intent.getIntExtra("errorCode", 0));
            } else if ("com.meldelix.zooville.ACTION_SHOW_NETWORK_CONNECT_ERROR".equals(action)) {
                showNetworkConnectError();
            } else if ("com.meldelix.zooville.ACTION_SHOW_SERVER_DOWN_ERROR".equals(action)) {
                showServerDownError();
            } else if ("com.meldelix.zooville.SHOW_SIMPLE_MSG".equals(action)) {
                showSimpleMessage();
            } else if ("com.meldelix.zooville.SHOW_SURVEY".equals(action)) {
                showSurvey();
            } else if ("com.meldelix.zooville.ACTION_SHOW_FORCED_UPGRADE".equals(action)) {
                showForcedUpgradeMessage(intent.getStringExtra("upgradeUrl"));
            }
        }
	}


	// ########################################
	// ########## HELPER METHODS
	// ########################################

    /** Utility method that determines whether or not the application is currently in the foreground or not. */
    @SuppressWarnings("deprecation")
    public boolean isAppOnForeground(Context context) {
        // The process scan runs on an AsyncTask, but get() below makes the caller wait for its
        // result.
        AsyncTask<Context, Void, Boolean> backgroundTask = new AsyncTask<Context, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Context... params) {
                Context context = params[0];
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
                // A null process list counts as background.
                if (appProcesses == null) {
                    return false;
                }
                final String packageName = context.getPackageName();
                for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                    // True only when a process whose name equals the package name exactly has
                    // foreground importance.
                    if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                            appProcess.processName.equals(packageName)) {
                        return true;
                    }
                }
                return false;
            }
        };

        boolean onForeground = false;
        try{
            // Blocks until the task finishes. An interrupt or an exception inside the task leaves
            // the result false.
            onForeground = backgroundTask.execute(context).get();
        }catch(InterruptedException | ExecutionException e){
        }

        return onForeground;
    }

    // ########################################
	// ########## PRIVATE CLASSES
	// ########################################

	private class BaseBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Forwards to the outer activity, so overriding onBroadcastReceive changes how every
			// broadcast is handled.
			AbstractBaseActivity.this.onBroadcastReceive(intent);
		}
	}
	
	/**
	 * Listener for non-blocking messages. The chosen button's action is either routed inside the
	 * app or opened as a URL, and the activity keeps running.
	 */
	private class SimpleNonBlockingMessageListener implements BaseDialogListener {
		private ZMSimpleMessage _message;
		
		public SimpleNonBlockingMessageListener(ZMSimpleMessage message) {
			_message = message;
		}
		
		/**
		 * Cancelling does nothing and logs no click.
		 */
		public void cancelButtonClicked(DialogFragment dialog) {
		}
		
		public void dialogButtonClicked(DialogFragment dialog, int buttonIndex) {
            // A negative index is treated as the first button; for example, -1 becomes 0.
            if (buttonIndex < 0) {
                buttonIndex = 0;
            }
			// A null action array, or an index past its end, does nothing. _buttonLabels must have
			// an entry at every index that has an action, because the click is logged with that
			// label.
			if ((_message._buttonActions != null) && (buttonIndex >= 0) && (buttonIndex < _message._buttonActions.length)) {
				String action = _message._buttonActions[buttonIndex];
                AbstractBaseActivity.this.getController().count("dialog", "simple_msg", "clicked", _message._id, _message._buttonLabels[buttonIndex], null, "1");
				// Internal actions go to routeInternalUrl, and any other non-empty action is
				// opened with ACTION_VIEW. A null or empty action only logs the click.
				if (ZMSimpleMessage.isInternalAction(action)) {
                    AbstractBaseActivity.this.routeInternalUrl(action);
				}
				else if ((action != null) && (action.length() > 0)) {
					Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
                    startActivity(myIntent);
				}
			}
		}
	}
	
	/**
	 * Listener for blocking messages: every button and every cancel ends with exit(), so the game
	 * stops after the message.
	 */
	private class SimpleBlockingMessageListener implements BaseDialogListener {
		private ZMSimpleMessage _message;
		
		public SimpleBlockingMessageListener(ZMSimpleMessage message) {
			_message = message;
		}
		
		public void cancelButtonClicked(DialogFragment dialog) {
			// -1 fails the index check, so cancelling skips any action and only exits.
			dialogButtonClicked(dialog, -1);
		}
		
		public void dialogButtonClicked(DialogFragment dialog, int buttonIndex) {
			if ((_message._buttonActions != null) && (buttonIndex >= 0) && (buttonIndex < _message._buttonActions.length)) {
				String action = _message._buttonActions[buttonIndex];
				// Only external actions are opened; internal ones are ignored, since the activity
				// exits right after.
				if ((action != null) && (action.length() > 0) && (!ZMSimpleMessage.isInternalAction(action))) {
					Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
                    startActivity(myIntent);
				}
			}
			exit();
		}
	}

	/**
	 * Handles the cross-promo dialog's buttons. The same object is passed to the promotion manager
	 * as its CrossPromoListener, so the manager's result comes back here.
	 */
	private class CrossPromoDialogListener implements BaseDialogListener, CrossPromoListener {
		private CrossPromo _promo;
		
		public CrossPromoDialogListener(CrossPromo promo) {
			_promo = promo;
		}
		
		public void cancelButtonClicked(DialogFragment dialog) {
			// Only New or Viewed promotions are marked viewed; a promo in any other state is left
			// as it is.
			if ((CrossPromoState.New == _promo._state) || (CrossPromoState.Viewed == _promo._state)) {
                AbstractBaseActivity.this.getController().getPromotionManager().markViewed(_promo, this);
			}
		}
		
		public void dialogButtonClicked(DialogFragment dialog, int buttonIndex) {
			// Index 1 or above accepts. Through DialogClickListenerAdapter, the positive and
			// neutral buttons arrive as 1 and any other button arrives as a cancel.
			if (buttonIndex >= 1) {
				String url = getDestinationUrl();
				if (url != null) {
                    // The wait shown here is hidden by whichever CrossPromoListener callback the
                    // manager calls.
                    AbstractBaseActivity.this.showModalWait();
                    AbstractBaseActivity.this.getController().getPromotionManager().acceptWithDestinationUrl(_promo, this);
				}
			}
			else {
				cancelButtonClicked(dialog);
			}
		}
		
		//////// CrossPromoListener callbacks ////////////
		
		@Override
		public void promoAccepted(CrossPromo promo) {
            AbstractBaseActivity.this.hideModalWait();
			// Recomputed when the promo is accepted, so a play URL that has become openable since
			// the dialog opened is preferred over the install URL.
			String url = getDestinationUrl();
			if (url != null) {
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(myIntent);
			}
		}

		@Override
		public void promoViewed(CrossPromo promo) {
            AbstractBaseActivity.this.hideModalWait();
		}
		
		@Override
		public void promoFailed(CrossPromo promo) {
            AbstractBaseActivity.this.hideModalWait();
		}
		
		/**
		 * Prefers the play URL when some activity can handle it; otherwise it returns the install
		 * URL without checking it, and that value may be null.
		 */
		private String getDestinationUrl() {
			String playUrl = _promo.getPlayUrl();
			if (!canOpenUrl(playUrl)) {
				playUrl = _promo.getInstallUrl();
			}
			return playUrl;
		}
		
		private boolean canOpenUrl(String urlStr) {
			boolean canOpen = false;
			if ((urlStr != null) && (urlStr.length() != 0)) {
				PackageManager pm = AbstractBaseActivity.this.getPackageManager();
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
				// MATCH_DEFAULT_ONLY counts only activities that accept the default category,
				// which are the ones startActivity can launch for this intent.
				List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
				if ((list != null) && (list.size() > 0)) {
					canOpen = true;
				}
			}
			return canOpen;
		}
	}
	
	/**
	 * Non-cancelable dialog that leaves the game either way: the button opens the upgrade URL if
	 * one was given, then exits.
	 */
	private class ForcedUpgradeAlertDialog extends AlertDialog implements DialogInterface.OnClickListener {
		private String _upgradeUrl;
		
		protected ForcedUpgradeAlertDialog(Context context, String upgradeUrl, ZMLocalization loc) {
			super(context);
			_upgradeUrl = upgradeUrl;
			this.setTitle(loc.translate("messages", "sm_hardGate_titleText_android"));
			this.setMessage(loc.translate("messages", "sm_hardGate_bodyText_android"));
			this.setButton(BUTTON_POSITIVE, loc.translate("messages", "sm_hardGate_button_android"), this);
			this.setCancelable(false);
		}
		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			exit();
			return true;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (_upgradeUrl != null) {
				AbstractBaseActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(_upgradeUrl)));
			}
			exit();
		}
	}

	/**
	 * Non-cancelable start error dialog with fixed text; its button and any key press both exit.
	 */
	private class AppErrorAlertDialog extends AlertDialog implements DialogInterface.OnClickListener {
		protected AppErrorAlertDialog(Context context) {
			super(context);
			this.setTitle("Oops");
			this.setMessage("We're having trouble loading your zoo. Please try again.");
			this.setButton(BUTTON_POSITIVE, "Ok", this);
			this.setCancelable(false);
		}
		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			exit();
			return true;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			exit();
		}
	}

	/**
	 * Exits on any button or cancel.
	 */
	private class AppStartDialogListener implements BaseDialogListener {
		public void cancelButtonClicked(DialogFragment dialog) {
			exit();
		}

		public void dialogButtonClicked(DialogFragment dialog, int buttonIndex) {
			exit();
		}
	}
	
	/**
	 * Carries the error code from the show method to proceedAfterNetworkAuthError and tells a
	 * cancel apart from a button press.
	 */
	private class NetworkAuthDialogListener implements BaseDialogListener {
		private int _errorCode;
		
		public NetworkAuthDialogListener(int errorCode) {
			_errorCode = errorCode;
		}
		
		public void cancelButtonClicked(DialogFragment dialog) {
			proceedAfterNetworkAuthError(_errorCode, true);
		}
		
		public void dialogButtonClicked(DialogFragment dialog, int buttonIndex) {
			proceedAfterNetworkAuthError(_errorCode, false);
		}
	}

}

/*
 * Runs the player's server session. initSession queues a create request, plus an init request
 * until one has succeeded, and this singleton receives both replies as their listener. The create
 * reply stores the tower code, azid, support link and fbzid, then handles a forced upgrade, state
 * conflicts, bans, admin gifts, a survey and ad-install notices. Only once both kinds of reply
 * have succeeded does init() notify the session listener and start the follow-up fetches. A state
 * conflict opens a chain of dialogs that either loads the server state and restarts the app, or
 * keeps and saves the local state.
 */
package com.meldelix.dreamheights.controller;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.iap.IapProductManager;
import com.meldelix.dreamheights.model.DreamheightsUserSettings;
import com.meldelix.dreamheights.network.DreamheightsTransactionManager;
import com.meldelix.dreamheights.network.transaction.CreateTransaction;
import com.meldelix.dreamheights.network.transaction.TakeServerGameStateTransaction;
import com.meldelix.dreamheights.notification.DreamheightsPushNotificationManager;
import com.meldelix.dreamheights.skybridge.VisitorManager;
import com.meldelix.dreamheights.social.DreamheightsFacebookUserManager;
import com.meldelix.dreamheights.social.DreamheightsSocialManager;
import com.meldelix.dreamheights.social.ZMCManager;
import com.meldelix.dreamheights.ui.SurveyDialog;
import com.meldelix.mobile.transport.InitTransaction;
import com.meldelix.mobile.transport.ZMTransaction;
import com.meldelix.mobile.transport.ZMTransactionListener;
import com.meldelix.toybox.utils.CurrentDevice;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.json.JSONObject;

/**
 * Serves as the listener for every transaction queued from initSession, so replies to both request
 * kinds arrive through the same three callbacks and are told apart by transaction type.
 */
public class UserSessionManager implements ZMTransactionListener {
  public interface IUserSessionListerner {
    /**
     * On success towerCode and azid carry the stored session values; on failure both are null and
     * hasFacebook repeats the value chosen when the request was built.
     */
    void onUserSessionCallback(boolean success, boolean hasFacebook, String towerCode, String azid);
  }
  
  /**
   * Volatile so the double-checked locking in getInstance sees a fully built instance.
   */
  private static volatile UserSessionManager sInstance = null;
  private IUserSessionListerner mSessionListener = null;

  private String mTowerCode;
  private long mAzid;
  private boolean mUserSessionCreated = false;
  /**
   * Once true it stays true for this instance, so later initSession calls queue only the create
   * request.
   */
  private boolean mUserSessionInited = false;
  /**
   * Set when a conflict arrives during the prologue; the dialog is deferred until
   * checkIfConflictAfterPrologue runs.
   */
  private boolean mConflict = false;
  /**
   * True from the moment a conflict dialog is due until the player confirms keeping local state;
   * while set, isPushAvaliable reports false.
   */
  private boolean mIsHandlingConfilct = false;
  /**
   * Milliseconds, converted from the server's timestamp in seconds.
   */
  private long mConflictTime;
  private String mConflictDeviceName;
  private Dialog mConflictDialog;
  private boolean mUserSurveyed = false;
  private Handler mHandler;
  private String msupportLink;
  private boolean mAssociateFacebook;
  /**
   * Guards initSession against queueing a second request while one is outstanding; every listener
   * callback clears it.
   */
  private boolean isSending = false;
  private String mFBZid;
  
  private static final String TAG = UserSessionManager.class.getSimpleName();

  /**
   * The Handler is built on the UI thread so it binds to the main looper; if the activity is not
   * running at construction, mHandler stays null and initSession(long) cannot be used.
   */
  private UserSessionManager() {
    if (isActivityRunning()) {
      DreamheightsActivity.getInstance().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          mHandler = new Handler();
        }
      });
    }
  }
  
  public static UserSessionManager getInstance() {
    if (sInstance == null) {
      synchronized(UserSessionManager.class) {
        if (sInstance == null) {
          sInstance = new UserSessionManager();
        }
      }
    }
    return sInstance;
  }
  
  /**
   * Drops the singleton so the next getInstance builds a fresh one with all flags cleared.
   */
  public static synchronized void reset() {
    sInstance = null;
  }
  
  public void setSessionListener(IUserSessionListerner sessionlistener) {
    mSessionListener = sessionlistener;
  }
  
  /**
   * Posts initSession() on the UI-thread Handler after delayTime milliseconds; the isSending guard
   * still applies when it runs.
   */
  public void initSession(long delayTime) {
    mHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        initSession();
      }
    }, delayTime);
  }
  
  /**
   * Clears the in-flight guard so the next initSession sends again even if an earlier reply never
   * arrived.
   */
  public void restSending() {
    isSending = false;
  }
  public void initSession() {
    if (isSending == true) {
      return;
    }
    isSending = true;
    DreamheightsSocialManager socialManager;
    boolean associateFb = false;
    // With a valid Facebook session, its token, user id and expiry are pushed into the transaction
    // manager before the create request is built.
    if (DreamHeightsSocialController.getInstance().isFacebookSessionValied()) {
      associateFb = true;
      socialManager = DreamHeightsSocialController.getInstance().getSocialManager();
      DreamheightsTransactionManager.getManager().updateAuthParameters(socialManager.getAccessToken(), String.valueOf(socialManager.getCurrentFacebookUser().getId()), socialManager.getAccessExpires());
    }
    // Kept so init() and failedWithResult report the same Facebook choice that was sent.
    mAssociateFacebook = associateFb;
    JSONObject params = new JSONObject();
    try {
      params.put("associateFacebook", associateFb);
      params.put("deviceLang", Locale.getDefault().getLanguage());
      params.put("locale", LocalizationManager.getInstance().getLocale());
      // The IMEI and hashed device id are added only when non-null; any exception while building
      // params is printed and the request is still sent with the fields added so far.
      TelephonyManager tManager  = (TelephonyManager)DreamheightsApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
      if(tManager != null) {
        String IMEIid = tManager.getDeviceId();
        if (IMEIid != null) {
          params.put("imei", IMEIid);
        }
      }
      String deviceId = CurrentDevice.getHashedTelephonyDeviceId(DreamheightsApplication.getContext());
      if (deviceId != null) {
        params.put("telDeviceId", deviceId);
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
    CreateTransaction createTransaction = new CreateTransaction(params, this);
    // The second argument is the current inited flag, so it differs between the first session and
    // later re-creations.
    DreamheightsTransactionManager.getManager().addTransaction(createTransaction, mUserSessionInited);

    // The init request is queued only until one succeeds.
    if (!mUserSessionInited) {
      InitTransaction initTransaction = new InitTransaction(this);
      initTransaction.setRequiresResponse(true);
      DreamheightsTransactionManager.getManager().addTransaction(initTransaction, true);
    }
  }
  
  public String getSupportLnk() {
    return msupportLink;
  }
  
  public String getFBZid() {
    return mFBZid;
  }

  @Override
  public void succeededWithResult(JSONObject result, ZMTransaction transaction) {
    // Any success clears the guard, whichever of the two requests it answers.
    isSending = false;
    if(transaction instanceof InitTransaction) {
      mUserSessionInited = true;
    } else {
      mUserSessionCreated = true;
      mTowerCode = result.optString("towerCode");
      mAzid = result.optLong("azid");
      msupportLink = result.optString("supportLink");
      mFBZid = result.optString("fbzid", null);
      // A forced upgrade returns before every later step, so init() and the session listener are
      // never reached for this reply.
      if (checkIfNeedToUpgradeGame(result)) {
        return;
      }
      
      checkIfConflict(result);
      
      // A ban stops the transaction manager, but the rest of this reply is still processed.
      if (isUserBanned(result)) {
        DreamheightsTransactionManager.getManager().stop();
      }
    
      processAdminGift(result);
      
      String link = result.optString("zsurvey");
      // mUserSurveyed limits scheduling to one survey per instance; handleNpsSurvey applies its
      // own gates.
      if (!mUserSurveyed && !link.equals("")) {
        handleNpsSurvey(link);
        mUserSurveyed = true;
      }
      
      // The controller's flag makes the ad-network install notice go out only once.
      if (!DreamheightsApplication.getController().isAdsSendBefore()) {
        DreamheightsApplication.getController().setAdsSendFlag();
        DreamHeightsAdsNetworkManager.getInstance().sendInstallNotificationsToAdNetworks(result);
      }
    }

    // Both replies must have succeeded, in either order, before init() runs; any later success
    // with both flags set calls init() again.
    if (mUserSessionCreated && mUserSessionInited) {
      init();
    }
  }

  @Override
  public void failedWithResult(JSONObject result, ZMTransaction transaction) {
    isSending = false;
    // Unlike the success path, the listener is called directly on the callback's thread.
    if (mSessionListener != null) {
      mSessionListener.onUserSessionCallback(false,mAssociateFacebook, null, null);
    }
  }
  
  @Override
  public void maxRetriesReached(ZMTransaction transaction) {
    // Only the guard is cleared; the session listener is not notified.
    isSending = false;
  }

  public boolean isSessionInited() {
    return mUserSessionInited;
  }
  
  public String getTowerCode() {
    return mTowerCode;
  }
  
  public String getAzid() {
    // An unset azid of 0 yields an empty string instead of "0".
    return (mAzid==0)?"":String.valueOf(mAzid);
  }
  
  /**
   * Makes the next create reply required again before init() can run, and restarts the game queue
   * numbering.
   */
  public void resetUserSessionCreatedFlag() {
    mUserSessionCreated = false;
    DreamheightsTransactionManager.getManager().resetGameQueueSequenceNaumber();
  }

  public boolean isPushAvaliable() {
    return mUserSessionCreated && !mIsHandlingConfilct;
  }

  public void checkIfConflictAfterPrologue() {
    if (mConflict) {
      mConflict = false;
      mIsHandlingConfilct = true;
      showConflictDialog(mConflictTime, mConflictDeviceName);
    }
  }

  /**
   * Does nothing when the activity is gone.
   */
  private void init() {
    if (isActivityRunning()) {
      if (mAssociateFacebook) {
        DreamheightsFacebookUserManager.getInstance().initCurrentUser();
      }
      if (mSessionListener != null) {
        // The listener runs on the engine update thread, while the fetches below run on the UI
        // thread.
        DreamheightsActivity.getInstance().runOnUpdateThread(new Runnable() {
          @Override
          public void run() {
            mSessionListener.onUserSessionCallback(true,mAssociateFacebook,mTowerCode, String.valueOf(mAzid));
          }
        });
      }

      DreamheightsActivity.getInstance().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          ZMCManager.getInstance().getEvent(false);
          ZMCManager.getInstance().startTimer();
          VisitorManager.getInstance().getWaitingVisitors(false);
          IapProductManager.getInstance().fetchProductList(null, true);
          DreamheightsPushNotificationManager.getInstance().registerForPushNotifications(DreamheightsApplication.getContext(), "push-sender@mail.example");
        }
      });

      VisitorManager.getInstance().registerGetWaitingVisitorScheduler();
    }
  }

  /**
   * Shows the survey only when the URL is non-empty, the tower has at least 4 floors, player
   * counter 3 is still zero and the activity is running.
   */
  private void handleNpsSurvey(String url) {
    if (url == null || url.length() == 0) {
      return;
    }
    
    if (DreamheightsApplication.getController().getTotalFloorNum() < 4) {
      return;
    }
    // player counter 3 records whether the survey was already shown
    if (DreamheightsApplication.getController().getPlayerCounter(3) > 0) {
      return;
    }
    if (!isActivityRunning()) {
      return;
    }
    
    final String surveyUrl = url;
    // AndEngine timer seconds, so 5*30 = 150 seconds after registration the dialog opens.
    TimerHandler s = new TimerHandler(5*30,
      new ITimerCallback() {
        @Override
        public void onTimePassed(final TimerHandler pTimerHandler) {
          if (!isActivityRunning()) {
            return;
          }
          DreamheightsActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              SurveyDialog surveyDialog = new SurveyDialog(DreamheightsActivity.getInstance(), surveyUrl);
              surveyDialog.show();
            }
          });
          // Unregistering makes the timer fire once; raising counter 3 stops the survey being
          // scheduled in later sessions.
          DreamheightsActivity.getInstance().getEngine().unregisterUpdateHandler(pTimerHandler);
          DreamheightsApplication.getController().increasePlayerCounter(3);
        }
      });

    DreamheightsActivity.getInstance().getEngine().registerUpdateHandler(s);
  }
  
  /**
   * Returns true only when a blocking update dialog was shown.
   */
  private boolean checkIfNeedToUpgradeGame(JSONObject result) {
    boolean needUpgrade = false;
    if (!isActivityRunning()) {
      return needUpgrade;
    }
    
    int upgradeVersion = result.optInt("requireVer", 0);
    // For example requireVer 2 shows the dialog, while a missing key gives 0 and nothing happens.
    if (upgradeVersion > 1) {
      AlertDialog.Builder builder = new AlertDialog.Builder(DreamheightsActivity.getInstance());
      builder.setTitle(LocalizationManager.getInstance().translate("Main", "UpdateRequireTitle"));
      builder.setMessage(LocalizationManager.getInstance().translate("Main", "UpdateRequireBody"));
      builder.setPositiveButton(LocalizationManager.getInstance().translate("Main", "NotifyKillOK"), 
          new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+DreamheightsActivity.getInstance().getPackageName()));
            DreamheightsActivity.getInstance().startActivity(marketIntent);
            // The process ends right after the store page is opened, so the game cannot continue
            // on the old build.
            System.exit(0);
          }
        });

      AlertDialog dialog = builder.create();

      dialog.setCancelable(false);
      dialog.setCanceledOnTouchOutside(false);
      dialog.show();
      needUpgrade = true;
    }
    return needUpgrade;
  }
  
  /**
   * Conflict is only possible when the reply carries deviceId.
   */
  private void checkIfConflict(JSONObject result) {
    String deviceId = result.optString("deviceId", null);
    boolean conflict = false;
    if (deviceId != null) {
      conflict = (!result.optString("deviceId").equals(DreamheightsUserSettings.getInstance().getDeviceId()));
      // Either another device id or a newer server counter counts, e.g. serverCounter 12 against
      // local mStateCounter 10.
      conflict = conflict || (result.optInt("serverCounter") > DreamheightsApplication.getController().getModel().mStateCounter);
    }

    if (conflict) {
      if (DreamheightsApplication.getController().isProloguePlaying()) {
        mConflict = true;
        // Seconds are scaled to milliseconds, e.g. 1.5 becomes 1500.
        mConflictTime = (long)(result.optDouble("timestamp") * 1000);
        mConflictDeviceName = result.optString("deviceName");
      } else {
        mIsHandlingConfilct = true;
        showConflictDialog((long)(result.optDouble("timestamp") * 1000), result.optString("deviceName"));
      }
    }
  }
  
  /**
   * Builds and shows the dialog on the UI thread; it can only be left through one of its two
   * buttons.
   */
  private void showConflictDialog(final long timestamp, final String deviceName) {
    Runnable run = new Runnable() {
      @Override
      public void run() {
        if (!isActivityRunning()) {
          return;
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(DreamheightsActivity.getInstance());
        builder.setTitle(LocalizationManager.getInstance().translate("Main", "ServerStateConflictTitle"));
        Date date = new Date(timestamp);
        
        // The full-style date is followed by zero-padded time, e.g. 9:05:03 becomes "09:05:03".
        String timeStr = String.format("%s %02d:%02d:%02d", 
            SimpleDateFormat.getDateInstance(DateFormat.FULL).format(date),
            date.getHours(),
            date.getMinutes(),
            date.getSeconds());
        
        String friendConfictText = LocalizationManager.getInstance().translate("Main", "ServerStateConflictChoice", 
                          "device", deviceName, "time", timeStr);
        builder.setMessage(friendConfictText);
        builder.setPositiveButton(LocalizationManager.getInstance().translate("Main", "ServerStateConflictUseServer"), 
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                onUseServerState();
          }
        });
        
        builder.setNegativeButton(LocalizationManager.getInstance().translate("Main", "ServerStateConflictUseCurrent"),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                popUpSecondConfirmDialog();
              } 
            });

        // Kept so a failed server fetch or a declined second confirmation can show this same
        // dialog again.
        mConflictDialog = builder.create();

        mConflictDialog.setCancelable(false);
        mConflictDialog.setCanceledOnTouchOutside(false);
        mConflictDialog.show();
      }
    };
    DreamheightsActivity.getInstance().runOnUiThread(run);
    
  }
  
  /**
   * Asks the server for its stored state, sending this device's id.
   */
  private void onUseServerState() {
    try {
      JSONObject method = new JSONObject();
      method.put("deviceId", DreamheightsUserSettings.getInstance().getDeviceId());

      TakeServerGameStateTransaction takeServerGameState = new TakeServerGameStateTransaction(
              method,
              new ZMTransactionListener(){

                @Override
                public void succeededWithResult(JSONObject result,
                    ZMTransaction transaction) {

                  String gameData = result.optString("gameState");
                  // The local model is overwritten before the restart prompt; with no running
                  // activity the process exits at once.
                  DreamheightsApplication.getController().getModel().replaceCurrentData(gameData);
                  if (!isActivityRunning()) {
                    System.exit(0);
                  } else {
                    DreamheightsActivity.getInstance().runOnUiThread(new Runnable() {
                      public void run() {
                        popUpRestartDialog();
                      }
                    });
                  }
                }

                @Override
                public void failedWithResult(JSONObject result,
                    ZMTransaction transaction) {
                  // Both failure paths return the player to the conflict choice.
                  reshowConflictDialog();
                }

                @Override
                public void maxRetriesReached(ZMTransaction transaction) {
                  reshowConflictDialog();
                }
            });
      DreamheightsTransactionManager.getManager().addTransaction(takeServerGameState, true);
    } catch(Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Does nothing when the activity is gone or no conflict dialog has been built.
   */
  private void reshowConflictDialog() {
    if (!isActivityRunning()) {
      return;
    }
    DreamheightsActivity.getInstance().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (mConflictDialog != null && isActivityRunning()) {
          mConflictDialog.show();
        }
      }
    });
  }

  /**
   * OK schedules a relaunch of the current intent with the "restart" extra two seconds later, then
   * exits the process.
   */
  private void popUpRestartDialog() {
    if (!isActivityRunning()) {
      return;
    }
    
    AlertDialog.Builder builder = new AlertDialog.Builder(DreamheightsActivity.getInstance());
    builder.setTitle(LocalizationManager.getInstance().translate("Main", "NotifyKillTitle"));
    builder.setMessage(LocalizationManager.getInstance().translate("Main", "NotifyKillMessage"));
    builder.setPositiveButton(LocalizationManager.getInstance().translate("Main", "NotifyKillOK"), 
        new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        final PendingIntent intent = PendingIntent.getActivity(
            DreamheightsApplication.getContext(), 0, 
            new Intent(DreamheightsActivity.getInstance().getIntent())
                    .putExtra("restart", true),
            DreamheightsActivity.getInstance().getIntent().getFlags());

        final AlarmManager mgr = (AlarmManager) DreamheightsActivity.getInstance().getSystemService(Context.ALARM_SERVICE);
        // RTC wall-clock time, 2000 ms after now.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, intent);
        System.exit(2);
        mIsHandlingConfilct = false;
      }
    });

    builder.setCancelable(false);
    Dialog dialog = builder.create();

    dialog.setCanceledOnTouchOutside(false);
    dialog.show();
  }
  
  /**
   * Confirms keeping local state; the negative button returns to the conflict dialog.
   */
  private void popUpSecondConfirmDialog() {
    if (!isActivityRunning()) {
      return;
    }
    
    AlertDialog.Builder builder = new AlertDialog.Builder(DreamheightsActivity.getInstance());
    builder.setTitle(LocalizationManager.getInstance().translate("Main", "SecondConfirmTitle"));
    builder.setMessage(LocalizationManager.getInstance().translate("Main", "SecondConfirmMessage"));
    builder.setPositiveButton(LocalizationManager.getInstance().translate("Main", "SecondConfirmYesPlease"),
        new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        // Clearing the flag re-enables push, and saveData(true) stores the local state chosen over
        // the server's.
        mIsHandlingConfilct = false;
        DreamheightsApplication.getController().getModel().saveData(true);
        mConflictDialog = null;
      }
    });

    builder.setNegativeButton(LocalizationManager.getInstance().translate("Main", "SecondConfirmNoThanks"),
        new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Declining reopens the stored conflict dialog if one exists.
        if (mConflictDialog != null) {
          mConflictDialog.show();
        }
      }
    });

    Dialog dialog = builder.create();

    dialog.setCancelable(false);
    dialog.setCanceledOnTouchOutside(false);
    dialog.show();
  }
  
  /**
   * Reads the flag from the optional CSState object under the key "banbed"; when banned and the
   * activity runs, the server's comment is shown in an alert.
   */
  private boolean isUserBanned(JSONObject result) {
    boolean isBanned = false;
    
    JSONObject csState = result.optJSONObject("CSState");
    if (csState != null) {
      isBanned = csState.optBoolean("banbed", false);
      if (isBanned && isActivityRunning()) {
        final String comment = csState.optString("comment", "");
        DreamheightsActivity.getInstance().runOnUiThread(new Runnable() {

          @Override
          public void run() {
            if (!isActivityRunning()) {
              return;
            }
            new AlertDialog.Builder(DreamheightsActivity.getInstance())
            .setTitle(android.R.string.dialog_alert_title)
            .setMessage(comment)
            .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            })
            .show();
            
          }
        });
      }
    }
    return isBanned;
  }
  
  /**
   * Each nonzero amount, negative included, is passed on; missing keys default to 0 and are
   * skipped.
   */
  private void processAdminGift(JSONObject result) {
    JSONObject adminGift = result.optJSONObject("adminGift");
    if (adminGift != null) {
      int coins = adminGift.optInt("coins", 0);
      int cash = adminGift.optInt("cash", 0);
      int hearts = adminGift.optInt("hearts", 0);
      if (coins != 0) {
        DreamheightsApplication.getController().increaseCoins(coins);
      }
      if (cash != 0) {
        DreamheightsApplication.getController().increaseCash(cash, "admin gift reward");
      }
      if (hearts != 0) {
        DreamheightsApplication.getController().increaseHearts(hearts, "admin gift reward");
      }
    }
  }
  
  /**
   * True only when an activity instance exists and is not finishing; most UI steps here check it
   * first.
   */
  private boolean isActivityRunning() {
    return (DreamheightsActivity.getInstance() != null) && (!DreamheightsActivity.getInstance().isFinishing());
  }
}

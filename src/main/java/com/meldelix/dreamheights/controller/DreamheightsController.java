/*
 * Central game controller that owns the tower model and its sub-controllers, builds the tower view
 * from that model, and routes changes to the player's currencies, settings and first-time tutorial
 * stages. loadTowerView (which loads the model if needed) must run before most other methods,
 * because they dereference mModel, mHudController and the other controllers it creates;
 * onTowerLoaded then starts riders, visitors, stats and an optional prologue. Currency changes
 * update the model and the HUD and queue a log transaction. The notification toggles share one
 * popup timestamp kept in SharedPreferences, which decides whether a tip dialog appears 30 seconds
 * after the view loads.
 */
package com.meldelix.dreamheights.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.R;
import com.meldelix.dreamheights.model.AvatarSkinIDConfig;
import com.meldelix.dreamheights.model.AvatarSkinIDParser;
import com.meldelix.dreamheights.model.ConfigMapper;
import com.meldelix.dreamheights.model.DreamheightsStatsManager;
import com.meldelix.dreamheights.model.ElevatorModel;
import com.meldelix.dreamheights.model.FloorConfig;
import com.meldelix.dreamheights.model.FloorModel;
import com.meldelix.dreamheights.model.PlayerModel;
import com.meldelix.dreamheights.model.ResidentModel;
import com.meldelix.dreamheights.model.TowerModel;
import com.meldelix.dreamheights.network.DreamheightsTransactionManager;
import com.meldelix.dreamheights.network.transaction.CSSaveCashLogTransaction;
import com.meldelix.dreamheights.network.transaction.CSSaveHeartsLogTransaction;
import com.meldelix.dreamheights.notification.DreamheightsLocalNotificationManager;
import com.meldelix.dreamheights.notification.NotificationTipPopupDialog;
import com.meldelix.dreamheights.skybridge.VisitorManager;
import com.meldelix.dreamheights.view.ElevatorView;
import com.meldelix.dreamheights.view.HudView;
import com.meldelix.dreamheights.view.PrologueView;
import com.meldelix.dreamheights.view.SkyView;
import com.meldelix.dreamheights.view.TowerView;
import com.meldelix.dreamheights.view.dialog.PopupDialog;
import com.meldelix.dreamheights.view.dialog.RateGameDialog;
import com.meldelix.dreamheights.view.floor.IFloorView;
import com.meldelix.dreamheights.view.menu.ElevatorMenu;
import com.meldelix.mobile.transport.ZMTransaction;
import com.meldelix.mobile.transport.ZMTransactionListener;

import java.io.InputStream;
import java.util.Map;

import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.json.JSONException;
import org.json.JSONObject;

public final class DreamheightsController implements ZMTransactionListener {
	private static final String TAG = DreamheightsController.class.getSimpleName();
	/**
	 * Preference keys are stored exactly as spelled, so renaming a string would lose values
	 * already saved under the old key.
	 */
	private static final String C2DM_REGISTER_ID_KEY = "c2dm_reginster_id";
	private static final String NOTIFICATION_PUP_UP_TIME_KEY = "notification_pup_up_time";
    private static final String ADS_SEND = "ads_send";
	/**
	 * Sentinel meaning the notification popup is disabled; it differs from 0, which is what the
	 * preference returns when nothing was ever stored.
	 */
	private static long INVALID_TIME = -1;
	
	private long mSvnVersion;
	private TowerModel mModel;
	private HudController mHudController;
	private ElevatorController mElevatorController;
	private LandmarkController mLandmarkController;
	private RiderAssignmentController mRiderAssignmentController;
	private DreamheightsLocalNotificationManager mLocalNotificationManager;
	private String mC2dmRegisterId;
	/**
	 * Set to true only in assignRider; volatile so the write is seen by threads that read it.
	 */
	public volatile boolean mIsGameReady2Play;
	private PrologueView mPrologueView;
	private FloorFactory mFloorFactory = FloorFactory.getInstance();
	/**
	 * Field initializers run in declaration order, so mPreferences exists before
	 * mNotificationPopUpTime reads from it on the next line.
	 */
	private SharedPreferences mPreferences = DreamheightsApplication.getContext().getSharedPreferences("com.meldelix.dreamheigts.preference", Context.MODE_PRIVATE);
	/**
	 * Defaults to 0 when the key is absent, which popupNotificationDialogIfNecessary treats as "no
	 * popup scheduled".
	 */
	private long mNotificationPopUpTime = mPreferences.getLong(NOTIFICATION_PUP_UP_TIME_KEY, 0);
	private TimerHandler mTimerHandler;
	
	/**
	 * Flags set from outside the instance and consumed once by doActionsWhenGetPN, which resets
	 * each one after acting on it.
	 */
	public static boolean sPopupZMCDirectly = false;
	public static boolean sShowAddNeightborMenuDirectly = false;
	public static boolean sMoveToSkyBridgeDirectly = false;
	
	
	public DreamheightsController() {
		// An empty string stands in when no registration id has been saved yet.
		mC2dmRegisterId = mPreferences.getString(C2DM_REGISTER_ID_KEY, "");
	}
	
	public void loadTowerModel() {
		// Replaces any existing model; every accessor below reads whichever model was loaded last.
		mModel = new TowerModel();
		mModel.loadData();
	}
	
	public long getSvnVersion() {
		return mSvnVersion;
	}
	
	/**
	 * Builds every view from the model; the HUD, elevator and landmark controllers only exist
	 * after this runs.
	 */
	public void loadTowerView() {
		if (mModel == null) {
			loadTowerModel();
		}
		
		int size = mModel.mFloors.size();
		FloorModel constructionModel = null;
		
		// The add order is floors 0 to size-2, then the construction placeholder, then the last
		// floor; with 3 floor models that gives 0, 1, construction, 2. An empty floor list adds no
		// construction floor.
		for (int i = 0; i < size; i ++) {
			// show construction right below the last floor model
			if (i == size - 1) {
				constructionModel = new FloorModel();
				constructionModel.n = IFloorView.FloorNumberOfConstruction;
				constructionModel.i = "construction";
				
				loadFloor(constructionModel);						
			}
			
			FloorModel floorModel = mModel.mFloors.get(i);
			loadFloor(floorModel);
		}
		
		loadSky();
		loadElevator(mModel.mElevator);
		// The HUD controller is created here, and increaseCoins, increaseCash and the other
		// currency methods call it, so they need this step to have run first.
		loadHud(mModel.mPlayer);
		// Runs after the floors are loaded because LandmarkController is built from
		// isFirstTimePlay, which reads the model.
		loadLandmark();
		mRiderAssignmentController = new RiderAssignmentController();
		
		AvatarSkinIDConfig.loadConfig();
		
		// Runs last so TowerView already holds every view before a dialog can be scheduled on it.
		popupNotificationDialogIfNecessary();
	}

	/**
	 * Schedules the tip only when the stored time is not the -1 sentinel, is positive, and lies in
	 * the past in seconds; for example a stored 1000 with a current time of 1001 s starts a
	 * 30-second engine timer.
	 */
	private void popupNotificationDialogIfNecessary() {
		if (isNotificationPopupTimeValid()) {
			if (mNotificationPopUpTime > 0 && mNotificationPopUpTime < System.currentTimeMillis() / 1000) {
				ITimerCallback callback = new ITimerCallback() {
					
					@Override
					public void onTimePassed(TimerHandler pTimerHandler) {
						NotificationTipPopupDialog dialog = new NotificationTipPopupDialog(
								TowerView.instance().getViewWidth(),
								TowerView.instance().getViewHeight());
						TowerView.instance().showDialog(dialog);
						
						// The callback unregisters its own handler and clears the field, so the
						// dialog appears once for each call to this method.
						DreamheightsActivity.getInstance().getEngine().unregisterUpdateHandler(mTimerHandler);
						mTimerHandler = null;
					}
				};
				mTimerHandler = new TimerHandler(30.0f, callback);				
				DreamheightsActivity.getInstance().getEngine().registerUpdateHandler(mTimerHandler);
			}
		}
	}

	public TowerModel getModel() {
		return mModel;
	}
	
	public RiderAssignmentController getRiderAssignmentController() {
		return mRiderAssignmentController;
	}
	
	public DreamheightsLocalNotificationManager getLocalNotificationManager() {
		if (mLocalNotificationManager == null) {
			mLocalNotificationManager = new DreamheightsLocalNotificationManager(
					DreamheightsActivity.getInstance().getApplicationContext(), this,
					R.drawable.icon);
		}
		return mLocalNotificationManager;
	}
	
	public void saveGameData() {
		// The null guard makes both save methods do nothing before the model is loaded; this one
		// passes false to saveData, while saveGameDataAtOnce passes true.
		if (mModel != null) {
			mModel.saveData(false);
		}
	}
	
	public void saveGameDataAtOnce() {
		if (mModel != null) {
			mModel.saveData(true);
		}
	}
	
	public void setPlayerAvatarInfo(String skinid, AvatarSkinIDParser.Gender gender, String name) {
		mModel.mPlayer.k = skinid;
		// Gender is stored as its ordinal, so reordering the Gender constants would change what
		// saved values mean.
		mModel.mPlayer.r = gender.ordinal();
		mModel.mPlayer.n = name;
	}

	public String getPlayerSkinid() {
		return mModel.mPlayer.k;
	}
	
	public int getPlayerGender() {
		return mModel.mPlayer.r;
	}
	
	public String getPlayerName() {
		return mModel.mPlayer.n;
	}

	public int getCoins() {
		return mModel.mPlayer.coins;
	}
	
	public int getCash() {
		return mModel.mPlayer.cash;
	}
	
	public int getHearts() {
		return mModel.mPlayer.hearts;
	}
	
	public boolean ftue() {
		// True only while the ftue map exists and still holds at least one stage; cleanFtue
		// removes the stages one by one.
		return (mModel.mPlayer.ftue != null) && (mModel.mPlayer.ftue.size() > 0);
	}
	
	/**
	 * A stage shows only if it is still in the map and FtueController reports no pending run of
	 * it.
	 */
	public boolean showFtue(String stage) {
		return (mModel.mPlayer.ftue != null) 
				&& (mModel.mPlayer.ftue.get(stage) != null)
				&& !FtueController.instance().hasPendingFtue(stage);
	}
	
	/**
	 * Expects the ftue map to be non-null. Removes the stage and then applies that stage's side
	 * effects: the rider stage clears the HUD elevator indicator, the new-resident stage grants 5
	 * cash and 50 coins, and the goods-selling stage starts the rider timer and enables the menu
	 * items that assignRider enables once that stage is gone.
	 */
	public void cleanFtue(String stage) {
		mModel.mPlayer.ftue.remove(stage);
		if (stage.equals("FtueShowRider")) {
			mHudController.cleanElevatorIndicator();
		} else if (stage.equals("FtueShowNewResident")) {
			int coins = 50;
			DreamheightsApplication.getController().increaseCash(5, "FTUE");
			DreamheightsApplication.getController().increaseCoins(coins);
			DreamheightsStatsManager.getInstance().t_economy("coin", "earnings", "ftue",
					"show_new_resident", "", "", String.valueOf(coins));
		} else if (stage.equals("FtueShowGoodsSelling")) {
			getRiderAssignmentController().startAssignTimer();
			ElevatorMenu.instance().enableExitMenuItem();
			ElevatorMenu.instance().enableUpgradeMenuItem();
		}
	}
	
	public void setSoundEffect(boolean bChecked) {
    	if (bChecked) {
    		mModel.mSetting.soundEffect = true;
    	} else {
    		mModel.mSetting.soundEffect = false;
    	}
    }
	
	public boolean getSoundEffect() {
		return mModel.mSetting.soundEffect;
	}
	
	public void setBackgoundMusic(boolean bChecked) {
		if (bChecked) {
    		mModel.mSetting.backgroundMusic = true;
    	} else {
    		mModel.mSetting.backgroundMusic = false;
    	}
    }
	
	public boolean getBackgoundMusic() {
		return mModel.mSetting.backgroundMusic;
	}
	
	/**
	 * Turning any notification setting on clears the popup time to -1; turning one off schedules a
	 * popup only if all four settings are now off.
	 */
	public void setStoreNotification(boolean bChecked) {
		if (bChecked) {
    		mModel.mSetting.workCompleted = true;
    		clearNotificationPopupTime();
    	} else {
    		mModel.mSetting.workCompleted = false;
    		setNotificationPopTimeIfNecessary();
    	}    	
    }
	
	
	
	public boolean getStoreNotification() {
		return mModel.mSetting.workCompleted;
	}
	
	public void setGetUserBackNotification(boolean bChecked) {
		if (bChecked) {
    		mModel.mSetting.dreamReminder = true;
    		clearNotificationPopupTime();
    	} else {
    		mModel.mSetting.dreamReminder = false;
    		setNotificationPopTimeIfNecessary();
    	}    	
    }
	
	public boolean getGetUserBackNotification() {
		return mModel.mSetting.dreamReminder;
	}
	
	/**
	 * Only the neighbor and new-feature toggles push their state to the server; the store and
	 * reminder toggles stay local.
	 */
	public void setNeighborNotification(boolean bChecked) {
		if (bChecked) {
    		mModel.mSetting.neighborActivity = true;
    		clearNotificationPopupTime();
    	} else {
    		mModel.mSetting.neighborActivity = false;
    		setNotificationPopTimeIfNecessary();
    	}
    	sendPushNotificationSettings();
    }

	/**
	 * All four flags must be off. For example, at 1,000,000 s now the popup time becomes 1,000,000
	 * + 24 × 3600 = 1,086,400.
	 */
	private void setNotificationPopTimeIfNecessary() {
	    if (!mModel.mSetting.neighborActivity &&
				!mModel.mSetting.newFeature &&
				!mModel.mSetting.workCompleted &&
				!mModel.mSetting.dreamReminder) {
			long ts = System.currentTimeMillis() / 1000;
			long hours =  24;
			long popupTime = ts + hours * 3600;
		
			setNotificationPopupTime(popupTime);
		}
    }
	 
	public String getC2DMRegistrationID() {
		return mC2dmRegisterId;
	}
	
	public void setAdsSendFlag() {
		// commit writes synchronously, so the flag is on disk before isAdsSendBefore can read it.
		SharedPreferences.Editor edit = mPreferences.edit();
		edit.putBoolean(ADS_SEND, true);
		edit.commit();
	}
	
	public boolean isAdsSendBefore() {
		return mPreferences.getBoolean(ADS_SEND, false);
	}
	
	public void setC2DMRegistrationID(String id) {
		mC2dmRegisterId = id;
		
		SharedPreferences.Editor edit = mPreferences.edit();
		edit.putString(C2DM_REGISTER_ID_KEY, id);
		edit.commit();
	}
	
	public String getLocalizationDbVesion(String locale) {
		// The key is the locale plus ".VERSION", so "en" reads "en.VERSION"; "0" is returned when
		// no version has been stored.
		return mPreferences.getString(locale+".VERSION" , "0");	
	}
	
	public void setLocalizationDbVersion(String locale, String version) {
		SharedPreferences.Editor edit = mPreferences.edit();
		edit.putString(locale+".VERSION", version);
		edit.commit();
	}
	
	public boolean getNeighborNotification() {
		return mModel.mSetting.neighborActivity;
	}
	
	public void setNewFeatureNotification(boolean bChecked) {
		if (bChecked) {
    		mModel.mSetting.newFeature = true;
    		clearNotificationPopupTime();
    	} else {
    		mModel.mSetting.newFeature = false;
    		setNotificationPopTimeIfNecessary();
    	}
    	sendPushNotificationSettings();
    }
	
	/**
	 * Sends {"categories":{"SocialPushNotification":..., "newFeature":...}} with the booleans
	 * written as the strings "true" or "false". The reply goes to this object's listener methods,
	 * which are empty, so the outcome is ignored.
	 */
	public void sendPushNotificationSettings() {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("SocialPushNotification", getNeighborNotification() ? "true" : "false");
			jobj.put("newFeature", getNewFeatureNotification() ? "true" : "false");
			
			JSONObject category = new JSONObject();
            category.put("categories", jobj);
            ZMTransaction transaction = new ZMTransaction(category, this);
            transaction.setControllerName("SettingsController");
            transaction.setFunctionName("pushCategoriesChanged");
            DreamheightsTransactionManager.getManager().addTransaction(transaction, true);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
    }
	
	
	public boolean getNewFeatureNotification() {
		return mModel.mSetting.newFeature;
	}
	
	public long getNotificationPopupTime() {
		return mNotificationPopUpTime;
	}
	
	/**
	 * Keeps the in-memory copy and the stored value in step, so popupNotificationDialogIfNecessary
	 * reads the same time after a restart.
	 */
	public void setNotificationPopupTime(long popupTime) {
		SharedPreferences.Editor edit = mPreferences.edit();
		edit.putLong(NOTIFICATION_PUP_UP_TIME_KEY, popupTime);
		mNotificationPopUpTime = popupTime;
		edit.commit();
	}
	
	/**
	 * After this the popup stays off until setNotificationPopTimeIfNecessary stores a new time.
	 */
	private void clearNotificationPopupTime() {
		SharedPreferences.Editor edit = mPreferences.edit();
		edit.putLong(NOTIFICATION_PUP_UP_TIME_KEY, INVALID_TIME);
		mNotificationPopUpTime = INVALID_TIME;
		edit.commit();
	}
	
	private boolean isNotificationPopupTimeValid() {
		return (mNotificationPopUpTime != INVALID_TIME);
	}
	
	public void increaseCoins(int coins) {
		// Unlike cash and hearts, coins have no upper cap here.
		mModel.mPlayer.coins += coins;
		mHudController.setCoins(mModel.mPlayer.coins);
	}
	
	/**
	 * Clamps at zero; with 30 coins, decreasing by 50 gives -20, which is stored as 0.
	 */
	public void decreaseCoins(int coins) {
		mModel.mPlayer.coins -= coins;
		if (mModel.mPlayer.coins < 0) {
			Log.d(TAG, "coins < 0 when decreasing " + String.valueOf(coins));
			mModel.mPlayer.coins = 0;
		}
		mHudController.setCoins(mModel.mPlayer.coins);
	}
	
	/**
	 * Negative amounts are ignored. The log transaction is built before the change from the new
	 * and old totals, so it records the sum before the cap: 999,990 + 20 logs 1,000,010 while
	 * 999,999 is stored.
	 */
	public void increaseCash(int cash, String purpose) {
		if (cash >= 0) {
			CSSaveCashLogTransaction transaction = CSSaveCashLogTransaction.createCSSaveCashLogTransaction(
					mModel.mPlayer.cash + cash, mModel.mPlayer.cash, purpose, null);
			
			mModel.mPlayer.cash += cash;
			if (mModel.mPlayer.cash > 999999) {
				mModel.mPlayer.cash = 999999;
			}
			mHudController.setCash(mModel.mPlayer.cash);
    
			DreamheightsTransactionManager.getManager().addTransaction(transaction, false);
			saveGameData();
		}
	}
	
	/**
	 * Negative amounts are ignored. The logged new value is the raw difference, so 10 - 15 logs -5
	 * while the stored cash is clamped to 0. The game data is saved after each change.
	 */
	public void decreaseCash(int cash, String purpose) {
		if (cash >= 0) {
			CSSaveCashLogTransaction transaction = CSSaveCashLogTransaction.createCSSaveCashLogTransaction(
					mModel.mPlayer.cash - cash, mModel.mPlayer.cash, purpose, null);
	
			mModel.mPlayer.cash -= cash;
			if (mModel.mPlayer.cash < 0) {
				Log.d(TAG, "cash < 0 when decreasing " + String.valueOf(cash));
				mModel.mPlayer.cash = 0;
			}
			mHudController.setCash(mModel.mPlayer.cash);
			DreamheightsTransactionManager.getManager().addTransaction(transaction, false);
			
			saveGameData();
		}
	}
	
	/**
	 * Hearts are capped at 999,999 like cash, but this method does not save the game data.
	 */
	public void increaseHearts(int hearts, String purpose) {
		CSSaveHeartsLogTransaction transaction = CSSaveHeartsLogTransaction.createCSSaveHeartsLogTransaction(
				mModel.mPlayer.hearts + hearts, mModel.mPlayer.hearts, purpose, null);

		mModel.mPlayer.hearts += hearts;
		if (mModel.mPlayer.hearts > 999999) {
			mModel.mPlayer.hearts = 999999;
		}
		mHudController.setHearts(mModel.mPlayer.hearts);		
	    
	    DreamheightsTransactionManager.getManager().addTransaction(transaction, false);
	}
	
	/**
	 * Logs the old and new totals the same way as increaseHearts, then updates the model and the
	 * HUD.
	 */
	public void decreaseHearts(int hearts, String purpose) {
		CSSaveHeartsLogTransaction transaction = CSSaveHeartsLogTransaction.createCSSaveHeartsLogTransaction(
				mModel.mPlayer.hearts - hearts, mModel.mPlayer.hearts, purpose, null);

		mModel.mPlayer.hearts -= hearts;
		mHudController.setHearts(mModel.mPlayer.hearts);
	    
	    DreamheightsTransactionManager.getManager().addTransaction(transaction, false);
	}

	/**
	 * Returns false without side effects when the factory yields no model. On success it adds the
	 * view, records the model, tells the landmark controller the new count and reports the
	 * milestone.
	 */
	public boolean createFloor(String floorType) {
		boolean bCreated = false;
		FloorModel floorModel = mFloorFactory.createFloorModel(floorType);
		if (floorModel != null) {
			IFloorView floorView = mFloorFactory.load(floorModel);
			TowerView.instance().addNewFloor(floorView);
			mModel.addNewFloor(floorModel);
			mLandmarkController.onFloorCountChanged(getTotalFloorNum());

			bCreated = true;
			
			DreamheightsStatsManager.getInstance().t_milestone("floor_level", String.valueOf(getTotalFloorNum()), null);
		}
		return bCreated;
	}
	
	/**
	 * The resident always joins the list and the map. It is attached to a floor model only when h
	 * is between 1 and size-1, so 0 and out-of-range values leave it on no floor.
	 */
	public void addNewResident(ResidentModel resident) {
		mModel.mResidents.add(resident);
		mModel.mResidentMap.put(resident.i, resident);

		if (resident.h > 0 && resident.h < mModel.mFloors.size()) {
			FloorModel floorModel = mModel.mFloors.get(resident.h);
			floorModel.addResident(resident);
		}
		saveGameData();
	}
	
	private void loadFloor(FloorModel floorModel) {
		IFloorView floorView = mFloorFactory.load(floorModel);
		TowerView.instance().addFloor(floorView);
	}
	
	private void loadSky() {
		SkyView view = new SkyView();
		TowerView.instance().addSky(view);
	}
	
	private void loadElevator(ElevatorModel model) {
		mElevatorController = new ElevatorController();
		ElevatorView view = mElevatorController.load(model);
		TowerView.instance().addElevator(view);
	}
	
	private void loadHud(PlayerModel model) {
		mHudController = new HudController();
		HudView view = mHudController.load(model);
		TowerView.instance().addHud(view);
	}
	
	private void loadLandmark() {
		mLandmarkController = new LandmarkController(isFirstTimePlay());
		TowerView.instance().addLandmark(mLandmarkController.getView());
	}

	public LandmarkController getLandmarkController() {
		return mLandmarkController;
	}

	public ElevatorController getElevatorController() {
		return mElevatorController;
	}
	
	public int getTotalFloorNum() {
		// Two floor models are excluded from the count, so 6 models give 4.
		return mModel.mFloors.size() - 2;
	}
	
	public HudController getHudController() {
		return mHudController;
	}
	
	/**
	 * Returning players get riders at once; new players skip assignRider here and see the prologue
	 * instead.
	 */
	public void onTowerLoaded() {
		if (!isFirstTimePlay()) {
			assignRider();
		}
		VisitorManager.getInstance().loadVisitors(mModel.mVisitors);
		sendGameStatsData();

		DreamHeightsSocialController.getInstance();

		//show Prologue
		if (mModel.mPlayer.isNew) {
			mPrologueView = new PrologueView();
			mPrologueView.setDelegate(new PrologueView.IPrologueViewDelegate() {
				
				@Override
				public void onPrologueFinished() {
					// When the prologue ends, the tower is shown and floor number 1's controller,
					// cast to LobbyFloorController, opens the avatar editor.
					TowerView.instance().showTowerAfterPrologue();
					
					LobbyFloorController lobbyFloorController = (LobbyFloorController)FloorViewManager.
							getInstance().getFloorViewByNum(1).getFloorController();
					lobbyFloorController.showAvatarEditor();
					
					mPrologueView.unload();
					// Nulling the field is what makes isProloguePlaying return false from then on.
					mPrologueView = null;
					TowerView.instance().unloadPrologue();
					
					DreamheightsStatsManager.getInstance().t_count("quest", "FTUE", "00_welcome", "", "", "", "1");
					UserSessionManager.getInstance().checkIfConflictAfterPrologue();
				}
			});

			TowerView.instance().loadPrologue(mPrologueView);
		}
		
		// Runs on every load, and also from onTowerReloaded, so a flag set while the tower was
		// away is acted on when it comes back.
		doActionsWhenGetPN();
		
	}
	
	/**
	 * Each flag is cleared when used, so a flag triggers its action only once.
	 */
	private void doActionsWhenGetPN(){
		if (sPopupZMCDirectly) {
			mHudController.showZMCMenu();
			sPopupZMCDirectly = false;
		}
		if (sShowAddNeightborMenuDirectly) {
			sShowAddNeightborMenuDirectly = false;
			mHudController.showAddNeighborMenu();
		}
		
		if (sMoveToSkyBridgeDirectly) {
			sMoveToSkyBridgeDirectly = false;
			TowerView.instance().moveToSkyBridge();
		}		
	}

	public boolean isProloguePlaying() {
		return mPrologueView != null;
	}
	
	public void onTowerReloaded(){
		
		// Refreshes the player model before any pending flag actions run.
		mModel.mPlayer.update();
		
		doActionsWhenGetPN();
	}
	
	/**
	 * The two checks are independent. The FTUE rider is assigned while that stage is pending, and
	 * the regular timer and menu items start once the goods-selling stage is gone or there is no
	 * ftue map.
	 */
	public void assignRider() {
		
		if (ftue() && showFtue("FtueShowRider")) {
			mRiderAssignmentController.assignNormalRiderForFTUE();
			DreamheightsStatsManager.getInstance().t_count("quest", "FTUE", "02_rider", "appear", "", "", "1");
		} 
		
		if ( (mModel.mPlayer.ftue == null) || (mModel.mPlayer.ftue.get("FtueShowGoodsSelling") == null)) {
			mRiderAssignmentController.startAssignTimer();

			ElevatorMenu.instance().enableExitMenuItem();
			ElevatorMenu.instance().enableUpgradeMenuItem();
		}
		
		mIsGameReady2Play = true;
	}
	
	public boolean isFirstTimePlay() {
		return mModel.mPlayer.isNew;
	}
	
	/**
	 * Type codes 1 to 5 select one player field each; any other code returns 0.
	 */
	public int getPlayerCounter(int type) {
		int count = 0;
		
		switch (type) {
		case 1:
			count = mModel.mPlayer.feeds;
			break;
		case 2:
			count = mModel.mPlayer.vip;
			break;
		case 3:
			count = mModel.mPlayer.nps;
			break;
		case 4:
			count = mModel.mPlayer.rating;
			break;
		case 5:
			count = mModel.mPlayer.rtct;
			break;
		default:
			break;
		}
		
		return count;
	}
	
	/**
	 * Unknown type codes are ignored silently.
	 */
	public void increasePlayerCounter(int type) {
		switch (type) {
		case 1:
			mModel.mPlayer.feeds++;
			break;
		case 2:
			mModel.mPlayer.vip ++;
			break;
		case 3:
			mModel.mPlayer.nps ++;
			break;
		case 4:
			mModel.mPlayer.rating ++;
			break;
		case 5:
			mModel.mPlayer.rtct ++;
			break;
		default:
			break;
		}
	}
	
	/**
	 * Shows the dialog only when no HUD menu is open, there are at least 4 floors, counter 4 is
	 * zero or less, counter 5 is below 5 and rtv is null. Showing it increments counter 4, so it
	 * appears at most once while that counter stays positive. Otherwise the observer is told at
	 * once that the dialog closed, so callers can go on.
	 */
	public void rateGame(PopupDialog.IPopupDialogObserver popDialogObserver, int type) {
		if (!mHudController.hasMenuShownInHud()
				&& getTotalFloorNum() >= 4 
				&& getPlayerCounter(4) <= 0
				&& getPlayerCounter(5) < 5 
				&& mModel.mPlayer.rtv == null) {
			RateGameDialog rateDialog = new RateGameDialog(
					TowerView.instance().getViewWidth(),
					TowerView.instance().getViewHeight(), type);
			if (popDialogObserver != null) {
				rateDialog.setObserver(popDialogObserver);
			}
			TowerView.instance().showDialog(rateDialog);
			increasePlayerCounter(4);
		} else {
			if (popDialogObserver != null) {
				popDialogObserver.onPopupDialogClosed();
			}
		}
	}
	
	/**
	 * Once rtv is set, rateGame stops offering the dialog.
	 */
	public void onGameRated() {
		mModel.mPlayer.rtv = getGameVersion();
	}
	
	/**
	 * Returns null if the package manager cannot find this package.
	 */
	public String getGameVersion() {
		String version = null;
		PackageManager pm;
		PackageInfo packageInfo;
		try {
			Context context = DreamheightsApplication.getContext();
			pm = context.getPackageManager();
			packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return version;
	}
	
	/**
	 * Reports the floor count, the counts of each business floor subtype, apartment and skybridge
	 * counts, the currencies and the resident count, all with an empty item string.
	 */
	private void sendGameStatsData() {
		// send floor count
		String item = "";
		DreamheightsStatsManager.getInstance().t_milestone("floor_level", String.valueOf(getTotalFloorNum()), item);

		// send floor type count
		DreamheightsStatsManager.getInstance().t_milestone("food", 
				String.valueOf(FloorConfig.getInstance().getBusinessFloorSubTypeCount("food")), item);

		DreamheightsStatsManager.getInstance().t_milestone("service", 
				String.valueOf(FloorConfig.getInstance().getBusinessFloorSubTypeCount("service")), item);

		DreamheightsStatsManager.getInstance().t_milestone("entertainment", 
				String.valueOf(FloorConfig.getInstance().getBusinessFloorSubTypeCount("entertainment")), item);

		DreamheightsStatsManager.getInstance().t_milestone("retail",
				String.valueOf(FloorConfig.getInstance().getBusinessFloorSubTypeCount("retail")), item);

		DreamheightsStatsManager.getInstance().t_milestone("craft", 
				String.valueOf(FloorConfig.getInstance().getBusinessFloorSubTypeCount("craft")), item);
		
		DreamheightsStatsManager.getInstance().t_milestone("apartment", 
				String.valueOf(FloorConfig.getInstance().getApartmentCount()), item);
		DreamheightsStatsManager.getInstance().t_milestone("skybridge", 
				String.valueOf(FloorConfig.getInstance().getSkyBridgeFloorCount()), item);
		
		DreamheightsStatsManager.getInstance().t_milestone("coin", String.valueOf(mModel.mPlayer.coins), item);
		DreamheightsStatsManager.getInstance().t_milestone("cash", String.valueOf(mModel.mPlayer.cash), item);
		DreamheightsStatsManager.getInstance().t_milestone("hearts", String.valueOf(mModel.mPlayer.hearts), item);
		DreamheightsStatsManager.getInstance().t_milestone("residence", String.valueOf(mModel.mResidents.size()), item);
		
	}

	/**
	 * Any failure, including a file without a "version" key where unboxing the null fails, leaves
	 * the version at 0.
	 */
	private void readSvnVersionFromFile() {
		try {
			ObjectMapper mapper = ConfigMapper.getMapper();
			InputStream input = DreamheightsApplication.getContext().getAssets().open("config/svn_version.json");

			Map<String, Long> map = mapper.readValue(input, new TypeReference<Map<String, Long>>() {});
			mSvnVersion = map.get("version");
		} catch (Exception e) {
			mSvnVersion = 0;
		}		
	}
	
	/**
	 * Transaction results are not handled, so the server replies to pushCategoriesChanged have no
	 * effect here.
	 */
	@Override
	public void succeededWithResult(JSONObject res, ZMTransaction transaction) {
		
	}

	@Override
	public void failedWithResult(JSONObject res, ZMTransaction transaction) {
		
	}

	@Override
	public void maxRetriesReached(ZMTransaction transaction) {
		
	}
	
	/**
	 * Delegates to the HUD controller, so it needs loadTowerView to have run first.
	 */
	public void showHeartLabel(boolean show){
		mHudController.showHeartLabel(show);
	}

}

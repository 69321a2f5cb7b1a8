/*
 * Connects the HUD view to the rest of the game. It builds the HudView and receives the view's
 * settings, Z-item, neighbor and ZMC callbacks. It passes that work on to the game controller, the
 * social controller, the audio library and the stats manager. load must run first, because almost
 * every method uses mView; after unload only the methods that check mView for null can still be
 * called. Three flags stop duplicate friend-list requests, mIsLogining keeps the login buttons
 * disabled while a login is pending, and engine timer handlers put fixed timeouts on login,
 * tower-code requests and the support-link request.
 */
package com.meldelix.dreamheights.controller;

import android.content.Intent;
import android.net.Uri;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.audio.TowerAudioLibrary;
import com.meldelix.dreamheights.model.DreamheightsStatsManager;
import com.meldelix.dreamheights.model.PlayerModel;
import com.meldelix.dreamheights.network.DreamheightsTransactionManager;
import com.meldelix.dreamheights.network.transaction.GetCSLinkTransaction;
import com.meldelix.dreamheights.social.DreamheightsFacebookUserManager;
import com.meldelix.dreamheights.social.ZMCEvent;
import com.meldelix.dreamheights.social.ZMCManager;
import com.meldelix.dreamheights.view.HudSettingView;
import com.meldelix.dreamheights.view.HudView;
import com.meldelix.dreamheights.view.HudZItemView;
import com.meldelix.dreamheights.view.TowerView;
import com.meldelix.dreamheights.view.dialog.FBLoginInfoDialog;
import com.meldelix.dreamheights.view.dialog.LoadingDialog;
import com.meldelix.dreamheights.view.menu.CollectionsContentView;
import com.meldelix.dreamheights.view.menu.ElevatorUpgradeContentView;
import com.meldelix.dreamheights.view.menu.FriendInfo;
import com.meldelix.dreamheights.view.menu.SettingContentView;
import com.meldelix.mobile.transport.ZMTransaction;
import com.meldelix.mobile.transport.ZMTransactionListener;

import java.util.ArrayList;
import java.util.List;

import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.opengl.texture.region.TextureRegion;
import org.json.JSONObject;

/**
 * Serves as the delegate for both HUD sub-views and for ZMC events. It becomes the neighbor
 * delegate each time the Z-item menu is created.
 */
public class HudController implements 
	HudSettingView.IHudSettingViewDelegate,
	HudZItemView.IHudZItemViewDelegate, 
	DreamHeightsSocialController.INeighborListDelegate,
	ZMCManager.IZMCManagerDelegate {
	private final static String TAG = HudController.class.getSimpleName();
	private HudView mView;
	/**
	 * Each of these three flags is set when its list request starts. It is cleared when the reply
	 * arrives or when a neighbor menu is opened, so a reply that never comes does not block its
	 * tab for good.
	 */
	private boolean mIsGettingNeighbors; 
	private boolean mIsGettingAppFriends;
	private boolean mIsGettingPendingNeighbors;
	
	/**
	 * Set by setFacebookLoginTimer. Cleared when that timer fires, or by changeUserSessionInfo
	 * once the login timer exists.
	 */
	private boolean mIsLogining;
	/**
	 * Floor number of the skybridge whose purchases opened the setting menu, or null if there is
	 * none. onSettingMenuClosed uses it once and then clears it.
	 */
	private Integer mSkybridge;
	/**
	 * The login and tower-code handlers are created the first time they are needed and reused with
	 * reset. The support-link timer is created fresh for each request and set to null once a
	 * timeout or success has handled it.
	 */
	private TimerHandler mFacebookTimerHandler;
	private TimerHandler mAddTowerCodeTimerHandler;
	private TimerHandler mGetCSLinkTimer;
	
	private LoadingDialog mGetCSLinkLoadingDialog;
	
	/**
	 * Also makes this controller the ZMCManager delegate, so event callbacks begin only after
	 * load.
	 */
	public HudView load(PlayerModel model) {		
		mView = new HudView(model.coins, model.cash, model.hearts, this, this);	
		ZMCManager.getInstance().setDelegate(this);
		return mView;
	}
	
	/*
	 * Public hud methods
	 */		
	public void setCoins(int coins) {
		mView.setCoins(coins);
	}	
		
	public void setCash(int cash) {
		mView.setCash(cash);
	}
		
	public void setHearts(int number) {
		mView.setHeart(number);	
	}
	
	@Override
	public void onUpgradeElevatorClicked() {
		ElevatorController elevatorController = DreamheightsApplication.getController().getElevatorController();
		boolean bUpgradeSuccessfully = elevatorController.upgradeElevator();
		
		if (bUpgradeSuccessfully) {
			mView.closeSettingMenu();
		} else {
			// The menu closes whether or not the upgrade succeeded.
			mView.closeSettingMenu();
		}
	}
	
	@Override
	public void onPurchaseButtonClicked(String price, int cash, int coin) {
		DreamheightsController dreamheightsController = DreamheightsApplication.getController();
		dreamheightsController.increaseCash(cash, "buy cash");
		dreamheightsController.increaseCoins(coin);
	}
	
	@Override
	public ElevatorUpgradeContentView.ElevatorInfo getElevatorInfo() {
		ElevatorController elevatorController = DreamheightsApplication.getController().getElevatorController();
		return elevatorController.getElevatorInfo();
	}
	
	@Override
	public SettingContentView.SettingsInfo getSettingsInfo() {
		DreamheightsController dreamheightsController = DreamheightsApplication.getController();
		 
		// Builds a new snapshot on every call from the controller's stored values, so the menu
		// always shows the current settings.
		SettingContentView.SettingsInfo settingsInfo = new SettingContentView.SettingsInfo();
		settingsInfo.soundEffect = dreamheightsController.getSoundEffect(); 
		settingsInfo.backgroundMusic = dreamheightsController.getBackgoundMusic();
		settingsInfo.storeNotification = dreamheightsController.getStoreNotification();
		settingsInfo.getUserBackNotification = dreamheightsController.getGetUserBackNotification();
		settingsInfo.NeighborNotification = dreamheightsController.getNeighborNotification();
		settingsInfo.NewFeatureNotification = dreamheightsController.getNewFeatureNotification();
		
		return settingsInfo;
	}
		
	@Override
	public void onChecked(boolean bChecked, SettingContentView.ControlID controlID) {
		DreamheightsController dreamheightsController = DreamheightsApplication.getController();
		
		// ztrack names the setting in the stats event. Turning sound off also stops sounds already
		// playing, and the music toggle starts or stops playback at once.
		String ztrack = null;
		switch (controlID) {
		case sound_effect :
			ztrack = "sound_effects";
			dreamheightsController.setSoundEffect(bChecked);
			if (bChecked == false) {
				TowerAudioLibrary.instance().stopAllSounds();
			}
			break;
		case background_music :
			ztrack = "background_music";
			dreamheightsController.setBackgoundMusic(bChecked);			
			if (bChecked) {
				TowerAudioLibrary.instance().playBackgroundMusic();
			} else {
				TowerAudioLibrary.instance().stopBackgroundMusic();
			}
			break;
		case stores_notification : 
			ztrack = "stores";
			dreamheightsController.setStoreNotification(bChecked);					
			break;
		case get_user_back_notification : 
			ztrack = "reminder";
			dreamheightsController.setGetUserBackNotification(bChecked);
			break;
		case neighbor_notification : 
			ztrack = "neighbors";
			dreamheightsController.setNeighborNotification(bChecked);
			break;
		case new_feature_notification : 
			ztrack = "new_content";
			dreamheightsController.setNewFeatureNotification(bChecked);
			break;
			
		default :
			break;
		}
		
		// For example, turning music off logs ("settings", "background_music", "off", "", "", "",
		// "1").
		DreamheightsStatsManager.getInstance().t_count("settings", ztrack, bChecked?"on":"off", "", "", "", "1");
		
		// Saves after every toggle so the choice lasts past this session.
		dreamheightsController.saveGameData();
	}
	
	@Override
	public void onControlClicked(SettingContentView.ControlID controlId) {
		switch (controlId) {
			case login_facebook:
				// Acts as a toggle. Logging out clears both pictures and shows the session as
				// logged out with no display name, but the current tower code and azid stay
				// visible.
				if (!DreamHeightsSocialController.getInstance().isFacebookLogined()) {
					DreamHeightsSocialController.getInstance().loginFacebook();
					DreamheightsStatsManager.getInstance().t_count("settings", "facebook", "login", "", "", "", "1");
				} else {
					DreamHeightsSocialController.getInstance().logoutFacebook();
					DreamheightsStatsManager.getInstance().t_count("settings", "facebook", "logout", "", "", "", "1");
					changeFacebookUserPicture(false, null);
					changeNeighborMapSelfPicture(false, null);
					changeUserSessionInfo(false, null, UserSessionManager.getInstance().getTowerCode(),UserSessionManager.getInstance().getAzid());
				}				
				break;
			case privacy_policy:
				Uri privacyUri = Uri.parse("http://www.game-company.example/privacy/privacy-policy.php");
				launchBrowser(privacyUri);			
				DreamheightsStatsManager.getInstance().t_count("settings", "privacy", "", "", "", "", "1");
				break;
			case term_of_service:	
				Uri tosUri = Uri.parse("http://m.game-company.example/tos/");
				launchBrowser(tosUri);
				DreamheightsStatsManager.getInstance().t_count("settings", "tos", "", "", "", "", "1");
				break;
			case custom_support:								
				// Nothing is counted here; the support stat is logged only once the link actually
				// opens in getCSLink.
				getCSLink();
				break;
			case forum_url:
				Uri forumUri = Uri.parse("http://m.game-company.example/dreamheightsforums");
				launchBrowser(forumUri);			
				DreamheightsStatsManager.getInstance().t_count("settings", "forum", "", "", "", "", "1");
				break;
			default :
				break;
		}			
	}
	
	private void launchBrowser(Uri pageAddress) {
		// An ACTION_VIEW intent started from the activity instance lets the system choose the app
		// that shows the page.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, pageAddress);
		DreamheightsActivity.getInstance().startActivity(browserIntent);
	}
	
	public void changeUserSessionInfo(
			final boolean login,
			final String displayName, 
			final String towerCode, 
			final String azid){
		mView.changeUserSessionInfo(login, displayName, towerCode, azid);
		// Cleared so the next neighbor-tab selection fetches the list again for the new session.
		mIsGettingNeighbors = false;
		
		// Stops the pending 30-second login timeout so its failure dialog does not appear.
		// mIsLogining is reset only when that handler has been created.
		if(mFacebookTimerHandler != null) {
			TowerView.instance().getEngine().unregisterUpdateHandler(mFacebookTimerHandler);
			mIsLogining = false;
		}
	}	
	
	public void changeFacebookUserPicture(boolean login, TextureRegion region) {
		// One picture updates both the neighbor-map self slot and the Facebook account slot.
		mView.changeNeighborMapSelfPicture(login,region);
		mView.changeFacebookPicture(login, region);
	}
	public void changeNeighborMapButtonState(boolean login){
		mView.changeNeighborMapButtonState(login);		
	}
	public void setSelfTowerCode(String towerCode){
		mView.setSelfTowerCode(towerCode);
	}
	
	public void changeNeighborMapSelfPicture(boolean login, TextureRegion region){
		mView.changeNeighborMapSelfPicture(login,region);
	}
	
	public void setFacebookAppFrinedsPicture(long zid, TextureRegion region){
		mView.setAppFriendListPicture(zid,region);
	}
	
	@Override
	public void onElevatorIndicatorClicked() {
		TodoController.getInstance().onElevatorIndicatorClicked();
	}
	
	@Override
	public void onTodoIconClicked() {
		TodoController.getInstance().onTodoIconClicked();
	}
	
	
	public void onRiderArrived(boolean bVip) {
		if (DreamheightsApplication.getController().getTotalFloorNum()>4) {
			if (bVip) {
				mView.playVipElevatorIndicator();
			} else {
				mView.playNormalElevatorIndicator();
			}
		}
	}
		
	public void showTodo(int totalNum) {
		if (DreamheightsApplication.getController().getTotalFloorNum()>4) {
			mView.showTodo(totalNum);
		}
	}
	
	public void decreaseTodoCount() {
		if (DreamheightsApplication.getController().getTotalFloorNum()>4) {
			mView.decreaseTodoCount();
		}
	}
	
	public void cleanElevatorIndicator() {		
		mView.hideElevatorIndicator();		
	}
	
	@Override
	public void onSettingMenuCreated() {
		boolean login = DreamHeightsSocialController.getInstance().isFacebookLogined();
		String name = null;
		if(login) {
			name = DreamheightsFacebookUserManager.getInstance().getCurrentUserDisplayName();
		}
		// While a login is pending, the session info is left as it was and the Facebook button
		// stays disabled.
		if(!mIsLogining) {
			changeUserSessionInfo(login, name, UserSessionManager.getInstance().getTowerCode(),UserSessionManager.getInstance().getAzid());
		} 
		
		this.mView.setFacebookButtonEnable(!mIsLogining);
	}
	
	@Override
	public void onSettingMenuClosed() {
		if (mSkybridge != null) {
			// The cast requires that the floor at the stored number has a
			// SkybridgeFloorController. The field is then cleared so a later close does not call
			// onShoppingDone again.
			SkybridgeFloorController skybridge = (SkybridgeFloorController)FloorViewManager.getInstance().getFloorControllerByNum(mSkybridge);
			if (skybridge != null) {
				skybridge.onShoppingDone();
			}
			mSkybridge = null;
		}
	}
	
	@Override
	public void onZItemMenuCreated() {
		// Registered each time the menu opens so neighbor replies reach this controller.
		DreamHeightsSocialController.getInstance().setNeighborDelegate(this);
		if (DreamHeightsSocialController.getInstance().isFacebookLogined()) {
			changeNeighborMapButtonState(true);
			TextureRegion region = DreamheightsFacebookUserManager.getInstance().getCurrentUserPicture();
			if(region != null) {
				changeNeighborMapSelfPicture(true, region);
			} else {
				// When no picture is cached yet, only a download is started here; the self picture
				// is not set in this call.
				DreamHeightsSocialController.getInstance().downloadCurrentUserPicture();
			}
		}
		mView.setFacebookButtonEnable(!mIsLogining);
		mView.setAddTowerCodeButtonEnable(!mIsLogining);
		mView.setSelfTowerCode(UserSessionManager.getInstance().getTowerCode());
	}
	
	@Override
	public void onNeighborListReceived(FriendInfo[] neighbors) {		
		// The flag is cleared before the null check, so a new request is allowed even after
		// unload.
		mIsGettingNeighbors = false;
		if (this.mView != null) {
			mView.setNeighborList(neighbors);	
		}
	}
	@Override
	public void onAppFriendsListReceived(FriendInfo[] appFriends) {
		mIsGettingAppFriends = false;
		if (this.mView != null) {
			mView.setAppFrinedList(appFriends);
		}
	}
	@Override
	public void onResendNeighborReply(ArrayList<Long> requestedZIds) {
		mView.onResendRequestRelpy(requestedZIds);
	}
	@Override
	public void onPendingFrinedsListReceived(FriendInfo[] pendingFriends) {
		mIsGettingPendingNeighbors = false;
		if(this.mView != null ) {
			mView.setPendingList(pendingFriends);	
		}
	}
	@Override
	public void onConnectRequest() {
		DreamHeightsSocialController.getInstance().loginFacebook();			
	}
	@Override
	public void onSendNeighborRequest(ArrayList<Long> zids) {
		DreamHeightsSocialController.getInstance().sendNeighborRequest(zids);				
	}
	@Override
	public void onResendNeighborRequest(long requestZId) {
		DreamHeightsSocialController.getInstance().resendNeighborRequest(requestZId);;		
	}
	
	@Override
	public void onEventReceived(ArrayList<ZMCEvent> events) {	
		if(mView != null ) {
			mView.setZMCEvent(events);		
		}
	}
	
	@Override
	public void onZMCMessageViewCreated(){	
		mView.setZMCEvent(ZMCManager.getInstance().getReceivedEvent());	
	}
	
	@Override
	public void onFacebookAccountTabSelected() {		
		if(DreamHeightsSocialController.getInstance().isFacebookLogined()) {
			DreamHeightsSocialController.getInstance().downloadCurrentUserPicture();
		}
	}
	
	@Override
	public void onNeighborTabSelected() {
		// Fetches only when no request is outstanding and the user session is initialised. The
		// list is emptied first so stale entries are not shown while waiting.
		if(!mIsGettingNeighbors) {
			if(UserSessionManager.getInstance().isSessionInited()) {	
				mIsGettingNeighbors = true;
				mView.resetNeighborList();
				DreamHeightsSocialController.getInstance().getFacebookNeighbors();
			} 
		}
	}
	@Override
	public void onAppFriendsTabSelected() {
		if(!mIsGettingAppFriends) {
			// App friends need a Facebook login, not just an initialised session.
			if(DreamHeightsSocialController.getInstance().isFacebookLogined()) {			
				mIsGettingAppFriends = true;
				mView.resetAppFriendList();
				DreamHeightsSocialController.getInstance().getFacebookAppFriends();
			} 
		}		
	}
	@Override
	public void onTowerCodeTabSelected() {
	}
	
	@Override
	public void onPendingNeighborTabSelected() {
		if(!mIsGettingPendingNeighbors) {
			if(UserSessionManager.getInstance().isSessionInited()) {	
				mIsGettingPendingNeighbors = true;
				mView.resetPendingNeighborList();
				DreamHeightsSocialController.getInstance().getPendingFriends();
			} 
		}
	}
	
	@Override
	public void onHomeButtonClick() {
		 boolean goSuccess = SkybridgeController.getInstance().goHome(); 
		 // Widgets are hidden only when goHome reports success.
		 if(goSuccess) {
			 mView.setWidgetVisible(false);
		 }
	}	
	
	public void onBoughtGoodsFromSkybridge(List<String> goods, int floorNum) {
		// An empty purchase list is ignored. Otherwise the floor is remembered so that closing the
		// menu later tells that skybridge its shopping is done.
		if (goods.size()!=0) {
			mSkybridge = floorNum;
			mView.showSettingMenu();		
			CollectionsContentView.CollectionUpdateData[]  data = (CollectionController.getInstance()).updateCurrentCollectionData(goods);
			mView.refreshCollectionsView(data);
		}
	}
	
	@Override
	public CollectionsContentView.CollectionItemData onCollectionDone(int gid, int trashcoin) {
		// Credits the trade-in coins and logs both a count event and an economy event that carries
		// the total floor count. CollectionController then finishes the collection and supplies
		// the returned item data.
		DreamheightsApplication.getController().increaseCoins(trashcoin);				
		
		DreamheightsStatsManager.getInstance().t_count("game_actions", "skybridge", "collection", "cash_in", "", "", "1");
		DreamheightsStatsManager.getInstance().t_economy("coin", "earnings", "trade_in", 
				String.valueOf(DreamheightsApplication.getController().getTotalFloorNum()), 
				"", "", String.valueOf(trashcoin));
		
		return CollectionController.getInstance().onCollectionDone(gid);
	}
	
	public void showSettingMenu() {
		if (mView != null) {
			mView.showSettingMenu();
		}
	}
	
	public void showZMCMenu() {
		if(mView != null) {
			mView.showZMCMenu();
		}
	}
	
	public void showNeighborMenu() {
		// All three flags are cleared, so opening the menu always allows fresh requests even if an
		// earlier reply was lost.
		this.mIsGettingAppFriends = false;
		this.mIsGettingNeighbors = false;
		this.mIsGettingPendingNeighbors = false;
		mView.showNeighborMenu();		
	}
	public void showAddNeighborMenu() {
		this.mIsGettingAppFriends = false;
		this.mIsGettingNeighbors = false;
		this.mIsGettingPendingNeighbors = false;
		mView.showAddNeighborMenu();
	}
	
	@Override
	public void onTowerCodeRequestReply(boolean success, int errCode, String towerCode) {
		// The 15-second timeout is stopped first so onAddTowerCodeTimeout cannot fire after a real
		// result.
		stopAddTowerCodTimer();
		if(mView != null) {
			mView.onTowerCodeResult(success, errCode, towerCode);
		}
	}
	public void stopAddTowerCodTimer() {
		if(this.mAddTowerCodeTimerHandler != null) {
			// Only unregisters; the handler is kept for setAddTowerCodTimer to reset and reuse.
			TowerView.instance().getEngine().unregisterUpdateHandler(this.mAddTowerCodeTimerHandler);
		}
	}	
	@Override
	public void onTowerCodeAddRequest(String towerCode) {		
		// The timer starts before the request is sent, so the timeout covers the whole round trip.
		setAddTowerCodTimer();
		DreamHeightsSocialController.getInstance().sendTowerCodeRequest(towerCode);	
	}	
	
	public void setFacebookLoginTimer(final FBLoginInfoDialog.IFBLoginInfoDialgDelegate listener) {
		// Disables both buttons and starts a one-shot 30-second timeout. If it fires, the buttons
		// are re-enabled, the flag is cleared, a loginFailed dialog wired to the listener is
		// shown, and the handler unregisters itself.
		mIsLogining = true;
		mView.setFacebookButtonEnable(false);
		mView.setAddTowerCodeButtonEnable(false);
		// The callback is built only once. Later calls just reset the handler, so the dialog
		// always uses the listener from the first call.
		if(mFacebookTimerHandler == null) {
			ITimerCallback waitTimer = new ITimerCallback() {
				
				@Override
				public void onTimePassed(TimerHandler pTimerHandler) {
					
					mView.setFacebookButtonEnable(true);
					mView.setAddTowerCodeButtonEnable(true);
					mIsLogining = false;
					FBLoginInfoDialog dialog = new FBLoginInfoDialog(FBLoginInfoDialog.EMessageType.loginFailed, null);
					dialog.setDeleaget(listener);
					dialog.show();
								
					TowerView.instance().getEngine().unregisterUpdateHandler(pTimerHandler);
				}
			};
			// The false argument turns off auto-reset, so each registration fires at most once.
			this.mFacebookTimerHandler = new TimerHandler(30.0F, false, waitTimer);
		} else {
			this.mFacebookTimerHandler.reset();
		}
		TowerView.instance().getEngine().registerUpdateHandler(this.mFacebookTimerHandler);
	}
	private void setAddTowerCodTimer() {
		// Disables the add-tower-code button for up to 15 seconds. Expiry is reported through
		// onAddTowerCodeTimeout, and the handler unregisters itself.
		mView.setAddTowerCodeButtonEnable(false);
		if(mAddTowerCodeTimerHandler == null) {
			ITimerCallback waitTimer = new ITimerCallback() {
				
				@Override
				public void onTimePassed(TimerHandler pTimerHandler) {					
						mView.onAddTowerCodeTimeout();
						TowerView.instance().getEngine().unregisterUpdateHandler(pTimerHandler);	
				}
			};
			this.mAddTowerCodeTimerHandler = new TimerHandler(15.0F, false, waitTimer);
		} else {
			this.mAddTowerCodeTimerHandler.reset();
		}
		TowerView.instance().getEngine().registerUpdateHandler(this.mAddTowerCodeTimerHandler);
	}
	
	@Override
	public void requestSelfFacebookPicture() {
		DreamHeightsSocialController.getInstance().downloadCurrentUserPicture();		
	}
	
	
	public void showHeartLabel(boolean shouldShow) {
		mView.showHeartLabel(shouldShow);
	}
	
	public boolean hasMenuShownInHud() {
		return mView.hasMenuShowing();
	}
	
	public void unload() {
		// Methods that use mView without a null check must not be called after this.
		mView = null;
	}
	
	//zmc event
	@Override
	public void onEventNumberChanged(int number) {
		mView.setZMCNumber(number);
	}
	
	public void closeMenus(){
		mView.closeMenus();
	}
	
	/**
	 *  Goto CS
	 */
	private void getCSLink() {
		// With no initialised session, the loginFailed dialog is shown and no request is sent.
		if (!UserSessionManager.getInstance().isSessionInited()) {
			FBLoginInfoDialog dialog = new FBLoginInfoDialog(FBLoginInfoDialog.EMessageType.loginFailed, null);
			dialog.show();
		} else {
			mGetCSLinkLoadingDialog = new LoadingDialog(
						TowerView.instance().getViewWidth(), TowerView.instance().getViewHeight(), true);
			mGetCSLinkLoadingDialog.show();
			
			// Runs if no link has arrived within 25 seconds. It closes the loading dialog and
			// shows loginFailed. Setting mGetCSLinkTimer to null tells a late success callback to
			// do nothing.
			ITimerCallback csTimerCallback = new ITimerCallback() {				
				@Override
				public void onTimePassed(TimerHandler pTimerHandler) {			
					if (DreamheightsActivity.getInstance() == null || DreamheightsActivity.getInstance().isFinishing()) {
						return;
					}
					
					DreamheightsActivity.getInstance().getEngine().unregisterUpdateHandler(pTimerHandler);
					mGetCSLinkTimer = null;
					mGetCSLinkLoadingDialog.closeDialog();
					mGetCSLinkLoadingDialog = null;
					FBLoginInfoDialog dialog = new FBLoginInfoDialog(FBLoginInfoDialog.EMessageType.loginFailed, null);
					dialog.show();
				}
			};				
			mGetCSLinkTimer = new TimerHandler(25.0F, csTimerCallback);
			DreamheightsActivity.getInstance().getEngine().registerUpdateHandler(mGetCSLinkTimer);

			// On success the link is read from the supportLink field. If that field is missing,
			// getString throws, csLink stays null, and the timer later reports the failure.
			GetCSLinkTransaction	transaction = new GetCSLinkTransaction(new ZMTransactionListener() {

				@Override
				public void succeededWithResult(JSONObject result,
						ZMTransaction transaction) {
					if (DreamheightsActivity.getInstance() == null || DreamheightsActivity.getInstance().isFinishing() ) {
						mGetCSLinkLoadingDialog = null;
						mGetCSLinkTimer = null;
						return;
					}
					String csLink = null;					
					
					try {
						csLink = result.getString("supportLink");
					} catch (Exception e) {
						e.printStackTrace();
					}	
					
					// for thread safe
					if (csLink != null) {
						final String link = csLink;
						// The UI work is posted to the update thread, which is also where the
						// timeout callback runs. The null check on mGetCSLinkTimer then decides
						// which of the two handles the result.
						DreamheightsActivity.getInstance().runOnUpdateThread(
							new Runnable() {		
								@Override
								public void run() {
									// check again						
									if (DreamheightsActivity.getInstance() == null || 
											DreamheightsActivity.getInstance().isFinishing() ||
											mGetCSLinkTimer == null) {
										return;
									}
									DreamheightsActivity.getInstance().getEngine().unregisterUpdateHandler(mGetCSLinkTimer);
									mGetCSLinkTimer = null;
									mGetCSLinkLoadingDialog.closeDialog();
									mGetCSLinkLoadingDialog = null;
									Uri customerSupportUri = Uri.parse(link);
									launchBrowser(customerSupportUri);
									DreamheightsStatsManager.getInstance().t_count("settings", "cust_support", "", "", "", "", "1");
								}
							}
						);
					}
					
				}

				// Failure and exhausted retries do nothing here. The loading dialog stays open
				// until the 25-second timer closes it and shows loginFailed.
				@Override
				public void failedWithResult(JSONObject result,
						ZMTransaction transaction) {
				}

				@Override
				public void maxRetriesReached(ZMTransaction transaction) {
				}
			});
			DreamheightsTransactionManager.getManager().addTransaction(transaction, true);
		}
	}
}

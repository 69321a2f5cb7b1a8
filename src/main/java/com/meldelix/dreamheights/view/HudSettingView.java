/*
 * Builds and drives the HUD's full-screen menu of four tabs (elevator upgrade, purchase,
 * collections, settings), and passes the events from its content views on to an
 * IHudSettingViewDelegate. showMenu creates the FullScreenMenu lazily and registers this object as
 * both its observer and its delegate. It then pulls elevator and settings data from the delegate
 * and attaches the menu to the container given at construction. While the menu exists, the three
 * content-view fields are set. onMenuClose clears them all, so the next showMenu builds everything
 * again, and updates sent while no menu exists are dropped.
 */
package com.meldelix.dreamheights.view;

import android.graphics.RectF;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.audio.TowerAudioLibrary;
import com.meldelix.dreamheights.model.DreamheightsStatsManager;
import com.meldelix.dreamheights.view.menu.CollectionsContentView;
import com.meldelix.dreamheights.view.menu.CollectionsContentView.CollectionItemData;
import com.meldelix.dreamheights.view.menu.CollectionsContentView.CollectionUpdateData;
import com.meldelix.dreamheights.view.menu.CollectionsContentView.ICollectionsContentViewDelegate;
import com.meldelix.dreamheights.view.menu.ElevatorUpgradeContentView;
import com.meldelix.dreamheights.view.menu.ElevatorUpgradeContentView.ElevatorInfo;
import com.meldelix.dreamheights.view.menu.ElevatorUpgradeContentView.IElevatorUpdateContentViewDelegate;
import com.meldelix.dreamheights.view.menu.FullScreenMenu;
import com.meldelix.dreamheights.view.menu.FullScreenMenu.IFullScreenMenuDelegate;
import com.meldelix.dreamheights.view.menu.IconTabCellView;
import com.meldelix.dreamheights.view.menu.MenuBase;
import com.meldelix.dreamheights.view.menu.MenuBase.IMenuObserver;
import com.meldelix.dreamheights.view.menu.PurchaseContentView;
import com.meldelix.dreamheights.view.menu.SettingContentView;
import com.meldelix.dreamheights.view.menu.SettingContentView.ControlID;
import com.meldelix.dreamheights.view.menu.SettingContentView.ISettingContentViewDelegate;
import com.meldelix.dreamheights.view.menu.SettingContentView.SettingsInfo;

import org.andengine.entity.IEntity;
import org.andengine.opengl.texture.region.TextureRegion;

public class HudSettingView implements
		IElevatorUpdateContentViewDelegate,
		ISettingContentViewDelegate,
		ICollectionsContentViewDelegate,
		IMenuObserver,
		IFullScreenMenuDelegate {
	
	/**
	 * Tab indices follow the order in which showMenu adds its tab/content pairs: 0 elevator, 1
	 * purchase, 2 collections, 3 settings. FACEBOOK_TAB_INDEX is therefore the settings tab, whose
	 * content view carries the Facebook controls.
	 */
	private static final int PRODUCT_TAB_INDEX = 1;
	private static final int COLLECTION_TAB_INDEX = 2;
	private static final int FACEBOOK_TAB_INDEX = 3;
	
	/**
	 * Told only when the menu closes, before the delegate's own onSettingMenuClosed.
	 */
	public interface IHudSettingViewObserver {
		public void onSettingMenuClosed();
	}
	
	/**
	 * Either listener may be null; calls meant for a missing listener are skipped, and getters
	 * then return null.
	 */
	public HudSettingView(IEntity container, IHudSettingViewDelegate delegate, IHudSettingViewObserver observer) {
		mContainer = container;
		mDelegate = delegate;
		mObserver = observer;
	}
	
	/**
	 * Supplies the data the tabs display and receives the user actions they report; HudSettingView
	 * forwards these one to one and adds no logic of its own.
	 */
	public interface IHudSettingViewDelegate {
		//todoscreen
		public void onTodoIconClicked();
		//elevator
		public ElevatorInfo getElevatorInfo();
		public void onElevatorIndicatorClicked();
		public void onUpgradeElevatorClicked();
		//settings
		public SettingsInfo getSettingsInfo();
		public void onChecked(boolean isChecked, ControlID controlId);
		public void onControlClicked(ControlID controlId);
		//collection
		public CollectionItemData onCollectionDone(int index, int coins);
		//setting menu delegates
		public void onSettingMenuCreated();
		public void onSettingMenuClosed();
		public void onFacebookAccountTabSelected();
		public void onHomeButtonClick();
		//purchase
		public void onPurchaseButtonClicked(String price, int cash, int coin);
	}
	@Override
	public void onUpgradeClicked() {
		if (mDelegate != null) {
			mDelegate.onUpgradeElevatorClicked();
		}
	}

	@Override
	public void onChecked(boolean isChecked, ControlID controlId) {
		if (mDelegate != null) {
			mDelegate.onChecked(isChecked, controlId);
		}
	}

	@Override
	public void onControlClicked(ControlID controlId) {
		if (mDelegate != null) {
			mDelegate.onControlClicked(controlId);
		}
	}

	/**
	 * Asks the delegate for the Facebook data only while the settings tab is current; a request
	 * arriving on any other tab, or with no menu built, is ignored.
	 */
	@Override
	public void onRequestFacebookPicture() {
		// 3 is the index for Facebook tab
		if (mSettingMenu != null && mSettingMenu.getCurrentTabIndex() == FACEBOOK_TAB_INDEX) {
			if (mDelegate != null) {
				mDelegate.onFacebookAccountTabSelected();
			}
		}
	}

	/**
	 * With no delegate the result is null, and that null is what the collections view gets back.
	 */
	@Override
	public CollectionItemData onCollectionDone(int index, int coins) {
		if (mDelegate != null) {
			return mDelegate.onCollectionDone(index, coins);
		}
		return null;
	}
	
	/**
	 * Stops observing and drops every menu reference, so later calls such as changeFacebookPicture
	 * become no-ops and showMenu rebuilds the menu from scratch.
	 */
	@Override
	public void onMenuClose(MenuBase menu) {
		mSettingMenu.removeMenuObserver(this);
		mElevatorUpgradeContentView = null;
		mCollectionsContentView = null;
		mSettingContentView = null;
		mSettingMenu = null;
		
		if (mObserver != null) {
			mObserver.onSettingMenuClosed();
		}
		
		if (mDelegate != null) {
			mDelegate.onSettingMenuClosed();
		}
	}
	
	/**
	 * Logs a hud_clicks stat for each tab change. selectedIndex indexes MENU_TABS directly, so it
	 * must lie within that array. Selecting tab 3 also runs the delegate's Facebook hook.
	 */
	@Override
	public void onTabSelectChanged(int selectedIndex) {
		if (selectedIndex == FACEBOOK_TAB_INDEX) {
			onFacebookAccountTabSelected();
		}
        
        DreamheightsStatsManager.getInstance().t_count("hud_clicks",
        		"menu",
        		DreamheightsStatsManager.StatsConstants.MENU_TABS[selectedIndex], "", "", "", "1");
	}
	
	/**
	 * Returns null without a delegate, and showMenu passes that value straight into the elevator
	 * view.
	 */
	public ElevatorInfo getElevatorInfo() {
		if (mDelegate != null) {
			return mDelegate.getElevatorInfo();
		}
		return null;
	}
	
	public SettingsInfo getSettingsInfo() {
		if (mDelegate != null) {
			return mDelegate.getSettingsInfo();
		}
		return null;
	}
	
	public void onTodoIconClicked() {
		if (mDelegate != null) {
			mDelegate.onTodoIconClicked();
		}
	}
	
	public void onElevatorIndicatorClicked() {
		if (mDelegate != null) {
			mDelegate.onElevatorIndicatorClicked();
		}
	}
	
	public void onHomeButtonClick() {
		if (mDelegate != null) {
			mDelegate.onHomeButtonClick();
		}
	}
	
	public void onPurchaseButtonClicked(String price, int cash, int coin) {
		if (mDelegate != null) {
			mDelegate.onPurchaseButtonClicked(price, cash, coin);
		}
	}
	
	public void onFacebookAccountTabSelected() {
		if (mDelegate != null) {
			mDelegate.onFacebookAccountTabSelected();
		}
	}
	
	
	/**
	 * Runs once per build, after all four tabs exist and before the menu is attached to the
	 * container.
	 */
	public void onMenuCreated() {
		if (mDelegate != null) {
			mDelegate.onSettingMenuCreated();
		}
	} 
	
	/**
	 * Parent entity the menu is attached to; nothing in this class detaches the menu from it.
	 */
	private IEntity mContainer;
	private IHudSettingViewDelegate mDelegate;
	private IHudSettingViewObserver mObserver;
	/**
	 * Non-null from the first showMenu until onMenuClose; the three content-view fields share that
	 * lifetime.
	 */
	private FullScreenMenu mSettingMenu;
	private ElevatorUpgradeContentView mElevatorUpgradeContentView;
	private CollectionsContentView mCollectionsContentView;
	private SettingContentView mSettingContentView;
	
	/**
	 * Does nothing when the menu is not built.
	 */
	public void selectTab(int index) {
		if (mSettingMenu != null) {
			mSettingMenu.selectTab(index);
		}
	}
	
	/**
	 * Plays the swipe sound on every call. Builds the menu on the first call after construction or
	 * after a close; otherwise it only refreshes the elevator tab with fresh delegate data. Either
	 * way it ends on tab 0.
	 */
	public void showMenu() {
		TowerAudioLibrary.instance().playSound(TowerAudioLibrary.SOUND_MENU_SWIPE);
		if (mSettingMenu == null) {
			mSettingMenu = new FullScreenMenu(0, 0, TowerView.instance().getViewWidth(), TowerView.instance().getViewHeight(), 4, true);
			//observe the menu so the views are released when it closes
			mSettingMenu.addMenuObserver(this);
			mSettingMenu.setMenuDelegate(this);
			
			// Each content view is sized to the menu's content area and each icon to one tab cell.
			// The tab and content views must be added in matching order so that tab n shows
			// content n.
			RectF contentRect = mSettingMenu.getContentRect();
			RectF tabRect = mSettingMenu.getTabCellRect();
			//elevator tab
			IconTabCellView elvatorUpgradeIcon = 
				new IconTabCellView(0.0f, 0.0f, tabRect.width(), tabRect.height(), 
									DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("elevator-upgrade.png"));
			mSettingMenu.addTabCellView(elvatorUpgradeIcon);
            
			ElevatorInfo info = getElevatorInfo();
			mElevatorUpgradeContentView = new ElevatorUpgradeContentView(0, 0, contentRect.width(), contentRect.height(), info);
			mElevatorUpgradeContentView.setDelegate(this);
			mSettingMenu.addContentView(mElevatorUpgradeContentView);
            
            //purchase tab
            IconTabCellView purchaseUpgradeIcon = 
            	new IconTabCellView(0.0f, 0.0f, tabRect.width(), tabRect.height(), 
            						DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("buycashicon.png"));
            mSettingMenu.addTabCellView(purchaseUpgradeIcon);
            
            PurchaseContentView purchaseContentView = new PurchaseContentView(0, 0, contentRect.width(), contentRect.height());
            mSettingMenu.addContentView(purchaseContentView);
            
            
            //collection tab
            IconTabCellView collectUpgradeIcon = 
            	new IconTabCellView(0.0f, 0.0f, tabRect.width(), tabRect.height(), 
            						DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("collectionicon.png"));
            mSettingMenu.addTabCellView(collectUpgradeIcon);
            
            mCollectionsContentView = new CollectionsContentView(0, 0, contentRect.width(), contentRect.height(), this);
            mSettingMenu.addContentView(mCollectionsContentView);
            
            //settings tab
            IconTabCellView settingsUpgradeTab = 
            	new IconTabCellView(0.0f, 0.0f, tabRect.width(), tabRect.height(), 
            						DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("settingicon.png"));
            mSettingMenu.addTabCellView(settingsUpgradeTab);
            SettingsInfo settings = getSettingsInfo();
            mSettingContentView = new SettingContentView(0, 0, contentRect.width(), contentRect.height(), settings);
            mSettingMenu.addContentView(mSettingContentView);
            mSettingContentView.setDelegate(this);
            
            onMenuCreated();
            mContainer.attachChild(mSettingMenu);
		}
		else {
			ElevatorInfo info = getElevatorInfo();
			mElevatorUpgradeContentView.refreshView(info);
		}
		
		// When tab 0 is not current, a switch is requested. When it already is, the tab-0 stat is
		// recorded here directly, the same count onTabSelectChanged records for a change.
		if (mSettingMenu.getCurrentTabIndex() != 0) {
			mSettingMenu.selectTab(0);
		}
        else {
        	DreamheightsStatsManager.getInstance().t_count("hud_clicks",
            		"menu",
            		DreamheightsStatsManager.StatsConstants.MENU_TABS[0], "", "", "", "1");
        }
	}
	
	public void closeMenu() {
		if (mSettingMenu != null) {
			mSettingMenu.close();
		}
	}
	
	/**
	 * showMenu guarantees mCollectionsContentView exists before the update. The menu then ends on
	 * the collections tab, possibly after showMenu has first selected tab 0.
	 */
	public void refreshCollectionsView(CollectionUpdateData[] updateDatas) {
		showMenu();
		mCollectionsContentView.updateCollections(updateDatas);
		mSettingMenu.selectTab(COLLECTION_TAB_INDEX);
	}
	
	public void showProductsView() {
		showMenu();
		mSettingMenu.selectTab(PRODUCT_TAB_INDEX);
	}
	
	/**
	 * Has no effect while the menu is closed, and the state is not stored for a later build.
	 */
	public void changeUserSessionInfo(boolean loggedIn, String name, String azid) {
		if (mSettingContentView != null)
			mSettingContentView.changeFacebookButtonState(loggedIn, name, azid);
	}
	
	public void changeFacebookPicture(boolean isSucceed, TextureRegion pictureRegion) {
		if (mSettingContentView != null) {
			mSettingContentView.changeFacebookPicture(isSucceed, pictureRegion);
		}
	}
	
	public void setFacebookButtonEnable(boolean enable) {
		if (mSettingContentView != null) {
			mSettingContentView.setFacebookLoginButtonEnable(enable);
		}
	}
	
	public void setSvnVersion(String svnVersion) {
		if (mSettingContentView != null) {
			mSettingContentView.setSvnVersion(svnVersion);
		}
	}
}

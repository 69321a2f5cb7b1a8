/*
 * Handles taps on an apartment floor by building a floor menu with one tab and one page per
 * resident, then empty-room pages up to five slots, and reacts to the rent and evict requests
 * those pages send back. Renting creates a resident, charges one cash and puts the new resident's
 * page into its slot. Eviction either runs at once or, for a resident with a job whose looked-up
 * floor has goods restocking, first asks for confirmation and cash in an in-menu dialog. Eviction
 * plays an avatar fly-off animation whose start removes the resident from the menu, the floor
 * controllers and the game model, and global touch and hard-key input stay disabled until it ends.
 * The menu and its two layout rectangles are kept between openings and cleared when the menu
 * reports it closed.
 */
package com.meldelix.dreamheights.controller;

import android.graphics.RectF;
import android.view.MotionEvent;

import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.audio.TowerAudioLibrary;
import com.meldelix.dreamheights.model.DreamheightsStatsManager;
import com.meldelix.dreamheights.model.FloorModel;
import com.meldelix.dreamheights.model.GoodsModel;
import com.meldelix.dreamheights.model.ResidentModel;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.FtueConfig;
import com.meldelix.dreamheights.view.HardKeyManager;
import com.meldelix.dreamheights.view.TouchEventDispatcher;
import com.meldelix.dreamheights.view.TowerView;
import com.meldelix.dreamheights.view.dialog.InMenuConfirmDialog;
import com.meldelix.dreamheights.view.dialog.NeedCashDialog;
import com.meldelix.dreamheights.view.dialog.PopupDialog;
import com.meldelix.dreamheights.view.floor.ApartmentFloorView;
import com.meldelix.dreamheights.view.floor.FloorViewConfig;
import com.meldelix.dreamheights.view.menu.ApartmentEmptyRoomView;
import com.meldelix.dreamheights.view.menu.ApartmentTabCellView;
import com.meldelix.dreamheights.view.menu.FloorMenu;
import com.meldelix.dreamheights.view.menu.MenuBase;
import com.meldelix.dreamheights.view.menu.MenuContentView;
import com.meldelix.dreamheights.view.menu.ResidentInfomationView;
import com.meldelix.dreamheights.view.menu.TabCellEmptyView;

import java.util.List;

import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.MoveXModifier;
import org.andengine.entity.modifier.MoveYModifier;
import org.andengine.entity.modifier.ParallelEntityModifier;
import org.andengine.entity.modifier.RotationModifier;
import org.andengine.entity.modifier.ScaleModifier;
import org.andengine.entity.sprite.Sprite;
import org.andengine.util.modifier.IModifier;

public class ApartmentFloorController extends FloorController implements ApartmentEmptyRoomView.IRentOutObserver, MenuBase.IMenuObserver {

	
	/**
	 * Built by showApartmentMenu and reused until onMenuClose clears it; changeMenu does nothing
	 * while it is null.
	 */
	private FloorMenu mMenu;
	/**
	 * Content and tab-cell bounds taken from the current menu, used to size new resident and
	 * empty-room views; cleared together with the menu.
	 */
	private RectF mMenuContentRect;
	private RectF   mMenuTabRect;
	/**
	 * Slot count of the menu; canAcceptNewResident compares against it, and the full-apartment
	 * FTUE message fires when the resident count equals it.
	 */
	public static final int MAX_RESIDENTS_PER_FLOOR = 5;
	
	//for evic animation
	private static final float EVIC_ANIM_DURATION = 0.8f;

	public ApartmentFloorController(FloorModel model) {
		super(model);
	}

	@Override
	public boolean canAcceptNewResident() {
		// With five residents already present, rentForNewResident adds no one.
		return getResidents().size() < MAX_RESIDENTS_PER_FLOOR;
	}


	@Override
	public void onClick(MotionEvent touchEvent) {
		// The menu opens only on an opened floor; the base click handling runs in both cases
		// afterwards.
		if (mFloorModel.isFloorOpened()) {
			TowerAudioLibrary.instance().playSound(TowerAudioLibrary.SOUND_MENU_APARTMENT);
			showApartmentMenu();
		    
		}
		super.onClick(touchEvent);
	}

	@Override
	public void onRentClick() {
		rentForNewResident(mFloorModel.n);
		
		DreamheightsApplication.getController().decreaseCash(1, "hire a new citizen");
		//stats
		DreamheightsStatsManager.getInstance().t_economy("cash", "expenditure", "true_spend", "resident", "rent", "", "-1");
		DreamheightsStatsManager.getInstance().t_count("game_actions", "rent_complete", "", "", "", "", "1");
		
		// After the add the newest resident is last in getResidents, so a fourth resident gives
		// index 3, the slot changeMenu just filled.
		mMenu.selectTab(getResidents().size() - 1);
	}
	
	/**
	 * Creates and registers a resident only while the floor has room, then fills the matching
	 * empty menu slot through changeMenu.
	 */
	public void rentForNewResident(int floor) {
		ResidentModel resident = null;
		if (canAcceptNewResident()) {
			resident = ResidentModel.createNewResident(floor);
			addResident(resident);
			changeMenu(resident);
		}
	}
	
	@Override
	public void onZitiInfoViewButtonClick(final String residentId) {
		ResidentModel res = DreamheightsApplication.getController().getModel().mResidentMap.get(residentId);
		// A resident with no job is evicted straight away with no dialog and no cost.
		if (res.hasNoJob()) {
			playEvicAnimation(residentId);
		} else {
			final String residentFirstName = res.getFirstName();
			
			FloorModel floor = DreamheightsApplication.getController().getModel().mFloors.get(res.w);
			final String floorName = FloorViewConfig.instance().getFloorName(floor.i);
			
			GoodsModel goods = floor.getRestockingGoods();
			// Nothing restocking on that floor means there is nothing to pay for, so eviction
			// proceeds with no dialog.
			if (goods == null) {
				playEvicAnimation(residentId);
			} else {
			    final int cashCost = goods.getRestockCashNum();
			    // The position of the goods entry lets a paid confirmation mark that entry as
			    // restocked.
			    final int goodsIndex = floor.g.indexOf(goods);
			    
			    final int index =  mMenu.getCurrentIndex();
			    final MenuContentView currentPage =  mMenu.getContentView(index);
			    
			    ((ResidentInfomationView)(currentPage)).disableButton();
			    // Together with the page's button just above, menu touch stays off while the
			    // dialog is open; each branch that closes the dialog turns both back on.
			    mMenu.disableMenuTouch();
			    
			    InMenuConfirmDialog.IOnConfirmedListener confirmListener = new InMenuConfirmDialog.IOnConfirmedListener() {
					
					@Override
					public void onConfirmed(PopupDialog dialog) {
						// A zero or negative cost needs no payment, so eviction goes ahead
						// directly.
						if (cashCost <= 0) {
                            playEvicAnimation(residentId);
                            
                            dialog.closeDialog();
                            ((ResidentInfomationView)(currentPage)).enableButton();
                            mMenu.enableMenuTouch();
                        } else {
                            int curCash = DreamheightsApplication.getController().getCash();
                            final DreamheightsController control = DreamheightsApplication.getController();
                            // With enough cash, e.g. 40 held against a cost of 25, the cost is
                            // paid, the goods finish restocking, the resident is evicted and the
                            // game saved before the dialog closes.
                            if (curCash >= cashCost) {
                            	control.decreaseCash(cashCost, "hurry evic");
                                
                                floor.updateGoodsStateAfterRestockDone(goodsIndex);
                                playEvicAnimation(residentId);
                                
                                control.saveGameData();
                                
    							dialog.closeDialog();
    						    ((ResidentInfomationView)(currentPage)).enableButton();
    						    mMenu.enableMenuTouch();
                            }
                            else {
                                // Short of cash, the confirm dialog stays open and the need-cash
                                // dialog gets the shortfall, e.g. a cost of 25 with 10 held asks
                                // for 15.
                                NeedCashDialog ncDialog = new NeedCashDialog(TowerView.instance().getViewWidth(), TowerView.instance().getViewHeight(), cashCost - curCash);
                                ncDialog.show();
                                DreamheightsStatsManager.getInstance().t_count("game_actions", "lack_of_cash", "evict", String.valueOf(cashCost), "", "", "1");
                            }
                        }
					}
					
					@Override
					public void onCancel(PopupDialog dialog) {
						dialog.closeDialog();
						((ResidentInfomationView)(currentPage)).enableButton();
					    mMenu.enableMenuTouch();
					}
				};
			    
				// The dialog sits on the current page and shows the resident's first name, the
				// floor name and the cost.
				InMenuConfirmDialog confirmDiag = new InMenuConfirmDialog(currentPage, residentFirstName, floorName,
						                          cashCost, InMenuConfirmDialog.Usage.EVIC_RESIDENT, confirmListener);
				confirmDiag.show();
			}
		}
	}
	
	/**
	 * Reparents the selected tab's avatar onto the highlight tab sprite and flies it off while
	 * spinning and shrinking; the eviction itself runs when the animation starts.
	 */
	private void playEvicAnimation(final String residentId) {
		
		// The cast requires the selected tab to be a resident tab, so this runs only while a
		// resident's page is selected.
		ApartmentTabCellView selectTab = (ApartmentTabCellView)mMenu.getSelectedTab();
		Sprite highLightTab = mMenu.getHighlightTabSprite();
		final Entity avatar = selectTab.getAvatar();
		// Detaching here means the avatar is no longer a child of the tab cell that removeFromMenu
		// swaps out during the animation.
		avatar.detachSelf();

		highLightTab.attachChild(avatar);
		
		float orgX = avatar.getX();
		float orgY = avatar.getY();
		
		float[] originCord = {orgX, orgY};
		
		int currentIndex = mMenu.getCurrentIndex();
		
		float targetX = 0;
		RotationModifier ratModifier = null;
		
		// Tabs 0 to 2 fly to the view's right edge and spin from 0 to 720 degrees; later tabs keep
		// target x 0, the left edge, and spin from 720 back to 0.
		if(currentIndex <= 2) {
			targetX = TowerView.instance().getViewWidth();
			ratModifier = new RotationModifier(EVIC_ANIM_DURATION, 0, 720);
		} else {
			ratModifier = new RotationModifier(EVIC_ANIM_DURATION, 720, 0);
		}
		
		// The target is 100 scaled units down in scene coordinates and is converted with the
		// avatar's convertSceneToLocalCoordinates before serving as the move end point.
		float targetY = 100*ContentScale.instance().getScaleFactor();
		
		float[] targetCord = {targetX, targetY};
		
	    targetCord = avatar.convertSceneToLocalCoordinates(targetCord);

		
		MoveXModifier xModifier = new MoveXModifier(EVIC_ANIM_DURATION, originCord[0], targetCord[0]);        
		
		EaseHireAnim easeFunc = EaseHireAnim.getInstance();
		
		// Overshoot is 10 scaled units as a fraction of the vertical travel, e.g. with scale 1 and
		// y going from 300 to 100 the ratio is 10/200 = 0.05.
		float overShootRatio = 10*ContentScale.instance().getScaleFactor()/(originCord[1] -targetCord[1]);
		
		easeFunc.setOverShootDistance(overShootRatio);
		
		MoveYModifier yModifier = new MoveYModifier(EVIC_ANIM_DURATION, originCord[1], targetCord[1], easeFunc);
		
		// Shrinks from 0.9 to 0.3 scale over the same duration, so all four changes end together.
		ScaleModifier scaleModifier = new ScaleModifier(EVIC_ANIM_DURATION, 0.9f, 0.3f); 
		
		ParallelEntityModifier modifierGroup = new ParallelEntityModifier(
				new IEntityModifier.IEntityModifierListener() {
						             
					@Override
					public void onModifierStarted(
							IModifier<IEntity> modifier, IEntity item) {
						// Eviction runs as the animation begins, so the menu and model change
						// while the avatar is still moving.
						actionEvic(residentId);
					}
					
					@Override
					public void onModifierFinished(
							IModifier<IEntity> modifier, IEntity item) {
						// Input is restored only here, after the avatar is removed at the end of
						// the animation.
						avatar.detachSelf();
						TouchEventDispatcher.getInstance().enable();
						HardKeyManager.getInstance().enable();
					}
				},
				xModifier, yModifier, ratModifier, scaleModifier);
		
		// Disabled before the modifiers are registered so no touch or hard key acts on the menu
		// mid-animation.
		TouchEventDispatcher.getInstance().disable();
		HardKeyManager.getInstance().disable();
		
		avatar.registerEntityModifier(modifierGroup);
		
	}
	
	private void actionEvic(String residentId) {
		TowerAudioLibrary.instance().playSound(TowerAudioLibrary.SOUND_EVICT);
		//stats
		DreamheightsStatsManager.getInstance().t_count("game_actions", "resident_evict", "", "", "", "", "1");
		
		ResidentModel res = DreamheightsApplication.getController().getModel().mResidentMap.get(residentId);
		// The current page is replaced with an empty room before any resident list changes.
		removeFromMenu();
		
		BusinessFloorController bizController = null;

		// An employed resident is removed through the business floor controller found by the floor
		// view manager; a jobless one is removed from this controller.
		if(!res.hasNoJob()) {
			FloorController floorController = FloorViewManager.getInstance().getFloorViewByNum(res.w).getFloorController();
			if(floorController.isBusinessFloor()) {
				bizController = (BusinessFloorController)floorController;
				bizController.removeResident(res);
			}
		} else {
			removeResident(res);
		}
		
		// The apartment view is told its resident count dropped by one.
		if (mCurView instanceof ApartmentFloorView) {
			((ApartmentFloorView) mCurView).onResidentCountChanged(-1);
		}
		DreamheightsApplication.getController().getModel().evictResident(res);
		// The resident also leaves this controller's list and, when one was found, the business
		// controller's list.
		getResidents().remove(res);
		if(bizController != null) {
			bizController.getResidents().remove(res);
		}
		
		// Saved last, after every list and the model have dropped the resident.
		DreamheightsApplication.getController().getModel().saveData();
	}
	

	/**
	 * Builds the resident's tab and page and puts them in slot size-1, e.g. a third resident fills
	 * slot 2; the evict button shows only when the tower view allows eviction.
	 */
	@Override
	protected void changeMenu(ResidentModel resident) {
		if (mMenu != null) {
			MenuViews views = createResidentMenuViews(resident, mMenuContentRect, mMenuTabRect);
			if(TowerView.instance().canResidentBeEvic()) {
				((ResidentInfomationView)(views.contentView)).showButton(true);
			} else {
				((ResidentInfomationView)(views.contentView)).showButton(false);
			}
			mMenu.swapView(getResidents().size() - 1, views.tabCellView, views.contentView);
			
		}
	}

	/**
	 * Puts an empty-room page, with this controller as its rent observer, into the current slot,
	 * then calls switchView from the current index to the last resident index, e.g. slot 1 with 4
	 * residents counted gives switchView(1, 3).
	 */
	private void removeFromMenu() {
		ApartmentEmptyRoomView empty = new ApartmentEmptyRoomView(0, 0, mMenuContentRect.width(), mMenuContentRect.height());
		TabCellEmptyView v = new TabCellEmptyView(0, 0, mMenuTabRect.width(), mMenuTabRect.height());
		empty.setObserver(this);
		int index = mMenu.getCurrentIndex();
		mMenu.swapView(index, v, empty);
		
		int residentCount = mFloorModel.getFloorResidents().size();

		mMenu.switchView(index, residentCount-1);
		
		
	}
	
	@Override
	public void onMenuClose(MenuBase menu) {
		mMenu.removeMenuObserver(this);
		// detach all the content views
		int contentViewCount = mMenu.getContentViewCount();
		for (int i = 0; i < contentViewCount; i++) {
			MenuContentView contentView = mMenu.getContentView(i);
			if (contentView instanceof ResidentInfomationView) {
				((ResidentInfomationView) contentView).stopUpdate();
			}
			contentView.detachChildren();
		}
		
		mMenu = null;
		mMenuContentRect = null;
		mMenuTabRect = null;
		
		// The full-apartment FTUE message shows on the floor view only when all five slots are
		// taken.
		if (getResidents().size() == MAX_RESIDENTS_PER_FLOOR && DreamheightsApplication.getController().ftue() && DreamheightsApplication.getController().showFtue("FtueShowApartmentFull")) {
			FtueConfig.FtueMessageConfig config = FtueConfig.instance().getMessageConfigByKey("FtueShowApartmentFull");
			config.bubble.setText(LocalizationManager.getInstance().translate("Main", "FtueShowApartmentFull"));
			FtueController.instance().showFtueMessage(config, mCurView);
		}
	}
	
	/**
	 * Reuses the cached menu unless there is none or resident properties changed; a rebuild fills
	 * all five slots with resident pages first, then empty-room pages.
	 */
	private void showApartmentMenu() {
		boolean bNeedCreateApartmentMenu = false;
		if(mMenu == null || isResidentPropertyChanged()) {
			bNeedCreateApartmentMenu = true;
		}
		// The changed flag is cleared whether or not a rebuild happens.
		resetResidentPropertyChangedFlag();
		
		List<ResidentModel> models = mFloorModel.getFloorResidents();
		int residentCount = models.size();
		
		if(bNeedCreateApartmentMenu) {
			// The menu top is 150 units down on a 720-high view and moves down with taller views,
			// e.g. height 800 gives y 230 and height 570; the height is 570 for any view height.
			float yoffset = 150 + TowerView.instance().getViewHeight() - 720;
			
			mMenu = new FloorMenu(0, yoffset, TowerView.instance().getViewWidth(),
					TowerView.instance().getViewHeight() - yoffset, mFloorModel.n, MAX_RESIDENTS_PER_FLOOR);
			mMenu.addMenuObserver(this);
			mMenuContentRect = mMenu.getContentRect();
			mMenuTabRect = mMenu.getTabCellRect();
			int i;
			for (i = 0; i < residentCount; i++) {
				MenuViews v = createResidentMenuViews(models.get(i), mMenuContentRect, mMenuTabRect);
				mMenu.addContentView(v.contentView);
				mMenu.addTabCellView(v.tabCellView);
			}
			for (i = residentCount; i < MAX_RESIDENTS_PER_FLOOR; i++) {
				ApartmentEmptyRoomView empty = new ApartmentEmptyRoomView(0, 0, mMenuContentRect.width(), mMenuContentRect.height());
				empty.setObserver(this);
				mMenu.addContentView(empty);
				TabCellEmptyView v = new TabCellEmptyView(0, 0, mMenuTabRect.width(), mMenuTabRect.height());
				mMenu.addTabCellView(v);
			}
		}
		
		// The evict button is refreshed on every open, so a reused menu also reflects the current
		// setting.
		boolean evictEnabled = TowerView.instance().canResidentBeEvic();
		for(int i = 0; i < residentCount; i++) {
			ResidentInfomationView contentView = (ResidentInfomationView)mMenu.getContentView(i);
			contentView.showButton(evictEnabled);
		}
		
		TowerView.instance().ShowFloorMenu(mMenu);
		
		// Opening always starts on the first tab.
		mMenu.selectTab(0);
		
		// The evict FTUE message needs at least one resident and eviction enabled.
		if (residentCount > 0 && evictEnabled && DreamheightsApplication.getController().ftue() && DreamheightsApplication.getController().showFtue("FtueShowEvict")) {
			FtueConfig.FtueMessageConfig config = FtueConfig.instance().getMessageConfigByKey("FtueShowEvict");
			config.bubble.setText(LocalizationManager.getInstance().translate("Main", "FtueShowEvict"));
			FtueController.instance().showFtueMessage(config, mMenu);
		}
	}
	
}

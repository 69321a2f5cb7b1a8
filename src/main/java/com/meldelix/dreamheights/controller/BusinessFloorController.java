/*
 * Drives one store floor of the tower: it turns taps, menu callbacks and engine timers into
 * changes on the floor's goods list and staff list, then pushes indicator data back to the
 * BusinessFloorView. Each goods entry steps through states such as to-stock, stocking, stocked and
 * selling. Restock and sell callbacks set those states, and a one-second repeating timer asks the
 * model to advance them. After nearly every change, updateView refreshes the indicators and
 * scheduleBusiness registers or drops the goods timer and the two-second shopper timer. A floor
 * menu with one goods tab and three staff tabs is built on tap and torn down in onMenuClose, and
 * mMenuContentHolder and mTabHolder must follow its slot order through every swap. Hiring and
 * firing move residents between floors, may charge cash to finish a running restock, and adjust
 * the goods whose state depends on staff count; visitors from the sky bridge queue per goods index
 * and are served with the view's animations.
 */
package com.meldelix.dreamheights.controller;

import android.graphics.RectF;
import android.view.MotionEvent;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.R;
import com.meldelix.dreamheights.audio.TowerAudioLibrary;
import com.meldelix.dreamheights.model.DreamheightsStatsManager;
import com.meldelix.dreamheights.model.FloorModel;
import com.meldelix.dreamheights.model.GoodsModel;
import com.meldelix.dreamheights.model.GoodsModel.GoodsState;
import com.meldelix.dreamheights.model.ResidentModel;
import com.meldelix.dreamheights.model.ResidentModel.SkillType;
import com.meldelix.dreamheights.model.TowerUserModel.VisitorState;
import com.meldelix.dreamheights.notification.DreamheightsLocalNotificationManager;
import com.meldelix.dreamheights.notification.DreamheightsNotification;
import com.meldelix.dreamheights.skybridge.VisitorManager;
import com.meldelix.dreamheights.view.CharacterView;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.FtueConfig;
import com.meldelix.dreamheights.view.FtueConfig.FtueMessageConfig;
import com.meldelix.dreamheights.view.HardKeyManager;
import com.meldelix.dreamheights.view.TouchEventDispatcher;
import com.meldelix.dreamheights.view.TowerStaticCharacterView;
import com.meldelix.dreamheights.view.TowerView;
import com.meldelix.dreamheights.view.VisitorView;
import com.meldelix.dreamheights.view.dialog.DreamJobFilledDialog;
import com.meldelix.dreamheights.view.dialog.DreamJobFilledDialog.DreamJobFilledData;
import com.meldelix.dreamheights.view.dialog.InMenuConfirmDialog;
import com.meldelix.dreamheights.view.dialog.InMenuConfirmDialog.Usage;
import com.meldelix.dreamheights.view.dialog.NeedCashDialog;
import com.meldelix.dreamheights.view.dialog.NeedHeartsDialog;
import com.meldelix.dreamheights.view.dialog.PopupDialog;
import com.meldelix.dreamheights.view.floor.BusinessFloorView;
import com.meldelix.dreamheights.view.floor.BusinessFloorView.BusinessIndicatorData;
import com.meldelix.dreamheights.view.floor.BusinessFloorView.IndicatorIconState;
import com.meldelix.dreamheights.view.floor.FloorViewConfig;
import com.meldelix.dreamheights.view.menu.BusinessGoodsView;
import com.meldelix.dreamheights.view.menu.BusinessHireView;
import com.meldelix.dreamheights.view.menu.BusinessTabCellView;
import com.meldelix.dreamheights.view.menu.BusinessVacantJobView;
import com.meldelix.dreamheights.view.menu.FloorMenu;
import com.meldelix.dreamheights.view.menu.HireListItemView;
import com.meldelix.dreamheights.view.menu.HireListItemView.HireListItemInfo;
import com.meldelix.dreamheights.view.menu.MenuBase;
import com.meldelix.dreamheights.view.menu.MenuContentView;
import com.meldelix.dreamheights.view.menu.ResidentInfomationView;
import com.meldelix.dreamheights.view.menu.TabCellEmptyView;
import com.meldelix.dreamheights.view.menu.TabCellView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.IEntityModifier.IEntityModifierListener;
import org.andengine.entity.modifier.MoveXModifier;
import org.andengine.entity.modifier.MoveYModifier;
import org.andengine.entity.modifier.ParallelEntityModifier;
import org.andengine.entity.sprite.Sprite;
import org.andengine.util.modifier.IModifier;

/**
 * Acts as delegate or observer for the goods page, the vacant job hire button, floor menu tab and
 * close events, hire list items, popup dialog close and store visitor animations, so most public
 * methods below are callbacks invoked by those views rather than by the floor itself.
 */
public class BusinessFloorController extends FloorController 
	implements BusinessGoodsView.IBusinessGoodsViewDelegate, BusinessVacantJobView.IHireButtonObserver,
			FloorMenu.IFloorMenuObserver, HireListItemView.IHireListItemObserver, 
			PopupDialog.IPopupDialogObserver, VisitorView.IStoreVisitorDelegate
{	
	/**
	 * Same object as the inherited mNormalView, cast once in the constructor so the store-specific
	 * view calls below need no cast.
	 */
	private BusinessFloorView mBusinessFloorView;		
	/**
	 * Staff of this floor, read from the model in the constructor. Its size decides which goods
	 * slots have an employee (goods i needs more than i staff) and which menu slots are resident
	 * pages rather than vacant jobs.
	 */
	private List<ResidentModel> mEmployees;	
	/**
	 * Repeating one-second tick driven by GoodsUpdateCallback; registered only while some goods is
	 * selling or stocking.
	 */
	private TimerHandler mGoodsUpdateHandler;
	/**
	 * One-shot two-second tick that onAssignShopper re-arms each time it fires; registered only
	 * while some goods is selling.
	 */
	private TimerHandler mShopperTimerHandler;
	private ITimerCallback mShopperTimerCallback;
	private List<VisitorController> mVisitors;			
	/**
	 * Set by serveVisitor and cleared by onVisitorGotGoods; while it is true, onClick drops every
	 * tap on the open floor.
	 */
	private boolean mServingVisitor;
	/**
	 * Seconds between shopper ticks; each tick has roughly a one in ten chance to spawn a shopper.
	 */
	private static final float sAssignShopperInterval = 2;
	/**
	 * Wall-clock milliseconds of the last spawn, or the backdated start time set by
	 * scheduleShopper; compared against sMaxShopperInterval.
	 */
	private long mLastTimeAssignShopper;
	private static Random sRandom = new Random();
	/**
	 * Twenty seconds in milliseconds: if no random spawn has happened for longer than this, the
	 * next tick spawns a shopper anyway.
	 */
	private static final long sMaxShopperInterval = 1000 * 20;
		
	/**
	 * Null while the menu is closed; onMenuClose clears it together with the holder arrays and
	 * rects, so code elsewhere either checks for null or runs only from menu callbacks.
	 */
	private FloorMenu mMenu;
	/**
	 * Per-slot views for menu slots without a resident: vacant job pages here, empty tab cells in
	 * mTabHolder. Resident slots stay null. switchMenuView rotates both arrays the same way it
	 * rotates the menu, so index i always describes menu slot i.
	 */
	private MenuContentView[] mMenuContentHolder;
	private TabCellView[] mTabHolder;
	/**
	 * Slot 0 is the goods page and slots 1 to 3 are staff; the goods loops run to
	 * BUSINESS_TAB_COUNT - 1, covering three goods, one per staff slot.
	 */
	private final static int BUSINESS_TAB_COUNT = 4;	
	private RectF mMenuContentRect;
	private RectF mMenuTabRect;	
	private BusinessGoodsView mGoodsView;
		
	/**
	 * Guard flags so the engine never holds the same handler twice; only the schedule and
	 * unschedule helpers change them.
	 */
	boolean mShopperUdateScheduled;
	boolean mGoodsUpdateScheduled;
	
	// mapping between goods index and dream job reward order
	private static final int [] DREAMJOB_REWARD_GOODS = {1, 0, 2};	
	
	// duration of the skill upgrade effect, in seconds
	private static final int vipTrainerSkillUpgradeTimeInterval = 3600 * 24;
	
	/**
	 * Builds both timers before calling scheduleBusiness, which reads the loaded goods states and
	 * registers only the handlers those states need. The same handler objects are reused for every
	 * later register and unregister.
	 */
	public BusinessFloorController(FloorModel model)
	{
		super(model);
		mEmployees = model.getFloorResidents();		
		mVisitors = new LinkedList<VisitorController>();
		mBusinessFloorView = (BusinessFloorView)mNormalView;		
		// Auto-resetting tick, so it keeps firing each second until unscheduleBusinessUpdate
		// removes it.
		mGoodsUpdateHandler = new TimerHandler(1.0f, true, new GoodsUpdateCallback());
		mShopperTimerCallback = new ITimerCallback()
		{				
			@Override
			public void onTimePassed(TimerHandler pTimerHandler)
			{
				onAssignShopper();								
			}
		};
		// Created without auto-reset, so it fires once per registration unless onAssignShopper
		// re-arms it.
		mShopperTimerHandler = new TimerHandler(sAssignShopperInterval, mShopperTimerCallback);
				
		scheduleBusiness();
	}
		
	/**
	 * Runs on each shopper tick. After re-arming the timer, a closed floor spawns nothing.
	 * Otherwise a shopper spawns when nextInt() % 10 is zero (negative multiples of ten also give
	 * zero, so about one tick in ten) or when more than sMaxShopperInterval has passed. Example:
	 * the random draw fails but the last spawn was 21 s ago; 21000 > 20000, so a shopper still
	 * spawns and the clock restarts.
	 */
	public void onAssignShopper()
	{
		// keep alive
		mShopperTimerHandler.reset();
		mShopperTimerHandler.setTimerSeconds(sAssignShopperInterval);
		
		// don't assign when shop closed
		if (mFloorModel.isFloorOpened() == false) {
			return;
		}
		
		// assign shopper in random, with a max interval;
		if (sRandom.nextInt() % 10 == 0) {
			mLastTimeAssignShopper = System.currentTimeMillis();
		} else {			
			long currentTime = System.currentTimeMillis();
			if (currentTime - mLastTimeAssignShopper > sMaxShopperInterval) {
				mLastTimeAssignShopper = currentTime;
			} else {
				return;
			}
		}		
		CharacterController shoperController = CharacterController.createShopper();		
		// Collects the indices of selling goods among the first three; scheduleShopper registers
		// this timer only while hasGoodsSelling finds one.
		ArrayList<Integer> onSellingGoodsArrayList = new ArrayList<Integer>();
		for (int goodsIndex = 0;  goodsIndex < BUSINESS_TAB_COUNT - 1; ++goodsIndex) {
			GoodsModel goodsItem = mFloorModel.g.get(goodsIndex);
			if (goodsItem.s == GoodsModel.GoodsState.GoodStateIsSelling.ordinal()) {
				onSellingGoodsArrayList.add(goodsIndex);
			}
		}
		// Picks one selling goods uniformly: with goods 0 and 2 selling, nextInt(2) chooses
		// between those two indices.
		int desiredGoodsIndex = onSellingGoodsArrayList.get(sRandom.nextInt(onSellingGoodsArrayList.size()));
		mBusinessFloorView.serveShoper(shoperController.getCharacterView(), desiredGoodsIndex);					
	}
			
	/**
	 * Takes a visitor handed over from the sky bridge: it joins mVisitors in store state and the
	 * view queues it at its goods slot. If that goods already sells, the visitor is served at once
	 * with goodsSelling true; otherwise it waits until a tap finds the goods stocked and onClick
	 * serves it. Either branch may show a one-time FTUE bubble naming the visitor and the goods.
	 */
	public void addVisitor(VisitorController visitor) {
		mVisitors.add(visitor);
		visitor.setState(VisitorState.VISITOR_STATUS_STORE);
		visitor.getVisitorView().setVisitingFloorController(this);
		mBusinessFloorView.addVisitor(visitor.getVisitorView(), visitor.getGoodsIndex());
		// for ftue :  show visitor
		if (mFloorModel.g.get(visitor.getGoodsIndex()).s == GoodsModel.GoodsState.GoodStateIsSelling.ordinal()) {
			serveVisitor(visitor, true);
			if (DreamheightsApplication.getController().ftue() && 
					DreamheightsApplication.getController().showFtue("FtueShowInStock")) {
				FtueMessageConfig showInStock = FtueConfig.instance().getMessageConfigByKey("FtueShowInStock");				
				showInStock.bubble.setText(LocalizationManager.getInstance().translate("Main", "FtueShowInStock", 
						"avatarName", visitor.getName(), "goodsName", LocalizationManager.getInstance().translateToken("Goods", visitor.getGoodsId())));
				FtueController.instance().showFtueMessage(showInStock, mBusinessFloorView);
			}
		}			
		else {
			if (DreamheightsApplication.getController().ftue() && 
					DreamheightsApplication.getController().showFtue("FtueShowNeedStock")) {
				FtueMessageConfig showNeedStock = FtueConfig.instance().getMessageConfigByKey("FtueShowNeedStock");				
				showNeedStock.bubble.setText(LocalizationManager.getInstance().translate("Main", "FtueShowNeedStock",
						"avatarName", visitor.getName(), "goodsName", LocalizationManager.getInstance().translateToken("Goods", visitor.getGoodsId())));
				FtueController.instance().showFtueMessage(showNeedStock, mBusinessFloorView);
			}
		}
	}

	/**
	 * The state check keeps a visitor already being served from being sent to the view again.
	 * Making this controller the view's store delegate is what routes onVisitorGotGoods and
	 * onVisitorServed back here.
	 */
	public void serveVisitor(VisitorController visitor, boolean goodsSelling) {
		if (visitor.getState() != VisitorState.VISITOR_STATUS_SERVING) {
			visitor.setState(VisitorState.VISITOR_STATUS_SERVING);
			mServingVisitor = true;
			visitor.getVisitorView().setStoreVisitorDelegate(this);	
			mBusinessFloorView.serveVisitor(visitor.getVisitorView(), visitor.getGoodsIndex(), goodsSelling);
		}
	}
	
	/**
	 * Callback from the visitor view once the goods are handed over. It takes the first visitor in
	 * SERVING state, marks it SERVED, unblocks taps and ends the sale with zero cash so nothing is
	 * charged. It has to run before onVisitorServed, which searches for the SERVED visitor.
	 */
	@Override
	public void onVisitorGotGoods()
	{		
		VisitorController visitor = null;
		for (int i = 0; i < mVisitors.size(); ++i)
		{
			if (mVisitors.get(i).getState() == VisitorState.VISITOR_STATUS_SERVING)
			{
				visitor = mVisitors.get(i);
				break;		
			}
		}
		visitor.setState(VisitorState.VISITOR_STATUS_SERVED);		
		mServingVisitor = false;		
		onGoodsSellingDone(visitor.getGoodsIndex(), 0);		
		mBusinessFloorView.removeVisitor(visitor.getVisitorView());
	}
	
	/**
	 * Final step of a visit: removes the first SERVED visitor from mVisitors and hands it back to
	 * VisitorManager.
	 */
	@Override
	public void onVisitorServed()
	{
		VisitorController visitor = null;
		for (int i = 0; i < mVisitors.size(); ++i)
		{
			if (mVisitors.get(i).getState() == VisitorState.VISITOR_STATUS_SERVED)
			{
				visitor = mVisitors.get(i);
				break;		
			}
		}
		mVisitors.remove(visitor);
		VisitorManager.getInstance().onVisitorServed(visitor);
	}	
	       
    /**
     * A tap is handled in this priority: a closed floor goes to the base class; a serve in
     * progress swallows it; any nonzero mFloorModel.c is paid out; then the lowest goods in
     * stocked state is either served to a waiting visitor or put on sale; if only a payout
     * happened the indicators refresh; an otherwise idle tap plays the subtype's menu sound and
     * opens the menu.
     */
    @Override
	public void onClick(MotionEvent event)
	{	
    	if (mFloorModel.isFloorOpened() == false) {    		
    		super.onClick(event);
    		return;
    	}
    	
    	if (mServingVisitor)
    	{
    		// Serving visitors, ignore all touches.
    		return;
    	}
    			
		boolean coinsCollected = false;
    	if (mFloorModel.c != 0)
    	{
    		// Collect coins
    		// apply the staff skill bonus
    		int addition = getStaffSkillAddition() * 3;    		
    		int totalCoins = (int)(mFloorModel.c * (1 + addition / 100.0f));
    		DreamheightsApplication.getController().increaseCoins(totalCoins);    				
    		mBusinessFloorView.playCollectCoinsAnimation(mFloorModel.c, mEmployees.size(), addition);			
    		mFloorModel.c = 0;
    		coinsCollected = true;			
    		TowerAudioLibrary.instance().playSound(TowerAudioLibrary.SOUND_STORE_HARVEST);			
    		// Logs the boosted total, the amount actually credited.
    		DreamheightsStatsManager.getInstance().t_economy("coin", "earnings", "harvest",
					mFloorModel.getFloorSubType(), String.valueOf(mFloorModel.getSubClass()), "", String.valueOf(totalCoins));
    	}
    	
    	for (int i = 0; i < BUSINESS_TAB_COUNT - 1; ++i)
    	{
    		GoodsModel goodsItem = mFloorModel.g.get(i);
    		if (goodsItem.s == GoodsModel.GoodsState.GoodStateStocked.ordinal())
    		{
    			// find shopper in queue and serve it; if there's no shopper, 
    			// assume user wants to get goods, just change status;
    			VisitorController visitor = null;
    			// Matches the first queued visitor wanting this index, whatever state it is in.
    			for (int j = 0; j < mVisitors.size(); ++j) {
    				if (mVisitors.get(j).getGoodsIndex() == i) {
    					visitor = mVisitors.get(j);
    					break;
    				}
    			}
    			// Both branches return, so the refresh below runs only when no goods was stocked;
    			// onGoodsSelling does its own refresh through updateView.
    			if (visitor != null) {// locate a visitor!
    				serveVisitor(visitor, false);
    				return;
    			}    			
    			else {
    				onGoodsSelling(i);    
    				TowerAudioLibrary.instance().playSound(TowerAudioLibrary.SOUND_STORE_RESTOCK);				
    				return;
    			}    			    		
    		}
    	}		
        
		if (coinsCollected) {			
			// finished collection coins, update view, then schedule again;
			mBusinessFloorView.updateIndicators(getBusinessData(mFloorModel));
			scheduleBusiness();
			return;
		}						
		
		// A subtype id matching none of the five cases plays no sound but still opens the menu.
		switch (mFloorModel.getFloorSubTypeId()) {
    	case FloorModel.SUBTYPEID_CRAFT:
    		 TowerAudioLibrary.instance().playSound(TowerAudioLibrary.SOUND_MENU_CRAFT);
    		 break;
    	case FloorModel.SUBTYPEID_RETAIL:
    		 TowerAudioLibrary.instance().playSound(TowerAudioLibrary.SOUND_MENU_SHOPPING);
       		 break;
    	case FloorModel.SUBTYPEID_SERVICE:
    		 TowerAudioLibrary.instance().playSound(TowerAudioLibrary.SOUND_MENU_SERVICE);
       		 break;     
    	case FloorModel.SUBTYPEID_FOOD:
    		 TowerAudioLibrary.instance().playSound(TowerAudioLibrary.SOUND_MENU_FOOD);
       		 break;    
    	case FloorModel.SUBTYPEID_ENTERTAINMENT:
    		 TowerAudioLibrary.instance().playSound(TowerAudioLibrary.SOUND_MENU_ENTERTAINMENT);
       		 break;           
		}
		
    	showBusinessMenu();
	}
    
	@Override
	public int onGoodsUnlockCost() {
		return mFloorModel.getFloorGoodsUnlockCost();
	}

	/**
	 * Returns the unlocked goods, or null when hearts are short, in which case a NeedHeartsDialog
	 * shows the shortfall (cost 5 while holding 3 asks for 2). On success the goods goes straight
	 * to stock only when a staff member covers its slot.
	 */
	@Override
	public GoodsModel onGoodsUnlock(int index) 
	{
		int heartCost = onGoodsUnlockCost();
		int currentHeart = DreamheightsApplication.getController().getHearts();
		GoodsModel goodsModel;
		if (heartCost > currentHeart)
		{
			NeedHeartsDialog dialog = new NeedHeartsDialog(TowerView.instance().getViewWidth(), TowerView.instance().getViewHeight(), heartCost - currentHeart, mFloorModel.n);
			dialog.show();
			goodsModel = null;
		}
		else
		{
			DreamheightsApplication.getController().decreaseHearts(heartCost, "unlock good");
			goodsModel = mFloorModel.g.get(index);
			// With one employee, unlocking index 1 leaves it in GoodStateNoEmployee until a second
			// hire, when updateGoodsStateAfterEmployeeHiring moves it on.
			if (mEmployees.size() <= index)
			{
				// if store don't have enough staff, set state to invalid in unlock process
				goodsModel.s = GoodsModel.GoodsState.GoodStateNoEmployee.ordinal();
			}			
			else {
				/*
				 * let user unlock goods when there are enough staffs in a store, 
				 * go to "set state to stock"  instead of "updateGoodsStateAfterEmployeeHiring" in this scene as above
				 * */
				mFloorModel.setGoodsStateToStock(goodsModel);
			}			
			DreamheightsStatsManager.getInstance().t_count("game_actions", "skybridge", "research", "unlock", "", "", "1");	
			// The cost is recomputed and logged as a negative expenditure.
			DreamheightsStatsManager.getInstance().t_economy("hearts", "expenditure", goodsModel.getGoodsName(), "unlock_goods", "", "", String.valueOf(-onGoodsUnlockCost()));							
		}
		return goodsModel;
	}
	
	/**
	 * Counts staff whose d equals this floor's i; onGoodsRestock and actionHire compare this count
	 * with DREAMJOB_REWARD_GOODS.
	 */
	private int computeDreamJobFilledNum() {
		int numOfDreamJobFilled = 0;		
		for (ResidentModel staff : mEmployees) {
			if (staff.d.equals(mFloorModel.i)) {
				++numOfDreamJobFilled;
			}
		}	
		return numOfDreamJobFilled;
	}

	/**
	 * Starts restocking goods index, or delivers it instantly. DREAMJOB_REWARD_GOODS ranks goods 1
	 * first, goods 0 second and goods 2 third, so an instant roll is allowed only when more staff
	 * match than that rank. The roll succeeds when nextInt(100) is at most 35 - 5 × matched: one
	 * match allows 0..30, so 31 chances in 100; three matches allow 21 in 100.
	 */
	@Override
	public void onGoodsRestock(int index)
	{
		GoodsModel goodsModel = null;
		int dreamJobFilled = computeDreamJobFilledNum();
		int dreamJobIndex = DREAMJOB_REWARD_GOODS[index];		
		boolean isExistDreamjobMatched = dreamJobFilled > dreamJobIndex; 
		
		// chance of an instant delivery when a matching dream job is filled
		if (isExistDreamjobMatched && sRandom.nextInt(100) <= 35 - dreamJobFilled * 5)
		{			
			// The avatar is the matching staff member at the goods' rank: dreamJobIndex counts
			// down on each match and the one found at zero is drawn. Since the match count exceeds
			// the rank, the loop always reaches one.
			TowerStaticCharacterView avatar = null;
			for (ResidentModel resident : mEmployees)
			{
				if (resident.d.equals( mFloorModel.i))
				{
					if (dreamJobIndex == 0)
					{
						avatar = new TowerStaticCharacterView(resident.k, resident.getGender(), false, true,
								DreamheightsActivity.getInstance().getTowerMeshCache(), DreamheightsActivity.getInstance().getTowerMeshTextureCache(),
								DreamheightsActivity.getInstance().getVertexBufferObjectManager());
						break;
					}
					else {
						dreamJobIndex--;
					}
				}
			}
			
			mBusinessFloorView.playInstantlyRestockAnimation(avatar);
			mFloorModel.updateGoodsStateAfterRestockDone(index);
		}
		else
		{
			// The timed path stamps t with epoch seconds and restarts the elapsed time.
			goodsModel = mFloorModel.g.get(index);
			goodsModel.s = GoodsState.GoodStateIsStocking.ordinal();
			goodsModel.e = 0;
			goodsModel.t = System.currentTimeMillis() / 1000;
			goodsModel.setElapsedTimeInSeconds(0.0);
	    	// reset "GoodStateToStock" status
	    	for (int i = 0; i < BUSINESS_TAB_COUNT - 1; ++i) {
		    	// Blocking every other goods that waits to stock means only one restock runs at a
		    	// time; stockAllGoodsInstantly lifts the block, and
		    	// updateGoodsStateAfterEmployeeFiring treats the blocked state like
		    	// GoodStateToStock.
		    	if (mFloorModel.g.get(i).s == GoodsModel.GoodsState.GoodStateToStock.ordinal()) {
		    		mFloorModel.g.get(i).s = GoodsModel.GoodsState.GoodStateToStockBlocked.ordinal(); 
		    	}
	    	}	    
		}

		updateView();
		if (mMenu != null)
			mMenu.close();
		
		// FTUE, goods delivered!
		if (index == 0 && goodsModel != null) {
			// goodsModel stays null on the instant path, so this FTUE step and its fixed coin
			// grant happen only for a timed restock of goods 0.
			if (DreamheightsApplication.getController().ftue() && 
					DreamheightsApplication.getController().showFtue("FtueShowGoodsDelivered")) {
				DreamheightsApplication.getController().increaseCoins(1650);
				DreamheightsStatsManager.getInstance().t_economy("coin", "earnings", "ftue", "show_goods_delivered", "", "", String.valueOf(1650));				
				FtueMessageConfig delieverGoods = FtueConfig.instance().getMessageConfigByKey("FtueShowGoodsDelivered");
				String delieverGoodsText = LocalizationManager.getInstance().translate("Main", "FtueShowGoodsDelivered",
						"goodsName", LocalizationManager.getInstance().translateToken("Goods", goodsModel.getGoodsData().name));
				delieverGoods.bubble.setText(delieverGoodsText);
				FtueController.instance().showFtueMessage(delieverGoods, mBusinessFloorView);	
			}			
		}
	}

	/**
	 * Ends a restock, either when it runs out or when hurried; a positive cash value is the hurry
	 * price and is charged before the model advances the goods.
	 */
	@Override
	public void onGoodsRestockDone(int index, int cash)
	{
		if (cash > 0 ) {
			DreamheightsApplication.getController().decreaseCash(cash, "hurry stocking good");
			DreamheightsStatsManager.getInstance().t_economy("cash", "expenditure", "true_spend", "hurry", "stock", "", String.valueOf(-cash));
			DreamheightsStatsManager.getInstance().t_count("game_actions", "store_management", "quick_stock", "", "", "", "1");	
		}
		
		mFloorModel.updateGoodsStateAfterRestockDone(index);		
		updateView();	
		if (mMenu != null)
			mMenu.close();
				
		// Goods ready!
		if (DreamheightsApplication.getController().ftue() && 
				DreamheightsApplication.getController().showFtue("FtueShowGoodsReady")) {
			FtueMessageConfig goodsReady = FtueConfig.instance().getMessageConfigByKey("FtueShowGoodsReady");	
			goodsReady.bubble.setText(LocalizationManager.getInstance().translate("Main", "FtueShowGoodsReady"));
			FtueController.instance().showFtueMessage(goodsReady, mBusinessFloorView);	
		}
	}

	/**
	 * Puts the goods on sale and restarts its timing fields; updateView then registers the shopper
	 * timer, since a goods now sells.
	 */
	@Override
	public void onGoodsSelling(int index)
	{
		GoodsModel goodsModel = mFloorModel.g.get(index);		
		goodsModel.s = GoodsState.GoodStateIsSelling.ordinal();
		goodsModel.e = 0;
		goodsModel.t = System.currentTimeMillis() / 1000;
		goodsModel.setElapsedTimeInSeconds(0.0);
		updateView();	
		if (mMenu != null)
			mMenu.close();
		
		// FTUE, start selling!
		if (DreamheightsApplication.getController().ftue() && 
				DreamheightsApplication.getController().showFtue("FtueShowGoodsSelling")) {
			FtueMessageConfig sellGoods = FtueConfig.instance().getMessageConfigByKey("FtueShowGoodsSelling");
			String sellGoodsText = LocalizationManager.getInstance().translate("Main", "FtueShowGoodsSelling",
					"goodsName",LocalizationManager.getInstance().translateToken("Goods", goodsModel.getGoodsData().name));	
			sellGoods.bubble.setText(sellGoodsText);
			FtueController.instance().showFtueMessage(sellGoods, mBusinessFloorView);	
		}					
	}

	/**
	 * Ends a sale; cash is zero when a visitor's purchase ends it and positive only for a paid
	 * hurry.
	 */
	@Override
	public void onGoodsSellingDone(int index, int cash)
	{
		if (cash > 0 ) {
			DreamheightsApplication.getController().decreaseCash(cash, "hurry stocking or sell cost");
			DreamheightsStatsManager.getInstance().t_economy("cash", "expenditure", "true_spend", "hurry", "sell", "", String.valueOf(-cash));
			DreamheightsStatsManager.getInstance().t_count("game_actions", "store_management", "quick_sell", "", "", "", "1");	
		}		
		mFloorModel.updateGoodsStateAfterSellDone(index);
		updateView();		
		if (mMenu != null)
			mMenu.close();
	}
	
	/**
	 * Every state change passes through here, so the indicators and the timer registration follow
	 * the same model state.
	 */
	public void updateView()
	{		
		mBusinessFloorView.updateIndicators(getBusinessData(mFloorModel));
		scheduleBusiness();
	}
    
	/**
	 * Static, so it builds indicator data for any FloorModel. Selling goods light their own
	 * indicator and the purse; a stocking goods sets the progress bar, and if several stock the
	 * last in index order wins. Example: e of 30 with stockTime 120 gives 25 percent.
	 */
	public static BusinessIndicatorData getBusinessData(FloorModel model)
	{
		BusinessIndicatorData data = new BusinessIndicatorData();
		// Find if any goods are ready to sell or being stocked		
		boolean goodsWaitforStock = false;
		boolean goodsStockDone = false;
		for (int i = 0; i < BUSINESS_TAB_COUNT - 1; ++i)
		{
			GoodsModel goodsModel = model.g.get(i);
			if (goodsModel.s == GoodsState.GoodStateIsSelling.ordinal())
			{
				data.showGoodsIndicator[i] = true;
				data.showPurseIndicator = true;
			}
			else
			{
				data.showGoodsIndicator[i] = false;
				if (goodsModel.s == GoodsState.GoodStateIsStocking.ordinal())
				{
					data.showRestockProgress = true;
					data.restockPercentage = goodsModel.e * 100 / goodsModel.getGoodsData().stockTime;
				}
				else if (goodsModel.s == GoodsState.GoodStateStocked.ordinal())
				{
					goodsStockDone = true;
				}
				else if (goodsModel.s == GoodsModel.GoodsState.GoodStateToStock.ordinal())
				{
					goodsWaitforStock = true;
				}
			}
		}	
		
		// The icon favours coins: a positive c shows coins, combined with goods when one is
		// stocked; otherwise stocked goods, then a reminder for goods waiting to stock, and else
		// the default left by BusinessIndicatorData.
		if (model.c > 0)
		{
			data.indicatorIconState = goodsStockDone ?
					IndicatorIconState.INDICATOR_ICON_GOODS_COINS : IndicatorIconState.INDICATOR_ICON_COINS;				
		}
		else
		{
			if (goodsStockDone)
			{
				data.indicatorIconState = IndicatorIconState.INDICATOR_ICON_GOODS;
			}		
			else if (goodsWaitforStock)
			{
				data.indicatorIconState = IndicatorIconState.INDICATOR_ICON_REMINDER;
			}
		}

		return data;
	}
	
	/**
	 * Rebuilds the menu when none exists or a resident's data changed, otherwise refreshes it in
	 * place. Slot 0 is the goods page, slots 1..n hold one page per employee, and vacant job pages
	 * fill the rest up to slot 3. Afterwards it opens on the goods tab when staff exist, or on
	 * slot 1, the first vacant job, when there are none.
	 */
	private void showBusinessMenu()
	{
		// Two states, state one is create and show business menu from scratch,
		// state two is just show menu when this menu is created but closed, such as showing after a sub dialog closed. 	
		boolean bNeedCreateBusinessMenu = false;
		if (mMenu == null || isResidentPropertyChanged() == true) {
			bNeedCreateBusinessMenu = true;	
		}
		// The changed flag is cleared whether or not a rebuild happens.
		resetResidentPropertyChangedFlag();
				
		boolean fireEnabled = TowerView.instance().canResidentBeFire();
		if (bNeedCreateBusinessMenu) 
		{
			mMenuContentHolder = new MenuContentView[BUSINESS_TAB_COUNT];
			mTabHolder = new TabCellView[BUSINESS_TAB_COUNT];
			
			// Adjust menu height according to the view height
            float yoffset = 150 + (TowerView.instance().getViewHeight() - 720);
			// The menu height is always 570: yoffset is 150 + (height - 720), so a 720-high view
			// starts it at 150 and an 800-high view at 230, leaving 570 either way.
			mMenu = new FloorMenu(0, yoffset, TowerView.instance().getViewWidth(), TowerView.instance().getViewHeight() - yoffset, mFloorModel.n, BUSINESS_TAB_COUNT);
			mMenuContentRect = mMenu.getContentRect();
			mMenuTabRect = mMenu.getTabCellRect();			
			
			// Create new menu
			mGoodsView = new BusinessGoodsView(0, 0, mMenuContentRect.width(), mMenuContentRect.height(), mBusinessFloorView.getGoodsRegions(), mFloorModel.g, this);
			mMenu.addContentView(mGoodsView);
			
			BusinessTabCellView bssIcon = new BusinessTabCellView(0, 0, mMenuTabRect.width(), mMenuTabRect.height());
			mMenu.addTabCellView(bssIcon);
			
			int size = mEmployees.size();
			for (int i = 0; i < size; i++)
			{
				MenuViews vs = createResidentMenuViews(mEmployees.get(i), mMenuContentRect, mMenuTabRect);
				((ResidentInfomationView)vs.contentView).showButton(fireEnabled);
				mMenu.addContentView(vs.contentView);
				mMenu.addTabCellView(vs.tabCellView);
			}
	
			// Holders are filled only for vacant slots; the goods slot and resident slots stay
			// null in both arrays.
			for (int i = mEmployees.size() + 1; i < BUSINESS_TAB_COUNT; i++)
			{
				BusinessVacantJobView vacant = new BusinessVacantJobView(0, 0, mMenuContentRect.width(), mMenuContentRect.height(), mFloorModel.getFloorSubType());
				vacant.setObserver(this);
				mMenuContentHolder[i] = vacant;
				mMenu.addContentView(vacant);
				
				TabCellEmptyView v = new TabCellEmptyView(0, 0, mMenuTabRect.width(), mMenuTabRect.height());
				mMenu.addTabCellView(v);
				mTabHolder[i] = v;
			}			
		}
		else
		{			
			// Reuse the existing menu
			if (mMenu.getContentView(0) instanceof BusinessGoodsView)
			{
				BusinessGoodsView goodsView = (BusinessGoodsView) mMenu.getContentView(0);
				goodsView.refreshView(this);
			}	
			// resident pages follow the goods page at index 0
			for (int i = 1; i <= mEmployees.size(); ++i) {
				((ResidentInfomationView)mMenu.getContentView(i)).showButton(fireEnabled);
			}	
			// A vacant slot may still show a BusinessHireView from an earlier hire click; it is
			// put back to a vacant job page, reusing the held one when present.
			for (int i = mEmployees.size() + 1; i < BUSINESS_TAB_COUNT; i++)
			{
				if (!(mMenu.getContentView(i) instanceof BusinessVacantJobView))
				{
					if (mMenuContentHolder[i] == null)
					{
						// We need to create an empty hiring job view
						mMenuContentHolder[i] = new BusinessVacantJobView(0, 0, mMenuContentRect.width(), mMenuContentRect.height(), mFloorModel.getFloorSubType());
					}
					((BusinessVacantJobView)mMenuContentHolder[i]).setObserver(this);
					mMenu.swapView(i, null, mMenuContentHolder[i]);
				}
				else {
					((BusinessVacantJobView) mMenu.getContentView(i)).setObserver(this);
				}
			}
		}
		
		mMenu.addMenuObserver(this);
        TowerView.instance().ShowFloorMenu(mMenu);
		
		// Tab 0 is the goods page when staff exist; with no staff, tab 1 is the first vacant job,
		// where the hire button lives.
		if (mEmployees.size() > 0) {
			mMenu.selectTab(0);
			// show heart here for locked goods
			if (hasGoodsLocked()) {
				DreamheightsApplication.getController().showHeartLabel(true);
				// FTUE, locked goods!
				if (DreamheightsApplication.getController().ftue() && 
					DreamheightsApplication.getController().showFtue("FtueShowLockedGoods")) {
					FtueMessageConfig lockedGoods = FtueConfig.instance().getMessageConfigByKey("FtueShowLockedGoods");
					lockedGoods.bubble.setText(LocalizationManager.getInstance().translate("Main", "FtueShowLockedGoods"));
					FtueController.instance().showFtueMessage(lockedGoods, mMenu);	
				}							
			}
			// FTUE, restock instantly!
			if (mEmployees.size() == 1 && mFloorModel.g.get(0).s == GoodsModel.GoodsState.GoodStateIsStocking.ordinal()) {
				if (DreamheightsApplication.getController().ftue() && 
						DreamheightsApplication.getController().showFtue("FtueShowStockInstant")) {
					FtueMessageConfig restockInstantly = FtueConfig.instance().getMessageConfigByKey("FtueShowStockInstant");	
					String restockInstantlyText = LocalizationManager.getInstance().translate("Main", "FtueShowStockInstant", 
							"goodsName", LocalizationManager.getInstance().translateToken("Goods", mFloorModel.g.get(0).getGoodsData().name));			
					restockInstantly.bubble.setText(restockInstantlyText);
					FtueController.instance().showFtueMessage(restockInstantly, mMenu);	
					FtueMessageConfig restockInstantlyConfirm = FtueConfig.instance().getMessageConfigByKey("FtueShowConfirmStockInstant");
					FtueController.instance().showFtueMessage(restockInstantlyConfirm, mMenu);
				}						
			}
		} else {
			mMenu.selectTab(1);
			// FTUE, hire staff !
			if (DreamheightsApplication.getController().ftue() && 
					DreamheightsApplication.getController().showFtue("FtueShowClickHireStaffBtn")) {
				FtueMessageConfig clickHireButton = FtueConfig.instance().getMessageConfigByKey("FtueShowClickHireStaffBtn");				
				FtueController.instance().showFtueMessage(clickHireButton, mMenu);	
			}						
		}
	}
	
	/**
	 * Replaces the current vacant page with a hire list; choosing an entry reaches
	 * onHireListItemClick with this controller as item observer.
	 */
	@Override
	public void onHireClick()
	{
		TowerAudioLibrary.instance().playSound(TowerAudioLibrary.SOUND_MENU_CLICK);		
		int index = mMenu.getCurrentIndex();
		HireListController hireListController = new HireListController();
		BusinessHireView hire = new BusinessHireView(0, 0, mMenuContentRect.width(), mMenuContentRect.height(), 
							hireListController.generateHireListScrollView(mMenuContentRect.width(), this));
		mMenu.swapView(index, null, hire);
		// FTUE, hire!
		if (DreamheightsApplication.getController().ftue() && 
				DreamheightsApplication.getController().showFtue("FtueShowHireStaff")) {
			FtueMessageConfig hireStaff = FtueConfig.instance().getMessageConfigByKey("FtueShowHireStaff");				
			FtueController.instance().showFtueMessage(hireStaff, mMenu);	
		}			
	}

	/**
	 * An unemployed resident is hired straight away. An employed one gets a confirm dialog naming
	 * its current workplace, read from mFloors at the resident's w. If that floor is restocking,
	 * the price is that goods' restock cash, and paying it finishes that restock before the move.
	 */
	@Override	
	public void onHireListItemClick(final HireListItemInfo itemInfo)
	{	
		ResidentModel residentModel = DreamheightsApplication.getController().getModel().mResidentMap.get(itemInfo.id);
		if (residentModel.hasNoJob())
		{
			// hire as free
			playHireAnimation(itemInfo);
		}
		else
		{
			// hire as hurry work
			// pop dialog
			final String residentFirstName = residentModel.getFirstName();
			
			// let user know which floor this avatar will leave and join
			FloorModel floorModel = DreamheightsApplication.getController().getModel().mFloors.get(residentModel.w);
			final String floorName = FloorViewConfig.instance().getFloorName(floorModel.i);
						
			GoodsModel restockingGood = floorModel.getRestockingGoods();
			final int cashCost = restockingGood == null ? 0 : restockingGood.getRestockCashNum();
			// indexOf gives -1 when nothing restocks, which is why the confirm handler checks
			// goodsIndex before touching the model.
			final int goodsIndex = floorModel.g.indexOf(restockingGood); 
			
			final int index = mMenu.getCurrentIndex();
			final MenuContentView currentPage = mMenu.getContentView(index);
			((BusinessHireView)currentPage).disableSelect();
			
			//Disable menu touch, avoid user moving floor/business page while dialog show
			mMenu.disableMenuTouch();
			
			InMenuConfirmDialog.IOnConfirmedListener onConfirmedListener = new InMenuConfirmDialog.IOnConfirmedListener()
			{				
				@Override
				public void onConfirmed(PopupDialog dialog)
				{
					if (cashCost <= 0)
					{
						playHireAnimation(itemInfo);
						
						dialog.closeDialog();
				
						((BusinessHireView)currentPage).enableSelect();					
						mMenu.enableMenuTouch();
					}
					else
					{
						int currentCash = DreamheightsApplication.getController().getCash();
						DreamheightsController mainController = DreamheightsApplication.getController();
						
						if (currentCash >= cashCost)
						{
							mainController.decreaseCash(cashCost, "hurry hire");							
							if (goodsIndex >= 0) {
								floorModel.updateGoodsStateAfterRestockDone(goodsIndex);
							}							
							playHireAnimation(itemInfo);
							mainController.saveGameData();
							
							dialog.closeDialog();
					
							((BusinessHireView)currentPage).enableSelect();		
							mMenu.enableMenuTouch();							
						}
						else
						{
							NeedCashDialog needCash = new NeedCashDialog(TowerView.instance().getViewWidth(), TowerView.instance().getViewHeight(), 
									cashCost - currentCash);
							needCash.show();
							DreamheightsStatsManager.getInstance().t_count("game_actions", "lack_of_cash", "hire", String.valueOf(cashCost), "", "", "1");								
						}
					}					
				}

				@Override
				public void onCancel(PopupDialog dialog)
				{
					((BusinessHireView)currentPage).enableSelect();					
					mMenu.enableMenuTouch();
					
					dialog.closeDialog();
				}				
			};
				
			InMenuConfirmDialog waitDialog = new InMenuConfirmDialog(currentPage, residentFirstName, floorName, cashCost, Usage.HIRE_RESIDENT, onConfirmedListener);
			waitDialog.show();
		}
	}

	/**
	 * Moves the chosen avatar from its list position onto the highlighted tab over 0.3 s. Its
	 * position goes to scene coordinates and then into the tab sprite's local space, so after
	 * being reattached under the tab it starts where it was drawn. The target centres the scaled
	 * character in the tab, shifted 10 units right and 1 up times the scale factor.
	 */
	private void playHireAnimation(final HireListItemInfo itemInfo)
	{
		float scaleFactor = ContentScale.instance().getScaleFactor();
		
		final TowerStaticCharacterView avater = itemInfo.avatar;
		Sprite selectTabSprite = mMenu.getHighlightTabSprite();
		float[] original;
		float[] toCord;
		original = avater.convertLocalToSceneCoordinates(avater.getX(), avater.getY());
		original = selectTabSprite.convertSceneToLocalCoordinates(original);
		toCord = new float [] 
		                    {
								(selectTabSprite.getWidth() - avater.getCharacterWidth() * avater.getScaleX())/2 + 10 * scaleFactor,
								(selectTabSprite.getHeight() - avater.getCharacterHeight() * avater.getScaleY())/2 - 1 * scaleFactor,
							};		
		avater.detachSelf();
		
		// A vacant slot's placeholder avatar is hidden during the flight and shown again when it
		// ends.
		int indext = mMenu.getCurrentIndex();
		TabCellView tabCell = mTabHolder[indext];
		if (tabCell != null) {
			 ((TabCellEmptyView)tabCell).getAvatar().setVisible(false); 
		}		
		
		selectTabSprite.attachChild(avater);
		
		MoveXModifier xMove = new MoveXModifier(0.3f, original[0], toCord[0]);
		
		EaseHireAnim easeFunc = EaseHireAnim.getInstance(); 
		// The overshoot is a fraction of the vertical travel: 300 units at scale 1 give 60 / 300 =
		// 0.2.
		float overshoot = 60.0f * scaleFactor/(original[1] - toCord[1]);
		easeFunc.setOverShootDistance(overshoot);		
		MoveYModifier yMove = new MoveYModifier(0.3f, original[1], toCord[1],easeFunc);
		
		ParallelEntityModifier parallelEntityModifier = new ParallelEntityModifier(new IEntityModifierListener()
		{			
			@Override
			public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem)
			{				
			}
			
			@Override
			public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem)
			{		
				TouchEventDispatcher.getInstance().enable(); 
				HardKeyManager.getInstance().enable();
				
				int indext = mMenu.getCurrentIndex();
				TabCellView tabCell = mTabHolder[indext];
				if (tabCell != null) {
					 ((TabCellEmptyView)tabCell).getAvatar().setVisible(true); 
				}
				
				avater.detachSelf();				
				actionHire(itemInfo.id);
			}
		}, xMove, yMove);
		
		// Touch and hard keys stay off until the move finishes; actionHire runs only from the
		// finish callback.
		TouchEventDispatcher.getInstance().disable();
		HardKeyManager.getInstance().disable();
		avater.registerEntityModifier(parallelEntityModifier);
	}

	/**
	 * Moves the resident onto this floor and into the menu. It is taken from the floor given by w
	 * if employed, else from its home floor h, and shown here; this floor's n is then copied into
	 * w. The new page replaces the hire page and is rotated to slot staff + 1 before the employee
	 * is added. Example: one employee, hire from slot 3; switchMenuView(3, 2) moves it to slot 2,
	 * the list grows to two and goods 1 is checked for GoodStateNoEmployee.
	 */
	private void actionHire(String zid)
	{
		ResidentModel model = DreamheightsApplication.getController().getModel().mResidentMap.get(zid);
		int atFloor;
		if (model.hasNoJob() == false)
			atFloor = model.w;
		else
			atFloor = model.h;
		
		FloorController controller = FloorViewManager.getInstance().getFloorViewByNum(atFloor).getFloorController();
		// no matter it's on every floor or is on its residence floor, we 
		// need to remove it and put it on the right floor	
		ResidentController residentController = controller.removeResident(model);
		showResident(residentController);
		model.w = mFloorModel.n;
		
		// mark the home floor's residents as changed
		FloorController homeFloorController = FloorViewManager.getInstance().getFloorViewByNum(model.h).getFloorController();
		homeFloorController.onResidentPropertyChanged();
		
		int index = mMenu.getCurrentIndex();
		MenuViews vs = createResidentMenuViews(model, mMenuContentRect, mMenuTabRect);
		
		if (TowerView.instance().canResidentBeFire())
		{
			((ResidentInfomationView)vs.contentView).showButton(true);
		}
		else
		{
			((ResidentInfomationView)vs.contentView).showButton(false);
		}
		mMenu.swapView(index, vs.tabCellView, vs.contentView);
	
		// Swap to the correct index
		switchMenuView(index, mEmployees.size() + 1);

		// Add model to business floor model
		mEmployees.add(model);
		
		// update goods state after employee hiring
		updateGoodsStateAfterEmployeeHiring();
		
		// Save the model
		DreamheightsApplication.getController().getModel().saveData();
		// With the list grown, any slot from the staff count upward still showing a hire list
		// returns to a vacant job page.
		detechHireList();	
		
		// Update view scroll to the one that just hired
		mMenu.selectTab(mEmployees.size());
		
		// Dream job matched
		if (model.d.equals(mFloorModel.i)) {
			TowerAudioLibrary.instance().playSound(TowerAudioLibrary.SOUND_DREAM_JOB);						
			int dreamjobFilled = computeDreamJobFilledNum();
			// mFloorModel.d only ever rises here, by one, while it is below the current match
			// count.
			if (mFloorModel.d < dreamjobFilled) {
				++mFloorModel.d;
			}
			// show the dream job reward dialog
			DreamJobFilledData data = new DreamJobFilledData();
			data.avatarName = model.getName();
			data.avatarView = new TowerStaticCharacterView(model.k, model.getGender(), false, true, 
					DreamheightsActivity.getInstance().getTowerMeshCache(), 
					DreamheightsActivity.getInstance().getTowerMeshTextureCache(),
					DreamheightsActivity.getInstance().getVertexBufferObjectManager());
			// Indexed by match count minus one: the table only swaps 0 and 1, so it is its own
			// inverse. With one match DREAMJOB_REWARD_GOODS[0] is 1, the same goods onGoodsRestock
			// opens to instant delivery at one match.
			data.goodsRegion = mBusinessFloorView.getGoodsRegions()[DREAMJOB_REWARD_GOODS[dreamjobFilled - 1]];
			DreamJobFilledDialog dialog = new DreamJobFilledDialog(TowerView.instance().getViewWidth(),
					TowerView.instance().getViewHeight(), data);
			dialog.setObserver(this);
			TowerView.instance().showDialog(dialog);
		} else {
			TowerAudioLibrary.instance().playSound(TowerAudioLibrary.SOUND_HIRE);										
			// Without the dream job dialog the hire completes now; otherwise onPopupDialogClosed
			// completes it when that dialog closes.
			onHireEmployeeDone();
		}
		
		updateView();
	}
		
	/**
	 * Runs when the dream job dialog closes, finishing the hire and possibly prompting for a
	 * rating.
	 */
	@Override
	public void onPopupDialogClosed() {
		onHireEmployeeDone();
		DreamheightsApplication.getController().rateGame(null, 1);
	}	
	
	/**
	 * Fire button on a resident page. With nothing restocking here the resident leaves at once;
	 * otherwise a confirm dialog prices the firing at the restocking goods' restock cash, and
	 * paying it completes that restock first. The page button and menu touch stay off until a
	 * successful confirm or a cancel.
	 */
	@Override
	public void onZitiInfoViewButtonClick(final String zid)
	{	
		GoodsModel restockingGoods = mFloorModel.getRestockingGoods();		
		final GoodsModel goodsModel;
		if (restockingGoods == null)
		{
			actionFireResident(zid);
		}
		else
		{
			ResidentModel residentModel = DreamheightsApplication.getController().getModel().mResidentMap.get(zid);		
			
			final int index = mMenu.getCurrentIndex();
			final MenuContentView currentPage = mMenu.getContentView(index);
			// using the goods being restocked to determine the pricing				
			final String residentFirstName = residentModel.getFirstName();
			final String floorName = FloorViewConfig.instance().getFloorName(mFloorModel.i);
			goodsModel = restockingGoods;
			final int cashCost = goodsModel.getRestockCashNum();
			final int goodsIndex = mFloorModel.g.indexOf(goodsModel);
			
			((ResidentInfomationView)currentPage).disableButton();
			
			//Disable menu touch, avoid user moving floor/business page while dialog show
			mMenu.disableMenuTouch();
			
			InMenuConfirmDialog.IOnConfirmedListener onConfirmedListener = new InMenuConfirmDialog.IOnConfirmedListener()
			{				
				@Override
				public void onConfirmed(PopupDialog dialog)
				{
					if (cashCost <= 0)
					{				
						actionFireResident(zid);
						
						dialog.closeDialog();
				
						((ResidentInfomationView)currentPage).enableButton();					
						mMenu.enableMenuTouch();
					}
					else
					{
						int currentCash = DreamheightsApplication.getController().getCash();
						DreamheightsController mainController = DreamheightsApplication.getController();
						
						if (currentCash >= cashCost)
						{
							mainController.decreaseCash(cashCost, "hurry fire");												
							mFloorModel.updateGoodsStateAfterRestockDone(goodsIndex);							
							actionFireResident(zid);
							mainController.saveGameData();
							
							dialog.closeDialog();
					
							((ResidentInfomationView)currentPage).enableButton();					
							mMenu.enableMenuTouch();							
						}
						else
						{
							NeedCashDialog needCash = new NeedCashDialog(TowerView.instance().getViewWidth(), TowerView.instance().getViewHeight(), 
									cashCost - currentCash);
							needCash.show();
							DreamheightsStatsManager.getInstance().t_count("game_actions", "lack_of_cash", "fire", String.valueOf(cashCost), "", "", "1");								
						}
					}					
				}

				@Override
				public void onCancel(PopupDialog dialog)
				{
					((ResidentInfomationView)currentPage).enableButton();
					mMenu.enableMenuTouch();
					
					dialog.closeDialog();
				}				
			};
			
			InMenuConfirmDialog waitDialog = new InMenuConfirmDialog(currentPage, residentFirstName, floorName, cashCost, Usage.FIRE_RESIDENT, onConfirmedListener);
			waitDialog.show();
		}		
	}

	/**
	 * Order matters: the slot is swapped to a vacant page and rotated to the last staff slot while
	 * the staff count is still the old one, then the resident goes back to its home floor h and is
	 * marked fired. Example: with three staff, firing from slot 1 moves the vacant page to slot 3
	 * and the other two up to slots 1 and 2.
	 */
	private void actionFireResident(String zid)
	{
		ResidentModel model = DreamheightsApplication.getController().getModel().mResidentMap.get(zid);	
		TowerAudioLibrary.instance().playSound(TowerAudioLibrary.SOUND_EVICT);
		int index = mMenu.getCurrentIndex();
		removeFromMenu(index);
		
		ResidentController controller = removeResident(model);
		FloorViewManager.getInstance().getFloorViewByNum(model.h).getFloorController().showResident(controller);
		
		// Remove model from business floor model
		mEmployees.remove(model);
		
		// Set the model as fired and save
		model.fire();
		DreamheightsApplication.getController().getModel().saveData();
		
		updateGoodsStateAfterEmployeeFiring();
		updateView();
	}
	
	/**
	 * Tab change hook used for FTUE hints and the heart label. An index above zero and at most the
	 * staff count is a resident page; the heart label shows only on the goods page while some
	 * goods is locked.
	 */
	@Override
	public void onSwitchedToMenuTabIndex(int index)
	{
		// Can switch between business goods menu and floor information menu
		if (index == 0 && mEmployees.size() == 1 
			&& mFloorModel.g.get(0).s == GoodsModel.GoodsState.GoodStateToStock.ordinal()) {
			// FTUE, restock!
			if (DreamheightsApplication.getController().ftue() && 
					DreamheightsApplication.getController().showFtue("FtueShowClickRestockBtn")) {
				FtueMessageConfig clickRestock = FtueConfig.instance().getMessageConfigByKey("FtueShowClickRestockBtn");				
				FtueController.instance().showFtueMessage(clickRestock, mMenu);	
			}				
		}		
		if (index > 0 && mEmployees.size() >= index 
				&& TowerView.instance().canResidentBeFire()) {
			if (DreamheightsApplication.getController().ftue() && 
					DreamheightsApplication.getController().showFtue("FtueShowFiring")) {
				FtueMessageConfig fire = FtueConfig.instance().getMessageConfigByKey("FtueShowFiring");				
				fire.bubble.setText(LocalizationManager.getInstance().translate("Main", "FtueShowFiring"));
				FtueController.instance().showFtueMessage(fire, mMenu);		
			}			
		}
		if (index == 0 && hasGoodsLocked()) {
			if (DreamheightsApplication.getController().ftue() && 
					DreamheightsApplication.getController().showFtue("FtueShowLockedGoods")) {
				FtueMessageConfig lockedGoods = FtueConfig.instance().getMessageConfigByKey("FtueShowLockedGoods");
				lockedGoods.bubble.setText(LocalizationManager.getInstance().translate("Main", "FtueShowLockedGoods"));
				FtueController.instance().showFtueMessage(lockedGoods, mMenu);	
			}						
		}
		// show heart label
		if (index == 0 && hasGoodsLocked()) {
			DreamheightsApplication.getController().showHeartLabel(true);
		}
		else {
			DreamheightsApplication.getController().showHeartLabel(false);
		}		
	}
	
	/**
	 * Releases the menu: slots 1 to 3 drop this controller as observer, resident pages stop
	 * updating and every page's children are detached. All menu state is then nulled, so the next
	 * idle tap rebuilds everything in showBusinessMenu.
	 */
	@Override
	public void onMenuClose(MenuBase menu)
	{	
		// when business menu close, ziti is updating the progress, clean them all
		for (int i = 1; i < BUSINESS_TAB_COUNT; ++i)
    	{
			if (mMenuContentHolder[i] instanceof BusinessVacantJobView)
			{
				((BusinessVacantJobView)mMenuContentHolder[i]).setObserver(null);
			}

			MenuContentView v = mMenu.getContentView(i);
			if (v instanceof BusinessVacantJobView)
			{
				((BusinessVacantJobView)v).setObserver(null);
			}
			if (v instanceof ResidentInfomationView)
			{
				((ResidentInfomationView)v).stopUpdate();
			}		
			v.detachChildren();
    	}		
		
		mMenu.removeMenuObserver(this);
		mMenu = null;
		mMenuContentHolder = null;		
		mTabHolder = null;
		mMenuContentRect = null;
		mMenuTabRect = null;		
		mGoodsView.stopUpdate();
		mGoodsView = null;
		DreamheightsApplication.getController().showHeartLabel(false);
	}

	/**
	 * When another floor's actionHire takes one of these staff away, it arrives here, so the open
	 * menu is updated too. The matching page is found by resident id and handed to removeFromMenu
	 * before the staff list shrinks, which keeps that rotation aimed at the last staff slot.
	 */
	@Override
	public ResidentController removeResident(ResidentModel model)
	{		
		ResidentController controller = super.removeResident(model);
		if (mMenu != null)
		{		
			// Change tab icon and menu content view to vacant job image
			for (int i = 0; i < BUSINESS_TAB_COUNT; ++i)
			{
				MenuContentView view = mMenu.getContentView(i);
				if (view instanceof ResidentInfomationView && controller.getModel().i.equals(((ResidentInfomationView)view).getResidentId()))
				{
					removeFromMenu(i);
				}
			}
		}
		mEmployees.remove(controller.getModel());
		updateGoodsStateAfterEmployeeFiring();	
		return controller;
	}

	/**
	 * Swaps slot index to a vacant page and empty tab, reusing the held pair when both exist or
	 * building a new pair, then rotates that slot to the position given by the staff count.
	 * Callers shrink mEmployees only afterwards, so that position is the last staff slot.
	 */
	private void removeFromMenu(int index)
	{
		BusinessVacantJobView vacant;
		TabCellEmptyView tab;
		
		if (mMenuContentHolder[index] != null && mTabHolder[index] != null)
		{
			vacant = (BusinessVacantJobView)mMenuContentHolder[index];
			tab = (TabCellEmptyView)mTabHolder[index];
		}
		else
		{
			vacant = new BusinessVacantJobView(0, 0, mMenuContentRect.width(), mMenuContentRect.height(), mFloorModel.getFloorSubType());
			vacant.setObserver(this);
			tab = new TabCellEmptyView(0, 0, mMenuTabRect.width(), mMenuTabRect.height());
		}
		
		mMenu.swapView(index, tab, vacant);
		
		// Swap to the last residence index
		switchMenuView(index, mEmployees.size());
	}

	/**
	 * Mirrors mMenu.switchView on the holder arrays: the entry at oriIndex moves to tarIndex and
	 * the ones between shift one step toward oriIndex. Example: ori 1 and tar 3 copy slot 2 into 1
	 * and slot 3 into 2, then put the old slot 1 at 3. Equal indices change nothing.
	 */
	private void switchMenuView(int oriIndex, int tarIndex)
	{	
		if (oriIndex != tarIndex)
		{
			mMenu.switchView(oriIndex, tarIndex);
			
			int direction;
			if (oriIndex < tarIndex)
				direction = 1;
			else
				direction = -1;
			
			MenuContentView oriContetnview = mMenuContentHolder[oriIndex];
			TabCellView oriTabView = mTabHolder[oriIndex];
			
			for (int i = oriIndex; i != tarIndex; i += direction)
			{
				mMenuContentHolder[i] = mMenuContentHolder[i + direction];
				mTabHolder[i] = mTabHolder[i + direction];
			}
			
			mMenuContentHolder[tarIndex] = oriContetnview;
			mTabHolder[tarIndex] = oriTabView;
		}
	}
	
	/**
	 * Walks slots from the staff count upward, the ones that may still hold a hire list after a
	 * hire, and puts a vacant job page back in each.
	 */
	private void detechHireList()
	{
		for (int i = mEmployees.size(); i < BUSINESS_TAB_COUNT; ++i)
		{
			MenuContentView view = mMenu.getContentView(i);
			if (view instanceof BusinessHireView)
			{
				if (mMenuContentHolder[i] == null)
				{
					// We need to create an empty hiring job view
					mMenuContentHolder[i] = new BusinessVacantJobView(0, 0, mMenuContentRect.width(), mMenuContentRect.height(), mFloorModel.getFloorSubType());
				}
				((BusinessVacantJobView)mMenuContentHolder[i]).setObserver(this);
				mMenu.swapView(i, null, mMenuContentHolder[i]);
			}
		}
	}
	
	/**
	 * Queues a local notification at stockFinishTime with one of four messages picked at random;
	 * variant 0 names the goods and variant 3 names the player.
	 */
	private void generateStockLocalNotification (String goodsName, long stockFinishTime)
	{
		DreamheightsNotification newNotification = new DreamheightsNotification();
		newNotification._type = DreamheightsLocalNotificationManager.sInformationNotificationType;  
		newNotification._category = DreamheightsLocalNotificationManager.sStockCategory;  
		newNotification._title = LocalizationManager.getInstance().translate("Main", "NPSSurveyTitle");         		            		
		String message = null;
		
		int randomInt = sRandom.nextInt(4);
		switch (randomInt) {
		case 0:
			message = LocalizationManager.getInstance().translate("Android", "StockNotification0", 
					"goodsName", LocalizationManager.getInstance().translateToken("Goods", goodsName));
			break;
		case 1:
			message = LocalizationManager.getInstance().translate("Android", "StockNotification1");
			break;
		case 2:
			message = LocalizationManager.getInstance().translate("Android", "StockNotification2");
			break;
		case 3:
			message = LocalizationManager.getInstance().translate("Android", "StockNotification3", 
					"user", DreamheightsApplication.getController().getModel().mPlayer.n);
			break;
		}
        
		newNotification._message = message;		
		newNotification.mNeedVibration = false;		
		newNotification.mSoundResID = R.raw.store_stock;						
		newNotification._fireWhenSeconds = stockFinishTime;	
		DreamheightsApplication.getController().getLocalNotificationManager().addLocalNotification(newNotification);
	}
	
	private void generateSoldOutLocalNotification (String storeName, long soldOutTime)
	{
		DreamheightsNotification newNotification = new DreamheightsNotification();
		newNotification._type = DreamheightsLocalNotificationManager.sInformationNotificationType;  
		newNotification._category = DreamheightsLocalNotificationManager.sSoldOutCategory;  
		newNotification._title = LocalizationManager.getInstance().translate("Main", "NPSSurveyTitle");         		            		
		// The message key is SoldOutNotification followed by a random digit from 0 to 3.
		String message = LocalizationManager.getInstance().translate("Android", String.format("SoldOutNotification%d", sRandom.nextInt(4)));		
		newNotification._message = message;		
		newNotification.mNeedVibration = false;		
		newNotification.mSoundResID = R.raw.store_harvest;						
		newNotification._fireWhenSeconds = soldOutTime;	
		DreamheightsApplication.getController().getLocalNotificationManager().addLocalNotification(newNotification);
	}

	/**
	 * Schedules one notification per goods in progress, at t plus the stock or sell duration times
	 * 60; t is set in epoch seconds elsewhere in this class, so the durations count in minutes.
	 * Example: t of 1000 with stockTime 5 fires at 1300.
	 */
	public void generateLocalNotification () {		
		String floorName = FloorViewConfig.instance().getFloorName(mFloorModel.i);
		for (int i = 0; i < BUSINESS_TAB_COUNT - 1; ++i) {
			GoodsModel goodsModel = mFloorModel.g.get(i);
			if (goodsModel.s == GoodsModel.GoodsState.GoodStateIsStocking.ordinal()) {
				String goodsName = goodsModel.getGoodsData().name;
				long stockReadyTime = (long)goodsModel.t + goodsModel.getGoodsData().stockTime * 60;
				generateStockLocalNotification(goodsName, stockReadyTime);
			}
			else if (goodsModel.s == GoodsModel.GoodsState.GoodStateIsSelling.ordinal()) {
				long soldOutTime = (long)goodsModel.t + goodsModel.getGoodsData().sellTime * 60;
				generateSoldOutLocalNotification(floorName, soldOutTime);
			}
		}
	}

	/**
	 * Runs right after the newcomer is appended, so size - 1 is the goods slot they cover: the
	 * second hire unblocks goods 1.
	 */
	private void updateGoodsStateAfterEmployeeHiring()
	{
		GoodsModel goodsModel = mFloorModel.g.get(mEmployees.size() - 1);
		if (goodsModel.s == GoodsModel.GoodsState.GoodStateNoEmployee.ordinal())
		{
			// when hiring, set goods state to stock 
			mFloorModel.setGoodsStateToStock(goodsModel);
		}
	}
	
	/**
	 * Runs after a removal, so size is the goods slot left without staff: going from two staff to
	 * one sends goods 1 back to GoodStateNoEmployee if it was waiting to stock; goods already
	 * stocking or selling keep their state.
	 */
	private void updateGoodsStateAfterEmployeeFiring()
	{
		GoodsModel goodsModel = mFloorModel.g.get(mEmployees.size());
		if (goodsModel.s == GoodsModel.GoodsState.GoodStateToStock.ordinal() || goodsModel.s == GoodsModel.GoodsState.GoodStateToStockBlocked.ordinal())
		{			
			goodsModel.s = GoodsModel.GoodsState.GoodStateNoEmployee.ordinal();
		}
	}
		
	/**
	 * Registers the goods tick while any goods sells or stocks and the shopper tick while any
	 * sells, dropping each otherwise; the guard flags make repeated calls harmless.
	 */
	private void scheduleBusiness()
	{
		if (needUpdateGoods())
		{
			scheduleBusinessUpdate();
		}
		else
		{
			unscheduleBusinessUpdate();
		}
		
		if (couldSpawnShopper())
		{
			scheduleShopper();			
		}
		else
		{
			unscheduleShopper();
		}
	}

	private void scheduleBusinessUpdate()
	{
		if (mGoodsUpdateScheduled == false)
		{
			TowerView.instance().getEngine().registerUpdateHandler(mGoodsUpdateHandler);
			mGoodsUpdateScheduled = true;
		}
	}
	
	private void unscheduleBusinessUpdate()
	{
		if (mGoodsUpdateScheduled)
		{
			TowerView.instance().getEngine().unregisterUpdateHandler(mGoodsUpdateHandler);
			mGoodsUpdateScheduled = false;
		}		
	}
	
	private boolean needUpdateGoods()
	{
		for (int i = 0; i < BUSINESS_TAB_COUNT - 1; ++i)
		{
			int state = mFloorModel.g.get(i).s;
			if (state == GoodsState.GoodStateIsSelling.ordinal() || state == GoodsState.GoodStateIsStocking.ordinal())
			{
				return true;
			}
		}
		return false;
	}

	private void scheduleShopper()
	{
		if (mShopperUdateScheduled == false)
		{
			TowerView.instance().getEngine().registerUpdateHandler(mShopperTimerHandler);
			// randomize the last assign time by up to 9 seconds
			mLastTimeAssignShopper = System.currentTimeMillis() - sRandom.nextInt(10)*1000;
			// With this backdate, the forced spawn comes 11 to 20 seconds after registration
			// unless a random one comes first.
			mShopperUdateScheduled = true;
		}		
	}
	
	private void unscheduleShopper()
	{
		if (mShopperUdateScheduled)
		{
			TowerView.instance().getEngine().unregisterUpdateHandler(mShopperTimerHandler);
			mShopperUdateScheduled = false;
		}	
	}	
	
	private final boolean couldSpawnShopper()
	{
		return hasGoodsSelling();			
	}
	
	public boolean hasGoodsSelling()
	{
		for (int i = 0; i < BUSINESS_TAB_COUNT - 1; ++i)
		{
			int state = mFloorModel.g.get(i).s;
			if (state == GoodsState.GoodStateIsSelling.ordinal())
			{
				return true;
			}
		}
		return false;
	}
	
	public boolean hasGoodsStocking()
	{
		for (int i = 0; i < BUSINESS_TAB_COUNT - 1; ++i)
		{
			int state = mFloorModel.g.get(i).s;
			if (state == GoodsState.GoodStateIsStocking.ordinal())
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Unlike the other scans, this walks every entry of g rather than just the first three.
	 */
	public boolean hasGoodsLocked() 
	{
		for (GoodsModel goods : mFloorModel.g) {
			if (goods.isGoodsLocked()) {
				return true;
			}
		}
		return false;
	}
	
	public boolean hasWorkers()
	{
		return mEmployees.size() > 0;
	}
	
	/**
	 * Completes every running restock at once and releases goods held back by onGoodsRestock, then
	 * refreshes once for all of them.
	 */
	public void stockAllGoodsInstantly()
	{
		for (int i = 0; i < BUSINESS_TAB_COUNT - 1; ++i)
		{
			GoodsModel goodsModel = mFloorModel.g.get(i);
			if (goodsModel.s == GoodsState.GoodStateIsStocking.ordinal())
			{
				goodsModel.s = GoodsState.GoodStateStocked.ordinal();
				goodsModel.e = 0;
				// Change start time to 0 to indicate goods has stocked.
				goodsModel.t = 0;
				goodsModel.setElapsedTimeInSeconds(0);				
			}
			else if (goodsModel.s == GoodsModel.GoodsState.GoodStateToStockBlocked.ordinal()) {
				// reset "GoodStateToStock" status
				goodsModel.s = GoodsModel.GoodsState.GoodStateToStock.ordinal();				
			}
		}
		updateView();
	}
	
	/**
	 * Ends every sale at once and adds each sold goods' coins value to mFloorModel.c. A sold goods
	 * is blocked if another is stocking, otherwise goes to GoodStateNoEmployee when the staff
	 * count does not exceed its index, else to GoodStateToStock. Example: one employee and no
	 * restock running, so goods 1 selling becomes GoodStateNoEmployee.
	 */
	public void sellAllGoodsInstantly()
	{
		boolean bGoodsOnStocking = false;
		for (int i = 0; i < BUSINESS_TAB_COUNT - 1; ++i)
		{
			GoodsModel goodsModel = mFloorModel.g.get(i);
			if (goodsModel.s == GoodsState.GoodStateIsStocking.ordinal())
			{
				bGoodsOnStocking = true;
				break;
			}
		}
		
		for (int i = 0; i < BUSINESS_TAB_COUNT - 1; ++i)
		{
			GoodsModel goodsModel = mFloorModel.g.get(i);
			if (goodsModel.s == GoodsState.GoodStateIsSelling.ordinal())
			{
				if (bGoodsOnStocking)
				{
					goodsModel.s = GoodsState.GoodStateToStockBlocked.ordinal();					
				}
				else
				{
					// No goods are being stocked, mark goods to be stocked
					if (mEmployees.size() <= i)
					{
						goodsModel.s = GoodsModel.GoodsState.GoodStateNoEmployee.ordinal();						
					}
					else
					{
						goodsModel.s = GoodsState.GoodStateToStock.ordinal();
					}
				}
				goodsModel.e = 0;
				// Reset start time to 0
				goodsModel.t = 0;
				goodsModel.setElapsedTimeInSeconds(0);
				
				mFloorModel.c += goodsModel.getGoodsData().coins;				
			}
		}
		updateView();
	}
	
	// upgrade timer expires, start button can be pressed
	public boolean canUpgradeWorkerSkill()
	{
		// mFloorModel.v is compared in epoch seconds; a value equal to now already counts as
		// expired.
		if (mFloorModel.v > System.currentTimeMillis() / 1000)
			return false;
		
		return true;
	}
	
	/**
	 * interval is in seconds; the timer unregisters itself after its single firing, so nothing
	 * repeats.
	 */
	public void scheduleDowngradeSkillHandler(double interval)
	{
		ITimerCallback vipTrainerSkillUpgradeTimerCallback = new ITimerCallback()
		{			
			@Override
			public void onTimePassed(TimerHandler pTimerHandler)
			{
				downgradeWorkersSkill();
				// one-shot timer, remove it from the engine
				TowerView.instance().getEngine().unregisterUpdateHandler(pTimerHandler);				
			} 
		};
		TimerHandler vipTrainerSkillUpgradeTimerHandler = new TimerHandler((float)interval, vipTrainerSkillUpgradeTimerCallback);		
		TowerView.instance().getEngine().registerUpdateHandler(vipTrainerSkillUpgradeTimerHandler);
	}

	/**
	 * Starts a one-day boost once the previous one has ended: v becomes now plus 86400 seconds,
	 * each employee shows the effect, every home floor and this floor are flagged as changed so
	 * this menu rebuilds on next open, and a timer stops the effect when the period ends.
	 */
	public void upgradeWorkersSkill()
	{
		// only can start when last upgrade effect expired; otherwise skip it
		if (mFloorModel.v > System.currentTimeMillis() / 1000) {
			return;
		}
		mFloorModel.v = System.currentTimeMillis() / 1000 + vipTrainerSkillUpgradeTimeInterval;			
		
		for (int i = 0 ; i < mEmployees.size(); ++i) {			
			ResidentController residentController = getResidentController(mEmployees.get(i));
			residentController.getCharacterView().startSkillUpgradeEffect(true);
			
			ResidentModel residentModel = residentController.getModel();			
			FloorController homeFloorController = FloorViewManager.getInstance().getFloorViewByNum(residentModel.h).getFloorController();
			homeFloorController.onResidentPropertyChanged();						
		}
		onResidentPropertyChanged();		
		scheduleDowngradeSkillHandler(vipTrainerSkillUpgradeTimeInterval); // 1 day
	}

	/**
	 * Only the visual effect stops here; the bonus itself ends by time through the check on v in
	 * getStaffSkillAddition.
	 */
	public void downgradeWorkersSkill () 
	{		
		for (int i = 0 ; i < mEmployees.size(); ++i) {			
			ResidentController residentController = getResidentController(mEmployees.get(i));
			CharacterView workerView = residentController.getCharacterView();			
			workerView.stopSkillUpgradeEffect(); 				
		}
	}
	
	/**
	 * During a boost it gives 5 per employee, so three staff give 15. Otherwise it sums each
	 * employee's s value at this subtype's skill index; an unknown subtype maps to SKILL_COUNT,
	 * fails the range check and adds nothing.
	 */
	private int getStaffSkillAddition() {				
		int addition = 0;
		if (mFloorModel.v > System.currentTimeMillis() / 1000) {
			addition = mEmployees.size() * 5;
		}
		else {
			int floorSubTypeInteger = getFloorSubTypeInteger();
			if (floorSubTypeInteger < ResidentModel.SkillType.SKILL_COUNT.ordinal() &&
					floorSubTypeInteger >= 0) {
				for (int i = 0; i <  mEmployees.size(); ++i) {
					ResidentModel workerModel = mEmployees.get(i);
					addition += workerModel.s.get(floorSubTypeInteger);
				}
			}
		}
		return addition;
	}
	
	public double getUpgradingEffectEndTime() { // in seconds
		return mFloorModel.v;
	}
	
	public String getFloorSubType() {
		return mFloorModel.getFloorSubType();
	}
	
	public int getFloorSubTypeInteger() {
		return getFloorSubTypeInteger(mFloorModel.getFloorSubType());		
	}
		
	/**
	 * Case-sensitive match of the subtype name to its SkillType ordinal; any other string,
	 * including a differently cased one, yields SKILL_COUNT.
	 */
	public static int getFloorSubTypeInteger(String floorSubType) {
		int floorSubTypeInteger;
		if (floorSubType.equals("food")) {
			floorSubTypeInteger = SkillType.FOOD_SKILL.ordinal();
		}
		else if (floorSubType.equals("craft")) {
			floorSubTypeInteger = SkillType.CRAFT_SKILL.ordinal();
		}
		else if (floorSubType.equals("service")) {
			floorSubTypeInteger = SkillType.SERVICE_SKILL.ordinal();
		}
		else if (floorSubType.equals("retail")) {
			floorSubTypeInteger = SkillType.RETAIL_SKILL.ordinal();
		}		
		else if (floorSubType.equals("entertainment")) {
			floorSubTypeInteger = SkillType.ENTERTAINMENT_SKILL.ordinal();
		}
		else {
			floorSubTypeInteger = ResidentModel.SkillType.SKILL_COUNT.ordinal();
		}
		return floorSubTypeInteger;
	}		
	
	// called after a hire finishes, directly or when the dream job dialog closes
	private void onHireEmployeeDone() {
		if (DreamheightsApplication.getController().ftue() && 
				DreamheightsApplication.getController().showFtue("FtueShowNewGoods")) {
			FtueMessageConfig newGoods = FtueConfig.instance().getMessageConfigByKey("FtueShowNewGoods");				
			newGoods.bubble.setText(LocalizationManager.getInstance().translate("Main", "FtueShowNewGoods"));
			FtueController.instance().showFtueMessage(newGoods, mMenu);	
		}			
	}
		
	/**
	 * Fires every second while registered: the model advances the goods, then scheduling and
	 * indicators follow the new states, so a sale ending on this tick can drop the shopper timer
	 * straight away.
	 */
	private class GoodsUpdateCallback implements ITimerCallback
	{			
		@Override
		public void onTimePassed(TimerHandler pTimerHandler)
		{
			mFloorModel.updateGoodsState();		
			scheduleBusiness();
			updateView();			
		}
	}

}

/*
 * Drives one tower floor through three states, kept as an ordinal in the model's s field: under
 * construction, ready to open and open. It also keeps the view that matches the current state. The
 * constructor picks the state and builds the views that state needs. For a floor still being
 * built, it registers a repeating timer whose callback counts down and calls finishConstruct; a
 * paid hurry reaches finishConstruct early by the same route. Callers are expected to run
 * loadConfig, loadResources and then loadScene, because the timer callback does nothing until
 * loadScene sets mIsSceneLoaded. Once open, the floor serves elevator riders and VIPs, pays coins
 * or triggers business-floor effects, shows or removes resident characters and builds the resident
 * views used by the menu.
 */
package com.meldelix.dreamheights.controller;

import android.graphics.RectF;
import android.view.MotionEvent;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.R;
import com.meldelix.dreamheights.audio.TowerAudioLibrary;
import com.meldelix.dreamheights.model.AvatarSkinIDConfig;
import com.meldelix.dreamheights.model.ConstructionConfig;
import com.meldelix.dreamheights.model.DreamheightsStatsManager;
import com.meldelix.dreamheights.model.FloorConfig;
import com.meldelix.dreamheights.model.FloorModel;
import com.meldelix.dreamheights.model.ResidentModel;
import com.meldelix.dreamheights.notification.DreamheightsLocalNotificationManager;
import com.meldelix.dreamheights.notification.DreamheightsNotification;
import com.meldelix.dreamheights.view.AlignedText;
import com.meldelix.dreamheights.view.CharacterView;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.FtueConfig;
import com.meldelix.dreamheights.view.Layer;
import com.meldelix.dreamheights.view.ResourceLocator;
import com.meldelix.dreamheights.view.TouchEventDispatcher;
import com.meldelix.dreamheights.view.TowerSprite;
import com.meldelix.dreamheights.view.TowerStaticCharacterView;
import com.meldelix.dreamheights.view.TowerView;
import com.meldelix.dreamheights.view.floor.ConstructingView;
import com.meldelix.dreamheights.view.floor.FloorView;
import com.meldelix.dreamheights.view.floor.FloorViewConfig;
import com.meldelix.dreamheights.view.floor.IFloorView;
import com.meldelix.dreamheights.view.floor.ReadyToOpenView;
import com.meldelix.dreamheights.view.menu.ApartmentTabCellView;
import com.meldelix.dreamheights.view.menu.MenuContentView;
import com.meldelix.dreamheights.view.menu.ResidentInfomationView;
import com.meldelix.dreamheights.view.menu.TabCellView;
import com.meldelix.dreamheights.view.widget.PayCashButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.color.Color;

/**
 * Business-only behaviour is reached by casting this to BusinessFloorController after
 * isBusinessFloor() returns true, so that check must stay in front of every such cast below. The
 * three interfaces let the ready-to-open view report the end of its open animation, the hurry
 * button report a paid click or a lack of cash, and the resident info view report button clicks.
 */
public class FloorController implements ResidentInfomationView.IResidentInfoViewObserver,
        ReadyToOpenView.IFloorOpenStateObserver, PayCashButton.IPayCashButtonDelegate {

    //CONSTS
    private static final int HURRY_CONSTRUCTION_ID = 1;

    // TIMER
    private class Ticker implements ITimerCallback {
        /**
         * Countdown for a floor under construction: the remaining seconds are the model's f value
         * minus the current epoch seconds. While time remains, it updates the label and re-arms
         * itself every second in the last hour and every minute before that. For example, 4000 s
         * left gives 60 and 120 s left gives 1. At zero or below it finishes construction and
         * removes its own handler from the engine.
         */
        @Override
        public void onTimePassed(TimerHandler pTimerHandler) {

            // Nothing can be drawn before loadScene has attached the views, so early ticks are
            // skipped while the handler stays registered for the next tick.
            if (!mIsSceneLoaded) {
                return;
            }

            // The cast applies only to f, so any fractional part of f is dropped before the
            // subtraction.
            long remainSeconds = (long) mFloorModel.f - System.currentTimeMillis() / 1000;
            if (remainSeconds > 0) {
                mConstructingView.setTimeText(remainSeconds);
                pTimerHandler.setTimerSeconds(remainSeconds < 3600 ? 1 : 60);
            } else {
                // finishConstruct runs before the handler is unregistered. It does nothing if the
                // constructing view is already gone, as after a paid hurry.
                finishConstruct();
                TowerView.instance().getEngine().unregisterUpdateHandler(pTimerHandler);
            }
        }

    }

    // STATIC NUM
    private static Random sRandom = new Random();
    /**
     * Shared by all instances and reassigned from FloorFactory.getInstance() by every constructor.
     */
    private static FloorFactory sFloorFactory;

    // DATA
    protected List<ResidentController>    mResidentControllers;
    /**
     * Mutated in place by this class: the state s changes on finish, hurry and open, and f is
     * moved earlier by hurryConstruction.
     */
    protected FloorModel 				  mFloorModel;
    /**
     * The view that rider and resident calls are routed to. It moves from the constructing view to
     * the ready-to-open view to the normal view as the state advances.
     */
    protected IFloorView    			  mCurView;
    protected FloorView                   mNormalView;
    /**
     * Null for floors that were not under construction when created, and set back to null by
     * finishConstruct after it is unloaded.
     */
    private   ConstructingView 			  mConstructingView;
    /**
     * Set only by the constructor for a floor under construction. loadScene hides the matching
     * views once they have a scene and clears the flags, so the hiding happens once.
     */
    private   boolean                     mHideOpenedView;
    private   boolean                     mHideReadyToOpenView;
    private   ReadyToOpenView mReadyToOpenView;
    /**
     * Dirty flag: set by onResidentPropertyChanged, read by isResidentPropertyChanged and cleared
     * by resetResidentPropertyChangedFlag. This class only stores it.
     */
    private boolean mResidentPropertyChanged;
    /**
     * True while a rider is visiting this floor. canServeRider and serveRider refuse another rider
     * until onRiderLeft clears it.
     */
    private boolean mIsServingRider;
    /**
     * Gate for the Ticker, set as the last step of loadScene.
     */
    private boolean mIsSceneLoaded;
    /**
     * Created only for floors under construction. hurryConstruction reuses it to recheck the
     * remaining time at once instead of waiting for the next tick.
     */
    private Ticker mTicker;
    private TimerHandler mTickerHandler;

    /**
     * The stored state is corrected first, then the views are built for that state, and the
     * countdown timer is started only for a floor still under construction.
     */
    public FloorController(FloorModel aFloorModel) {

        mFloorModel = aFloorModel;
        sFloorFactory = FloorFactory.getInstance();
        mResidentControllers = new ArrayList<ResidentController>();
        if (mFloorModel.s == FloorModel.EFloorState.FloorStateConstructing.ordinal()) {
        	// Here f is compared in milliseconds. For example, with f = 1000 the deadline is
        	// 1,000,000 ms, and any current time past it moves the floor straight to
        	// ready-to-open, so no timer is started.
        	if ((long)(mFloorModel.f * 1000) - System.currentTimeMillis() < 0) {
        		mFloorModel.s = FloorModel.EFloorState.FloorStateReadyToOpen.ordinal();
        	}
        }

        // Every branch builds the normal view, which is why later code dereferences mNormalView
        // without a null check. The ready-to-open view exists only for floors not yet open.
        if (isFloorOpened()) {
            //building is done
            // load opened view
            mNormalView = sFloorFactory.loadNormalFloorView(mFloorModel);
            mCurView = mNormalView;
        } else if (mFloorModel.s == FloorModel.EFloorState.FloorStateReadyToOpen.ordinal()) {
            // floor state is ready to open (finished construction)
            mNormalView = sFloorFactory.loadNormalFloorView(mFloorModel);
            mReadyToOpenView = sFloorFactory.loadReadToOpenView(mFloorModel.n, "ready_to_open");
            mCurView = mReadyToOpenView;
        } else {
            //floor under construction
            mConstructingView = sFloorFactory.loadConstructingView(mFloorModel.n, "constructing", mFloorModel.getConstructionTime());
            // opened view
            mNormalView = sFloorFactory.loadNormalFloorView(mFloorModel);
            // ready_to_open_view
            mReadyToOpenView = sFloorFactory.loadReadToOpenView(mFloorModel.n, "ready_to_open");
            
            // Views cannot be hidden until loadScene gives them a scene, so the hiding is deferred
            // through these two flags.
            mHideOpenedView = true;
            mHideReadyToOpenView = true;

            mCurView = mConstructingView;
            mTicker = new Ticker();
            // The first tick comes after one second and the handler repeats. The callback then
            // sets the interval to 1 or 60 seconds depending on the time left.
            mTickerHandler = new TimerHandler(1, true, mTicker);
            TowerView.instance().getEngine().registerUpdateHandler(mTickerHandler);
        }
        mResidentPropertyChanged = false;
    }

    /**
     * Schedules a local notification that fires at the model's f value. It does this only while
     * the floor is under construction; any other state adds nothing.
     */
    public void generateContructionNotification() {
		if (mFloorModel.s == FloorModel.EFloorState.FloorStateConstructing.ordinal()) {			
			DreamheightsNotification localNotification = new DreamheightsNotification();
			localNotification._type = DreamheightsLocalNotificationManager.sInformationNotificationType;
			localNotification._category = DreamheightsLocalNotificationManager.sContructionCategory;
			localNotification._title = LocalizationManager.getInstance().translate("Main", "NPSSurveyTitle");
			// nextInt(4) yields 0 to 3 and selects one of four localised keys,
			// ConstructionNotification0 to ConstructionNotification3. The same index is stored as
			// the notification's entity id.
			int message = sRandom.nextInt(4);
			localNotification._message = LocalizationManager.getInstance().translate("Android", String.format("ConstructionNotification%d", message));
			localNotification._entityId = message;
			localNotification.mNeedVibration = true;
			localNotification.mSoundResID = R.raw.construction;
			localNotification._fireWhenSeconds = (long) mFloorModel.f;
			DreamheightsApplication.getController().getLocalNotificationManager().addLocalNotification(localNotification);
		}
	}
    
    /**
     * Returns the view for the current state, so callers get a different object after
     * finishConstruct runs or onClick opens the floor.
     */
    public IFloorView getView() {
        return mCurView;
    }

    /**
     * Loads config only for views that exist and have not loaded it yet, so a repeated call skips
     * finished views. An opened floor has only the normal view.
     */
    public void loadConfig() {
        if (mNormalView != null && !mNormalView.isConfigLoaded()) {
            mNormalView.loadConfig();
        }

        if (mConstructingView != null && !mConstructingView.isConfigLoaded()) {
            mConstructingView.loadConfig();
        }

        if (mReadyToOpenView != null && !mReadyToOpenView.isConfigLoaded()) {
            mReadyToOpenView.loadConfig();
        }
    }

    /**
     * Same pattern as loadConfig but for resources. It is expected to run after loadConfig and
     * before loadScene.
     */
    public void loadResources() {
        if (mNormalView != null && !mNormalView.isResourceLoaded()) {
            mNormalView.loadResources();
        }

        if (mConstructingView != null && !mConstructingView.isResourceLoaded()) {
            mConstructingView.loadResources();
        }

        if (mReadyToOpenView != null && !mReadyToOpenView.isResourceLoaded()) {
            mReadyToOpenView.loadResources();
        }
    }

    /**
     * Attaches the views for the current state to aLayer, then adds residents or constructors and
     * finally lets the ticker run. Every state attaches mNormalView, so it must have been built by
     * the constructor.
     */
    public void loadScene(Layer aLayer) {
        //loading scene
        if (isFloorOpened() ) {
            mNormalView.loadScene(aLayer);
            List<ResidentModel> residents = mFloorModel.getFloorResidents();
            for (int i = 0; i < residents.size(); i++) {
            	String floorType = mFloorModel.getType();
            	// On an apartment floor only residents without a job are shown here. Any other
            	// floor type, or a null type, shows every resident.
            	if (floorType == null || !floorType.equals("apartment") || residents.get(i).hasNoJob()) {  	
            		showResident(residents.get(i));
            	} 
            }

            //Any ongoing skill upgrading and the floor was built?
            if (isBusinessFloor()) {
            	// v is compared against epoch seconds. While it is still ahead, the remaining
            	// seconds are passed on, for example v 100 seconds ahead gives 100, so the
            	// business controller can schedule the end of the skill upgrade.
            	if (mFloorModel.v > System.currentTimeMillis() / 1000)               	
                {
            	    // The cast requires that a floor reporting isBusinessFloor() is a
            	    // BusinessFloorController instance.
            	    BusinessFloorController businessFloorController = (BusinessFloorController)this;
            		businessFloorController.scheduleDowngradeSkillHandler(mFloorModel.v - System.currentTimeMillis() / 1000);
                }
            } 
        } else if (mFloorModel.s == FloorModel.EFloorState.FloorStateReadyToOpen.ordinal()) {
            // Both the normal and ready-to-open views are attached, so the normal view is already
            // in the layer when the floor opens.
            mNormalView.loadScene(aLayer);
            mReadyToOpenView.loadScene(aLayer);
        } else {
            // Under construction all three views are attached. The two later-state views are then
            // hidden by the flag checks below.
            mNormalView.loadScene(aLayer);
            mReadyToOpenView.loadScene(aLayer);
            mConstructingView.loadScene(aLayer);
        }

        // True only on the first loadScene after the constructor chose the construction branch,
        // because the flag is cleared here.
        if (mHideOpenedView) {
            mHideOpenedView = false;
            mNormalView.hide();
        }

        if (mHideReadyToOpenView) {
            mHideReadyToOpenView = false;
            mReadyToOpenView.hide();
        }

        // Only a floor still showing the constructing view gets workers: the count is set to 2 and
        // two constructor characters are created and handed to the view.
        if (mCurView == mConstructingView) {
            mConstructingView.SetConstuctorNum(2);
            for (int i = 0; i < 2; i++) {
                // create constructor
            	CharacterController constructorController = CharacterController.createConstructor();
                mConstructingView.addConstructor(constructorController.getCharacterView());
            }
        }

        // From here on the Ticker callback updates the label or finishes construction instead of
        // returning early.
        mIsSceneLoaded = true;
    }

    /**
     * Tap handling depends on state: ready-to-open floors open, floors under construction offer
     * the hurry button, and open floors do nothing here.
     */
    public void onClick(MotionEvent aMotionEvent) {

        // Touch is disabled for the whole open animation and re-enabled in onFloorOpenDone, which
        // the view calls because this is set as its observer. The state becomes open and is saved
        // before the animation ends, so a reload during it starts with an open floor.
        if (mFloorModel.s == FloorModel.EFloorState.FloorStateReadyToOpen.ordinal()) {
            TowerAudioLibrary.instance().playSound(TowerAudioLibrary.SOUND_FLOOR_OPEN);

            // opening... no more touch
            mReadyToOpenView.detach();
            mReadyToOpenView.playOpenAnimation();
            TouchEventDispatcher.getInstance().disable();
            mReadyToOpenView.setObserver(this);
            mFloorModel.s = FloorModel.EFloorState.FloorStateOpen.ordinal();
            mCurView = mNormalView;
            DreamheightsApplication.getController().saveGameData();
        } else if (mFloorModel.s == FloorModel.EFloorState.FloorStateConstructing.ordinal()) {
        	// The hurry button is priced at getConstructionCash. During the first-time flow, two
        	// FTUE messages are queued and the button is shown with false as its last argument;
        	// otherwise true is passed.
        	int needCash = mFloorModel.getConstructionCash();
        	if (DreamheightsApplication.getController().ftue() && DreamheightsApplication.getController().showFtue("FtueShowHurryBuild"))
        	{
        		// Show FTUE
        		FtueConfig.FtueMessageConfig ftueMessageConfig = FtueConfig.instance().getMessageConfigByKey("FtueShowHurryBuild");
    			FtueController.instance().showFtueMessage(ftueMessageConfig, mConstructingView);
    			FtueConfig.FtueMessageConfig ftueMessageConfigConfirm = FtueConfig.instance().getMessageConfigByKey("FtueShowConfirmHurryBuild");
	        	FtueController.instance().showFtueMessage(ftueMessageConfigConfirm, mConstructingView);
	            mConstructingView.showHurryConstructionButton(needCash, this, HURRY_CONSTRUCTION_ID, false);
	        	return;
        	}
            mConstructingView.showHurryConstructionButton(needCash, this, HURRY_CONSTRUCTION_ID, true);
        }
	}


    /**
     * Called by the ready-to-open view when its open animation ends. It undoes the touch lock from
     * onClick, removes itself as observer and activates the normal view.
     */
    @Override
    public void onFloorOpenDone() {
        // set touch event and observer
        TouchEventDispatcher.getInstance().enable();
        mReadyToOpenView.removeObserver(this);
        mNormalView.onActivated();

        // after open done, show ftue "choose store".
        if (DreamheightsApplication.getController().ftue() && DreamheightsApplication.getController().showFtue("FtueShowOpeningStore")) {
        	FtueConfig.FtueMessageConfig ftueMessageConfigConfirm = FtueConfig.instance().getMessageConfigByKey("FtueShowOpeningStore");
        	ftueMessageConfigConfirm.bubble.setText(LocalizationManager.getInstance().translate("Main", "FtueShowOpeningStore"));
            FtueController.instance().showFtueMessage(ftueMessageConfigConfirm, mCurView);
        }
        
        // rateGame is called with 4 after every floor opening except on floor number 6.
        if (getFloorCount() != 6) {
        	DreamheightsApplication.getController().rateGame(null, 4);
        }
    }

    /**
     * Unloads whichever views exist. After finishConstruct the constructing view is already null
     * and has been unloaded there.
     */
    public void unload() {
    	if (mNormalView != null) 
    	{
    		mNormalView.unload();
    	}
    	if (mConstructingView != null) 
    	{
    		mConstructingView.unload();
    	}
    	if (mReadyToOpenView != null) 
    	{
    		mReadyToOpenView.unload();
    	}
    }

    /**
     * True for a floor that is under construction or open and has no rider visiting. A
     * ready-to-open floor never takes a rider.
     */
    public boolean canServeRider() {
    	return (mFloorModel.s == FloorModel.EFloorState.FloorStateConstructing.ordinal() || isFloorOpened()) && !mIsServingRider;
    }

    /**
     * GrandpaJoe pays coins whether or not it reached its target floor, and the amount is only
     * halved when it did not. Every other type logs a right- or wrong-floor count and acts only on
     * the right floor.
     */
    public void onVipArrived(AvatarSkinIDConfig.VIPType vipType, boolean bVipArriveAtRightFloorToAction) {
        if (vipType == AvatarSkinIDConfig.VIPType.VIP_GrandpaJoe ) {
            int coinToIncrease = getVipGrandpaJoneBonus(bVipArriveAtRightFloorToAction);
            DreamheightsApplication.getController().increaseCoins(coinToIncrease);
            DreamheightsStatsManager.getInstance().t_economy("coin", "earnings", "compensation", "svip", "", "", String.valueOf(coinToIncrease));
        } else if(!bVipArriveAtRightFloorToAction){
        	DreamheightsStatsManager.getInstance().t_count("game_actions", "vip_sendcomplete", "wrong_floor", "", "", "", "1");
        } else {
        	DreamheightsStatsManager.getInstance().t_count("game_actions", "vip_sendcomplete", "right_floor", "", "", "", "1");
        	// Each effect rechecks the floor's state, so a type with no matching case, or a floor
        	// whose state no longer fits, gets no effect.
        	switch(vipType) {
            case VIP_Shopaholic:
            	if (isBusinessFloor() && isFloorOpened()) {
                    BusinessFloorController businessFloorController = (BusinessFloorController)this;
                	businessFloorController.sellAllGoodsInstantly();
            	}
                break;
            case VIP_Recruiter:
            	if (isBusinessFloor() && isFloorOpened()) {
                    BusinessFloorController businessFloorController = (BusinessFloorController)this;
            		businessFloorController.upgradeWorkersSkill();
            	}
                break;
            case VIP_Architect:
            	if (mFloorModel.s == FloorModel.EFloorState.FloorStateConstructing.ordinal()) {
            		// Reached only under construction, where the constructor has created mTicker
            		// and its handler.
            		hurryConstruction();
            	}
                break;
            case VIP_Courier:
            	if (isBusinessFloor() && isFloorOpened()) {
            	    BusinessFloorController businessFloorController = (BusinessFloorController)this;
            		businessFloorController.stockAllGoodsInstantly();
            	}
                break;
            default:
            	break;
        	}
        }
    }

    /**
     * Moves the deadline 4 hours (14400 s) earlier and runs the ticker at once. For example, 3
     * hours left becomes -1 hour, so finishConstruct runs and the handler is unregistered
     * immediately; 6 hours left just updates the label to 2 hours.
     */
    private void hurryConstruction() {
    	mFloorModel.f -= 4 * 3600; // reduce 4 hours.
    	mTicker.onTimePassed(mTickerHandler);
	}

	/**
	 * The bonus is based on the cost of building level totalFloors + 1, or on the current level's
	 * cost when that lookup returns 0. For example, 10 floors and a cost of 1000 give 3000 /
	 * 10^0.8 ≈ 3000 / 6.31 ≈ 475 coins, or 237 after the halving integer division.
	 */
	private int getVipGrandpaJoneBonus(boolean bVipArriveAtRightFloorToAction) {
        int totalFloors = DreamheightsApplication.getController().getTotalFloorNum();
        int cost = ConstructionConfig.getInstance().getCostByLevel(totalFloors + 1);
        if (cost == 0) {
        	cost = ConstructionConfig.getInstance().getCostByLevel(totalFloors);
        }
        
        // !!! tuning vip bonus here!!!
        int grandpaJoneBonus = (int) (3 * cost / Math.pow(totalFloors, 0.8));
        if (!bVipArriveAtRightFloorToAction) {
            grandpaJoneBonus /= 2;
        }
        return grandpaJoneBonus;
    }

    /**
     * Frees the floor for the next rider and logs the completed delivery.
     */
    public void onRiderLeft() {
        mIsServingRider = false;
        DreamheightsStatsManager.getInstance().t_count("game_actions", "rider_sendcomplete", "", "", "", "", "1");
    }

    /**
     * Always false in this class, so the new-resident branch of serveRider runs only in a subclass
     * that overrides this to return true.
     */
    public boolean canAcceptNewResident() {
    	// only apartment can accept new resident
    	return false;
    }
    
    public boolean isFloorOpened() {
        return mFloorModel.s == FloorModel.EFloorState.FloorStateOpen.ordinal();
    }

    /**
     * A null rider, or a second rider while one is visiting, is ignored. The busy flag is set
     * before any other work, so a nested call is refused.
     */
    public void serveRider(CharacterController aRiderController) {
        if (mIsServingRider || aRiderController == null) {
            return;
        }

        TowerAudioLibrary.instance().playSound(TowerAudioLibrary.SOUND_ELEVATOR_ARRIVE);

        mIsServingRider = true;
        boolean bVip = aRiderController.isVip();
        boolean bNewResident = false;
        if (!bVip) {
            bNewResident = canAcceptNewResident();
        }

        // A rider who becomes a resident does not stay as a visitor, so the busy flag is cleared
        // at once and the floor can take the next rider.
        if (bNewResident) {
        	TowerAudioLibrary.instance().playSound(TowerAudioLibrary.SOUND_MENU_APARTMENT);
            ResidentModel aNewResident = ResidentModel.createNewResident(aRiderController.getSkinId(),
                    									aRiderController.getGender(), aRiderController.getId(), mFloorModel.n);
            addResident(aNewResident);

            changeMenu(aNewResident);

            //allow rider to come later.
            mIsServingRider = false;

        } else {
            //serve as rider for normal work
        	aRiderController.getCharacterView().setVisitingFloorController(this);

            Sprite riderBonusSprite;
            if (bVip) 
        	{
                // isVip() must imply a VipController instance. The target check runs first because
                // both the indicator and the effect depend on its result.
                VipController vipRiderController = (VipController) aRiderController; 
                boolean bVipArriveAtRightFloorToAction = checkWhetherVipArriveAtRightFloorToAction(vipRiderController.getVipType(), vipRiderController.getTargetFloor());
                riderBonusSprite = generateVipRiderIndicator(vipRiderController.getVipType(), aRiderController.getCharacterView(), bVipArriveAtRightFloorToAction);
                mCurView.addRider(aRiderController.getCharacterView(), riderBonusSprite);
                onVipArrived(vipRiderController.getVipType(), bVipArriveAtRightFloorToAction);
            } 
            else
            {
                // bNewResident is always false in this branch, so the coin icon with the tip
                // amount is shown.
                riderBonusSprite = generateNormalRiderIndicator(bNewResident, aRiderController.getCharacterView());
                mCurView.addRider(aRiderController.getCharacterView(), riderBonusSprite);
                if ( isBusinessFloor() && DreamheightsApplication.getController().ftue() && DreamheightsApplication.getController().showFtue("FtueShowSendToStore")) {
                	FtueConfig.FtueMessageConfig ftueMessageConfigInStore = FtueConfig.instance().getMessageConfigByKey("FtueShowSendToStore");
                	ftueMessageConfigInStore.bubble.setText(LocalizationManager.getInstance().translate("Main", "FtueShowSendToStore"));
                    FtueController.instance().showFtueMessage(ftueMessageConfigInStore, mCurView);
                }
                
                // normal rider get tips 	
                int coinToIncrease = mFloorModel.n * 3;
        	// The tip is the floor number times 3, for example 21 coins on floor 7, matching the
        	// number shown by generateNormalRiderIndicator.
        	DreamheightsApplication.getController().increaseCoins(coinToIncrease);
                DreamheightsStatsManager.getInstance().t_economy("coin", "earnings", "tips", "common_riders", "", "", String.valueOf(coinToIncrease));
            }

        }
    }
    
	/**
	 * Decides per VIP type whether this floor suits it. GrandpaJoe needs its target floor number.
	 * Shopaholic needs an open business floor with goods selling, and Recruiter one with workers
	 * whose skill can be upgraded. Architect needs a floor under construction, and Courier an open
	 * business floor with goods stocking. Any other type gives false.
	 */
	private boolean checkWhetherVipArriveAtRightFloorToAction(AvatarSkinIDConfig.VIPType vipType, int vipTargetFloor) {
		boolean bVipArriveAtRightFloorToAction = false;
		switch(vipType) {
        case VIP_GrandpaJoe:
        	if (vipTargetFloor == mFloorModel.n)
        	{
			bVipArriveAtRightFloorToAction = true;
        	}
            break;
        case VIP_Shopaholic:
        	if (isBusinessFloor() && isFloorOpened())
        	{
        	    BusinessFloorController businessFloorController = (BusinessFloorController)this;
			    if (businessFloorController.hasGoodsSelling()) {
					bVipArriveAtRightFloorToAction = true;
			    }
        	}
            break;
        case VIP_Recruiter:
        	if (isBusinessFloor() && isFloorOpened())
        	{
        		BusinessFloorController businessFloorController = (BusinessFloorController)this;
				if (businessFloorController.hasWorkers() && businessFloorController.canUpgradeWorkerSkill())
				{
					bVipArriveAtRightFloorToAction = true;
				}
        	}
            break;
        case VIP_Architect:
        	if (mFloorModel.s == FloorModel.EFloorState.FloorStateConstructing.ordinal()) {
			bVipArriveAtRightFloorToAction = true;
        	}
            break;
        case VIP_Courier:
        	if (isBusinessFloor() && isFloorOpened())
        	{
        	    BusinessFloorController businessFloorController = (BusinessFloorController)this;
			    if (businessFloorController.hasGoodsStocking())
			    {
				bVipArriveAtRightFloorToAction = true;
			    }
        	}
            break;
        default:
        	break;
    	}
	return bVipArriveAtRightFloorToAction;
	}

	/**
	 * Builds the VIP's floating icon and text and attaches them to the rider's view. On the wrong
	 * floor, every type except GrandpaJoe ends with the wrong-floor icon and message. GrandpaJoe
	 * always shows the coin and its possibly halved bonus.
	 */
	public Sprite generateVipRiderIndicator(AvatarSkinIDConfig.VIPType vipType, CharacterView riderSprite, boolean bVipArriveAtRightFloorToAction) {
	    TextureRegion iconTexutreRegion = null;
	    String vipTip = null;

	    Sprite iconSprite;
	    // Offsets are in content units times the scale factor; with a factor of 2 the default x
	    // offset is -20.
	    float bonusOffsetX = -10 * ContentScale.instance().getScaleFactor();
	    float bonusOffsetY = 0;
        switch (vipType) { 
        case VIP_GrandpaJoe:
            iconTexutreRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("construction-coin.png");
            // Computed with the same inputs that onVipArrived later uses for payment, so the shown
            // number equals the coins paid.
            int grandpaJoneBonus = getVipGrandpaJoneBonus(bVipArriveAtRightFloorToAction);
            vipTip = String.format("+%d", grandpaJoneBonus);
            bonusOffsetY = -8 * ContentScale.instance().getScaleFactor();
            break;

        case VIP_Shopaholic:
        	if (bVipArriveAtRightFloorToAction)
        	{
            iconTexutreRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("construction-coin.png");
            vipTip = LocalizationManager.getInstance().translate("Floors", "vip_Shopaholic_msg");
            bonusOffsetY = 5 * ContentScale.instance().getScaleFactor();
        	}
        	break;
        case VIP_Recruiter:
            if (bVipArriveAtRightFloorToAction)
            {
                iconTexutreRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("skilleffect_icon.png");
                vipTip = LocalizationManager.getInstance().translate("Floors", "vip_Recruiter_msg");
            }
            else
            {
                bonusOffsetY = 5 * ContentScale.instance().getScaleFactor();
            }
            break;
        case VIP_Architect:
            if (bVipArriveAtRightFloorToAction)
            {
                iconTexutreRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("clock.png");
                vipTip = String.format("-%dH", 4);
                bonusOffsetY = 10 * ContentScale.instance().getScaleFactor();
                bonusOffsetX = -8 * ContentScale.instance().getScaleFactor();
            } else {
                bonusOffsetY = 8 * ContentScale.instance().getScaleFactor();
            }
            break;
        case VIP_Courier:
            if (bVipArriveAtRightFloorToAction)
            {
            	iconTexutreRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("business-indicator-goods.png");
            	vipTip = LocalizationManager.getInstance().translate("Floors", "vip_Courier_msg");
            }
            else
            {
                bonusOffsetY = 5 * ContentScale.instance().getScaleFactor();
            }
        	break;
        default:
            break;
        }

        // Replaces the icon and text chosen above for wrong-floor non-GrandpaJoe riders. The
        // switch's wrong-floor branches therefore only set the y offset.
        if (!bVipArriveAtRightFloorToAction && vipType != AvatarSkinIDConfig.VIPType.VIP_GrandpaJoe) {
            iconTexutreRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("biaoqing.png");
            vipTip = LocalizationManager.getInstance().translate("Floors", "vip_WrongFloor_msg");
        }

        iconSprite = new TowerSprite(0, 0, iconTexutreRegion);
        IFont boldFont = ResourceLocator.instance().getFont("Bryant-Bold");
        AlignedText tip = new AlignedText(0, 0, boldFont, vipTip, HorizontalAlign.LEFT);
	    float iconImageHeight = iconSprite.getHeight();
	    float iconImageWidth = iconSprite.getWidth();
	    float tipHeight = tip.getHeight();
	    float tipWidth = tip.getWidth();
	    // Text sits right of the icon, vertically centred: an icon 40 high with text 20 high puts
	    // the text at y = 10.
	    tip.setPosition(iconImageWidth, (iconImageHeight - tipHeight) / 2);
	    iconSprite.attachChild(tip);

        float avatarWidth = riderSprite.getAvatatWidth();
        // Centres by the text's width over the avatar and then adds the offset. For example,
        // avatar width 60 and text width 30 give x = 15 + bonusOffsetX.
        iconSprite.setPosition((avatarWidth - tipWidth) / 2 + bonusOffsetX, bonusOffsetY);
        riderSprite.attachChild(iconSprite);

        return iconSprite;
    }
    
    /**
     * A new resident gets the new-employee icon with "+1"; any other rider gets the coin icon with
     * the floor number times 3.
     */
    public Sprite generateNormalRiderIndicator(boolean bNewResident, CharacterView riderSprite) {
        Sprite iconSprite;
        float bonusOffsetX = -10 * ContentScale.instance().getScaleFactor();
        float bonusOffsetY;

        TextureRegion iconTextureRegion;
        if (bNewResident)
        {
            String resourceName = "newemployee-hd.png";
            iconTextureRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion(resourceName);
            bonusOffsetY = -13 * ContentScale.instance().getScaleFactor();
        }
        else
        {
            String resourceName = "construction-coin.png";
            iconTextureRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion(resourceName);
            bonusOffsetY = 0;
        }

        iconSprite = new TowerSprite(0, 0, iconTextureRegion);
        IFont boldFont = ResourceLocator.instance().getFont("Bryant-Bold");

        String tipString;
        if (bNewResident) {
            tipString = String.format("+%d", 1);
        } else {
            int tips = mFloorModel.n * 3;
            tipString = String.format("+%d", tips);
        }

        AlignedText tip = new AlignedText(0, 0, boldFont, tipString, HorizontalAlign.LEFT);
        float iconImageHeight = iconSprite.getHeight();
        float iconImageWidth = iconSprite.getWidth();
        float tipHeight = tip.getHeight();
        float tipWidth = tip.getWidth();
        tip.setPosition(iconImageWidth, (iconImageHeight - tipHeight) / 2);
        iconSprite.attachChild(tip);

        float avatarWidth = riderSprite.getAvatatWidth();
        // With scale factor 1, a hatless rider's coin indicator ends at y = 0 - 8 = -8, and a new
        // resident wearing a hat at y = -13 + 10 = -3.
        if (riderSprite.doesCharacterWearHat()) {
            bonusOffsetY += 10 * ContentScale.instance().getScaleFactor();
        } else {
            bonusOffsetY -= 8 * ContentScale.instance().getScaleFactor();
        }
        iconSprite.setPosition((avatarWidth - tipWidth) / 2 + bonusOffsetX, bonusOffsetY);
        riderSprite.attachChild(iconSprite);

        return iconSprite;
    }

    // attribute getter
    public String getFloorId() {
        return mFloorModel.i;
    }
    
    public int getFloorCount() {
    	return mFloorModel.n;
    }
    
    public boolean isBusinessFloor() {
    	return mFloorModel.isBusinessFloor();
    }
    
	public boolean isApartmentFloor() {
		return mFloorModel.isApartmentFloor();
	}
    
    public List<ResidentModel> getResidents() {
        return mFloorModel.getFloorResidents();
    }

    /**
     * Builds the menu pair for a resident: an info view filled from the model and a tab cell with
     * a static avatar. Home and work floors are looked up by the numbers in h and w, and the
     * favourite store comes from d. The resident counts as happy when d equals this floor's id.
     */
    protected MenuViews createResidentMenuViews(ResidentModel resident, RectF contentSize, RectF aCellSize) {
        ResidentInfomationView.ResidentInfo aInfo = new ResidentInfomationView.ResidentInfo();
        aInfo.zid = resident.i;
        aInfo.name = resident.getName();

        // The lookup result is dereferenced without a check, so h must be the number of an
        // existing floor; the same holds for w below.
        FloorController homeFloorController = FloorViewManager.getInstance().getFloorControllerByNum(resident.h);

        aInfo.home = LocalizationManager.getInstance().translate("Menu", "DetailFloor", "storeName",
                        FloorViewConfig.instance().getFloorName(homeFloorController.getFloorId()), "floorNumber", String.valueOf(resident.h));

        if (!resident.hasNoJob()) {
        	FloorController workFloorController = FloorViewManager.getInstance().getFloorControllerByNum(resident.w);

        	aInfo.workPlace = LocalizationManager.getInstance().translate("Menu", "DetailFloor", "storeName",
                            workFloorController.getFloorName(), "floorNumber", String.valueOf(workFloorController.mFloorModel.n));


        	aInfo.workPlaceColor = workFloorController.getFloorColor();
        } else {
            aInfo.workPlace = LocalizationManager.getInstance().translate("Menu", "DetailUnemployed");
        }
        
        // getType() must be non-null here, unlike in loadScene, which accepts a null type.
        aInfo.isApartment = mFloorModel.getType().equals("apartment");
        
        aInfo.favoriteStore = FloorViewConfig.instance().getFloorName(resident.d);
        aInfo.favoriateStoreColor = getFloorColor(resident.d);
        aInfo.isHappy = mFloorModel.i.equals(resident.d);

        // Copies exactly the first five skill values, so s must hold at least five entries.
        aInfo.skills = new int[5];

        for (int i = 0; i < 5; i++) {
            aInfo.skills[i] = resident.s.get(i).intValue();
        }

        if (!resident.hasNoJob()) {
            // The skill-upgrade fields are filled only for employed residents. They are set to
            // true only when the work floor is a business floor whose upgrade end time, in epoch
            // seconds, is still ahead.
            FloorController floorController = FloorViewManager.getInstance().getFloorViewByNum(resident.w).getFloorController();
        	if (floorController.isBusinessFloor())
        	{
        	    BusinessFloorController workFloorController = (BusinessFloorController)floorController;
                double endTime = workFloorController.getUpgradingEffectEndTime();
                if (endTime > System.currentTimeMillis() / 1000){
                    aInfo.workPlaceSkillUpgrading = true;
                    aInfo.workPlaceSubType = workFloorController.getFloorSubTypeInteger();
                    aInfo.workPlaceSkillUpgradingEndTime = endTime;
                } else {
                    aInfo.workPlaceSkillUpgrading = false;
                }
        	} else {
        		aInfo.workPlaceSkillUpgrading = false;
        	}
        }

        ResidentInfomationView infoView = new ResidentInfomationView(0, 0, contentSize.width(), contentSize.height(), aInfo);
        // Button clicks arrive in onZitiInfoViewButtonClick, which does nothing in this class.
        infoView.setObserver(this);

        ApartmentTabCellView tabCellView = new ApartmentTabCellView(0, 0, aCellSize.width(), aCellSize.height());

        TowerStaticCharacterView residentAvatar = new TowerStaticCharacterView(resident.k, resident.getGender(), false, true);
        tabCellView.setAvatar(residentAvatar);

        MenuViews views = new MenuViews();
        views.contentView = infoView;
        views.tabCellView = tabCellView;
        return views;
    }

    /**
     * Removes a resident's character from this floor. It stops a skill effect while an upgrade is
     * running, stops walking, detaches it and drops the controller. Returns null and changes
     * nothing if no controller matches.
     */
    public ResidentController removeResident(ResidentModel aResident) {
        ResidentController removedController = getResidentController(aResident);

        if (removedController != null) 
        {
        	CharacterView residentView = removedController.getCharacterView();
            if (isBusinessFloor() && mFloorModel.v > System.currentTimeMillis() / 1000){
            	residentView.stopSkillUpgradeEffect();
            }
            residentView.stopWalking();
            residentView.detachSelf();
            mResidentControllers.remove(removedController);
        } 

        return removedController;
    }

    /**
     * Matches by reference to the same model object, not by equals, so a separate model with equal
     * data is not found.
     */
    public ResidentController getResidentController(ResidentModel residentModel) {
        ResidentController found = null;
        for (ResidentController residentController : mResidentControllers) {
            if (residentModel == residentController.getModel()) {
                found = residentController;
                break;
            }
        }
        return found;
    }

    @Override
    public void onZitiInfoViewButtonClick(String zid) {

    }

    /**
     * Registers the resident with the game controller, creates its character, shows the "+1"
     * indicator, tracks the controller and then queues any FTUE messages that are due.
     */
    protected void addResident(ResidentModel aResident) {
        DreamheightsApplication.getController().addNewResident(aResident);

        ResidentController newResidentController = new ResidentController();
        newResidentController.load(aResident);
        Sprite riderBonusSprite =  generateNormalRiderIndicator(true, newResidentController.getCharacterView());
        mCurView.addNewResident(newResidentController.getCharacterView(), riderBonusSprite);
        mResidentControllers.add(newResidentController);

        // show ftue "new resident"
        if (DreamheightsApplication.getController().ftue() && DreamheightsApplication.getController().showFtue("FtueShowNewResident")) {
        	FtueConfig.FtueMessageConfig ftueMessageNewResidentConfig = FtueConfig.instance().getMessageConfigByKey("FtueShowNewResident");
        	String newResidentText = LocalizationManager.getInstance().translate("Main", "FtueShowNewResident", "user", newResidentController.getName());
        	ftueMessageNewResidentConfig.bubble.setText(newResidentText);
            FtueController.instance().showFtueMessage(ftueMessageNewResidentConfig, mCurView);

        	FtueConfig.FtueMessageConfig ftueMessageFloorConfig = FtueConfig.instance().getMessageConfigByKey("FtueShowBuildNewStore");
        	String newFloorText = LocalizationManager.getInstance().translate("Main", "FtueShowBuildNewStore", "user", newResidentController.getName());
        	ftueMessageFloorConfig.bubble.setText(newFloorText);
            FtueController.instance().showFtueMessage(ftueMessageFloorConfig, mCurView);
        }

        // Show apartment full message
        if (mIsServingRider && getResidents().size() == 5 && DreamheightsApplication.getController().ftue() && DreamheightsApplication.getController().showFtue("FtueShowApartmentFull")) {
            FtueConfig.FtueMessageConfig ftueMessageApartmentFullConfig = FtueConfig.instance().getMessageConfigByKey("FtueShowApartmentFull");
            ftueMessageApartmentFullConfig.bubble.setText(LocalizationManager.getInstance().translate("Main", "FtueShowApartmentFull"));
            FtueController.instance().showFtueMessage(ftueMessageApartmentFullConfig, mCurView);
        }
        
        // Show elevator upgrade floor message
        if (mIsServingRider && FloorViewManager.getInstance().getTotalFloorNum() > 6 && DreamheightsApplication.getController().ftue() && DreamheightsApplication.getController().showFtue("FtueShowElevatorUpgrade")) {
            FtueConfig.FtueMessageConfig ftueMessageElevatorUpgradeFloorConfig = FtueConfig.instance().getMessageConfigByKey("FtueShowElevatorUpgrade");
            ftueMessageElevatorUpgradeFloorConfig.bubble.setText(LocalizationManager.getInstance().translate("Main", "FtueShowElevatorUpgrade"));
            FtueController.instance().showFtueMessage(ftueMessageElevatorUpgradeFloorConfig, null);
        }
    }

    /**
     * Shows an existing controller's character and starts the skill effect without its transition
     * while an upgrade is running. The controller is tracked after it is shown.
     */
    protected void showResident(ResidentController aResidentController) {
		CharacterView newResidentView = aResidentController.getCharacterView();
		if (isBusinessFloor() && mFloorModel.v > System.currentTimeMillis() / 1000){
			newResidentView.startSkillUpgradeEffect(false); // start without transit effect
		}		
		mCurView.showResident(newResidentView);
        mResidentControllers.add(aResidentController);
    }

    /**
     * Builds the controller from the model, tracks it before showing it, then applies the same
     * skill-effect rule as the other overload.
     */
    protected void showResident(ResidentModel aResident) {
        ResidentController newResidentController = new ResidentController();
        newResidentController.load(aResident);
        mResidentControllers.add(newResidentController);

		CharacterView newResidentView = newResidentController.getCharacterView();
		if (isBusinessFloor() && mFloorModel.v > System.currentTimeMillis() / 1000){
			newResidentView.startSkillUpgradeEffect(false); // start without transit effect
		}	        
		mCurView.showResident(newResidentView);
    }

    /**
     * Empty hook that serveRider calls after adding a new resident.
     */
    protected void changeMenu(ResidentModel aResident) {

    }

    /**
     * Moves a floor from construction to ready-to-open: releases the constructing view, shows the
     * ready-to-open and normal views, records the state and saves. The null check makes later
     * calls do nothing, since both the ticker and a paid hurry reach here. Unregistering the
     * ticker is left to the callers.
     */
    private void finishConstruct() {
    	if (mConstructingView != null) {
            mConstructingView.hideContructionButton();
            mConstructingView.removeAllConstructors();
        	mConstructingView.detach();
        	mConstructingView.unload();
        	mConstructingView = null;
        	mReadyToOpenView.show();
        	mCurView = mReadyToOpenView;
        	mNormalView.show();
        	mFloorModel.s = FloorModel.EFloorState.FloorStateReadyToOpen.ordinal();
        	DreamheightsApplication.getController().saveGameData();
        	if (DreamheightsApplication.getController().ftue() && DreamheightsApplication.getController().showFtue("FtueShowConstructionDone")) {
            	FtueConfig.FtueMessageConfig ftueMessageConfigConfirm = FtueConfig.instance().getMessageConfigByKey("FtueShowConstructionDone");
            	ftueMessageConfigConfirm.bubble.setText(LocalizationManager.getInstance().translate("Main", "FtueShowConstructionDone"));
                FtueController.instance().showFtueMessage(ftueMessageConfigConfirm, mReadyToOpenView);
            }
    	}
	}
    
    public void onResidentPropertyChanged() {
    	mResidentPropertyChanged = true;
    }
    
    public boolean isResidentPropertyChanged() {
    	return mResidentPropertyChanged;
    }
    
    public void resetResidentPropertyChangedFlag() {
    	mResidentPropertyChanged = false;
    }

    public String getFloorName() {
    	return FloorViewConfig.instance().getFloorName(mFloorModel.i);
	}

    /**
     * Colour for this floor's own subtype; the static overload below resolves the subtype from a
     * floor id, as used for a resident's favourite store.
     */
    public Color getFloorColor() {
		return FloorViewConfig.instance().getFloorColorBySubType(mFloorModel.getFloorSubType());		
	}
    
    public static Color getFloorColor(String aFloorId) {
		return FloorViewConfig.instance().getFloorColorBySubType(FloorConfig.getInstance().getFloorSubType(aFloorId));		
	}

	/**
	 * Acts only under construction and only for the hurry control. Cash is charged at the current
	 * getConstructionCash price and logged. The ticker is unregistered before finishConstruct so
	 * no further tick runs.
	 */
	@Override
	public void onPayCashButtonClicked(int controlID) {
		if (mFloorModel.s == FloorModel.EFloorState.FloorStateConstructing.ordinal()) {
			switch(controlID) {
			case HURRY_CONSTRUCTION_ID:
				int cost = mFloorModel.getConstructionCash();
				DreamheightsApplication.getController().decreaseCash(cost, "hurry open cost");
				DreamheightsStatsManager.getInstance().t_economy("cash", "expenditure", "true_spend", "hurry", "construction", "", String.valueOf(-cost));
				DreamheightsStatsManager.getInstance().t_count("game_actions", "construction", "hurry_confirm", "", "", "", "1");
	        	// finishConstruct sets the same state again, so this assignment only matters for
	        	// code between here and that call.
	        	mFloorModel.s = FloorModel.EFloorState.FloorStateReadyToOpen.ordinal();
	        	mCurView = mReadyToOpenView;
	        	TowerView.instance().getEngine().unregisterUpdateHandler(mTickerHandler);
	        	finishConstruct();
				break;
			}
		}
	}

	/**
	 * Logs a hurry attempt that failed for lack of cash, with its price; the floor state is left
	 * unchanged.
	 */
	@Override
	public void ztrackLackOfCash(int controlID, int cashCost) {
		DreamheightsStatsManager.getInstance().t_count("game_actions", "lack_of_cash", "hurry_construction", String.valueOf(cashCost), "", "", "1");
	}

	/**
	 * Pair returned by createResidentMenuViews: the resident's menu content view and its tab cell.
	 */
	protected static class MenuViews {
        public MenuContentView contentView;
        public TabCellView tabCellView;
    }
}

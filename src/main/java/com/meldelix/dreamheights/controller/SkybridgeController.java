/*
 * Runs the skybridge shopping trip as one shared instance. getLoadingView hands out the loading
 * view, its loaded callback asks SkybridgePlayerManager for players and starts a 10-second
 * connection timer, and onPlayerReceived (or a timeout retry) builds the market from neighbor,
 * relation, cooldown and random tower users. Purchases add shopping boxes, record goods and put
 * the visited user into cooldown; goHome and the camera and loading view callbacks then unload the
 * market and restore the tower camera. The timeout flag, purchase count and bought-goods list are
 * shared by the timer, the player callback and the shop callback, and are reset at each new
 * session or timeout. It also shows an incentivized Facebook login prompt and grants a cash reward
 * on login.
 */
package com.meldelix.dreamheights.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.model.AvatarSkinIDParser;
import com.meldelix.dreamheights.model.DreamheightsStatsManager;
import com.meldelix.dreamheights.model.PlayerModel;
import com.meldelix.dreamheights.model.TowerCooldownUserModel;
import com.meldelix.dreamheights.model.TowerUserModel;
import com.meldelix.dreamheights.skybridge.SkybridgePlayerManager;
import com.meldelix.dreamheights.social.DreamheightsSocialManager;
import com.meldelix.dreamheights.view.CharacterView;
import com.meldelix.dreamheights.view.SkybridgeLoadingView;
import com.meldelix.dreamheights.view.SkybridgeMarketView;
import com.meldelix.dreamheights.view.SkybridgeMarketView.UserData;
import com.meldelix.dreamheights.view.SkybridgeUserTowerView;
import com.meldelix.dreamheights.view.TowerCamera;
import com.meldelix.dreamheights.view.TowerView;
import com.meldelix.dreamheights.view.dialog.FBLoginCashAwardDialog;
import com.meldelix.dreamheights.view.dialog.FBLoginInfoDialog;
import com.meldelix.dreamheights.view.dialog.SkybridgeFBLoginDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;

public class SkybridgeController implements SkybridgePlayerManager.IPlayerManagerDelegate, SkybridgeLoadingView.ISkybridgeLoadingViewDelegate, TowerCamera.ICameraSmoothMoveObserver, SkybridgeUserTowerView.IUserTowerDelegate, FBLoginInfoDialog.IFBLoginInfoDialgDelegate, SkybridgeFBLoginDialog.ISkybridgeFBLogingDialogDelegate, DreamheightsSocialManager.IFacebookLoginListener
{
    private static final String TAG = SkybridgeController.class.getSimpleName();
    /**
     * Created eagerly, so the constructor registers this object as the player manager's delegate
     * as soon as the class loads.
     */
    private static SkybridgeController sInstance = new SkybridgeController();

    /**
     * These caps include cooldown users, and fresh users only fill what is left. With 3 neighbor
     * cooldowns and 12 fetched neighbors, 7 fresh and 3 cooldown users are listed, 10 in all.
     */
    private static final int MAX_NEIGHBOR_COUNT = 10;
    private static final int MAX_RELATION_COUNT = 5;
    /**
     * SharedPreferences key that counts how many times the incentive login dialog has been shown.
     */
    private static final String INCENTIVE_FACEBOOK_LOGIN_SHOWN_TIME_KEY = "incentive_facebook_shown_time_key";

    private SkybridgeLoadingView mLoadingView;
    private SkybridgeMarketView mMarketView;
    /**
     * Market view callbacks pass indexes into this list. Its order is fresh neighbors, neighbor
     * cooldowns, fresh relations, relation cooldowns, then random users.
     */
    private List<UserData> mTowerUserDataList;
    private RandomTowerUserManager mRandomTowerUserManager;
    private CharacterView mMeWithCar;//myself character

    /**
     * Created on the first load and reset on later loads. The timer sets mConnectionTimeouted so
     * that a player result arriving late is dropped.
     */
    private TimerHandler mConnectionTimerHandler;
    private ITimerCallback mConnectionTimer;
    private boolean mConnectionTimeouted;
    private Random mRandom;

    /**
     * Purchases in the current session. It also serves as the box number on the character, and
     * bought goods reach the HUD for the floor stored by getLoadingView.
     */
    private int mShopGoodsCount;
    private List<String> mBoughtGoods;
    private int mSkybridgeFloor;

    private SkybridgeController()
    {
        SkybridgePlayerManager.getInstance().setDelegate(this);
        mRandomTowerUserManager = new RandomTowerUserManager();
        mRandom = new Random();
        mBoughtGoods = new ArrayList<String>();
    }

    /**
     * Needs mLoadingView and mMeWithCar, which are set in onLoadingViewLoaded. A null list skips
     * that group, so the retry path lists only random users. goodsList must not be empty, because
     * Random.nextInt rejects a bound of 0.
     */
    private void initMarketView(ArrayList<TowerUserModel> neightborModelList, ArrayList<TowerUserModel> relationModelList)
    {
        mLoadingView.stopMoving();
        mMarketView = new SkybridgeMarketView();
        List<String> goodsList = CollectionController.getInstance().getCollectionGoodList();
        // The market is placed at the loading view's current Y position.
        mMarketView.init(mLoadingView.getYPosition());
        mTowerUserDataList = new ArrayList<SkybridgeMarketView.UserData>();

        if (null != neightborModelList)
        {
            // cooldown list type 0: neighbors
            List<TowerCooldownUserModel> cooldownUserList = TowerCooldownUserManager.getInstance().getCooldownUserList(TowerCooldownUserManager.TYPE_NEIBHGOR);
            int maxNeighborCount = neightborModelList.size();
            // If cooldowns reach or pass the cap, the limit is zero or negative and no fresh user
            // is added. With 6 relation cooldowns the limit is -1, so only those 6 users appear.
            if(maxNeighborCount > (MAX_NEIGHBOR_COUNT - cooldownUserList.size()))
            {
                maxNeighborCount = MAX_NEIGHBOR_COUNT - cooldownUserList.size();
            }
            for(int i = 0; i < maxNeighborCount; i++)
            {
                TowerUserModel model = neightborModelList.get(i);
                mTowerUserDataList.add(convertToUserData(model, goodsList));
            }
            // Every cooldown user is appended after the fresh ones, whatever the cap.
            for(TowerCooldownUserModel userModel : cooldownUserList)
            {
                mTowerUserDataList.add(towerCoolDownToUserData(userModel, goodsList));
            }
        }

        if(null != relationModelList)
        {
            // cooldown list type 1: relations
            List<TowerCooldownUserModel> cooldownUserList = TowerCooldownUserManager.getInstance().getCooldownUserList(TowerCooldownUserManager.TYPE_RELATION);
            int maxRelationUser = relationModelList.size();
            if(maxRelationUser > (MAX_RELATION_COUNT - cooldownUserList.size()))
            {
                maxRelationUser = MAX_RELATION_COUNT - cooldownUserList.size();
            }
            for(int i = 0; i < maxRelationUser; i++)
            {
                TowerUserModel model = relationModelList.get(i);
                mTowerUserDataList.add(convertToUserData(model, goodsList));
            }
            for(TowerCooldownUserModel userModel : cooldownUserList)
            {
                mTowerUserDataList.add(towerCoolDownToUserData(userModel, goodsList));
            }
        }
        // Random users go last, after both capped groups.
        List<UserData> randomUserList = mRandomTowerUserManager.getRandomUser(goodsList);
        mTowerUserDataList.addAll(randomUserList);
        mMarketView.setUserList(mTowerUserDataList, this);
        // The character is detached from the loading view first so that it has only one parent
        // when the market adds it.
        mMeWithCar.detachSelf();
        mMarketView.addCarter(mMeWithCar);
        TowerView.instance().addSkybridgeMarketView(mMarketView);
        // The login prompt is checked only once the market is on screen.
        checkIncentiveFBLogin();
    }

    // game promotes FB login fewer than 3 times
    private void checkIncentiveFBLogin()
    {
        SharedPreferences shardPreference = DreamheightsApplication.getContext().getSharedPreferences("com.meldelix.dreamheigts.preference", Context.MODE_PRIVATE);
        int showedTimes = shardPreference.getInt(INCENTIVE_FACEBOOK_LOGIN_SHOWN_TIME_KEY, 0);
        // The dialog appears only when there is no valid Facebook session, the player has never
        // logged in, the user session is initialised, the shopping-view tutorial step is not
        // pending, the locale is not PRC and the count is below 3. For example, a stored count of
        // 2 shows the dialog and saves 3, so the next check fails.
        if(!DreamHeightsSocialController.getInstance().isFacebookSessionValied() &&
        		!DreamheightsApplication.getController().getModel().mPlayer.beenLoginFB&&
        		UserSessionManager.getInstance().isSessionInited() &&
        		!DreamheightsApplication.getController().showFtue("FtueShowShoppingView") &&
                showedTimes < 3 &&
                !Locale.getDefault().equals(Locale.PRC))
        {
            SkybridgeFBLoginDialog dialog = new SkybridgeFBLoginDialog(TowerView.instance().getViewWidth(), TowerView.instance().getViewHeight(), this);
            TowerView.instance().showDialog(dialog);
            SharedPreferences.Editor editor = shardPreference.edit();
            editor.putInt(INCENTIVE_FACEBOOK_LOGIN_SHOWN_TIME_KEY, ++showedTimes);
            // commit writes the new count synchronously before the stats call.
            editor.commit();

			// stats - facebook login incentive
			DreamheightsStatsManager.getInstance().t_count("social", "fb_connect", "incentivized", "pop_up", "view", "", "1");
        }
    }

    /**
     * Gives each user a random good from goodsList. Gender, user type and state are stored as enum
     * ordinals, and the user type fills both userType and type.
     */
    private UserData convertToUserData(TowerUserModel model, List<String> goodsList)
    {
        UserData data = new UserData();
        int goodsIndex = mRandom.nextInt(goodsList.size());
        data.goods = goodsList.get(goodsIndex);
        data.zid = model.getZid();
        data.floorCount = model.getFloorCount();
        data.facebookName = model.getFacebookName();
        data.gender = model.getGender().ordinal();
        data.name = model.getName();
        data.skin = model.getSkin();
        data.userType = model.getUserType().ordinal();
        data.status = model.getState().ordinal();
        data.type = model.getUserType().ordinal();
        data.picUrl = model.getFacebookPicture();
        return data;
    }

    /**
     * Keeps only the fields listed here, so neither goods nor status survive into the cooldown
     * record.
     */
    private TowerCooldownUserModel convertToCooldownModel(UserData data)
    {
        TowerCooldownUserModel model = new TowerCooldownUserModel();
        model.f = data.floorCount;
        model.k = data.skin;
        model.n = data.name;
        model.fb = data.facebookName;
        model.z = data.zid;
        model.nt = data.type;
        model.p = data.picUrl;
        model.r = data.gender;
        model.lv = data.lastVisit;
        return model;
    }

    /**
     * Goods are assigned only when lastVisit is non-zero and the reset interval has passed.
     * Otherwise goods is left unassigned here.
     */
    private UserData towerCoolDownToUserData(TowerCooldownUserModel model, List<String> goodsList)
    {
        UserData data = new UserData();
        data.zid = model.z;
        data.floorCount = model.f;
        data.gender = model.r;
        data.facebookName = model.fb;
        data.name = model.n;
        data.lastVisit = model.lv;
        data.picUrl = model.p;
        data.skin = model.k;
        data.type = model.nt;
        //check if should reset goods
        if(0 != data.lastVisit)
        {
            // The interval is 23 hours. A user visited at 10:00 gets new goods from 09:00 the next
            // day.
            long resetGoodsInterval = DateUtils.DAY_IN_MILLIS - DateUtils.HOUR_IN_MILLIS;
            if(data.lastVisit + resetGoodsInterval <= System.currentTimeMillis())
            {
                int goodsIndex = mRandom.nextInt(goodsList.size());
                data.goods = goodsList.get(goodsIndex);
            }
        }
        return data;
    }

    static public SkybridgeController getInstance()
    {
        return sInstance;
    }

    /**
     * The connection timer is unregistered in both branches. After a timeout the result is
     * ignored, because the error dialog has already been shown and the counters cleared.
     */
    @Override
    public void onPlayerReceived(
            ArrayList<TowerUserModel> neightborModelList,
            ArrayList<TowerUserModel> relationModelList)
    {
        if(!mConnectionTimeouted)
        {
            TowerView.instance().getEngine().unregisterUpdateHandler(mConnectionTimerHandler);
            mShopGoodsCount = 0;
            mBoughtGoods.clear();
            initMarketView(neightborModelList, relationModelList);
        }
        else
        {
            TowerView.instance().getEngine().unregisterUpdateHandler(mConnectionTimerHandler);
        }
    }

    /**
     * Stores the floor for later reporting and reuses the existing view. onGoHomeAnimated clears
     * mLoadingView, so the next trip creates a new one.
     */
    public SkybridgeLoadingView getLoadingView(int floor)
    {
        mSkybridgeFloor = floor;
        if(mLoadingView == null)
        {
            mLoadingView = new SkybridgeLoadingView();
            mLoadingView.setDelegate(this);
        }
        return mLoadingView;
    }

    @Override
    public void onLoadingViewLoaded()
    {
    	mConnectionTimeouted = false;
        // Starts the player request, whose answer arrives through onPlayerReceived.
        SkybridgePlayerManager.getInstance().getSkybridgePlayer();
        PlayerModel playerModel = DreamheightsApplication.getController().getModel().mPlayer;
        // Builds the player's character, using female when r is 0 and male otherwise.
        mMeWithCar = new CharacterView(playerModel.k,
                (playerModel.r == 0? AvatarSkinIDParser.Gender.female: AvatarSkinIDParser.Gender.male),
                playerModel.n, false, true, false);
        mLoadingView.setMoveAnimation(true);
        mLoadingView.addCarter(mMeWithCar);
        if(mConnectionTimer == null)
        {
            mConnectionTimer = new ITimerCallback()
            {
                @Override
                public void onTimePassed(TimerHandler pTimerHandler)
                {
                    // On timeout it marks the session as timed out, clears the counters and shows
                    // the cannot-connect dialog. That dialog's button callback (onButtonClick) can
                    // rebuild the market.
                    mConnectionTimeouted = true;
                    mShopGoodsCount = 0;
                    mBoughtGoods.clear();
                    FBLoginInfoDialog loginInfoDialog = new FBLoginInfoDialog(FBLoginInfoDialog.EMessageType.canNotConnectServer, null);
                    loginInfoDialog.setDeleaget(SkybridgeController.this);
                    loginInfoDialog.show();
                    TowerView.instance().getEngine().unregisterUpdateHandler(mConnectionTimerHandler);
                }
            };
            // One-shot 10-second timer, since auto-reset is false. Later loads restart it through
            // reset().
            mConnectionTimerHandler = new TimerHandler(10.0f, false, mConnectionTimer);
        }
        else
        {
            mConnectionTimerHandler.reset();
        }
        TowerView.instance().getEngine().registerUpdateHandler(mConnectionTimerHandler);

        //stats - neighbor and relationship list request
        DreamheightsStatsManager.getInstance().t_count("game_actions", "skybridge", "shop", "start", "", "", "1");
    }

    /**
     * Returns false and does nothing while the market reports shopping in progress. Otherwise it
     * makes this object the camera's move observer so that onMoveFinished fires, and raises the
     * camera's minimum X to the view width.
     */
    public boolean goHome()
    {
        boolean success = false;
        if(!mMarketView.isShopping())
        {
            TowerView.instance().getCamera().setSmoothMoveObserver(this);
            TowerView view = TowerView.instance();
            view.removeHudTouchListener();
            float boundsXMin = view.getViewWidth();
            float boundsYMin = view.getCamera().getBoundsYMin();
            float boundsYMax = view.getCamera().getBoundsYMax();
            float boundsXMax = view.getCamera().getBoundsXMax();
            view.getCamera().setBounds(boundsXMin, boundsYMin, boundsXMax, boundsYMax);

            mLoadingView.setPrepareGoHome();
            float nextPosX = TowerView.instance().getViewWidth() * 1.5f;
            float nextPosY = TowerView.instance().getCamera().getCenterY();
            // smoothMove returns the move duration, and the character's go-home animation is timed
            // to match it.
            float cameraMoveTime = TowerView.instance().getCamera().smoothMove(nextPosX, nextPosY);
            mMarketView.getCarterToGoHome(cameraMoveTime);
            success = true;
        }
        return success;
    }

    /**
     * Runs after the camera move started by goHome. It hides the carpet, stops the loading
     * animation and starts the loading view's go-home timer.
     */
    @Override
    public void onMoveFinished()
    {
        mMarketView.setCarpetVisiable(false);
        mLoadingView.setMoveAnimation(false);
        mLoadingView.setGoHomeTimer();
    }

    /**
     * Clearing each reference after unloading means repeated calls do not unload the same view
     * twice.
     */
    public void unload()
    {
       if(mLoadingView != null)
       {
           mLoadingView.unloadScene();
           mLoadingView = null;
       }
       if(mMarketView != null)
       {
           mMarketView.unloadScene();
           mMarketView = null;
       }
       mMeWithCar = null;
    }

    @Override
    public void onGoHomeAnimated()
    {
        // Bounds are read before the market is unloaded. The loading view reference is dropped
        // here without calling unloadScene.
        TowerView view = TowerView.instance();
        float boundsXMin = view.getViewWidth();
        float boundsYMin = view.getCamera().getBoundsYMin();
        float boundsYMax = view.getCamera().getBoundsYMax();
        if(mMarketView != null)
        {
            mMarketView.unloadScene();
            mMarketView = null;
        }
        mLoadingView = null;
        view.setTowerVisiable(true);
        // Widens the camera back to the range 0 to twice the view width, then recentres it at half
        // the width.
        view.getCamera().setBounds(0, boundsYMin, boundsXMin * 2, boundsYMax);
        view.getCamera().smoothMove(view.getViewWidth() * 0.5f, view.getCamera().getCenterY());
        view.setMoveState(2);
        // Gives the camera observer back to TowerView once the skybridge no longer needs it.
        view.getCamera().setSmoothMoveObserver(view);
    }

    /**
     * Uses the floor recorded by the last getLoadingView call and does nothing when no goods were
     * bought.
     */
    public void onMoveToTowerViewAnimationFinished()
    {
        if(mBoughtGoods.size() > 0)
        {
            DreamheightsApplication.getController().getHudController().onBoughtGoodsFromSkybridge(mBoughtGoods, mSkybridgeFloor);
        }
    }

    @Override
    public void onUserTowerClick(int selectedIndex)
    {
        // selectedIndex is an index into mTowerUserDataList.
        mMarketView.getCarterGoToTower(selectedIndex, true);
    }

    @Override
    public void onCooldownExpired(int index)
    {
        UserData userData = mTowerUserDataList.get(index);
        // The cooldown entry is found by user type and zid.
        TowerCooldownUserManager.getInstance().removeCooldownExpiredUser(userData.type, userData.zid);
    }

    @Override
    public void onShopGoodAndEnterCoolDown(int index)
    {
        // The count is incremented first, so the first purchase adds box 1.
        mShopGoodsCount++;
        mMeWithCar.addShoppingBox(mShopGoodsCount);
        UserData userData = mTowerUserDataList.get(index);
        mBoughtGoods.add(userData.goods);
        // Stores the visited user as a cooldown record, carrying over the lastVisit it already
        // had.
        TowerCooldownUserManager.getInstance().visitUserTower(convertToCooldownModel(userData));
        DreamheightsApplication.getController().increaseHearts(1, "buy good");

        // Stats - User bought goods from neighbor
        DreamheightsStatsManager.getInstance().t_economy("hearts", "earnings", "visit_neighbor", "", "1", "", "1");

        // Once every listed user has been bought from and the tutorial's no-hearts step is
        // pending, the character is sent to index size with false, which is one past the last
        // user.
        if(mShopGoodsCount >= mTowerUserDataList.size() && DreamheightsApplication.getController().ftue() && DreamheightsApplication.getController().showFtue("FtueShowNoHearts"))
        {
            mMarketView.getCarterGoToTower(mTowerUserDataList.size(), false);
        }
    }

    @Override
    public void onAddFriendRequest(int selectedIndex)
    {
        DreamheightsApplication.getController().getHudController().showNeighborMenu();

        DreamheightsStatsManager.getInstance().t_count("game_actions", "skybridge", "shop", "neighbor", "", "", "1");
    }

    @Override
    public void onButtonClick(int btnId)
    {
        // 3: retry button
        if(btnId == 3)
        {
            // Rebuilds the market with no fetched lists, so only cooldown-free random users
            // appear. The counters were already cleared by the timer.
            initMarketView(null, null);
        }
    }

    @Override
    public void onLogingBtnClick()
    {
    	// stats - login facebook
		DreamheightsStatsManager.getInstance().t_count("social", "fb_connect", "incentivized", "pop_up", "accept", "", "1");

    	// The Facebook login is started on the Android UI thread.
    	DreamheightsActivity.getInstance().runOnUiThread(new Runnable()
    	{
    		public void run()
    		{
    			DreamHeightsSocialController.getInstance().getSocialManager().loginFacebook(SkybridgeController.this);
    		}
    	});
    }

    /**
     * Only status 0 is handled, and other statuses do nothing. The dialog is posted only while the
     * activity is alive, but the 2 cash is granted either way.
     */
    @Override
    public void onFacebookLogin(int loginStatus)
    {
        switch (loginStatus)
        {
            case 0:
                if(DreamheightsActivity.getInstance() != null && !DreamheightsActivity.getInstance().isFinishing())
                {
                    DreamheightsActivity.getInstance().runOnUpdateThread(new Runnable(){

                        @Override
                        public void run()
                        {
                            FBLoginCashAwardDialog dialog = new FBLoginCashAwardDialog(TowerView.instance().getViewWidth(), TowerView.instance().getViewHeight());
                            TowerView.instance().showDialog(dialog);

							// stats - facebook login cash award
							DreamheightsStatsManager.getInstance().t_count("social", "fb_connect", "incentivized", "bonus", "view", "", "1");
                        }
                    });
                }
                DreamheightsApplication.getController().increaseCash(2, "cash reward");

				// stats - user earned cash for connecting facebook account
				DreamheightsStatsManager.getInstance().t_economy("cash", "earnings", "tips", "fb_login", "", "", "2");
                break;
        }
    }
}

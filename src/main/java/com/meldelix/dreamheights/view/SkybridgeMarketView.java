/*
 * Runs a horizontally scrolling market strip: a carpet sprite, a row of user towers with one extra
 * tower built from null data at the end, a right bridge, and two background layers that parallax
 * against the shared TowerCamera. Touches and Android gestures arrive through the dispatcher
 * listener. Scrolling moves the camera, shifts the backgrounds and picks the tower under the
 * camera centre, then walks the Carter character there. Flings, pull-back and bounce run frame by
 * frame in one engine update handler, which picks its phase from three flags. The code expects
 * init, then setUserList, setBounds, loadScene and addCarter before any scrolling, and unloadScene
 * to tear everything down.
 */
package com.meldelix.dreamheights.view;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.controller.FtueController;
import com.meldelix.dreamheights.controller.LocalizationManager;
import com.meldelix.dreamheights.model.DreamheightsStatsManager;
import com.meldelix.dreamheights.view.widget.FtueView;
import com.meldelix.dreamheights.view.widget.GestureListener;

import java.util.List;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.MoveModifier;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.util.modifier.IModifier;
import org.andengine.util.modifier.ease.EaseCubicOut;
import org.andengine.util.modifier.ease.EaseQuadOut;
import org.andengine.util.modifier.ease.EaseSineOut;
import org.andengine.util.modifier.ease.IEaseFunction;

public class SkybridgeMarketView implements TouchEventDispatcher.ITouchEventListener {
    private static final String TAG = SkybridgeMarketView.class.getSimpleName();
    /**
     * In doPullBack, once the outward speed drops below this many units per second, pulling stops
     * and the bounce back begins.
     */
    private static final float PULL_BACK_MIN_SPEED = 250.0f;
    private static final long BOUNCE_MAX_VELOCITY = 1000;
    /**
     * Fling speed is clamped to plus or minus this value. A fling at the cap lasts
     * FLING_DURATION_MAX ms and slower flings get a proportional share, so 1500 gives 750 ms.
     */
    private static final float FLING_MAX_VELOCITY = 3000;
    private static final long FLING_DURATION_MAX = 1500;
    private static final float CARTER_ENTRY_MOVE_DURATION = 1.8f;
    /**
     * Walk-state codes kept in mCarterWalkState; mCarterMoveListener branches on them when a walk
     * finishes. CARTER_GO_HOME has no branch, so finishing the walk home triggers nothing.
     */
    public static final int CARTER_FIRST_ARRIVED = 1;
    public static final int CARTER_GO_BETWEEN_TOWERS = 2;
    public static final int CARTER_GO_TO_CLICK_TOWER = 3;
    public static final int CARTER_GO_TO_ADD_FRIEND_TOWER = 4;
    public static final int CARTER_GO_HOME = 5;
    private static final String SKYBRIDGE_SHEET = "skybridge-sprite-sheet-3.pvr.ccz";
    /**
     * Scaled once at class load by the content scale factor. Both this value and the offset below
     * place sprites in container coordinates.
     */
    private static final float CARPET_X_OFFSET = -21 * ContentScale.instance().getScaleFactor();
    private static final float LOADING_BRIDGE_END_X_OFFSET = -1.0f * ContentScale.instance().getScaleFactor();
    private Entity mContainer;
    private Rectangle mCover;

    private Sprite mCarpetSprite;
    private Sprite mRightBridgeSprie;
    private Sprite mBgSprite1;
    private Sprite mBgSprite2;
    private Sprite mLoadingBridgeEnd;

    private float mBgWidth;
    private float mBgYPosition;
    private float mWidth;
    /**
     * Width of the carpet sprite, set in init. Tower positions, hit tests and Carter's targets are
     * all measured from its right end.
     */
    private float mCarpetWidth;
    private float mViewWidth;
    private float mUserTowerWidth;
    /**
     * Midpoint between the carpet's end and the strip's end, set in setUserList. Both background
     * layers sit centred on it while at rest.
     */
    private float mCenterX;
    private boolean mFlinging;
    /**
     * Fling speed in units per second after scaling by mRation and clamping. Its sign follows the
     * Android fling velocity.
     */
    private float mVelocity;
    private long mLastTimeMark;
    private long mStartTime;
    private TowerCamera mCamera;
    /**
     * Copy of TowerView.sRatio taken in the constructor, used to scale fling velocity.
     */
    private float mRation;
    private SkybridgeUserTowerView[] mUserTowerArray;
    private SkybridgeUserTowerView mTargetTower;
    private float mFlingDuration;
    private boolean mBouncing;
    /**
     * Set to +1 when the camera is past the left edge, so the bounce moves the camera right; set
     * to -1 when it is past the right edge.
     */
    private int mRebounceDirection;
    private IEaseFunction mEaseFunc;
    private IEaseFunction mReboundEaseFunc;
    private IEaseFunction mPullBackFunc;
    /**
     * How far the camera centre currently sits beyond the edge it crossed, as computed by
     * calRebounceDistance.
     */
    private float mRebounceDistance;
    private boolean mPulling;
    /**
     * Camera-centre limits derived in setBounds. The camera counts as out of bounds only while its
     * centre x lies outside them.
     */
    private float mBounceLeftEdge;
    private float mBounceRightEdge;
    /**
     * Last fling speed, kept so that the pull-back phase starts at the speed the fling had when it
     * crossed the edge.
     */
    private float mPullBackInitVelocity;
    private SkybridgeUserTowerView mSelectedTower;
    private int mSelectedIndex;

    /**
     * X offset of the container's origin relative to the camera, set to twice the view width. This
     * matches where init places the container, so camera and touch x can be turned into strip
     * coordinates.
     */
    private float mCameraMarketViewOffset;
    /**
     * Camera centre y captured in loadScene. Every horizontal scroll and smooth move reuses it, so
     * the camera's height never changes here.
     */
    private float mCameraY;

    /**
     * Plain per-user record handed to each SkybridgeUserTowerView built in setUserList.
     */
    public static class UserData {
        public long lastVisit;
        public String zid;
        public String facebookName;
        public String name;
        public String picUrl;
        public int status;
        public int type;
        public int gender;
        public int floorCount;
        public String goods;
        public String skin;
        public int userType;
    }

    private int mCarterWalkState;
    /**
     * A single modifier is created in addCarter and then reset for every later walk, so each walk
     * reports to mCarterMoveListener.
     */
    private MoveModifier mCarterModifier;
    private CharacterView mCarter;

    /**
     * The container's y, subtracted from touch y so that hit tests measure from the bridge line,
     * where y is 0.
     */
    private float mYPosition;

    /**
     * Runs when Carter first reaches the market. In FTUE mode, and only if showFtue approves the
     * key, it adds 60 to the shopping bubble's x and y offsets, sets its localized text and shows
     * it.
     */
    private void onFirstArrived() {
        if (DreamheightsApplication.getController().ftue()) {
            if (DreamheightsApplication.getController().showFtue("FtueShowShoppingView")) {
                FtueConfig.FtueMessageConfig config = FtueConfig.instance().getMessageConfigByKey("FtueShowShoppingView");
                config.bubble.xOffset += 60;
                config.bubble.yOffset += 60;
                config.bubble.setText(LocalizationManager.getInstance().translate("Main", "FtueShowShoppingView"));
                FtueController.instance().showFtueMessage(config, FtueView.DEFAULT_LOCATOR);
            }
        }
    }

    /**
     * Runs after Carter reaches a tower in the add-friend state. It shows the "no hearts" FTUE
     * message with both circle and bubble offset by 45 in x and 55 in y.
     */
    private void onFirstCompleteShop() {
        if (DreamheightsApplication.getController().ftue()) {
            if (DreamheightsApplication.getController().showFtue("FtueShowNoHearts")) {
                FtueConfig.FtueMessageConfig config = FtueConfig.instance().getMessageConfigByKey("FtueShowNoHearts");
                config.circle.xOffset += 45;
                config.circle.yOffset += 55;
                config.bubble.xOffset += 45;
                config.bubble.yOffset += 55;
                config.bubble.setText(LocalizationManager.getInstance().translate("Main", "FtueShowNoHearts"));
                FtueController.instance().showFtueMessage(config, FtueView.DEFAULT_LOCATOR);
            }
        }
    }

    /**
     * Gesture callbacks that the touch dispatcher feeds from the Android GestureDetector returned
     * by getGestureListener.
     */
    private GestureListener mGestureListener = new GestureListener() {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean consume = false;

            // A fling during a bounce is refused, so it returns false and leaves the bounce to
            // finish.
            if (!mBouncing) {
                DreamheightsActivity.getInstance().getEngine().registerUpdateHandler(mGestureHandler);

                // After scaling, a speed of 1200 gets 1500 * 1200 / 3000 = 600 ms. A speed of
                // -4000 gets the full 1500 ms and is clamped to -3000 on the next line.
                mVelocity = velocityX * mRation;
                mStartTime = System.currentTimeMillis();
                mLastTimeMark = mStartTime;
                mFlingDuration = (Math.abs(mVelocity) > FLING_MAX_VELOCITY) ? FLING_DURATION_MAX : Math.abs((long) (FLING_DURATION_MAX * (mVelocity / FLING_MAX_VELOCITY)));
                mVelocity = (Math.abs(mVelocity) > FLING_MAX_VELOCITY) ? (mVelocity > 0 ? FLING_MAX_VELOCITY : -FLING_MAX_VELOCITY) : mVelocity;
                mFlinging = true;
                consume = true;
            }

            return consume;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // A drag is not a tap, so a tower pressed on the down event receives a synthetic
            // ACTION_CANCEL built from the first event and is then forgotten.
            if (mTargetTower != null) {
                mTargetTower.onTouch(TouchEvent.obtain(e1.getX(), e1.getY(), TouchEvent.ACTION_CANCEL, 0, e1));
                mTargetTower = null;
            }

            // scroll at half speed while outside the bounds
            if (!checkIfOutOfBoundary()) {
                // GestureDetector reports distanceX as old minus new finger x, so adding it to the
                // camera centre makes the content follow the finger.
                scrollView(distanceX * TowerView.sRatio);
            } else {
                scrollView(distanceX / 2 * TowerView.sRatio);
            }

            return true;
        }
    };

    private IEntityModifier.IEntityModifierListener mCarterMoveListener = new IEntityModifier.IEntityModifierListener() {
        @Override
        public void onModifierStarted(IModifier<IEntity> iEntityIModifier, IEntity iEntity) {
        }

        @Override
        public void onModifierFinished(IModifier<IEntity> iEntityIModifier, IEntity iEntity) {
            // Only arrival at the tower matters here. The state tells what Carter was walking for.
            switch (mCarterWalkState) {
                case CARTER_FIRST_ARRIVED:
                    // The first arrival selects tower 0 and moves to the between-towers state, so
                    // later arrivals only idle.
                    mSelectedTower = mUserTowerArray[0];
                    mSelectedIndex = 0;
                    mSelectedTower.setSelected(true);
                    mCarterWalkState = CARTER_GO_BETWEEN_TOWERS;
                    mCarter.setAnimation(CharacterView.AnimationType.carterIdle);
                    onFirstArrived();
                    break;
                case CARTER_GO_TO_CLICK_TOWER:
                    // With no break, this case falls through, and the click arrival also runs the
                    // between-towers steps below. The re-enable undoes the disable done in
                    // getCarterGoToTower.
                    mSelectedTower.onCarterArrivatedWithClick();
                    TouchEventDispatcher.getInstance().enable();
                case CARTER_GO_BETWEEN_TOWERS:
                    mSelectedTower.onCarterArrivated();
                    mCarter.setAnimation(CharacterView.AnimationType.carterIdle);
                    mCarter.setDirection(true);
                    if (mSelectedTower != null) {
                        mSelectedTower.setSelected(true);
                    }
                    break;
                case CARTER_GO_TO_ADD_FRIEND_TOWER:
                    // Re-enables the dispatcher disabled in getCarterGoToTower before showing the
                    // completed-shop FTUE.
                    TouchEventDispatcher.getInstance().enable();
                    mCarter.setAnimation(CharacterView.AnimationType.carterIdle);
                    onFirstCompleteShop();//show complete shop ftue
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Registered while a fling or bounce is active. Each frame runs at most one phase, with fling
     * first, then pull-back, then bounce, and each phase unregisters the handler or hands over to
     * the next phase when it ends.
     */
    private IUpdateHandler mGestureHandler = new IUpdateHandler() {
        @Override
        public void onUpdate(float pSecondsElapsed) {
            if (mFlinging) {
                doFling();
            } else if (mPulling) {
                doPullBack();
            } else if (mBouncing) {
                doBouncing();
            }
        }

        @Override
        public void reset() {
        }
    };

    /**
     * Caches the camera, view width and ease curves from the TowerView singleton. No sprites exist
     * until init runs.
     */
    public SkybridgeMarketView() {
        mRation = TowerView.sRatio;
        mContainer = new Entity();
        mCamera = TowerView.instance().getCamera();
        mViewWidth = TowerView.instance().getViewWidth();
        mEaseFunc = EaseSineOut.getInstance();
        mReboundEaseFunc = EaseQuadOut.getInstance();
        mPullBackFunc = EaseCubicOut.getInstance();
    }

    /**
     * Needs init first, since it reads the carpet and right-bridge sprites. It builds list.size()
     * + 1 towers, so an empty list still yields the single null-data tower. Tower i starts at the
     * carpet's right end plus i tower widths.
     */
    public void setUserList(List<UserData> list, SkybridgeUserTowerView.IUserTowerDelegate delegate) {
        SkybridgeUserTowerView.initUserTowerRegion();
        mUserTowerWidth = SkybridgeUserTowerView.getWidth();
        int size = list.size() + 1;
        mUserTowerArray = new SkybridgeUserTowerView[size];

        for (int i = 0; i < size - 1; i++) {
            UserData data = list.get(i);
            SkybridgeUserTowerView view = new SkybridgeUserTowerView(data, i, delegate);
            view.setPosition(mCarpetSprite.getX() + mCarpetSprite.getWidth() + i * mUserTowerWidth, 0);
            mContainer.attachChild(view);
            mUserTowerArray[i] = view;
        }

        SkybridgeUserTowerView view = new SkybridgeUserTowerView(null, size - 1, delegate);
        view.setPosition(mCarpetSprite.getX() + mCarpetSprite.getWidth() + (size - 1) * mUserTowerWidth, 0);
        mContainer.attachChild(view);
        mUserTowerArray[size - 1] = view;

        // The strip's total width is the carpet plus every tower plus the right bridge, less
        // WIDTH_OFFSET. With carpet 100 and width 700, mCenterX = 600 / 2 + 100 = 400.
        mWidth = mCarpetWidth + size * mUserTowerWidth + mRightBridgeSprie.getWidth() - SkybridgeUserTowerView.WIDTH_OFFSET;
        mCenterX = (mWidth - mCarpetWidth) / 2 + mCarpetWidth;
        mCameraMarketViewOffset = mViewWidth * 2;
        float bridgeSpriteXOffset = 4.0f * ContentScale.instance().getScaleFactor();
        float bridgeSpriteYOffset = 1.0f * ContentScale.instance().getScaleFactor();
        // In init the right bridge sat at the carpet's end; here it shifts past all size towers,
        // with small scaled nudges.
        mRightBridgeSprie.setPosition(mRightBridgeSprie.getX() + size * mUserTowerWidth - SkybridgeUserTowerView.WIDTH_OFFSET / 2 + bridgeSpriteXOffset, mRightBridgeSprie.getY() + bridgeSpriteYOffset);
        // Detaching and reattaching moves the bridge to the end of the child list, so it draws
        // after the towers that were just attached.
        mRightBridgeSprie.detachSelf();
        mContainer.attachChild(mRightBridgeSprie);

        // Centres both backgrounds on mCenterX, the same rest position that moveBackground uses
        // before parallax starts.
        mBgSprite1.setPosition(mCenterX - mBgSprite1.getWidth() / 2, mBgYPosition);
        mBgSprite2.setPosition(mCenterX - mBgSprite2.getWidth() / 2, mBgYPosition);

        DreamheightsStatsManager.getInstance().t_count("game_actions", "skybridge", "shop", "count", "", "", String.valueOf(size));
    }

    /**
     * Turns the given edges into camera-centre limits by moving each inward by a full view width.
     * With view 800, left 0 and right 5000, the centre may range over [800, 4200].
     */
    public void setBounds(float leftEdge, float rightEdge) {
        mBounceLeftEdge = mViewWidth + leftEdge;
        mBounceRightEdge = rightEdge - mViewWidth;
    }

    /**
     * Builds the static sprites in container coordinates. Each bridge sprite is placed at minus
     * its height, so its bottom rests on y = 0.
     */
    public void init(float y) {
        mYPosition = y;
        TextureRegion carpetRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("skybridge_market_left.png");
        TextureRegion loadingBridgeEndRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("loading_bridge_end.png");
        TextureRegion bgRegion1 = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("skybridge_marketbg1.png");
        TextureRegion bgRegion2 = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("skybridge_marketbg2.png");
        TextureRegion rightBridgeRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("skybridge_market_right.png");

        float backgroundYOffset = -50 * ContentScale.instance().getScaleFactor();

        // A rectangle filled with the scene background colour, starting half a view height above
        // the bridge line. Its visibility is toggled by setCarpetVisiable.
        mCover = new Rectangle(0, -TowerView.instance().getViewHeight() / 2, TowerView.instance().getViewWidth(), TowerView.instance().getViewHeight() - 50, DreamheightsActivity.getInstance().getVertexBufferObjectManager());
        mCover.setColor(ResourceLocator.SceneBackgroundColor);
        mCover.setCullingEnabled(true);
        mContainer.attachChild(mCover);

        mCarpetSprite = new TowerSprite(CARPET_X_OFFSET, -carpetRegion.getHeight(), carpetRegion);
        mCarpetSprite.setCullingEnabled(true);
        mContainer.attachChild(mCarpetSprite);

        mLoadingBridgeEnd = new TowerSprite(LOADING_BRIDGE_END_X_OFFSET, -loadingBridgeEndRegion.getHeight(), loadingBridgeEndRegion);
        mLoadingBridgeEnd.setCullingEnabled(true);
        mContainer.attachChild(mLoadingBridgeEnd);

        mCarpetWidth = mCarpetSprite.getWidth();

        mBgSprite2 = new TowerSprite(0, -bgRegion2.getHeight() / 2 + backgroundYOffset, bgRegion2);
        // Inserting at child index 0 puts the backgrounds behind everything. Layer 1 is inserted
        // after layer 2, so it lands at index 0 and draws behind layer 2.
        mContainer.attachChild(mBgSprite2, 0);

        mBgSprite1 = new TowerSprite(0, -bgRegion1.getHeight() / 2 + backgroundYOffset, bgRegion1);
        mContainer.attachChild(mBgSprite1, 0);

        mRightBridgeSprie = new TowerSprite(CARPET_X_OFFSET + mCarpetWidth, -rightBridgeRegion.getHeight(), rightBridgeRegion);
        mContainer.attachChild(mRightBridgeSprie);

        // Only layer 2's width and y are kept, and moveBackground applies them to both layers.
        mBgWidth = mBgSprite2.getWidth();
        mBgYPosition = mBgSprite2.getY();

        // Places the container two view widths to the right, which is what mCameraMarketViewOffset
        // assumes.
        mContainer.setPosition(TowerView.instance().getViewWidth() * 2, y);
    }

    /**
     * Resets the walk state so that Carter's next arrival counts as the first. It captures the
     * camera's y, attaches the container only once, and increments the sprite sheet's reference
     * count, which releaseTexture later decrements.
     */
    public void loadScene(Layer layer) {
        mCarterWalkState = CARTER_FIRST_ARRIVED;
         mCameraY = mCamera.getCenterY();
        if (!mContainer.hasParent()) {
            layer.attachChild(mContainer);
        }
        DreamheightsActivity.getInstance().getSpriteSheetManager().addSpriteSheetRefCount(SKYBRIDGE_SHEET);
    }

    public void unloadScene() {
        // A fling or bounce still running stops with the view.
        DreamheightsActivity.getInstance().getEngine().unregisterUpdateHandler(mGestureHandler);
        // Releases the shared tower regions set up by initUserTowerRegion, then unloads each tower
        // and clears the array.
        SkybridgeUserTowerView.releaseRegions();
        if (mUserTowerArray != null) {
            int size = mUserTowerArray.length;
            for (int i = 0; i < size; i++) {
                mUserTowerArray[i].unload();
                mUserTowerArray[i] = null;
            }

            mUserTowerArray = null;
        }

        // Detaches all children, Carter included, so a later addCarter can attach him again.
        mContainer.detachChildren();
        mContainer.detachSelf();

        releaseTexture();
    }

    private void releaseTexture() {
        DreamheightsActivity.getInstance().getSpriteSheetManager().removeSpriteSheetRefCount(SKYBRIDGE_SHEET);
    }

    @Override
    public boolean onTouch(TouchEvent touchEvent) {
        // The market scene is shopping now. Ignore touch events.
        if(isShopping()) {
            return true;
        }

        float x = touchEvent.getX();
        // Touch y becomes relative to the bridge line, so negative values are above it.
        float y = touchEvent.getY() - mYPosition;

        if (touchEvent.isActionDown()) {
            mTargetTower = null;
            // A new press stops a fling. During a pull-back or bounce, it instead snaps the camera
            // to the edge that was crossed and stops the motion.
            if (mFlinging) {
                mFlinging = false;
                DreamheightsActivity.getInstance().getEngine().unregisterUpdateHandler(mGestureHandler);
            } else if (mPulling || mBouncing) {
                mPulling = false;
                mBouncing = false;
                float cx = mCamera.getCenterX();
                float cy = mCamera.getCenterY();

                if (cx < mBounceLeftEdge) {
                    mCamera.setCenter(mBounceLeftEdge, cy);
                } else {
                    mCamera.setCenter(mBounceRightEdge, cy);
                }

                DreamheightsActivity.getInstance().getEngine().unregisterUpdateHandler(mGestureHandler);
            }

            // Only presses within 200 units above the bridge line hit a tower. For example, with x
            // = 2000, offset 1600, carpet 100 and tower width 150, the index is 300 / 150 = 2.
            if (y < 0 && y > -200) {
                float offsetX = x - mCameraMarketViewOffset - mCarpetWidth;
                int index = (int) (offsetX / mUserTowerWidth);
                if (index >= 0 && index < mUserTowerArray.length) {
                    mTargetTower = mUserTowerArray[index];
                    mTargetTower.onTouch(touchEvent);
                }
            }
        } else {
            // Later events of the same press go to the tower hit on the down event, unless a
            // scroll has cancelled it.
            if (mTargetTower != null) {
                mTargetTower.onTouch(touchEvent);
            }

            // Releasing while past an edge starts the bounce directly, without a pull-back phase.
            if (touchEvent.isActionUp() && checkIfOutOfBoundary()) {
                mBouncing = true;
                calRebounceDistance();

                if (mCamera.getCenterX() < mBounceLeftEdge) {
                    mRebounceDirection = 1;
                } else {
                    mRebounceDirection = -1;
                }

                mLastTimeMark = System.currentTimeMillis();
                DreamheightsActivity.getInstance().getEngine().registerUpdateHandler(mGestureHandler);
            }
        }

        return true;
    }

    @Override
    public GestureDetector.OnGestureListener getGestureListener() {
        return mGestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getDoubleTapListener() {
        return null;
    }

    @Override
    public Rect[] getTouchRegion() {
        return null;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getCarpetWidth() {
        return mCarpetWidth;
    }

    /**
     * Carter starts half a view width plus half his width to the left of the container origin. He
     * walks for 1.8 s until his right side meets the carpet's right end. He is attached to the
     * container, so he scrolls with the strip.
     */
    public void addCarter(CharacterView carter) {
        mCarter = carter;
        float beginX = -mViewWidth / 2 - mCarter.getAvatatWidth() / 2;
        float endX = CARPET_X_OFFSET + mCarpetWidth - mCarter.getAvatatWidth();
        float y = -mCarter.getAvatarHeight();

        mCarter.setPosition(beginX, y);
        mCarter.setDirection(true);
        mCarter.setAnimation(CharacterView.AnimationType.carterWalk);

        if (mCarterModifier == null) {
            mCarterModifier = new MoveModifier(CARTER_ENTRY_MOVE_DURATION, beginX, endX, y, y, mCarterMoveListener);
        } else {
            mCarterModifier.reset(CARTER_ENTRY_MOVE_DURATION, beginX, endX, y, y);
        }


        mCarter.registerEntityModifier(mCarterModifier);

        mContainer.attachChild(mCarter);
    }

    /**
     * Needs addCarter first, since it reuses its modifier. Carter walks back to the entry start x.
     * The CARTER_GO_HOME state has no arrival action.
     */
    public void getCarterToGoHome(float duration) {
        float toX = -mViewWidth / 2 - mCarter.getAvatatWidth() / 2;

        mCarter.unregisterEntityModifier(mCarterModifier);
        mCarterModifier.reset(duration, mCarter.getX(), toX, mCarter.getY(), mCarter.getY());

        mCarter.setDirection(false);
        mCarter.setAnimation(CharacterView.AnimationType.carterWalk);
        mCarter.registerEntityModifier(mCarterModifier);
        mCarterWalkState = CARTER_GO_HOME;
    }

    public void getCarterGoToTower(int index, boolean onClick) {
        // Tapping the tower already selected needs no walk, so the touch dispatcher is never
        // disabled on this path. Before Carter's first arrival nothing is selected yet, so he walks.
        if (mSelectedTower != null && index == mSelectedIndex) {
            mSelectedTower.onCarterArrivatedWithClick();
        } else {
            // Touches stay disabled during the walk. The listener re-enables them for both the
            // click and add-friend states.
            TouchEventDispatcher.getInstance().disable();

            mCarter.unregisterEntityModifier(mCarterModifier);
            mCarterModifier.reset(0.5f, mCarter.getX(), CARPET_X_OFFSET + mCarpetWidth + mUserTowerWidth * index - mCarter.getAvatatWidth(), mCarter.getY(), mCarter.getY());
            // Direction compares against the old index, so it must run before mSelectedIndex is
            // updated below.
            mCarter.setDirection(index > mSelectedIndex);
            mCarter.setAnimation(CharacterView.AnimationType.carterWalk);
            mCarter.registerEntityModifier(mCarterModifier);

            mCarterWalkState = onClick ? CARTER_GO_TO_CLICK_TOWER : CARTER_GO_TO_ADD_FRIEND_TOWER;

            // The camera aims at the tower's centre in camera space and is capped at the right
            // bound. There is no lower cap.
            float targetX = mViewWidth * 2 + CARPET_X_OFFSET + mCarpetWidth + mUserTowerWidth * index + mUserTowerWidth / 2;
            if (targetX > mBounceRightEdge) {
                targetX = mBounceRightEdge;
            }
            mCamera.smoothMove(targetX, mCameraY);

            mSelectedIndex = index;
            if (mSelectedTower != null) {
                mSelectedTower.setSelected(false);
            }
            mSelectedTower = mUserTowerArray[index];
        }
    }

    /**
     * The carpet, bridge end and cover are always shown or hidden together.
     */
    public void setCarpetVisiable(boolean visible) {
        mCarpetSprite.setVisible(visible);
        mLoadingBridgeEnd.setVisible(visible);
        mCover.setVisible(visible);
    }

    // Whether the selected user tower is currently shopping.
    public boolean isShopping()
    {
        return mSelectedTower != null && mSelectedTower.isShopping();
    }

    //
    // Helpers
    //

    private void scrollView(float distanceX) {
        // The camera moves first because the background and tower selection both read the new
        // camera centre.
        moveCamera(distanceX);
        moveBackground();
        selectUserTower();
    }

    private void moveCamera(float deltaX)
    {
        mCamera.setCenter(mCamera.getCenterX() + deltaX, mCameraY);
    }

    private void moveBackground()
    {
        // The camera centre converted to container coordinates.
        float ccx = mCamera.getCenterX() - mCameraMarketViewOffset;

        // Parallax starts only once the view's left edge has passed the carpet's end.
        if (ccx < mViewWidth / 2 + mCarpetWidth)
        {// don't need to parallax
            mBgSprite1.setPosition(mCenterX - mBgWidth / 2, mBgYPosition);
            mBgSprite2.setPosition(mCenterX - mBgWidth / 2, mBgYPosition);
        }
        else
        {
            float moveX = ccx - mViewWidth / 2 - mCarpetWidth;
            // The layers shift left by 10% and 30% of the travel past that point. At 200 units of
            // travel, layer 1 moves 20 and layer 2 moves 60.
            mBgSprite1.setPosition(mCenterX - mBgWidth / 2 - 0.1f * moveX, mBgYPosition);
            mBgSprite2.setPosition(mCenterX - mBgWidth / 2 - 0.3f * moveX, mBgYPosition);
        }
    }

    private void selectUserTower()
    {
        // The tower under the camera centre, measured from the carpet's end and shifted by
        // WIDTH_OFFSET. Positions outside the row are ignored.
        float ccx = mCamera.getCenterX() - mCameraMarketViewOffset - mCarpetWidth + SkybridgeUserTowerView.WIDTH_OFFSET;
        int index = (int) (ccx / mUserTowerWidth);

        if (index >= mUserTowerArray.length || index < 0)
        {// outside the tower list
            return;
        }

        // Acts only when the index changes. It deselects the old tower and walks Carter 0.5 s for
        // each tower crossed, so going from 1 to 4 takes 1.5 s. The new tower is selected only
        // when the walk ends.
        if (index != mSelectedIndex)
        {
            if (mSelectedTower != null)
            {
                mSelectedTower.setSelected(false);
            }

            mSelectedTower = mUserTowerArray[index];
            mCarter.unregisterEntityModifier(mCarterModifier);
            mCarterModifier.reset(Math.abs(index - mSelectedIndex) * 0.5f, mCarter.getX(), CARPET_X_OFFSET + mCarpetWidth + mUserTowerWidth * index - mCarter.getAvatatWidth(), mCarter.getY(), mCarter.getY());

            if (index > mSelectedIndex)
            {
                mCarter.setDirection(true);
            }
            else
            {
                mCarter.setDirection(false);
            }
            mCarterWalkState = CARTER_GO_BETWEEN_TOWERS;
            mCarter.setAnimation(CharacterView.AnimationType.carterWalk);
            mCarter.registerEntityModifier(mCarterModifier);
            mSelectedIndex = index;
        }
    }

    /**
     * Steps at most once every 10 ms. Speed decays by one minus the sine-out fraction of the
     * elapsed fling time. The camera moves against the velocity's sign, matching the finger
     * direction.
     */
    private void doFling()
    {
        long now = System.currentTimeMillis();
        long timeDelta = now - mLastTimeMark;

        if (timeDelta > 10)
        {
            if ((now - mStartTime) >= mFlingDuration)
            {
                DreamheightsActivity.getInstance().getEngine().unregisterUpdateHandler(mGestureHandler);
                mFlinging = false;
                return;
            }
            if (!checkIfOutOfBoundary())
            {
                float v = mVelocity * (1 - mEaseFunc.getPercentage((now - mStartTime), mFlingDuration));
                float dis = v * timeDelta / 1000;
                scrollView(-dis);
                mPullBackInitVelocity = v;
            }
            else
            {
                mFlinging = false;
                mPulling = true;
            }
            mLastTimeMark = now;
        }
    }

    /**
     * Keeps drifting outward after the edge at mPullBackInitVelocity times (1.1 minus the
     * cubic-out fraction of the overshoot over half the view width). At 1000 and no overshoot,
     * that is 1100, and it falls toward 100 as the overshoot nears half the view width.
     */
    private void doPullBack()
    {
        long now = System.currentTimeMillis();
        long timeDelta = now - mLastTimeMark;

        if (timeDelta > 10)
        {
            calRebounceDistance();
            float v = mPullBackInitVelocity * (1.1f - mPullBackFunc.getPercentage(mRebounceDistance, mViewWidth / 2));

            // Stops once the overshoot nearly reaches half the view width or the speed falls below
            // 250, then bounces back toward the crossed edge.
            if (mRebounceDistance > mViewWidth / 2 - 1 || Math.abs(v) < PULL_BACK_MIN_SPEED)
            {
                mPulling = false;
                mStartTime = now;
                mLastTimeMark = mStartTime;
                mBouncing = true;
                if (mCamera.getCenterX() < mBounceLeftEdge)
                {// out of left boundary
                    mRebounceDirection = 1;
                }
                else
                {// out of right boundary
                    mRebounceDirection = -1;
                }
            }
            else
            {
                float dis = v * timeDelta / 1000;
                scrollView(-dis);
                mLastTimeMark = now;
            }
        }
    }

    /**
     * Moves back toward the edge at 1000 times the quad-out fraction of the remaining overshoot
     * over half the view width, so it slows as it closes in. Each step is capped at the remaining
     * distance so it never passes the edge.
     */
    private void doBouncing()
    {
        long now = System.currentTimeMillis();
        long timeDelta = now - mLastTimeMark;

        if (timeDelta > 10)
        {
            if (mBouncing && mRebounceDistance > 0.1f)
            {
                float v = 1000 * mReboundEaseFunc.getPercentage(mRebounceDistance, mViewWidth / 2);
                float dis = v * timeDelta / 1000 > mRebounceDistance ? mRebounceDistance : v * timeDelta / 1000;
                scrollView(mRebounceDirection * dis);
                mRebounceDistance -= dis;
                mLastTimeMark = now;
            }
            else
            {
                // Ends once less than 0.1 units remain, or if the bouncing flag was cleared.
                mBouncing = false;
                DreamheightsActivity.getInstance().getEngine().unregisterUpdateHandler(mGestureHandler);
            }
        }
    }

    /**
     * Overshoot beyond whichever edge was crossed, or 0 inside the bounds. With a left edge of 800
     * and a centre of 650, it gives 150.
     */
    private void calRebounceDistance()
    {
        float cx = mCamera.getCenterX();
        if (cx < mBounceLeftEdge)
        {
            mRebounceDistance = mBounceLeftEdge - cx;
        }
        else if (cx > mBounceRightEdge)
        {
            mRebounceDistance = cx - mBounceRightEdge;
        }
        else
        {
            mRebounceDistance = 0;
        }
    }

    private boolean checkIfOutOfBoundary()
    {
        float cx = mCamera.getCenterX();
        return cx < mBounceLeftEdge || cx > mBounceRightEdge;   
    }
}

/*
 * Lazily created singleton that owns the AndEngine scene, the camera and the layer tree for the
 * tower screen. It turns screen clicks into floor or elevator actions, and it drives the
 * camera-led switches between the tower, a skybridge loading view and a skybridge market view.
 * Callers first register the sky, elevator, HUD, landmark and floor views, then call
 * loadResources, then loadScene, which builds the layers and attaches each view to them. The
 * transition methods record a move state in mCameraMoveState and start a smooth camera move. When
 * the move ends, the camera calls onMoveFinished, which swaps touch listeners, visibility and
 * camera bounds according to that state.
 */
package com.meldelix.dreamheights.view;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.audio.TowerAudioLibrary;
import com.meldelix.dreamheights.controller.FloorCullingManager;
import com.meldelix.dreamheights.controller.FloorViewManager;
import com.meldelix.dreamheights.controller.SkybridgeController;
import com.meldelix.dreamheights.controller.SkybridgeFloorController;
import com.meldelix.dreamheights.debug.MemoryTrace;
import com.meldelix.dreamheights.view.dialog.PopupDialog;
import com.meldelix.dreamheights.view.floor.FloorGestureListenerAdapter;
import com.meldelix.dreamheights.view.floor.IFloorView;
import com.meldelix.dreamheights.view.floor.SkybridgeFloorView;
import com.meldelix.dreamheights.view.menu.AvatarEditorMenu;
import com.meldelix.dreamheights.view.menu.ElevatorMenu;
import com.meldelix.dreamheights.view.menu.MenuBase;
import com.meldelix.dreamheights.view.widget.FtueView;

import java.util.ArrayList;

import org.andengine.engine.Engine;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.scene.background.Background;
import org.andengine.entity.util.FPSLogger;
import org.andengine.input.touch.TouchEvent;

final public class TowerView implements TowerCamera.ICameraSmoothMoveObserver {
    /**
     * The logical view is always 480 units wide, and init derives its height from the screen's
     * aspect ratio. The 1.5 scale factor is handed to ContentScale.
     */
    public static final float DEFAULT_SCALE_FACTOR = 1.5f;
    public static final int DEFAULT_VIEW_WIDTH = 480;
    public static final int DEFAULT_VIEW_HEIGHT = 720;

    /**
     * onClick uses these sizes to map a view y to an index in mFloors. The lobby row is
     * LOBBY_HEIGHT tall, and each row above it is FLOOR_HEIGHT tall.
     */
    public static final int FLOOR_HEIGHT = 150;
    public static final int ELEVATOR_WIDTH = 63;

    public static final int LOBBY_HEIGHT = 181;
    public static final int LOBBY_FLOOR_NUM = 1;
    
    /**
     * createLayers uses these ordinals as z-indexes, so the order of the constants is the drawing
     * order among sibling layers. Reordering them changes what draws on top.
     */
    public static enum LayerZOrder {
        LayerZOrderSky,
        LayerZOrderMovableLayerContainer,
        LayerZOrderBackground,
        LayerZOrderBelowElevator,
        LayerZOrderElevator,
        LayerZOrderFloor,
        LayerSkybridge,
        LayerZOrderFront,
        LayerZOrderTODO,
        LayerZOrderMenu,
        LayerZOrderHud,
        LayerZOrderModel,
        LayerZorderFtue
    };

    /**
     * createLayers uses these ordinals as entity tags, in step with LayerZOrder. Keep the two
     * enums in the same order.
     */
    public static enum LayerTag {
        LayerTagSky,
        LayerTagMovableLayerContainer,
        LayerTagBackground,
        LayerTagBelowElevator,
        LayerTagElevator,
        LayerTagFloor,
        LayerSkybridge,
        LayerTagFront,
        LayerTagTODO,
        LayerTagMenu,
        LayerTagHud,
        LayerTagModel,
        LayerTagFtue
    }
    
    /**
     * Values for mCameraMoveState, read by onMoveFinished to pick what happens when a smooth
     * camera move ends.
     */
    public final static int MOVE_TO_SKYBRIDGE_LOADING_VIEW = 1;
    public final static int MOVE_TO_SELF_TOWER_VIEW = 2;
    public final static int MOVE_TO_MARKET_VIEW = 3;
    public final static int MOVE_TO_SKYBRIDGE_LOADING_VIEW_FROM_MARKET = 4;
    public final static int MOVE_OVER_FLOORS = 5;
    public final static int MOVE_TO_CENTER = 6;
    
    private Scene mScene;
    private Background mSceneBackground;
    public volatile static TowerView mInstance;
    private TowerCamera mCamera;
    private ElevatorView mElevator;

    /**
     * Indexed by floor index, with LOBBY_FLOOR_NUM as the lobby. getTotalFloorNum excludes three
     * entries, and onClick treats index size()-2 as the roof.
     */
    private ArrayList<IFloorView> mFloors;
    private SkyView mSky;
    private int mViewWidth;
    private int mViewHeight;
    
    /**
     * Cached camera bounds for the tower alone. onTowerHeightChange nulls the cache so that
     * getBoundRect rebuilds it. The skybridge states offset it to the right.
     */
    private Rect mBoundRect;
    private HudView mHud;
    private FPSLogger mFpsLogger;
    private TouchEventDispatcher mTouchEventDispatcher;
    private TouchEventDispatcher.ITouchEventListener mTouchListener;
    private int mCameraMoveState;
    /**
     * Set true after loadScene and on returning to the tower. Set false once the camera has moved
     * over the floors toward a skybridge.
     */
    private boolean mEnableTowerFTUE;
    
    private SkybridgeLoadingView mSkybridgeLoadingView;
    private SkybridgeMarketView mSkybridgeMarketView;
    private SkybridgeFloorView mSkybridgeFloorView;
    private PrologueView mPrologueView;
    private LandmarkView mLandmark;
    private FloorCullingManager mCullingManager;
    
    private TowerGestureListener mGestureListener;
    private Layer mContainer;
    private Layer mLandmarkContainer;
    private Layer mSkybridgeContainer;
    private Layer mMovableContainer;
    
    private FloorViewManager mFloorMgr;
    /**
     * Logical units per screen pixel, for example 480 / 1080 ≈ 0.444 on a 1080-pixel-wide screen.
     * unload resets it to 0.
     */
    public static float sRatio;
    /**
     * View y of the lobby's bottom edge, cached once in loadScene. onClick reads it.
     */
    public static float sLobbyBottomY;
    
    /**
     * Double-checked lock on the volatile field; the instance is published only after init()
     * finishes, so another thread never sees it half built.
     */
    public static TowerView instance(){
        if(mInstance == null) {
            synchronized (TowerView.class) {
                if (mInstance == null) {
                    TowerView view = new TowerView();
                    view.init();
                    mInstance = view;
                }
            }
        }
        return mInstance;
    }
    
    private TowerView(){
    }

    /**
     * Clears the singleton first, so the next instance() call builds a fresh view. Each step is
     * null-guarded, so a second call is harmless. Clearing the engine's update handlers also drops
     * the FPS logger and any pending skybridge timer.
     */
    public void unload() {
    	TowerView.mInstance = null;
        TowerView.sRatio = 0;
        TouchEventDispatcher.getInstance().unload();
    	if (mHud != null) {
    		mHud.unloadScene();
    		mHud = null;
    	}
    	if (mScene != null) {
	        mScene.setOnSceneTouchListener(null);
	        mScene.clearUpdateHandlers();
	        mScene.detachChildren();
	        mScene = null;
    	}
        if (mCamera != null) {
            mCamera.clearUpdateHandlers();
            mCamera.setHUD(null);
            mCamera.setSmoothMoveObserver(null);
            mCamera.clearCameraCenterObserver();
        	mCamera = null;
        }
        if (getEngine() != null) {
        	getEngine().clearUpdateHandlers();
        }
    }
    
    public Engine getEngine(){
        return DreamheightsActivity.getInstance().getEngine();
    }
    
    public TowerCamera getCamera(){
        return mCamera;
    }
    
    public Scene getScene(){
        return mScene;
    }

    public float getViewHeight() {
        return mViewHeight;
    }
    
    public float getViewWidth() {
        return mViewWidth;
    }

    /**
     * Every registered view is used here. addSky, addElevator, addHud and addLandmark must have
     * been called before this, or the call fails with a null pointer.
     */
    public void loadResources() {
        ResourceLocator.instance().laodFonts();
        DreamheightsActivity.getInstance().getSpriteSheetManager().init();

        mFloorMgr.initResources(mFloors);
        mSky.loadResources();

        mElevator.loadResources();
        mHud.loadResources();
        mLandmark.loadResource();
    }
    
    
    public FPSLogger getFpsLogger() {
        return mFpsLogger;
    }
    
    /**
     * Order matters here. Layers must exist before the views attach to them. Floors must be loaded
     * before onTowerHeightChange reads the roof top and before getLobbyBottomY reads mFloors[1].
     * The camera is placed last.
     */
    public Scene loadScene() {
        mScene = new Scene();
        mSceneBackground = new Background(ResourceLocator.SceneBackgroundColor);
        mScene.setBackground(mSceneBackground);

        // Culling begins before any floor is loaded, so isFloorInViewport can answer as soon as
        // floors exist.
        mCullingManager = new FloorCullingManager();
        mCullingManager.beginCulling();

        MemoryTrace.printMemoryUsage();
        mTouchEventDispatcher = TouchEventDispatcher.getInstance();
        mGestureListener = new TowerGestureListener(mCamera);
        mTouchListener = new FloorGestureListenerAdapter(mGestureListener);
        // touch layers: 2 = hud, 3 = tower / skybridge
        mTouchEventDispatcher.addToLyaer(TouchEventDispatcher.TOWER_TOUCH_LAYER, mTouchListener);
        Scene.IOnSceneTouchListener touchListener = new Scene.IOnSceneTouchListener() {
            @Override
            public boolean onSceneTouchEvent(Scene pScene, TouchEvent pTouchEvent) {
                // All scene touches enter the dispatcher as SOURCE_SCENE, and it routes them to
                // the listeners on TOWER_TOUCH_LAYER.
                mTouchEventDispatcher.processTouchEvent(pTouchEvent, TouchEventDispatcher.SOURCE_SCENE);
                return true;
            }
        };
        mScene.setOnSceneTouchListener(touchListener);
        

        mFpsLogger = new FPSLogger();
        
        // The logger runs as an engine update handler, which is why unload clears the engine's
        // handlers.
        getEngine().registerUpdateHandler(mFpsLogger);

        createLayers();
        mHud.loadScene();
        mFloorMgr.loadFirstScene(mMovableContainer);
        mSky.loadScene(mMovableContainer);
        mElevator.loadScene(mMovableContainer);
        mLandmark.LoadScene(mLandmarkContainer);
        onTowerHeightChange();
        mCamera.setBoundsEnabled(true);
        sLobbyBottomY = getLobbyBottomY();
        //place the camera right after the entity is loaded , so that the right floors can be loaded.
        mCamera.setCenter(mViewWidth / 2, mViewHeight /2);
        mEnableTowerFTUE = true;
        return mScene;
    }
    
    /**
     * Only scales by sRatio, with no camera offset. For example, 540 px on a 1080-pixel-wide
     * screen gives 240.
     */
    public float convertScreenXToViewX(float x) {
        return x * sRatio;
    }
    /**
     * Scales, then adds the camera's top edge, which is centerY minus half the view height. On a
     * 1080x1920 screen the view height is 853. With centerY at 426 the top edge is 0, so 960 px
     * maps to about 426.7.
     */
    public float convertScreenYToViewY(float y) {
        return y*sRatio + mCamera.getCenterY() - mViewHeight / 2;
    }

    /**
     * Always returns true. View y grows downward, so a larger lobbyBottom - y means a higher
     * floor. For example, with sLobbyBottomY at 1000, y = 900 gives a distance of 100, which is
     * below 181, so the lobby (index 1). y = 500 gives (500 - 181) / 150 = 2 by integer division,
     * plus 2, so index 4.
     */
    public boolean onClick(MotionEvent e) {
        float x = convertScreenXToViewX(e.getX());
        float y = convertScreenYToViewY(e.getY());
        // clicks below the lobby are ignored
        if (!(y > sLobbyBottomY)) {
            int indexFloor;
            if (sLobbyBottomY - y < LOBBY_HEIGHT) {
                indexFloor = 1;
            } else {
                indexFloor = (int) (sLobbyBottomY - y - LOBBY_HEIGHT) / FLOOR_HEIGHT
                        + 1 + LOBBY_FLOOR_NUM;
            }
            boolean isNormalFloorClick = false;


            // Clicks left of x = 94.5 on the lobby, or left of x = 63 on other floors, fall in the
            // elevator column and are not floor clicks.
            if ((indexFloor == LOBBY_FLOOR_NUM && x > (ELEVATOR_WIDTH+31.5)) || ( indexFloor > LOBBY_FLOOR_NUM && x > ELEVATOR_WIDTH)) {
                isNormalFloorClick = true;
            }

            // floor view click
            if (isNormalFloorClick && indexFloor == mFloors.size()-2 ) {
                if (!mFloorMgr.isLoadedConstructionFloor()) {
                    mFloorMgr.clickOnRoof(e);
                }

            }else if(isNormalFloorClick && indexFloor < mFloors.size()-2){
                    mFloors.get(indexFloor).onClick(e);
            }
            // elevator view click
            if (!isNormalFloorClick && indexFloor == LOBBY_FLOOR_NUM) {
                mElevator.onClick();
            }
        }
        return true;
    }
    
    public void addFloor(IFloorView floor) {
        mFloors.add(floor);
    }
    
    /**
     * Inserts at the position the floor manager chooses, confirms the construction, then
     * recomputes the camera bounds for the taller tower.
     */
    public void addNewFloor(IFloorView floor) {
        mFloors.add(mFloorMgr.insertNewIndex(), floor);
        confirmConstruction();
        onTowerHeightChange();
    }
    
    public void addSky(SkyView sky) {
        mSky = sky;
    }
    
    public void addElevator(ElevatorView elevator) {
        mElevator = elevator;
    }
    
    public void addHud(HudView hud) {
        mHud = hud;
    }
    public void addLandmark(LandmarkView landmark) {
    	mLandmark = landmark;
    }
    
    public int getTotalFloorNum() {
        // Returns 0 only before init has created the list.
        return mFloors == null ? 0 : (mFloors.size() - 3);
    }
    
    /**
     * Drops the cached rectangle so that getBoundRect rebuilds it from the current roof, then
     * applies it to the camera. mCamera must not be null.
     */
    public void onTowerHeightChange() {
        mBoundRect = null;
        mBoundRect = getBoundRect();
        mCamera.setBounds(mBoundRect.left, mBoundRect.top , mBoundRect.right, mBoundRect.bottom);
    }
    
    public Rect getBoundRect() {
        if (mBoundRect == null) {
            mBoundRect = new Rect();
            mBoundRect.left = 0;
            mBoundRect.right = mViewWidth;
            mBoundRect.bottom = mViewHeight;
            // Lets the camera rise to half a view above the roof, but never below 0. For example,
            // with the roof top at -900 and a view height of 853, the top bound is -900 - 426 =
            // -1326.
            mBoundRect.top = Math.min(0, mFloorMgr.getRoofTop() - mViewHeight / 2);
        }
        return mBoundRect;
    }
    
    public boolean isFloorInViewport(int floorNum) {
        // The range check uses the floor manager's count, not mFloors. Out-of-range numbers return
        // false without asking the culling manager.
        if (floorNum >= 0 && floorNum < mFloorMgr.getTotalFloorNum()) {
            return mCullingManager.isFloorInViewport(floorNum);
        } else {
            return false;
        }
    }
    
    public void showElevatorMenu(ElevatorMenu.IElevatorAction menu) {
        mHud.showElevatorMenu(menu);
    }
    
    public void hideElevatorMenu() {
        mHud.hideElevatorMenu();
    }
    
    public void ShowFloorMenu(MenuBase menu) {
        mHud.showFloorMenu(menu);
    }
    
    public void showAvatarEditor(AvatarEditorMenu avatarEditor) {
        TowerAudioLibrary.instance().playSound(TowerAudioLibrary.SOUND_MENU_SWIPE);
        mHud.showAvatarEditor(avatarEditor);
    }
        
    /**
     * pushState saves the camera so that onFloorMenuDetached can restore it with popState, so each
     * attach needs one detach. The literals 720 and 150 equal DEFAULT_VIEW_HEIGHT and
     * FLOOR_HEIGHT. For example, a scaled floor y of 300 with a view height of 853 gives a target
     * of 444; from center 426 that is a scroll of 18.
     */
    public void onFloorMenuAttached(int floorIndex) {
        mCamera.pushState();

        IFloorView floor = mFloors.get(floorIndex);
        float centerY = ContentScale.instance().y(floor.getPosition().y) +
            720.0f - 150.0f - (mViewHeight / 2);

        mCamera.scroll(centerY - mCamera.getCenterY());
    }

    /**
     * Aims 75 units, half a floor, above the floor's scaled y. MOVE_OVER_FLOORS later leads to the
     * loading view. MOVE_TO_CENTER only notifies the floor view.
     */
    public void moveSkybridgeToCenter(int floorIndex, SkybridgeFloorView floorView){
        mSkybridgeFloorView = floorView;
        float floorY = ContentScale.instance().y(mFloors.get(floorIndex).getPosition().y) - 75;

        mCamera.smoothMove(mCamera.getCenterX(), floorY);

        if (mSkybridgeFloorView != null && mSkybridgeFloorView.isMovingToCenter()){
            mCameraMoveState = MOVE_TO_CENTER;
        }else{
            mCameraMoveState = MOVE_OVER_FLOORS;
        }
    }
    
    /**
     * Widens the right bound by one view width so the camera can later slide into the skybridge
     * container. Tower and HUD touches stay off until onMoveFinished handles
     * MOVE_TO_SELF_TOWER_VIEW. The flow is: move over floors, a 0.8 s delay, slide right, then the
     * loading view.
     */
    public void onSkybridgeFloorClick(int floorIndex, SkybridgeFloorView floorView, SkybridgeLoadingView loadingView) {
        mSkybridgeFloorView = floorView;
        mSkybridgeLoadingView = loadingView;
        TouchEventDispatcher.getInstance().disable();

        mCamera.setBounds(mBoundRect.left, mBoundRect.top, mBoundRect.right + getViewWidth(), mBoundRect.bottom);
        moveSkybridgeToCenter(floorIndex, floorView);

        mTouchEventDispatcher.removeFromLayer(TouchEventDispatcher.TOWER_TOUCH_LAYER, mTouchListener);
        removeHudTouchListener();
        
        mHud.closeMenus();
    }
    
    /**
     * onMoveFinished acts on the mSkybridgeLoadingView field, not on this argument, so the field
     * must already hold this view, as onSkybridgeFloorClick arranges. The view is placed 75 units
     * below the camera center before the camera slides one view width right.
     */
    public void addSkybridgeLoadingView(SkybridgeLoadingView skybridgeLoadingView) {
        mHud.setWidgetVisible(false);
        mLandmarkContainer.setVisible(false);
        skybridgeLoadingView.loadScene(mSkybridgeContainer);
        skybridgeLoadingView.init(mCamera.getCenterY()+75);
        mCameraMoveState = MOVE_TO_SKYBRIDGE_LOADING_VIEW;
        mCamera.smoothMove(mCamera.getCenterX() + getViewWidth(), mCamera.getCenterY());
    }
    
    /**
     * The bounds run from one view width right to past the market's width. The camera stops half a
     * carpet width into the market. MOVE_TO_MARKET_VIEW then raises the left bound to two view
     * widths.
     */
    public void addSkybridgeMarketView(SkybridgeMarketView skybridgeMarketView) {
        mSkybridgeMarketView =skybridgeMarketView;
        mSkybridgeMarketView.loadScene(mSkybridgeContainer);
        mCameraMoveState = MOVE_TO_MARKET_VIEW;
        mCamera.setBounds(mBoundRect.left + getViewWidth(), mBoundRect.top, mBoundRect.right + getViewWidth() + mSkybridgeMarketView.getWidth(), mBoundRect.bottom);
        mCamera.smoothMove(mCamera.getCenterX() + getViewWidth() + mSkybridgeMarketView.getCarpetWidth() / 2.0f, mCamera.getCenterY());
    }
    
    /**
     * The tower is shown before the slide back so that it is visible during the move. The
     * listeners and bounds are restored in onMoveFinished.
     */
    public void removeSkybridgeLoadingView() {
        mCameraMoveState = MOVE_TO_SELF_TOWER_VIEW;
        mMovableContainer.setVisible(true);
        mCamera.smoothMove(mCamera.getCenterX() - getViewWidth(), mCamera.getCenterY());
    }
    
    public void onFloorMenuDetached() {
        mCamera.popState();
    }
    
    public void showDialog(PopupDialog dlg) {
        mHud.showDialog(dlg);
    }
    
    public void showProductsView() {
        mHud.showProductsView();
    }
    
    public void showFtueMessage(FtueView ftueView) {
        mHud.showFtueMessage(ftueView);
    }
    
    public boolean isConstructionLoadedOnScene() {
        return mFloorMgr.isLoadedConstructionFloor();
    }
    
    public TouchEventDispatcher.ITouchEventListener getConstructionFloorTouchListener() {
        return mFloorMgr.getConstructionFloorTouchListener();
    }
    
    public void confirmConstruction() {
        mFloorMgr.confirmContruction();
    }
    
    /**
     * Loads resources first, then attaches the new elevator to mMovableContainer, the same order
     * as loadResources followed by loadScene.
     */
    public void updateElevator(ElevatorView elevator) {
        mElevator = elevator;
        mElevator.loadResources();
        mElevator.loadScene(mMovableContainer);
    }

    private void init() {
        DisplayMetrics displayMetrics =  DreamheightsApplication.getContext().getResources().getDisplayMetrics();
        mViewWidth = DEFAULT_VIEW_WIDTH;
        // Integer arithmetic throughout, so the height truncates. For example, 1920 * 480 / 1080 =
        // 853.
        mViewHeight = (int) (displayMetrics.heightPixels * DEFAULT_VIEW_WIDTH / displayMetrics.widthPixels);
        
        sRatio = DEFAULT_VIEW_WIDTH / (float) displayMetrics.widthPixels;

        mCamera = new TowerCamera(0, 0, mViewWidth, mViewHeight, mViewHeight - FLOOR_HEIGHT);
        mCamera.setSmoothMoveObserver(this);
        
        mFloors = new ArrayList<IFloorView>();
        mFloorMgr = FloorViewManager.getInstance();
        
        ContentScale.instance().init(DEFAULT_SCALE_FACTOR, mViewWidth, mViewHeight);
    }
    
    /**
     * The landmark layer (z 0) draws under the tower (z 1), and the skybridge layer (z 6) draws
     * above both. The five inner layers are not kept in fields; they exist only as children of
     * mMovableContainer, identified by their LayerTag ordinals.
     */
    private void createLayers() {
        mContainer = new Layer();
        mScene.attachChild(mContainer);
        
        mLandmarkContainer = new Layer();
        mContainer.attachChild(mLandmarkContainer, LayerZOrder.LayerZOrderSky.ordinal(), LayerTag.LayerTagSky.ordinal());
        
        mSkybridgeContainer = new Layer();
        mContainer.attachChild(mSkybridgeContainer, LayerZOrder.LayerSkybridge.ordinal(), LayerTag.LayerSkybridge.ordinal());
        
        mMovableContainer = new Layer();
        mContainer.attachChild(mMovableContainer, LayerZOrder.LayerZOrderMovableLayerContainer.ordinal(), LayerTag.LayerTagMovableLayerContainer.ordinal());
        
        Layer backgroundContainer = new Layer();
        mMovableContainer.attachChild(backgroundContainer, LayerZOrder.LayerZOrderBackground.ordinal(), LayerTag.LayerTagBackground.ordinal());
        
        Layer belowElevatorLayer = new Layer();
        mMovableContainer.attachChild(belowElevatorLayer, LayerZOrder.LayerZOrderBelowElevator.ordinal(), LayerTag.LayerTagBelowElevator.ordinal());
        
        Layer elevatorLayer = new Layer();
        mMovableContainer.attachChild(elevatorLayer, LayerZOrder.LayerZOrderElevator.ordinal(), LayerTag.LayerTagElevator.ordinal());
        
        Layer floorLayer = new Layer();
        mMovableContainer.attachChild(floorLayer, LayerZOrder.LayerZOrderFloor.ordinal(), LayerTag.LayerTagFloor.ordinal());
        
        Layer frontSceneContainer = new Layer();
        mMovableContainer.attachChild(frontSceneContainer, LayerZOrder.LayerZOrderFront.ordinal(), LayerTag.LayerTagFront.ordinal());
    }
    
    /**
     * Needs at least two entries in mFloors. Returns the scaled y of the lobby's position.
     */
    private float getLobbyBottomY() {
        float lobbyBottomY = 0f;
        IFloorView floor = mFloors.get(LOBBY_FLOOR_NUM);
        lobbyBottomY = ContentScale.instance().y(floor.getPosition().y);
        return lobbyBottomY;
    }

    public ElevatorView getElevatorView(){
        return mElevator;
    }

    public void removeHudTouchListener(){
        // The HUD itself is the listener on WIDGET_TOUCH_LAYER, so this removes all HUD touch
        // handling.
        mTouchEventDispatcher.removeFromLayer(TouchEventDispatcher.WIDGET_TOUCH_LAYER, mHud);
    }
    
    /**
     * Called by the camera when a smooth move ends. Nothing happens unless mCameraMoveState holds
     * one of the MOVE_ constants.
     */
    @Override
    public void onMoveFinished() {
        switch (mCameraMoveState) {
            case MOVE_TO_SKYBRIDGE_LOADING_VIEW:
            {
                // The camera is now off the tower, so the tower is hidden. The left bound moves
                // one view width right, which stops the user from scrolling back onto it.
                mMovableContainer.setVisible(false);
                mTouchEventDispatcher.addToLyaer(TouchEventDispatcher.TOWER_TOUCH_LAYER, mSkybridgeLoadingView);
                mSkybridgeLoadingView.playAnimation();
                mCamera.setBounds(mBoundRect.left + getViewWidth(), mBoundRect.top, mBoundRect.right + getViewWidth(), mBoundRect.bottom);
                break;
            }
            case MOVE_TO_SELF_TOWER_VIEW:
            {
                // Undoes every step of the skybridge entry: touch, the listeners, HUD mode,
                // landmarks and bounds. The controller is notified only after all of it is done.
                mEnableTowerFTUE = true;
                TouchEventDispatcher.getInstance().enable();

                mTouchEventDispatcher.addToLyaer(TouchEventDispatcher.TOWER_TOUCH_LAYER, mTouchListener);
                mTouchEventDispatcher.removeFromLayer(TouchEventDispatcher.TOWER_TOUCH_LAYER, mSkybridgeLoadingView);
                mTouchEventDispatcher.addToLyaer(TouchEventDispatcher.WIDGET_TOUCH_LAYER, mHud);

                mHud.setWidgetVisible(true);
                mHud.setMode(HudView.MODE_TOWER_VIEW);

                mLandmarkContainer.setVisible(true);
                mSkybridgeLoadingView.unloadScene();
                mSkybridgeLoadingView = null;
                mSkybridgeMarketView = null;
                mCamera.setBounds(mBoundRect.left, mBoundRect.top , mBoundRect.right, mBoundRect.bottom);
                SkybridgeController.getInstance().onMoveToTowerViewAnimationFinished();
                break;
            }
            case MOVE_TO_MARKET_VIEW:
            {
                mTouchEventDispatcher.removeFromLayer(TouchEventDispatcher.TOWER_TOUCH_LAYER, mSkybridgeLoadingView);
                mTouchEventDispatcher.addToLyaer(TouchEventDispatcher.TOWER_TOUCH_LAYER, mSkybridgeMarketView);

                // The left bound at two view widths keeps the loading view out of reach while the
                // market is shown. The market view receives the same horizontal limits.
                mCamera.setBounds(mBoundRect.left + getViewWidth() * 2, mBoundRect.top, mBoundRect.right + getViewWidth() + mSkybridgeMarketView.getWidth(), mBoundRect.bottom);
                mSkybridgeMarketView.setBounds(mBoundRect.left + getViewWidth() * 2, mBoundRect.right + getViewWidth() + mSkybridgeMarketView.getWidth());

                mHud.setWidgetVisible(true);
                mHud.setMode(HudView.MODE_SKYBRIDGE);
                mTouchEventDispatcher.addToLyaer(TouchEventDispatcher.WIDGET_TOUCH_LAYER, mHud);
                break;
            }
            case MOVE_OVER_FLOORS:
            {
                mEnableTowerFTUE = false;
                // Touch stays disabled through the delay, so nothing can interrupt the transition.
                // The callback unregisters its own handler so it runs once.
                TouchEventDispatcher.getInstance().disable();
                // show the loading view after a short delay
                ITimerCallback timerMethod = new ITimerCallback() {
                    @Override
                    public void onTimePassed(TimerHandler pTimerHandler) {
                        addSkybridgeLoadingView(mSkybridgeLoadingView);
                        getEngine().unregisterUpdateHandler(pTimerHandler);
                    }
                };
                TimerHandler handler = new TimerHandler(0.8f, false, timerMethod);
                getEngine().registerUpdateHandler(handler);
                break;
            }
            case MOVE_TO_CENTER:
            {
                // Only notifies the floor view. No loading view is shown in this state.
                mSkybridgeFloorView.onSkybridgeMovedToCenter();
                break;
            }
            default:
                break;
    
        }
    }

    public boolean isTowerFTUEEnabled(){
        return mEnableTowerFTUE;
    }

    public void setMoveState(int value){
        mCameraMoveState = value;
    }
    
    public int getMoveState(){
        return mCameraMoveState;
    }
    
    public void setTowerVisiable(boolean v){
        mMovableContainer.setVisible(v);
    }
    
    /**
     * Reverses loadPrologue. It restores the scene background saved in loadScene and re-adds both
     * touch listeners.
     */
    public void showTowerAfterPrologue(){
        mScene.setBackground(mSceneBackground);
        mMovableContainer.setVisible(true);
        mLandmarkContainer.setVisible(true);
        mTouchEventDispatcher.addToLyaer(TouchEventDispatcher.TOWER_TOUCH_LAYER, mTouchListener);
        mTouchEventDispatcher.addToLyaer(TouchEventDispatcher.WIDGET_TOUCH_LAYER, mHud);
        mHud.removePrologue();
        mHud.setMode(HudView.MODE_TOWER_VIEW);
    }

    /**
     * Blacks out the scene and removes the tower and HUD listeners, so touches do not reach the
     * tower during the prologue. playPrologue needs this call first, because it dereferences
     * mPrologueView.
     */
    public void loadPrologue(PrologueView prologue){
        mPrologueView =  prologue;
        mScene.setBackground(new Background(0, 0, 0));
        mLandmarkContainer.setVisible(false);
        mMovableContainer.setVisible(false);
        mHud.showPrologue(mPrologueView);
        mTouchEventDispatcher.removeFromLayer(TouchEventDispatcher.TOWER_TOUCH_LAYER, mTouchListener);
        mTouchEventDispatcher.removeFromLayer(TouchEventDispatcher.WIDGET_TOUCH_LAYER, mHud);
    }
    
    public void unloadPrologue(){
        mPrologueView = null;
    }
    
    public void moveToSkyBridge() {
        // Does nothing when there is no skybridge floor. Otherwise it jumps the camera, without a
        // smooth move, to the lowest skybridge's y and keeps the current x.
        final SkybridgeFloorController controller = FloorViewManager.getInstance().getLowestSkybridgeFloorController();
        if (null != controller) {
            final IFloorView skybridgeFloorView = controller.getView();
            final Point skybridgePosition = skybridgeFloorView.getPosition();
            
            final float y = ContentScale.instance().yh(skybridgePosition.y, skybridgeFloorView.getFloorHeight());
            
            instance().getCamera().setCenter(instance().getCamera().getCenterX(), y);
        }
    }
    
    public void playPrologue(){
        mPrologueView.startAnimation();
    }
    /**
     * Both checks compare getTotalFloorNum against a fixed threshold: 6 floors here and 10 in
     * canResidentBeEvic.
     */
    public boolean canResidentBeFire(){
        int total = getTotalFloorNum();
        return total >= 6;
    }

    public boolean canResidentBeEvic(){
        int total = getTotalFloorNum();
        return total >= 10;
    }
}

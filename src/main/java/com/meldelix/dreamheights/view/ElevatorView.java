/*
 * Drives a single elevator sprite that climbs and descends a tower shaft, carries one rider with a
 * floor-number bubble, and delivers that rider to the floor where it settles. Elevator menu
 * callbacks (moveup, movedown, idle, reset) start short MoveYModifier steps that chain through
 * onMoveDone until the player releases. The elevator then eases to a floor boundary, waits, and
 * hands the rider to that floor's controller before returning to the ground floor. Floor numbers
 * come from the distance above mOriginY in TowerView.FLOOR_HEIGHT units. loadResources must run
 * before loadScene, and loadScene before any movement. The class also plays a one-shot opening
 * animation on the first floor.
 */
package com.meldelix.dreamheights.view;

import android.graphics.Point;
import android.graphics.Rect;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.audio.TowerAudioLibrary;
import com.meldelix.dreamheights.controller.BusinessFloorController;
import com.meldelix.dreamheights.controller.CharacterController;
import com.meldelix.dreamheights.controller.FloorController;
import com.meldelix.dreamheights.controller.FloorViewManager;
import com.meldelix.dreamheights.controller.GPUTracker;
import com.meldelix.dreamheights.controller.VisitorController;
import com.meldelix.dreamheights.model.DreamheightsStatsManager;
import com.meldelix.dreamheights.skybridge.VisitorManager;
import com.meldelix.dreamheights.view.floor.FloorView;
import com.meldelix.dreamheights.view.floor.IFloorView;
import com.meldelix.dreamheights.view.menu.ElevatorMenu;
import com.meldelix.dreamheights.view.widget.FtueView;

import org.andengine.engine.camera.Camera;
import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.DelayModifier;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.MoveYModifier;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePackTextureRegionLibrary;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.atlas.bitmap.BuildableBitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;
import org.andengine.opengl.texture.atlas.buildable.builder.BlackPawnTextureAtlasBuilder;
import org.andengine.opengl.texture.atlas.buildable.builder.ITextureAtlasBuilder;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.color.Color;
import org.andengine.util.modifier.IModifier;
import org.andengine.util.modifier.ease.EaseCubicOut;

public class ElevatorView implements ElevatorMenu.IElevatorAction, AnimatedSprite.IAnimationListener, FtueView.ILocationProvider {
    
    /**
     * Direction of the step currently animating (mState) or requested by the player
     * (mTargetState); None means stationary or releasing.
     */
    private enum ElevatorState {
        None,
        Up,
        Down
    }
    
    private String mId;
    private BuildableBitmapTextureAtlas mTexture;
    /**
     * Scene-attached elevator sprite; the rider and the bubble are its children, so they move with
     * it. Moving up decreases its Y.
     */
    private Sprite mElevator;
    private TextureRegion mElevatorRegion;
    /**
     * Seconds per floor travelled: every move duration is distance / FLOOR_HEIGHT * mSpeed.
     */
    private float mSpeed;
    private ElevatorState mState;
    private ElevatorState mTargetState;
    
    private IEntity mRider;
    private FloorController mTargetFloorController;
    private CharacterController mRiderController;
    /**
     * Reused 0.8 s pause after settling on a floor; move() unregisters it so that a new press
     * cancels a pending drop-off.
     */
    private IEntityModifier mDelayModifier;
    /**
     * Modifier of the step or settle currently running, unregistered before each new step so two
     * moves never run together.
     */
    private IEntityModifier mMoveModifier;
    
    /**
     * Y of the ground floor position, set in loadScene; floor n sits at mOriginY - (n - 1) *
     * FLOOR_HEIGHT.
     */
    private float mOriginY;
    private IEntityModifier.IEntityModifierListener mFallToNearestFloorEntityModifierListener;
    /**
     * Floor computed when settling, read when the delay ends.
     */
    private int mStopAtFloor;
    private IUpdateHandler mUpdateTowerHandler;
    /**
     * True from the first press until a stop, so the start sound plays once per trip; mNoising
     * does the same for the looping move sound.
     */
    private boolean mOperating;
    private boolean mNoising;
    /**
     * Floor the rider asked for, or -1 for no specific floor.
     */
    private int mTargetedFloor;
    private Sprite mBubbleSprite;

    /**
     * Set while the rider came from serveVisitor; decides between addVisitor and serveRider at
     * drop-off and triggers cancellation on reset.
     */
    private boolean mHasSkybridgeVisitor;
    
    /**
     * Bubble bob amplitude in pixels, truncated to an int after scaling.
     */
    public static final int mBouncingDistance = (int) (2.5f * ContentScale.instance().getScaleFactor());
    private IEntityModifier.IEntityModifierListener mBubbleModifierListener;
    /**
     * Tells the bob listener which way the next half-cycle goes.
     */
    private boolean mBubbleBouncingUp = false;
    private MoveYModifier mBubbleYModifier;
    
    private static final String OPEN_ANIMATION_SHEET = "construction-sprite-sheet-2.pvr.ccz";
    private static final String OPEN_ANIMATION_FRAME_FORMAT = "store_open_animation%04d.png";
    private static final int FRAME_COUNT = 21;
    private static final int OPEN_ANIMATION_FRAME_DURATION = 80;
    
    // elevator position in first floor
    private static final int elevatorOriginX = 10;
    private static final int elevatorOriginY = 51;

    // animation
    private static TextureRegion[] sUpgradeAnimationFrameRegions;
    private static ITexture sAnimationTexture;
    private static TiledTextureRegion sUpgradeAnimationRegion;
    private static AnimatedSprite sUpgradeAnimationSprite;

    /**
     * Only stores settings; loadResources and loadScene must follow before the elevator can be
     * used.
     */
    public ElevatorView(String id, float speed){
        mId = id;
        mSpeed = speed;
        mState = ElevatorState.None;
        mTargetState = ElevatorState.None;
        mMoveModifier = null;
        mOperating = false;
        mNoising = false;
    }
    
    /**
     * Snaps to the ground floor without animating and stops every modifier and update handler,
     * including a running move or a pending drop-off delay. mTargetState and the rider are left as
     * they are.
     */
    public void resetToOriginImediately() {
        float x = ContentScale.instance().x(elevatorOriginX);
        float y = ContentScale.instance().yh(elevatorOriginY, mElevatorRegion.getHeight());
        
        mElevator.setPosition(x, y);
        mElevator.clearEntityModifiers();
        mElevator.clearUpdateHandlers();
        mState = ElevatorState.None;
        mMoveModifier = null;
    }

    /**
     * Screen-space bounds, converted from scene Y by subtracting the camera's center offset; an
     * empty Rect is returned before loadScene.
     */
    @Override
    public Rect getLocation() {
        Rect rect = new Rect();

        if(mElevator != null){
            rect.left = (int)mElevator.getX();
            rect.top = (int)(mElevator.getY()-TowerView.instance().getCamera().getCenterOffsetY());
            rect.right = rect.left + (int)mElevator.getWidth();
            rect.bottom = rect.top + (int)mElevator.getHeight();
        }

        return rect;
    }

    public float GetElevatorOriginY() {
        return mOriginY;
    }

    /**
     * On reload the existing atlas is cleared and refilled instead of allocating a new GPU
     * texture, so it is registered with GPUTracker only once.
     */
    public void loadResources(){
        if(mTexture == null){
            mTexture = new BuildableBitmapTextureAtlas(DreamheightsActivity.getInstance().getTextureManager(), 
                    128,256, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
            GPUTracker.instance().addTexture(mTexture, "elevator self");
        }else{
            mTexture.clearTextureAtlasSources();
        }

        String elevatorImage =ResourceLocator.instance().getAssetPath(ElevatorViewConfig.instance().getElevatorImage(mId));
        mElevatorRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mTexture, DreamheightsApplication.getContext(), elevatorImage);
        
        try {  
            final ITextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas> textureAtlasBuilder =   
                 new BlackPawnTextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas>(0, 1, 0);  
            mTexture.build(textureAtlasBuilder);  
        } catch (final ITextureAtlasBuilder.TextureAtlasBuilderException e) {  
            e.printStackTrace();  
        }
        
        mTexture.load();
    }

    /**
     * Needs mElevatorRegion from loadResources for the height used to place the sprite.
     */
    public void loadScene(Layer layer){
        float x = ContentScale.instance().x(elevatorOriginX);
        float y = ContentScale.instance().yh(elevatorOriginY, mElevatorRegion.getHeight());
        mElevator = new TowerSprite(x, y, mElevatorRegion);
        mElevator.setCullingEnabled(true);
        // Every later floor and distance calculation is relative to this Y.
        mOriginY = y;

        layer.getChildByTag(TowerView.LayerTag.LayerTagElevator.ordinal()).attachChild(mElevator);
    }

    /**
     * Does nothing without a rider. Otherwise opens the elevator menu and attaches a camera-follow
     * handler that is created once and kept in mUpdateTowerHandler until reset, detachSelf or
     * cleanup drop it.
     */
    public void onClick() {
        boolean click;

        click = mRider != null;

        if(click == true) {
            TowerAudioLibrary.instance().playSound(TowerAudioLibrary.SOUND_MENU_CLICK);

            // send stats
            DreamheightsStatsManager.getInstance().t_count("game_actions", "elevator", "control_panel", "", "", "", "1");

            TowerView.instance().showElevatorMenu(this);
            if(mUpdateTowerHandler == null) {
                mUpdateTowerHandler = new IUpdateHandler() {
                    @Override
                    public void onUpdate(float pSecondsElapsed) {

                        // Tower height in scene units, counting one extra floor; the camera logic
                        // below runs only when this is taller than the view.
                        float totalFloorHeight = (TowerView.instance().getTotalFloorNum() + 1) * TowerView.FLOOR_HEIGHT;
                        float screenHeight = TowerView.instance().getViewHeight();
                        Camera camera = TowerView.instance().getCamera();

                        if(totalFloorHeight >= screenHeight){
                            // elevator position in towerScene
                            float elevatorPositionInScene = mElevator.getY() + screenHeight / 2 - camera.getCenterY();
                            // target position in tower view
                            float targetPositionInScene = ContentScale.instance().y(350);

                            // Positive when the elevator is below the desired screen spot,
                            // negative when above.
                            float cameraTransformY = elevatorPositionInScene - targetPositionInScene;

                            // bouncing area check
                            boolean inBottomBouncing = mState == ElevatorState.Up && cameraTransformY < 0 && camera.getCenterY() + cameraTransformY > screenHeight - totalFloorHeight;
                            boolean inTopBouncing = mState == ElevatorState.Down && cameraTransformY > 0 && camera.getCenterY() + cameraTransformY < screenHeight / 2;

                            // keep camera in good view
                            if(inBottomBouncing || inTopBouncing){
                                camera.setCenter(camera.getCenterX(), camera.getCenterY() + cameraTransformY);
                            }
                        }
                    }
                    
                    @Override
                    public void reset() {
                    }
                };
            }
            mElevator.registerUpdateHandler(mUpdateTowerHandler);
        }
    }

    @Override
    public String title() {
        return mRiderController != null ? mRiderController.getTitle() : null;
    }

    @Override
    public String description() {
        return mRiderController != null ? mRiderController.getDescription() : null;
    }

    /**
     * Each call moves at most 37 units toward the top floor; onMoveDone calls this again while
     * mTargetState stays Up, giving continuous travel in steps. The mState check stops a repeat
     * call from restarting a step already under way.
     */
    @Override
    public void moveup() {
        mTargetState = ElevatorState.Up;
        if(mState != mTargetState){

            if(!mOperating){
                // play confirm
                TowerAudioLibrary.instance().playSound(TowerAudioLibrary.SOUND_ELEVATOR_START);
                mOperating = true;
            }

            if(!mNoising){
                // play elevator sound for several times
                TowerAudioLibrary.instance().playSound(TowerAudioLibrary.SOUND_ELEVATOR_MOVE, true);
                mNoising = true;
            }
            

            mElevator.unregisterEntityModifier(mMoveModifier);
            float posY = mElevator.getY();
            // Signed gap to the top floor's Y; for example, 10 floors give a target of mOriginY -
            // 9 * FLOOR_HEIGHT.
            float dis = mOriginY - (TowerView.instance().getTotalFloorNum() - 1) * TowerView.FLOOR_HEIGHT - posY;
            // At the top the gap is zero, no step starts and mState remains None.
            if(dis != 0){
                mState = ElevatorState.Up;

                // dis should be negative
                dis = -Math.min(Math.abs(dis), 37.0f);

                move(dis);
            }
        }
    }

    /**
     * Mirror of moveup aimed at mOriginY, with positive steps of at most 37 units.
     */
    @Override
    public void movedown() {
        mTargetState = ElevatorState.Down;
        if(mState != mTargetState){
            if(!mOperating){
                // play confirm
                TowerAudioLibrary.instance().playSound(TowerAudioLibrary.SOUND_ELEVATOR_START);
                mOperating = true;
            }

            if(!mNoising){
                // play elevator sound for several times
                TowerAudioLibrary.instance().playSound(TowerAudioLibrary.SOUND_ELEVATOR_MOVE, true);
                mNoising = true;
            }
            
            mElevator.unregisterEntityModifier(mMoveModifier);
            float posY = mElevator.getY();
            float dis = mOriginY - posY;
            if(dis != 0){
                mState = ElevatorState.Down;

                // dis should be positive
                dis = Math.min(Math.abs(dis), 37.0f); 
                move(dis);
            }
        }
    }

    /**
     * Menu reset action: drops the camera handler and, if the elevator is above the ground floor,
     * animates it back there. A pending skybridge visitor is reported as cancelled and removed.
     */
    @Override
    public void reset() {
        mElevator.clearUpdateHandlers();
        mUpdateTowerHandler = null;
        
        backToOrigin();
        
        if(mHasSkybridgeVisitor){
            VisitorManager.getInstance().onVisitorCancelled((VisitorController)mRiderController);
            cleanupRider();
            mHasSkybridgeVisitor = false;
        }
    }

    /**
     * Release of the controls. If a step is still animating, onMoveDone will see the None target
     * and settle; if not, settling starts here. The move loop sound stops either way.
     */
    @Override
    public void idle() {
        mTargetState =  ElevatorState.None;
        if(mState == ElevatorState.None){
            fallToNearestFloor();
        }
        
        mNoising = false;
        TowerAudioLibrary.instance().stopSound(TowerAudioLibrary.SOUND_ELEVATOR_MOVE);
    }

    /**
     * Detaches the sprite with its rider and bubble from the scene; fields keep their references.
     */
    public void detachSelf(){
        mElevator.clearUpdateHandlers();
        mUpdateTowerHandler = null;
        
        mElevator.detachChildren();
        mElevator.detachSelf();
    }

    /**
     * Stops all motion and camera tracking and detaches the rider; mHasSkybridgeVisitor is left
     * for the caller to manage.
     */
    public void cleanup() {
        mElevator.clearEntityModifiers();
        mElevator.clearUpdateHandlers();
        mUpdateTowerHandler = null;
        
        mState = ElevatorState.None;

        cleanupRider();
    }
    
    /**
     * Removes the bubble and rider from the sprite and forgets the rider's target, returning
     * mTargetedFloor to -1.
     */
    private void cleanupRider(){
        if (mBubbleSprite != null) {
            mBubbleSprite.clearEntityModifiers();
            mElevator.detachChild(mBubbleSprite);
            mBubbleSprite = null;
        }

        if (mRider != null) {
            mElevator.detachChild(mRider);
            
            mTargetFloorController = null;
            mTargetedFloor = -1;
            mRiderController = null;
            mRider = null;
        }
    }

    /**
     * mState must become None first so that the moveup or movedown called below passes its mState
     * != mTargetState check and schedules the next step.
     */
    private void onMoveDone() {
        mState = ElevatorState.None;
        mMoveModifier = null;
        switch(mTargetState){
        case None:
            fallToNearestFloor();
            break;
            
        case Down:
            movedown();
            break;
            
        case Up:
            moveup();
            break;
        
        default:
            fallToNearestFloor();
            break;
        }
    }
    
    /**
     * Example: a 37-unit step with FLOOR_HEIGHT 100 and mSpeed 2 lasts 0.74 s. The listener feeds
     * onMoveDone so steps chain.
     */
    private void move(final float dis) {
        float startY = mElevator.getY();
        float endY = startY + dis;
        final float elevatorMoveDuration = Math.abs(dis) / TowerView.FLOOR_HEIGHT * mSpeed;
        
        IEntityModifier.IEntityModifierListener onMoveDone = new IEntityModifier.IEntityModifierListener() {
            
            @Override
            public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
            }
            
            @Override
            public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
                onMoveDone();
            }
        };
        
        mMoveModifier = new MoveYModifier(elevatorMoveDuration, startY, endY, onMoveDone);
        mElevator.registerEntityModifier(mMoveModifier);
        
        // Removing the delay cancels a drop-off that was waiting after an earlier settle.
        mElevator.unregisterEntityModifier(mDelayModifier);
    }

    /**
     * Eases downward to the floor boundary at or below the current position, since the int cast
     * truncates. With FLOOR_HEIGHT 100 and the elevator 250 above origin, floorsNum is 2 and it
     * drops 50 units, taking 0.5 * mSpeed s. The 0.8 s delay then triggers onStopAtFloor.
     */
    private void fallToNearestFloor() {
        
        float startY = mElevator.getY();
        int floorsNum = (int) ((mOriginY - startY) / TowerView.FLOOR_HEIGHT);
        float endY = mOriginY - floorsNum * TowerView.FLOOR_HEIGHT;
        float elevatorMoveDuration = (endY - startY)  / TowerView.FLOOR_HEIGHT * mSpeed;

        if(mDelayModifier == null){
            mDelayModifier=new DelayModifier(0.8f, new IEntityModifier.IEntityModifierListener() {
                
                @Override
                public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
                    
                }
                
                @Override
                public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
                    // Skips the drop-off if the player pressed again during the pause.
                    if (mTargetState == ElevatorState.None) {
                        onStopAtFloor(mStopAtFloor);
                    }
                }
            });
        }else{
            // The same delay instance is rewound so it can be registered again.
            mDelayModifier.reset();
        }

        // Zero duration means it is already on a boundary, so the else branch records the floor
        // and starts the delay at once.
        if(elevatorMoveDuration > 0) {
            if(mFallToNearestFloorEntityModifierListener == null){
                mFallToNearestFloorEntityModifierListener = new IEntityModifier.IEntityModifierListener() {
                    
                    @Override
                    public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
                    }
                    
                    @Override
                    public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
                        float curY = mElevator.getY();
                        // Floor numbers start at 1 for the ground floor: 300 units above origin
                        // with FLOOR_HEIGHT 100 gives floor 4.
                        int floor = (int) ((mOriginY - curY) / TowerView.FLOOR_HEIGHT) + 1;
                        mStopAtFloor = floor;

                        mElevator.registerEntityModifier(mDelayModifier);
                    }
                };
            }
            
            mMoveModifier = new MoveYModifier(elevatorMoveDuration, startY, endY, mFallToNearestFloorEntityModifierListener, EaseCubicOut.getInstance());
            mElevator.registerEntityModifier(mMoveModifier);
            
        } else {
            float curY = mElevator.getY();
            int floor = (int) ((mOriginY - curY) / TowerView.FLOOR_HEIGHT) + 1;
            mStopAtFloor = floor;
            mElevator.registerEntityModifier(mDelayModifier);
        }
    }

    /**
     * Delivers only when a rider is aboard, the floor matches its target (or it has none), and the
     * floor lies above the ground floor and below IFloorView.FloorNumberOfConstruction. The floor
     * controller must also accept riders. mOperating is cleared in every case so the next trip
     * replays the start sound.
     */
    private void onStopAtFloor(int floor) {

        if(mRiderController != null && 
           (floor == mTargetedFloor || mTargetedFloor == -1) &&
           floor > 1 && 
           floor < IFloorView.FloorNumberOfConstruction) {
            IFloorView floorView = FloorViewManager.getInstance().getFloorViewByNum(floor);
            if(floorView != null) {
                FloorController floorController = floorView.getFloorController();
                if(floorController != null && floorController.canServeRider()) {
                    mTargetFloorController = floorController;
                    
                    if (mBubbleSprite != null) {
                        mBubbleSprite.unregisterEntityModifier(mBubbleYModifier);
                        mBubbleSprite.setVisible(false);
                        
                        mElevator.detachChild(mBubbleSprite);
                        mBubbleSprite = null;
                    }
                    
                    onRiderHiden();
                }
            }
        }

        mOperating = false;
    }   
    
    /**
     * Hands the rider to mTargetFloorController, so that must be set first, as onStopAtFloor does.
     * Then clears rider state, returns to ground and hides the menu.
     */
    public void onRiderHiden() {
        mElevator.detachChild(mRider);
        
        // A skybridge visitor on a business floor becomes a visitor there; every other rider goes
        // through serveRider.
        if(mHasSkybridgeVisitor && mTargetFloorController.isBusinessFloor()){
            ((BusinessFloorController)mTargetFloorController).addVisitor((VisitorController)mRiderController);
            mHasSkybridgeVisitor = false;
        }else{
            mTargetFloorController.serveRider(mRiderController);
            mHasSkybridgeVisitor = false;
        }
        
        mTargetFloorController = null;
        mTargetedFloor = -1;
        mRiderController = null;
        mRider = null;
        
        backToOrigin();
        
        TowerView.instance().hideElevatorMenu();
    }
    
    /**
     * Duration is positive only when the elevator is above origin, so nothing happens at or below
     * ground.
     */
    private void backToOrigin() {
        float startY = mElevator.getY();
        float endY = mOriginY;
        float elevatorMoveDuration = (endY - startY) / TowerView.FLOOR_HEIGHT * mSpeed;
        if(elevatorMoveDuration > 0) {
            mMoveModifier = new MoveYModifier(elevatorMoveDuration, startY, endY);
            mElevator.registerEntityModifier(mMoveModifier);
        }
    }
    
    /**
     * Clears any current rider, then places the elevator five floors below startFloor and rises to
     * startFloor in 1 s. For startFloor 10 it starts at floor 5's position and stops at floor
     * 10's. On arrival the visitor boards with endFloor as target and the menu opens through
     * onClick.
     */
    public void serveVisitor(final VisitorController visitorController, int startFloor, final int endFloor){
        mHasSkybridgeVisitor = true;
        
        cleanup();
        
        // (startFloor - 6) * FLOOR_HEIGHT above origin is the position of floor startFloor - 5.
        final float startY = mOriginY - (startFloor - 6) * TowerView.FLOOR_HEIGHT;
        float endY = mOriginY - (startFloor - 1) * TowerView.FLOOR_HEIGHT;
        float elevatorMoveDuration = 1.f;
        
        IEntityModifier.IEntityModifierListener onMoveDone = new IEntityModifier.IEntityModifierListener() {
            
            @Override
            public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
            }
            
            @Override
            public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
                visitorController.getCharacterView().detachSelf();
                serveRider(visitorController, endFloor);
                onClick();
            }
        };

        MoveYModifier mod = new MoveYModifier(elevatorMoveDuration, startY, endY, onMoveDone);
        mElevator.setPosition(mElevator.getX(), startY);// set up elevator position
        mElevator.registerEntityModifier(mod);
    }
    
    /**
     * Requires an empty cab at exactly the ground floor Y, so a moving or raised elevator refuses.
     */
    public boolean canServeRider() {
        return mRiderController == null && mElevator.getY() == mOriginY;
    }

    public boolean canServeVisitor() {
        return !mHasSkybridgeVisitor;
    }
    
    /**
     * Ignored while a rider is aboard. Parents the character to the elevator sprite so it moves
     * with it, and builds a hidden target-floor bubble unless targetFloor is -1.
     */
    public void serveRider(CharacterController riderController, int targetFloor){
        if (mRiderController == null) {
            TowerAudioLibrary.instance().playSound(TowerAudioLibrary.SOUND_RIDER_ALERT);
            
            final float offsetX = -8 * ContentScale.instance().getScaleFactor();
            final float offsetY = 27 * ContentScale.instance().getScaleFactor();
            CharacterView elevatorRider = riderController.getCharacterView();
            elevatorRider.setAnimation(CharacterView.AnimationType.idle);
            mRider = elevatorRider;
            mRiderController = riderController;
            final float elevatorHeight = 115 * ContentScale.instance().getScaleFactor();
            // Puts the avatar's feet offsetY above the bottom of a 115-unit cab, 8 units left of
            // the sprite's edge.
            mRider.setPosition(offsetX, elevatorHeight - offsetY - elevatorRider.getAvatarHeight());
            
            mElevator.attachChild(mRider);
            
            mTargetedFloor = targetFloor;
            
            if(mTargetedFloor != -1) {
                final float bubbleOffsetX = 10 * ContentScale.instance().getScaleFactor();
                final float bubbleOffsetY = 22 * ContentScale.instance().getScaleFactor();

                String fileNameString;
                float textOffsetX;
                float textOffsetY = 3 * ContentScale.instance().getScaleFactor() ;

                TextureRegion region;
                float layoutWidth = bubbleOffsetX;
                
                // The bubble width follows the digit count: floor 7 uses the one-digit image,
                // floor 42 the two-digit one shifted 8 units left, floor 150 the widest one
                // shifted 10 units left.
                if(mTargetedFloor < 10){
                    fileNameString = "elevator_bubble0-hd.png";
                    textOffsetX = 10 * ContentScale.instance().getScaleFactor();
                }else if(mTargetedFloor < 100){
                    fileNameString = "elevator_bubble1-hd.png";
                    textOffsetX = 14 * ContentScale.instance().getScaleFactor();
                    layoutWidth -= 8 * ContentScale.instance().getScaleFactor();
                }else{
                    fileNameString = "elevator_bubble2-hd.png";
                    textOffsetX = 18 * ContentScale.instance().getScaleFactor();
                    layoutWidth -= 10 * ContentScale.instance().getScaleFactor();
                }
                
                region = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion(fileNameString);
                mBubbleSprite = new TowerSprite(layoutWidth, bubbleOffsetY, region);
  
                mElevator.attachChild(mBubbleSprite); 
                
                IFont mBubbleTip = ResourceLocator.instance().getFont("Bryant-Bold");
                AlignedText textUI = new AlignedText(textOffsetX,
                                                        textOffsetY, 
                                                        mBubbleTip, 
                                                        String.valueOf(targetFloor), 
                                                        HorizontalAlign.CENTER);
                              
                textUI.setColor(new Color(0.41176471f, 0.85098039f, 0.98823529f));
                mBubbleSprite.attachChild(textUI);
                // Kept hidden until OnRiderShown starts the bob.
                mBubbleSprite.setVisible(false);
            }
            
            OnRiderShown();
        }
    }
    
    /**
     * Shows the bubble and bobs it forever in 0.5 s half-cycles: first mBouncingDistance up, then
     * the listener alternates down and up from wherever the bubble is. An existing modifier is
     * unregistered and rewound rather than reallocated.
     */
    public void OnRiderShown() {
        if(mBubbleSprite != null) {
            mBubbleSprite.setVisible(true);

            if(mBubbleModifierListener == null) {
                mBubbleModifierListener = new IEntityModifier.IEntityModifierListener() {
                    
                    @Override
                    public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
                    }
                    
                    @Override
                    public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
                        mBubbleSprite.unregisterEntityModifier(mBubbleYModifier);
                        // After a rise (flag true) the next move is down by the same distance; the
                        // flag flips each time.
                        int distance = mBubbleBouncingUp ? mBouncingDistance : -mBouncingDistance;
                        mBubbleBouncingUp = !mBubbleBouncingUp;
                        mBubbleYModifier.reset(0.5f, mBubbleSprite.getY(), mBubbleSprite.getY() + distance);
                        mBubbleSprite.registerEntityModifier(mBubbleYModifier);
                    }
                };
            }

            if (mBubbleYModifier == null) {
                mBubbleYModifier = new MoveYModifier(0.5f, mBubbleSprite.getY(), mBubbleSprite.getY() -  mBouncingDistance, mBubbleModifierListener);
                mBubbleBouncingUp = true;
            } else {
                mBubbleSprite.unregisterEntityModifier(mBubbleYModifier);
                mBubbleYModifier.reset(0.5f, mBubbleSprite.getY(), mBubbleSprite.getY() -  mBouncingDistance);
                mBubbleBouncingUp = true;
            }
            mBubbleSprite.registerEntityModifier(mBubbleYModifier);
        }
    }

    public CharacterController getServingRider(){
        return mRiderController;
    }

    public int getTargetFloor(){
        return mTargetedFloor;
    }

    /**
     * Builds a 21-frame animation from the construction sheet, plays it once at 80 ms per frame
     * (about 1.7 s), and places it near the first floor. It takes a reference on the sprite sheet
     * that onAnimationFinished gives back.
     */
    public void playUpgardeAnimation() {
        sUpgradeAnimationFrameRegions = new TextureRegion[FRAME_COUNT];

        TexturePackTextureRegionLibrary lib = DreamheightsActivity.getInstance().getSpriteSheetManager().getLibByName(OPEN_ANIMATION_SHEET);
        for(int i = 0 ; i < FRAME_COUNT ; ++i) {
            // Frame names are zero-padded to four digits, indexed 0 to 20.
            sUpgradeAnimationFrameRegions[i] = lib.get(String.format(OPEN_ANIMATION_FRAME_FORMAT, i));
        }

        sAnimationTexture = DreamheightsActivity.getInstance().getSpriteSheetManager().getTextureByName(OPEN_ANIMATION_SHEET);
        sUpgradeAnimationRegion = new TiledTextureRegion(sAnimationTexture, sUpgradeAnimationFrameRegions);
        sUpgradeAnimationSprite = new AnimatedSprite(0, 0, sUpgradeAnimationRegion,
                DreamheightsActivity.getInstance().getVertexBufferObjectManager());

        sUpgradeAnimationSprite.animate(OPEN_ANIMATION_FRAME_DURATION, false, this);
        DreamheightsActivity.getInstance().getSpriteSheetManager().addSpriteSheetRefCount(OPEN_ANIMATION_SHEET);

        FloorView floorView = (FloorView) FloorViewManager.getInstance().getFloorViewByNum(1);

        Entity elevatorAnimationLayer = TowerView.instance().getScene();

        Point firstFloorPositionPoint = floorView.getPosition();
        sUpgradeAnimationSprite.setPosition(ContentScale.instance().x(firstFloorPositionPoint.x - 15), ContentScale.instance().yh(firstFloorPositionPoint.y, sUpgradeAnimationSprite.getHeight()));

        elevatorAnimationLayer.attachChild(sUpgradeAnimationSprite);
    }

    @Override
    public void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount) {

    }

    @Override
    public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) {

    }

    @Override
    public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount) {
    }

    /**
     * Detaches the one-shot animation, drops the static references and releases the sheet
     * reference taken in playUpgardeAnimation.
     */
    @Override
    public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
        SafeDetachEntityHelper.safelyDetachSelf(sUpgradeAnimationSprite);
        sUpgradeAnimationFrameRegions = null;
        sAnimationTexture = null;
        sUpgradeAnimationRegion = null;
        sUpgradeAnimationSprite = null;

        DreamheightsActivity.getInstance().getSpriteSheetManager().removeSpriteSheetRefCount(OPEN_ANIMATION_SHEET);

        // ask for rate when elevator is open
        DreamheightsApplication.getController().rateGame(null, 2);
    }
}

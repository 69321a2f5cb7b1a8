/*
 * Draws the skybridge floor and runs its visitor and opening animations. Door, baluster and bar
 * sprites are always placed; the visitor indicators and the carpet appear when the floor is
 * opened, either at load time or through onActivated, which also plays the carpet roll-out. When
 * the roll-out ends, onSkyBridgeOpened either asks TowerView to center the skybridge or re-enables
 * touch, and onSkybridgeMovedToCenter later shows the pending Ftue message. Visitors walk in,
 * shift and leave through MoveXModifiers whose duration grows with distance. Each visitor call
 * stores its delegate in the single mVisitorDelegate field, so the latest call's delegate receives
 * the finish callback.
 */
package com.meldelix.dreamheights.view.floor;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.controller.FtueController;
import com.meldelix.dreamheights.controller.LocalizationManager;
import com.meldelix.dreamheights.skybridge.VisitorManager;
import com.meldelix.dreamheights.view.CharacterView;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.FtueConfig;
import com.meldelix.dreamheights.view.Layer;
import com.meldelix.dreamheights.view.SafeDetachEntityHelper;
import com.meldelix.dreamheights.view.TouchEventDispatcher;
import com.meldelix.dreamheights.view.TowerSprite;
import com.meldelix.dreamheights.view.TowerView;
import com.meldelix.dreamheights.view.VisitorView;
import com.meldelix.dreamheights.view.widget.ClipRectangle;
import com.meldelix.mobile.localization.ZMLocalizationObjectToken;

import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.MoveXModifier;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.sprite.batch.SpriteBatch;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.util.modifier.IModifier;

public class SkybridgeFloorView extends FloorView {
    /**
     * Also sets the SpriteBatch capacity in showIndicators, so at most this many indicator slots
     * are drawn.
     */
    public static final int MAX_VISITORS_PER_FLOOR = 2;
    
    private static final String BAR_IMAGE = "skybridge-bar.png";
    private static final String DOOR_IMAGE = "props_skybridge_07.png";
    private static final String BALUSTER_IMAGE = "props_skybridge_08.png";
    private static final String CARPET_IMAGE = "props_skybridge_06.png";
    private static final String INDICATOR_IMAGE = "indicator.png";
    private static final int CARPET_POSITION_X = 278;
    private static final String CARPET_ANIMATION_IMAGE = "props_skybridge_05.png";
    
    public interface ISkybridgeVisitorDelegate {
        public void onVisitorPositionUpdated();
        public void onVisitorShownInView();
        public void onVisitorMovedToElevator();
    }

    private boolean mIsFloorOpened;
    /**
     * Visitor count shown by the indicators; it also sets how far right showVisitor places an
     * arriving visitor.
     */
    private int mVisitorNum;
    private TextureRegion mIndicatorRegion;
    private SpriteBatch mIndicatorBatch;
    private TextureRegion mCarpetRegion;
    /**
     * True from a centering request until onSkybridgeMovedToCenter clears it.
     */
    private boolean mIsMovingToCenter;
    
    private ISkybridgeVisitorDelegate mVisitorDelegate;

    public SkybridgeFloorView(int floor, String key, boolean isFloorOpened) {
        super(floor, key);
        mIsFloorOpened = isFloorOpened;
        mVisitorNum = 0;
    }

    @Override
    public void loadTitle() {
        // The floor name is looked up from mId as a token and inserted into the generic
        // singular-object phrase through its "replaceMe" placeholder.
        ZMLocalizationObjectToken token = LocalizationManager.getInstance().translateToken("Floors", mId);
        mTitle = LocalizationManager.getInstance().translate("Main", "GenericObjectSingular", "replaceMe", token);
    }

    @Override
    public void loadResources() {
        super.loadResources();
        loadSkybridgeResources();
    }
    
    @Override
    public void loadScene(Layer layer) {
        super.loadScene(layer);
        loadSkybridgeScene(layer);
    }

    @Override
    public void onActivated() {
        super.onActivated();
        // Marking the floor opened here means the indicators are drawn now, even if the floor was
        // closed when loadScene ran.
        mIsFloorOpened = true;
        showIndicators(mVisitorNum);
        playCarpetAnimation();
    }
    
    public void onVisitorCountChange(final int visitors) {
        // Nothing changes when the count is the same; otherwise the old batch is detached first so
        // a fresh batch with the new tint pattern replaces it.
        if (visitors != mVisitorNum) {
            mVisitorNum = visitors;
            if (mIndicatorBatch != null) {
                mIndicatorBatch.detachSelf();
                mIndicatorBatch = null;
            }
            showIndicators(mVisitorNum);
        }
    }
    
    public void showVisitor(final VisitorView visitor, final TextureRegion goodsRegion, final ISkybridgeVisitorDelegate delegate) {
        mVisitorDelegate = delegate;
        // The visitor starts 350 units right of the floor origin and walks left to its slot.
        float x  = ContentScale.instance().x(getPosition().x + 350);
        float y = ContentScale.instance().yh(getPosition().y + 2, visitor.getAvatarHeight());
        visitor.setPosition(x, y);
        visitor.showVisitorInfo(goodsRegion);
        mContainers.get(IFloorView.TContainerType.FloorContainerAvatar.ordinal()).attachChild(visitor);
        
        IEntityModifier.IEntityModifierListener listener = new IEntityModifier.IEntityModifierListener() {
            @Override
            public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
                ((VisitorView)pItem).setAnimation(CharacterView.AnimationType.walk);
            }
            @Override
            public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
                ((VisitorView)pItem).setAnimation(CharacterView.AnimationType.idle);
                if (mVisitorDelegate != null) {
                    mVisitorDelegate.onVisitorShownInView();
                }
            }   
        };
        
        // Each visitor already counted pushes the target slot 70 units right; e.g. with
        // mVisitorNum 1 the target is origin+170, so visitors line up side by side.
        float toX = ContentScale.instance().x(getPosition().x + 100 + mVisitorNum*70);
        // Duration is 0.018 s per scaled unit of distance; e.g. a 250-unit walk lasts 4.5 s, so
        // walking speed stays the same whatever the distance.
        float duration  = 0.018f * (x - toX);
        MoveXModifier move = new MoveXModifier(duration, x, toX, listener);
        visitor.registerEntityModifier(move);
    }
    
    public void moveVisitor(final VisitorView visitor, final ISkybridgeVisitorDelegate delegate) {
        mVisitorDelegate = delegate;
        
        float fromX = visitor.getX();
        // The exit point is 42 units right of the floor origin, left of every visitor slot.
        float toX = ContentScale.instance().x(getPosition().x + 42); 
        
        IEntityModifier.IEntityModifierListener listener = new IEntityModifier.IEntityModifierListener() {
            @Override
            public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
                // Touch is disabled when the walk starts; nothing in this method re-enables it.
                TouchEventDispatcher.getInstance().disable();
                ((VisitorView)pItem).setAnimation(CharacterView.AnimationType.walk);
            }
            @Override
            public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
                VisitorView view = (VisitorView)pItem;
                view.setAnimation(CharacterView.AnimationType.idle);
                // Visitor info is hidden on arrival, before the delegate is told the visitor
                // reached the elevator.
                view.hideVisitorInfo();
                if (mVisitorDelegate != null) {
                    mVisitorDelegate.onVisitorMovedToElevator();
                }
            }
        };
        
        float duration  = 0.018f * (fromX - toX);
        MoveXModifier move = new MoveXModifier(duration, fromX, toX, listener);
        visitor.registerEntityModifier(move);
    }
    
    public void updateVisitorPosition(final VisitorView visitor, final ISkybridgeVisitorDelegate delegate) {
        mVisitorDelegate = delegate;
        
        float fromX = visitor.getX();
        // The target is the first visitor slot, the same one showVisitor uses when no visitors are
        // counted.
        float toX  = ContentScale.instance().x(getPosition().x + 100);
        
        IEntityModifier.IEntityModifierListener listener = new IEntityModifier.IEntityModifierListener() {
            @Override
            public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
                ((VisitorView)pItem).setAnimation(CharacterView.AnimationType.walk);
            }
            @Override
            public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
                ((VisitorView)pItem).setAnimation(CharacterView.AnimationType.idle);
                if (mVisitorDelegate != null) {
                    mVisitorDelegate.onVisitorPositionUpdated();
                }
            }
        };
        
        float duration  = 0.018f * (fromX-toX);
        MoveXModifier move = new MoveXModifier(duration, fromX, toX, listener);
        visitor.registerEntityModifier(move);
    }
    
    public boolean isMovingToCenter() {
        return mIsMovingToCenter;
    }
    
    public void onSkybridgeMovedToCenter() {
        mIsMovingToCenter = false;
        // Only in Ftue mode, and only one message per call: the first-build message wins and
        // returns, so the first-visitor message waits for a later call.
        if (DreamheightsApplication.getController().ftue()) {
            if(DreamheightsApplication.getController().showFtue("FtueShowFirstBuild")) {
                // Touch is re-enabled only in this branch, which lifts the lock set during the
                // carpet roll-out.
                TouchEventDispatcher.getInstance().enable();
                FtueConfig.FtueMessageConfig firstSkybridge = FtueConfig.instance().getMessageConfigByKey("FtueShowFirstBuild");
                firstSkybridge.bubble.setText(LocalizationManager.getInstance().translate("Main", "FtueShowFirstBuild"));
                FtueController.instance().showFtueMessage(firstSkybridge, this);
                return;
            }
            
            if (DreamheightsApplication.getController().showFtue("FtueShowFirstVisitor")) {
                FtueConfig.FtueMessageConfig firstVisitor = FtueConfig.instance().getMessageConfigByKey("FtueShowFirstVisitor");
                firstVisitor.bubble.setText(LocalizationManager.getInstance().translate("Main", "FtueShowFirstVisitor"));
                FtueController.instance().showFtueMessage(firstVisitor, this);
                // An NPC visitor is generated for this floor so the first-visitor message has
                // someone to point to.
                VisitorManager.getInstance().generateNpcVisitor(getFloor());
                return;
            }
        }
    }
    
    public void onShoppingDone() {
        // The flag is set before the move request so isMovingToCenter already reports true while
        // the skybridge travels.
        mIsMovingToCenter = true;
        TowerView.instance().moveSkybridgeToCenter(getFloor(), this);
    }
    
    private void loadSkybridgeResources() {
        mIndicatorRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion(INDICATOR_IMAGE);
    }
    
    private void loadSkybridgeScene(Layer layer) {
        // Layouts are unscaled offsets from the floor origin plus the container name; addSprite
        // places each region accordingly.
        FloorViewConfig.Layout doorLayout = new FloorViewConfig.Layout(252, 3, "status");
        TextureRegion doorRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion(DOOR_IMAGE);
        addSprite(doorLayout, doorRegion);
        
        FloorViewConfig.Layout balusterLayout = new FloorViewConfig.Layout(56, 3, "status");
        TextureRegion balusterRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion(BALUSTER_IMAGE);
        addSprite(balusterLayout, balusterRegion);

        FloorViewConfig.Layout barLayout = new FloorViewConfig.Layout(3, 71, "status");
        TextureRegion barRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion(BAR_IMAGE);
        addSprite(barLayout, barRegion);

        // The carpet region is cached for both the static carpet and the roll-out clip sizing.
        mCarpetRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion(CARPET_IMAGE);
        
        // A floor that is already open at load time skips the roll-out and shows the finished
        // carpet directly.
        if (mIsFloorOpened) {
            showIndicators(mVisitorNum);
            showCarpet();
        }
        
        // The status container is re-sorted after the new sprites are added so their draw order
        // takes effect.
        mContainers.get(IFloorView.TContainerType.FloorContainerStatusIcon.ordinal()).sortChildren();
    }
    
    private void showIndicators(final int visitors) {
        // The batch holds one draw per slot, so its capacity matches the loop below.
        mIndicatorBatch = new SpriteBatch(mIndicatorRegion.getTexture(), MAX_VISITORS_PER_FLOOR,
                DreamheightsActivity.getInstance().getVertexBufferObjectManager());
        float x = ContentScale.instance().x(getPosition().x + 230);
        float y = ContentScale.instance().yh(getPosition().y + 85, mIndicatorRegion.getHeight());
        float stepx = ContentScale.instance().x(11.0f);
        // slots of the current visitors are drawn with blue 0, the others untinted
        for (int i = MAX_VISITORS_PER_FLOOR - 1; i >= 0; i --) {
            if (i > MAX_VISITORS_PER_FLOOR - 1 - visitors) {
                mIndicatorBatch.draw(mIndicatorRegion, x - i * stepx, y, mIndicatorRegion.getWidth(), mIndicatorRegion.getHeight(),
                        1.0f, 1.0f, 1.0f, 0.0f, 1.0f);
            } else {
                mIndicatorBatch.draw(mIndicatorRegion, x - i * stepx, y, mIndicatorRegion.getWidth(), mIndicatorRegion.getHeight(),
                        1.0f, 1.0f, 1.0f, 1.0f, 1.0f);
            }
        }
        
        // submit pushes the recorded draws to the batch before it is attached to the status
        // container.
        mIndicatorBatch.submit();
        getContainer("status").attachChild(mIndicatorBatch);
    }
    
    private void showCarpet() {
        FloorViewConfig.Layout carpetLayout = new FloorViewConfig.Layout(CARPET_POSITION_X, 0, "wall");
        addSprite(carpetLayout, mCarpetRegion);
    }
    
    private void playCarpetAnimation() {
        // Touch is locked during the roll-out only below floor 15; onSkybridgeMovedToCenter, or
        // onSkyBridgeOpened when no centering follows, is what unlocks it.
        if (getFloor() < 15) {
            TouchEventDispatcher.getInstance().disable();
        }
        
        // The clip rectangle matches the static carpet's size and position, so the sliding carpet
        // becomes visible only inside that area.
        float width = mCarpetRegion.getWidth();
        float height = mCarpetRegion.getHeight();
        float x = ContentScale.instance().x((float) CARPET_POSITION_X);
        float y  = ContentScale.instance().yh(getPosition().y, height);

        ClipRectangle clip = new ClipRectangle(x, y, width, height);
        clip.enableClip(true);
        getContainer("wall").attachChild(clip);
        mSprites.add(clip);
        
        TextureRegion carpetAnimationRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion(CARPET_ANIMATION_IMAGE);
        // The animated carpet starts fully left of the clip at minus its width and slides to -4
        // scaled units over one second, appearing to unroll.
        float fromX = -carpetAnimationRegion.getWidth();
        float toX = ContentScale.instance().x(-4.0f);
        Sprite carpet = new TowerSprite(fromX, 0, carpetAnimationRegion);
        clip.attachChild(carpet);
        
        IEntityModifier.IEntityModifierListener listener = new IEntityModifier.IEntityModifierListener() {
            @Override
            public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {

            }
            @Override
            public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
                // Detaching the clip also removes the sliding carpet attached to it; the static
                // carpet then takes its place before the opening logic runs.
                SafeDetachEntityHelper.safelyDetachSelf(pItem.getParent());
                showCarpet();
                onSkyBridgeOpened();
            }
        };
        
        MoveXModifier move = new MoveXModifier(1.0f, fromX, toX, listener); 
        carpet.registerEntityModifier(move);
    }
    
    private void onSkyBridgeOpened() {
        // While the first-build message is pending, floors up to 15 are moved to center; e.g.
        // floor 10 locks touch during the roll-out and gets it back once centering finishes and
        // the first-build branch runs.
        if(DreamheightsApplication.getController().showFtue("FtueShowFirstBuild")) {
            int floor = getFloor();
            if (floor <= 15) {
                mIsMovingToCenter = true;
                TowerView.instance().moveSkybridgeToCenter(floor, this);
            }
        } else if (getFloor() < 15) {
            // Without the pending message, floors below 15 unlock touch here, matching the floors
            // that playCarpetAnimation locked.
            TouchEventDispatcher.getInstance().enable();
        }
    }
}

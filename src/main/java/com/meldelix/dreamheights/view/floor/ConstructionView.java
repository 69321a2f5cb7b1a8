/*
 * Builds a construction page for one floor: a paged scroll view over the wall sprite holds one
 * page per floor type, or a single sky-bridge page, and each page has OK/cancel and confirm
 * buttons. loadResources and loadScene do nothing; showConstructionFloor does the real loading and
 * sets mIsLoadedOnScene, and hideConstructionFloor detaches everything and releases the sheet
 * references, so show and hide act only between those two calls. When the tower has 6 or 7 floors
 * a demo runs: left and right swipe animations take turns through one-second timers while the
 * scroll view pages between 0 and 1, until the first touch stops it. Build requests go to the
 * controller through comfirmBuildNewFloor, and confirm-state changes go to a single observer.
 */
package com.meldelix.dreamheights.view.floor;

import android.graphics.Point;
import android.graphics.RectF;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.audio.TowerAudioLibrary;
import com.meldelix.dreamheights.controller.FloorViewManager;
import com.meldelix.dreamheights.controller.LocalizationManager;
import com.meldelix.dreamheights.view.AlignedText;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.Layer;
import com.meldelix.dreamheights.view.ResourceLocator;
import com.meldelix.dreamheights.view.SafeDetachEntityHelper;
import com.meldelix.dreamheights.view.SpriteSheetManager;
import com.meldelix.dreamheights.view.TouchEventDispatcher;
import com.meldelix.dreamheights.view.widget.PageScrollRectangle;

import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.Entity;
import org.andengine.entity.shape.RectangularShape;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePackTextureRegionLibrary;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.util.HorizontalAlign;

/*! ConstructionView is a specific implementation of FloorView, which is supposed used to show
 * construction page.
 */
public class ConstructionView extends FloorView
    implements AnimatedSprite.IAnimationListener, ITimerCallback, PageScrollRectangle.ITouchdownObserver, PageScrollRectangle.IScrollAnimationDoneObserver {
	
	/*//The delay between each frame for swipe animation*/
	final int swipeAnimationFrameDuration = 50;
	
    /*//File name of sprite sheet for the construction view*/
    private final static String CONTRUCTION_SHEET = "construction-sprite-sheet-1.pvr.ccz";

    /*//Background for each individual construction page*/
    private String[] mFloorTypeBackground = {
    		"construction-apartment-bg.png",
    		"construction-craft-bg.png",
    		"construction-retail-bg.png",
    		"construction-service-bg.png",
    		"construction-food-bg.png",
    		"construction-entertainment-bg.png"	
    };
    
    /*//Background for sky bridge construction page*/
    private static final String SKY_BRIDGE_BACKGROUND = "construction-skybridge-bg.png";
    
    /*//Floor type resource id used to differentiate each type from others.*/
    private String[] mFloorTypeResId = {
    		"FloorTypeApartment",
    		"FloorTypeCraft",
    		"FloorTypeRetail",
    		"FloorTypeService",
    		"FloorTypeFood",
    		"FloorTypeEntertainment"	
    };
    
    /*//Floor type ids, in the same order as the backgrounds above.*/
    private String[] mFloorTypeId = sFloorTypeId;
    /**
     * One page per floor type, created in background order; buildFloorTypeViews may rotate the
     * array so the apartment page sits first or last.
     */
    private ConstructionFloorTypeView[] mFloorTypeViews;
    /**
     * Built with the other pages but attached only by buildSkyBridge, where it replaces all
     * floor-type pages.
     */
    private ConstructionFloorTypeView mSkyBridgeView;
    
    private PageScrollRectangle mScrollView;
    /**
     * Static, so the scale factor is read once when the class loads; subtracted from the wall
     * sprite width to get the scroll view width.
     */
    private static final float WALL_WIDTH_OFFSET = 16 * ContentScale.instance().getScaleFactor();
    /**
     * Unscaled; each use multiplies it by the current scale factor.
     */
    private static final float WALL_LEFT_OFFSET = 4.0f;
    
    private static final float WALL_LAYER_OFFSET = 42.0f;
    
    /**
     * Only one observer is kept; setObserver replaces any earlier one.
     */
    private IConstructionStateObserver mObserver;
    
    /**
     * True only from the end of showConstructionFloor until hideConstructionFloor; guards show,
     * hide and the teardown.
     */
    private boolean mIsLoadedOnScene;
    
    /**
     * Null whenever the hint is not on screen, which makes hideHintText safe to call repeatedly.
     */
    private AlignedText mHinText;
    
    /**
     * These three offsets are scaled once at class load and place the button frames relative to
     * each page's top-left corner.
     */
    private static final float CANCEL_BUTTON_LEFT_OFFSET = 10.0f * ContentScale.instance().getScaleFactor();
    private static final float OK_BUTTON_LEFT_OFFSET = 50.0f * ContentScale.instance().getScaleFactor();
    private static final float BUTTON_TOP_OFFSET = 63.0f * ContentScale.instance().getScaleFactor();

    public ConstructionView(int floor, String id) {
        super(floor, id);
        mIsLoadedOnScene = false;
    }

    /**
     * Only stores the number; positions already set by showConstructionFloor are not recomputed.
     */
    public void setFloor(int floor) {
        mFloor = floor;
    }
    
    /*/*
     * Show/hide only take effect once the construction floor is loaded on scene
     * through showConstructionFloor().
     */
    @Override
    public void show() {
    	if(mIsLoadedOnScene) {
    		super.show();
    	}
    }

    @Override
    public void hide() {
		if(mIsLoadedOnScene) {
			super.hide();
		}
    }
    
    @Override
    public void loadScene(Layer layer){
    	/*//showConstructionFloor() will call super.loadScene(layer);*/
    }

    @Override
    public void loadResources()
    {
    	/*//showConstructionFloor will call super.loadResources();*/
    }

    /**
     * Loads the base floor first because the first entry of mSprites, created by super.loadScene,
     * sizes the scroll view: its width minus WALL_WIDTH_OFFSET and its full height.
     */
    public void showConstructionFloor(Layer layer) {
    	/*//Load basics*/
    	super.loadResources();
    	super.loadScene(layer);
    	// Balanced by removeSpriteSheetRefCount in hideConstructionFloor.
    	DreamheightsActivity.getInstance().getSpriteSheetManager().addSpriteSheetRefCount(CONTRUCTION_SHEET);
    	
    	/*//Load the scroll view*/
    	FloorViewConfig.Layout layout = new FloorViewConfig.Layout(46, 0, "wall");
        mScrollView =  new PageScrollRectangle(46.0f * ContentScale.instance().getScaleFactor(), 
        		0.0f, ((Sprite) mSprites.get(0)).getWidth() - WALL_WIDTH_OFFSET, ((Sprite) mSprites.get(0)).getHeight());
        TextureRegion cancel = getFromSpriteSheet("construction-confirm-cancel-grey.png");
        TextureRegion ok = getFromSpriteSheet("button_yellow_middle.png");
        // Pages start with only OK and cancel visible; the confirm pair uses the same frames and
        // textures, so it appears in the same place when shown.
        int[] initHide = {ConstructionFloorTypeView.CONFIRM_BUTTON_INDEX, ConstructionFloorTypeView.CANCEL_CONFIRM_BUTTON_INDEX};
        
        int cnt = mFloorTypeBackground.length;
        float scrollViewWidth = mScrollView.getWidth();
        float scrollViewHeight = mScrollView.getHeight(); 
        
        // All pages share these five frames. Example with scale factor 2: the OK frame starts at
        // (100, 126) and cancel at (20, 126), each extended by its texture size.
        RectF[] frames = new RectF[5];
        frames[ConstructionFloorTypeView.BACKGROUND_INDEX] = new RectF(0, 0, scrollViewWidth, scrollViewHeight);
        frames[ConstructionFloorTypeView.OK_BUTTON_INDEX] = new RectF(OK_BUTTON_LEFT_OFFSET, 
        		BUTTON_TOP_OFFSET, 
        		OK_BUTTON_LEFT_OFFSET + ok.getWidth(), 
        		BUTTON_TOP_OFFSET + ok.getHeight());
        frames[ConstructionFloorTypeView.CANCEL_BUTTON_INDEX] = new RectF(CANCEL_BUTTON_LEFT_OFFSET,
        		BUTTON_TOP_OFFSET, 
        		CANCEL_BUTTON_LEFT_OFFSET + cancel.getWidth(), 
        		BUTTON_TOP_OFFSET + cancel.getHeight());
        frames[ConstructionFloorTypeView.CONFIRM_BUTTON_INDEX] = new RectF(OK_BUTTON_LEFT_OFFSET,
        		BUTTON_TOP_OFFSET, 
        		OK_BUTTON_LEFT_OFFSET + ok.getWidth(), 
        		BUTTON_TOP_OFFSET + ok.getHeight());
        frames[ConstructionFloorTypeView.CANCEL_CONFIRM_BUTTON_INDEX] = new RectF(CANCEL_BUTTON_LEFT_OFFSET,
        		BUTTON_TOP_OFFSET, 
        		CANCEL_BUTTON_LEFT_OFFSET + cancel.getWidth(), 
        		BUTTON_TOP_OFFSET + cancel.getHeight());

        // Sized from the background list, so mFloorTypeResId and mFloorTypeId must have at least
        // as many entries or the loop throws.
        mFloorTypeViews = new ConstructionFloorTypeView[cnt];
        
        for(int i = 0; i < cnt; i ++) {
        	TextureRegion[] texRegions = new TextureRegion[5];
        	TextureRegion background = getFromSpriteSheet(mFloorTypeBackground[i]);
        	
        	texRegions[ConstructionFloorTypeView.BACKGROUND_INDEX] = background;
        	texRegions[ConstructionFloorTypeView.OK_BUTTON_INDEX] = ok;
        	texRegions[ConstructionFloorTypeView.CANCEL_BUTTON_INDEX] = cancel;
        	
        	texRegions[ConstructionFloorTypeView.CONFIRM_BUTTON_INDEX] = ok;
        	texRegions[ConstructionFloorTypeView.CANCEL_CONFIRM_BUTTON_INDEX] = cancel;
        	
        	mFloorTypeViews[i] = new ConstructionFloorTypeView(texRegions, 
        			frames, 
        			mScrollView, 
        			mFloorTypeResId[i], 
        			mFloorTypeId[i], 
        			initHide, 
        			this);
        	
        	// Pages sit side by side, shifted left by the scaled wall offset; with width 600 and
        	// scale 2, page 0 is at -8 and page 1 at 592.
        	mFloorTypeViews[i].setPosition(i * scrollViewWidth - WALL_LEFT_OFFSET * ContentScale.instance().getScaleFactor(), 0);
        	mScrollView.attachChild(mFloorTypeViews[i]);
        }
        
        TextureRegion[] skyBridgeTexRegions = new TextureRegion[5];
        skyBridgeTexRegions[ConstructionFloorTypeView.BACKGROUND_INDEX] = getFromSpriteSheet(SKY_BRIDGE_BACKGROUND);
        skyBridgeTexRegions[ConstructionFloorTypeView.OK_BUTTON_INDEX] = ok;
    	skyBridgeTexRegions[ConstructionFloorTypeView.CANCEL_BUTTON_INDEX] = cancel;
    	
    	skyBridgeTexRegions[ConstructionFloorTypeView.CONFIRM_BUTTON_INDEX] = ok;
        skyBridgeTexRegions[ConstructionFloorTypeView.CANCEL_CONFIRM_BUTTON_INDEX] = cancel;
    	
        mSkyBridgeView = new ConstructionFloorTypeView(skyBridgeTexRegions, 
    			frames, 
    			mScrollView, 
    			"FloorTypeSkybridge", 
    			"skybridge", 
    			initHide, 
    			this);
        
        // Takes the page-0 slot with the same left shift as the floor-type pages, which
        // setOverlapOffset reports to the scroll view.
        mSkyBridgeView.setPosition(-WALL_LEFT_OFFSET * ContentScale.instance().getScaleFactor(), 0);
        mScrollView.setOverlapOffset(WALL_LEFT_OFFSET * ContentScale.instance().getScaleFactor());
        
        getContainer("wall").attachChild(mScrollView, 1);
        // mSprites and mLayouts are read by index together, so they must stay the same length and
        // order.
        mSprites.add(mScrollView);
        mLayouts.add(layout);
        
        /*//Position and show all entities.*/
        Point pos = this.getPosition();
        int size = mSprites.size();
        
        // Every entry is cast to RectangularShape for its height, so any entity added to mSprites
        // must be one or this throws ClassCastException.
        for (int index = 0; index < size; ++index){
    		Entity sprite = mSprites.get(index);
    		FloorViewConfig.Layout configLayout = mLayouts.get(index);
    		float x = ContentScale.instance().x(pos.x + configLayout.offsetx);
    		float y = ContentScale.instance().yh(pos.y + configLayout.offsety, ((RectangularShape)(mSprites.get(index))).getHeight());
    		sprite.setPosition(x, y);
    		sprite.setVisible(true);
    	}
        
       	/*//Re-sort the containers of the floor so the z-order is applied.*/
    	Entity container = mContainers.get(IFloorView.TContainerType.FloorContainerFloor.ordinal());
    	// Sorting the parent applies the z-order after the new children were attached.
    	container.getParent().sortChildren();
        
    	// Pages are chosen before reset so the scroll view starts on the first of the pages
    	// actually attached.
    	buildFloorTypeViews();
    	mScrollView.reset();
    	
    	/*//Show the hint text when there are more than 5 floors and the scroll view
    	 * holds more than the sky bridge page.
    	 */
    	if (FloorViewManager.getInstance().getTotalFloorNum() > 5 
    			&& mScrollView.getChildCount() != 1){
    		String hintStr = LocalizationManager.getInstance().translate("Floors", "construction-floor-select-hint");
    		IFont font = ResourceLocator.instance().getFont("Bryant-Bold");
    		
    		mHinText = new AlignedText(0, 0, font, hintStr, HorizontalAlign.CENTER);
    		float x = ContentScale.instance().x(pos.x + (mScrollView.getWidth() - mHinText.getWidth()) / 2.0f);
    		float y = ContentScale.instance().yh(pos.y + 60, mHinText.getHeight());
    		
    		mHinText.setPosition(x, y);
    		container.attachChild(mHinText);
    		
    		// The first touch then runs onTouchDown, which removes the hint.
    		mScrollView.setTouchDownListener(this);
    	}
    	
    	// With 6 or 7 floors the hint above is also shown, since both need more than 5.
    	if (FloorViewManager.getInstance().getTotalFloorNum() == 6
    			|| FloorViewManager.getInstance().getTotalFloorNum() == 7) {
    		/*//When total floor number is 6 or 7, we need to show swipe animation to 
    		 * remind user to swipe left or right.
    		 */
    		showSwipeAnimation();
    	}
    	
    	// Set last, so show and hide calls made during loading are ignored.
    	mIsLoadedOnScene = true;
    }
    
    /*//Swipe animation related*/
    private AnimatedSprite mLeftSwipeAnimatedSprite;
    private AnimatedSprite mRightSwipeAnimatedSprite;
    private AnimatedSprite mNextTargetAnimatedSprite;
    /**
     * Read by both timer callbacks; once cleared, timers already registered fire without effect.
     */
    private boolean mSwipeAnimationRun;
    private static final String SWIPE_ANIMATION_SHEET_STRING = "swipe-animation-sprite-sheet.pvr.ccz";
    /**
     * Four zero-padded digits, so frame 13 resolves to swipe_animation0013.png.
     */
    private static final String SWIPE_ANIMATION_FORMAT="swipe_animation%04d.png";
    
    /**
     * Alternates between 0 and 1 after each demo scroll.
     */
    private int mNextScrollPage;
    
    /**
     * Takes a reference on the swipe sheet, released in stopSwipeAnimation, and builds two
     * 12-frame sprites: frames 0 to 11 for the left swipe and 12 to 23 for the right.
     */
    public void showSwipeAnimation() {
    	mSwipeAnimationRun = true;
    	mScrollView.setTouchDownListener(this);
    	mScrollView.setScrollAnimationDoneListener(this);
    	
    	int total = 12;
		TextureRegion[] left_animated_sprite_texture_regions = new TextureRegion[total];
		TextureRegion[] right_animated_sprite_texture_regions = new TextureRegion[total];
		
    	SpriteSheetManager spriteSheetManager = DreamheightsActivity.getInstance().getSpriteSheetManager();
    	spriteSheetManager.addSpriteSheetRefCount(SWIPE_ANIMATION_SHEET_STRING);
    	TexturePackTextureRegionLibrary lib = spriteSheetManager.getLibByName(SWIPE_ANIMATION_SHEET_STRING);
    	// j starts at total so the second loop maps i = 0..11 to frames 12..23.
    	int i = 0, j = total;
    	
    	for(i = 0; i < total; i ++) {
    		left_animated_sprite_texture_regions[i] = lib.get(String.format(SWIPE_ANIMATION_FORMAT, i));
    	}
    	
    	for(i = 0; j < 2 * total; j++, i++) {
    		right_animated_sprite_texture_regions[i] = lib.get(String.format(SWIPE_ANIMATION_FORMAT, j));
    	}
    	
        ITexture animatedSpriteTexture = spriteSheetManager.getTextureByName(SWIPE_ANIMATION_SHEET_STRING);
        TiledTextureRegion left_animated_sprite_tiled_texture_region = new TiledTextureRegion(animatedSpriteTexture, left_animated_sprite_texture_regions);
        TiledTextureRegion right_animated_sprite_tiled_texture_region = new TiledTextureRegion(animatedSpriteTexture, right_animated_sprite_texture_regions);
        
        Point pos = this.getPosition();
        
        // Both sprites share one position; only one is visible at a time.
        mLeftSwipeAnimatedSprite = new AnimatedSprite(0, 0, left_animated_sprite_tiled_texture_region, DreamheightsActivity.getInstance().getVertexBufferObjectManager());
        mLeftSwipeAnimatedSprite.setPosition(ContentScale.instance().x(pos.x + 50), ContentScale.instance().yh(pos.y, left_animated_sprite_texture_regions[0].getHeight()));
        
        mRightSwipeAnimatedSprite = new AnimatedSprite(0, 0, right_animated_sprite_tiled_texture_region, DreamheightsActivity.getInstance().getVertexBufferObjectManager());
        mRightSwipeAnimatedSprite.setPosition(ContentScale.instance().x(pos.x + 50), ContentScale.instance().yh(pos.y, right_animated_sprite_texture_regions[0].getHeight()));
        
    	/*//Attach these two animated sprites to the animation container*/
    	Entity animationLayerEntity = mContainers.get(IFloorView.TContainerType.FloorContainerAnimation.ordinal());
    	animationLayerEntity.attachChild(mLeftSwipeAnimatedSprite);
    	animationLayerEntity.attachChild(mRightSwipeAnimatedSprite);
    	
    	/*//Initially set this point at left, so next time we need to set this point to right*/
    	mNextTargetAnimatedSprite = mRightSwipeAnimatedSprite;
    	mRightSwipeAnimatedSprite.setVisible(false);
    	
    	// Plays once without looping; onAnimationFinished hides it and starts the timer that plays
    	// the other sprite.
    	mLeftSwipeAnimatedSprite.animate(swipeAnimationFrameDuration, false, this);
    	
    	/*//Trigger animation by scrolling to page 1*/
    	mScrollView.scrollPageTo(1, 0.6f);
    	
    	/*//The next scroll goes back to page 0.*/
    	mNextScrollPage = 0;
    }
 
    /**
     * Guarded on the left sprite, so a second call, or a call when the demo never started, does
     * nothing and the sheet reference is released only once.
     */
    private void stopSwipeAnimation() {
    	if(mLeftSwipeAnimatedSprite != null) {
    		// Cleared first so any pending timer callback skips its work.
    		mSwipeAnimationRun = false;
    		
			mLeftSwipeAnimatedSprite.stopAnimation();
			mLeftSwipeAnimatedSprite.setVisible(false);
			SafeDetachEntityHelper.safelyDetachSelf(mLeftSwipeAnimatedSprite);
			mLeftSwipeAnimatedSprite = null;
			
			mRightSwipeAnimatedSprite.stopAnimation();
			mRightSwipeAnimatedSprite.setVisible(false);
			SafeDetachEntityHelper.safelyDetachSelf(mRightSwipeAnimatedSprite);
			mRightSwipeAnimatedSprite = null;
			
			mNextTargetAnimatedSprite = null;
			
			DreamheightsActivity.getInstance().getSpriteSheetManager().removeSpriteSheetRefCount(SWIPE_ANIMATION_SHEET_STRING);
    	}
    }
    
    /*//Query whether the construction is loaded on scene.*/
    public boolean isLoaded() {
    	return mIsLoadedOnScene;
    }
 
    private void hideHintText() {
    	if(mHinText != null) {
    		mHinText.detachSelf();
    		mHinText = null;
    	}
    }
    
    /**
     * Detaches every entity in mSprites, wall sprites and scroll view included, and leaves
     * mSprites, mLayouts and mScrollView null, so getTouchListener returns null afterwards.
     */
    public void hideConstructionFloor() {
    	if(mIsLoadedOnScene) {
    		for(Entity e : mSprites) {
    			e.detachSelf();
    		}
    		
    		mSprites = null;
    		mScrollView = null;
    		for(int i = 0; i < mFloorTypeBackground.length; i ++) {
    			mFloorTypeViews[i] = null;
    		}
    		
    		mFloorTypeViews = null;
    		mSkyBridgeView = null;
    		
    		mLayouts.clear();
    		mLayouts = null;
    		
    		mIsLoadedOnScene = false;
    		
    		/*//Should detach text here*/
    		hideHintText();
    		// Clearing the run flag here keeps a pending demo-scroll timer from using mScrollView,
    		// which is already null.
    		stopSwipeAnimation();
    		
        	DreamheightsActivity.getInstance().getSpriteSheetManager().removeSpriteSheetRefCount(CONTRUCTION_SHEET);
    	}
    }

	public void setObserver(IConstructionStateObserver observer) {
		mObserver = observer;
	}
	
	/**
	 * Ignores its argument and clears whichever observer is set.
	 */
	public void removeObserver(IConstructionStateObserver observer) {
		mObserver = null;
	}
	
	/**
	 * Without an observer the notice is dropped.
	 */
	public void onStateChangedToConfirm() {
		if (mObserver != null){
			mObserver.notifyStateChangedToConfirm();
		}
	}
	
	/**
	 * Returns false both when the controller refuses and when it throws; the exception is printed
	 * and swallowed, and the construction sound plays only on success.
	 */
	public boolean comfirmBuildNewFloor(String whichFloor) {
		boolean ret = false;
		
		try {
			ret = DreamheightsApplication.getController().createFloor(whichFloor);
			
			if(ret) {
				TowerAudioLibrary.instance().playSound(TowerAudioLibrary.SOUND_CONSTRUCTION);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Null before showConstructionFloor and after hideConstructionFloor.
	 */
	public TouchEventDispatcher.ITouchEventListener getTouchListener(){
		return mScrollView;
	}
	
	/*//Show only the sky bridge page, or put the apartment page first when apartments are in demand*/
	private void buildFloorTypeViews() {
		if(FloorViewManager.getInstance().hasDemandOnSkybridge()) {
			buildSkyBridge();
		} else {
			int floorTypeCount = mFloorTypeViews.length;
			boolean apartmentStateNeeded = FloorViewManager.getInstance().hasDemandOnApartment();
			// True when slot 0 holds the page built with the first type id, the one paired with
			// the first background; only two orders arise, that page first or last.
			boolean apartmentStateEnabled = mFloorTypeViews[0].getType().equals(mFloorTypeId[0]);
			
			// Rebuilds when the page count differs, for example after the sky bridge was shown, or
			// when the apartment position disagrees with demand; otherwise the attached pages stay
			// as they are.
			if(mScrollView.getChildCount() != mFloorTypeViews.length
					|| (apartmentStateNeeded && !apartmentStateEnabled)
					|| (!apartmentStateNeeded && apartmentStateEnabled)
					) {
				mScrollView.detachChildren();
				
				// Rotates right by one: [B,C,D,E,F,A] becomes [A,B,C,D,E,F]. This relies on the
				// apartment page being last, the only other order produced here.
				if (apartmentStateNeeded && !apartmentStateEnabled) {
					/*//Apartment is at the last entry*/
					ConstructionFloorTypeView apartmentTypeView = mFloorTypeViews[floorTypeCount - 1];
					
					for(int i = floorTypeCount - 1; i > 0; i --) {
						mFloorTypeViews[i] = mFloorTypeViews[i - 1];
					}
					
					mFloorTypeViews[0] = apartmentTypeView;
				} else if (!apartmentStateNeeded && apartmentStateEnabled) {
					/*//Apartment is at first slot*/
					ConstructionFloorTypeView apartmentTypeView = mFloorTypeViews[0];
					
					// Rotates left by one: [A,B,C,D,E,F] becomes [B,C,D,E,F,A].
					for(int i = 0; i < floorTypeCount - 1; i ++) {
						mFloorTypeViews[i] = mFloorTypeViews[i + 1];
					}
					
					mFloorTypeViews[floorTypeCount - 1] = apartmentTypeView;
				}
				
	        	// Reattaches in the new array order after all children were detached above.
	        	for(int i = 0; i < mFloorTypeViews.length; i ++) {
	        		mScrollView.attachChild(mFloorTypeViews[i]);
	        	}
			}
		}
	}
	
	private void buildSkyBridge() {
		// Exactly one child is taken to be the sky-bridge page and left in place.
		if (mScrollView.getChildCount() != 1) {
			mScrollView.detachChildren();
			
        	mScrollView.attachChild(mSkyBridgeView);
		}
	}
	
	/**********************************START IMPLEMENTS IAnimationListener**********************************/
	@Override
	public void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount) {
		//Just ignore this callback
	}

	@Override
	public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) {
		//Just ignore this callback
	}

	@Override
	public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount) {
		//Just ignore this callback
	}

	@Override
	public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
		// Hides the sprite that finished and waits one second before onTimePassed plays the other
		// one.
		pAnimatedSprite.setVisible(false);
		
		/*//Register timer*/
		TimerHandler timerHandler = new TimerHandler(1.0f, this);
		
		DreamheightsActivity.getInstance().getEngine().registerUpdateHandler(timerHandler);
	}
	/**********************************END IMPLEMENTS IAnimationListener**********************************/
	
	/*************************START IMPLEMENTS ITimerCallback**********************************/
	@Override
	public void onTimePassed(TimerHandler pTimerHandler) {
		// Removes the handler after it fires so each finished animation schedules exactly one next
		// step.
		DreamheightsActivity.getInstance().getEngine().unregisterUpdateHandler(pTimerHandler);
		
		// Takes turns: left finishes, right plays and left is hidden; right finishes, left plays
		// and right is hidden.
		if(mSwipeAnimationRun && mNextTargetAnimatedSprite != null) {
			mNextTargetAnimatedSprite.setVisible(true);
			mNextTargetAnimatedSprite.animate(swipeAnimationFrameDuration, false, this);
			
			mNextTargetAnimatedSprite = 
					mNextTargetAnimatedSprite == mLeftSwipeAnimatedSprite
					? mRightSwipeAnimatedSprite
					: mLeftSwipeAnimatedSprite;
					
			mNextTargetAnimatedSprite.setVisible(false);
		}
	}
	/*************************END IMPLEMENTS ITimerCallback**********************************/

	/*************************START IMPLEMENTS ITouchdownObserver*****************************/
	@Override
	public void onTouchDown() {
		// The first touch ends both the hint and the demo; clearing the listeners means later
		// touches and finished scrolls no longer reach this class, so the swipe sound stops too.
		hideHintText();
		
		stopSwipeAnimation();
		
		mScrollView.setTouchDownListener(null);
		mScrollView.setScrollAnimationDoneListener(null);
	}
	/*************************END IMPLEMENTS ITouchdownObserver*****************************/
	
	/*************************START IMPLEMENTS IScrollAnimationDoneObserver**********************************/
	@Override
	public void onScrollAnimationDone() {
		// Plays on every finished scroll while this listener is registered, demo or not.
		TowerAudioLibrary.instance().playSound(TowerAudioLibrary.SOUND_MENU_SWIPE);
		
		/*//Scroll to the next page after a one second delay*/
		if(mSwipeAnimationRun) {
			// Schedules the next demo scroll one second after this one ends, which in turn
			// triggers this callback again.
			TimerHandler timerHandler = new TimerHandler(1.0f, new ITimerCallback() {
	
				@Override
				public void onTimePassed(TimerHandler pTimerHandler) {
					DreamheightsActivity.getInstance().getEngine().unregisterUpdateHandler(pTimerHandler);
					
					if(mSwipeAnimationRun) {
						mScrollView.scrollPageTo(mNextScrollPage, 0.6f);
						// Toggles the target page: 0 becomes 1, 1 becomes 0.
						mNextScrollPage = mNextScrollPage == 0 ? 1 : 0;
					}
				}
				
			});
			
			DreamheightsActivity.getInstance().getEngine().registerUpdateHandler(timerHandler);
		}
	}
	/*************************END IMPLEMENTS IScrollAnimationDoneObserver**********************************/

	public interface IConstructionStateObserver {
    	
    	void notifyStateChangedToConfirm();
    }
}

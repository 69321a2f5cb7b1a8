/*
 * Draws the next height goal on the tower: a landmark picture, a goal line, a sliding description
 * and a height label, all held in one container entity, plus a dust burst and a timed message
 * bubble. Callers run loadResource, then LoadScene to attach the container to a Layer, then
 * updateLandmark for each goal. For a new goal the picture rises first; showNewGoalLine then
 * slides the description in, and onModifierFinished steps through three flags to fade in the line
 * and label and finally show the bubble. The delegate hears each stage, and camera callbacks shift
 * the picture elastically.
 */
package com.meldelix.dreamheights.view;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.controller.GPUTracker;
import com.meldelix.dreamheights.controller.LocalizationManager;
import com.meldelix.dreamheights.mesh.TextureLoadHelper;
import com.meldelix.dreamheights.model.LandmarkConfig;
import com.meldelix.dreamheights.view.floor.IFloorView;

import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.AlphaModifier;
import org.andengine.entity.modifier.DelayModifier;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.MoveModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePackTextureRegionLibrary;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.color.Color;
import org.andengine.util.modifier.IModifier;

public class LandmarkView implements IEntityModifier.IEntityModifierListener, TowerCamera.ICameraCenterObserver, AnimatedSprite.IAnimationListener
{
	/**
	 * Parent of the goal line, texts, landmark sprite, dust sprites and bubbles, so detach() takes
	 * all of them off the layer in one call.
	 */
	private Entity mContainer;
	private Sprite mGoalLine;
	private AlignedText mHeightLabel;
	private AlignedText mDescription;
	private Sprite mLandmarkSprite;
	private TextureRegion mLandmarkTextureRegion;
	private MoveModifier mLandmarkModifier;
	private MoveModifier mDescriptionModifier;
	private AlphaModifier mGoalLineModifier;
	/**
	 * These three flags run as a sequence: picture move, then description slide, then goal line
	 * fade. onModifierFinished tests them in that order, so when two are set the earlier stage is
	 * handled first.
	 */
	private boolean mIsMovingLandmark;
	private boolean mIsMovingDescription;
	private boolean mIsShowingGoalLine;
	private ILandmarkActionDelegate mDelegate;
	private AnimatedSprite[] mDustAnimatedSprite;
	
	private static final String HEIGHT_LABEL_FORMAT = "%dM";
	private static final int DUST_ANIMATION_COUNT = 3;
	private static final int DUST_FRAME_COUNT = 8;
	private static final String DUST_FRAME_NAME_FORMAT = "dust-%04d.png";
	private static final String DUST_ANIMATION = "dust-animation-sprite-sheet.pvr.ccz";
	private TextureRegion[] mDustRegions;
	private TiledTextureRegion mDustTiledRegion;
    /**
     * Offsets grow with the content scale factor: a factor of 2 gives 20 and 26.
     */
    private static final float DESCRIPTION_X_OFFSET = 10 * ContentScale.instance().getScaleFactor();
    private static final float DESCRIPTION_Y_OFFSET = 13 * ContentScale.instance().getScaleFactor();
    private float mGoalY;
    private static final float LANDMARK_MOVE_DURATION = 1.0f;
    private static final float DESCRIPTION_MOVE_DURATION = 0.8f;
    private static final float GOAL_LINE_SHOW_DURATION = DESCRIPTION_MOVE_DURATION;
    /**
     * Fraction of the camera's distance from mLandmarkElasticY that is added to the picture's
     * resting Y.
     */
    private static final float LANDMARK_CANMERA_ELASTIC_FACTOR = 0.2f;
    private TextureRegion mLineRegion;
    /**
     * Cleared by detach so camera callbacks stop moving a sprite that is off the layer.
     */
    private boolean mIslandmarkElasticMoveEanble = true;
    /**
     * Resting Y of the picture; the elastic offset is always added to this value, never to the
     * current Y, so offsets do not pile up.
     */
    private float mLandmarkY;
    private float mLandmarkElasticY;
    private float mTowerViewHeight;
    
    public interface ILandmarkActionDelegate
    {
    	public void onNewLandmarkImageMovedUp();
    	public void onLandmarkLoaded();
    	public void onLandmarkShowFinished();
    }
    
	public LandmarkView ()
	{
		mContainer = new Entity();
		// Modifiers are built once with empty ranges and reused through reset. Passing this as
		// listener routes every completion to onModifierFinished.
		mLandmarkModifier = new MoveModifier(LANDMARK_MOVE_DURATION, 0, 0, 0, 0, this);
		mDescriptionModifier = new MoveModifier(DESCRIPTION_MOVE_DURATION, 0, 0, 0, 0, this);
		mGoalLineModifier = new AlphaModifier(GOAL_LINE_SHOW_DURATION, 0f, 0f, this);
		// View height is read once here and later halved for the elastic threshold.
		mTowerViewHeight = TowerView.instance().getViewHeight();
	}
	
	public void loadResource()
	{
		mLineRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("goalline.png");
	}
	
	/**
	 * loadResource must run first, or no goal line is created. A delegate set before this call
	 * gets onLandmarkLoaded once the texts are attached.
	 */
	public void LoadScene(Layer ptc)
	{		
		ptc.attachChild(mContainer);
		
		if(mLineRegion != null)
		{
			mGoalLine = new TowerSprite(0, 0, mLineRegion);
			mContainer.attachChild(mGoalLine);
		}
		
		IFont font = ResourceLocator.instance().getFont("DreamHeights");
		mDescription = new AlignedText(0, 0, font, "", 50, HorizontalAlign.LEFT);
		mContainer.attachChild(mDescription);

		mHeightLabel = new AlignedText(0, 0, font, "", 10, HorizontalAlign.LEFT);
		mContainer.attachChild(mHeightLabel);
		
		if(mDelegate != null)
		{
			mDelegate.onLandmarkLoaded();
		}
	}
	
	// return Y top of LandmarkDescription
	public float updateLandmark(String name, int fromHeight, int newHeight, String urlString, int actualNewHeight, boolean isNew)
	{
	    // Placement uses the floor above newHeight: newHeight 9 positions the line and picture
	    // from floor 10.
	    int floor = newHeight + 1;
	    mFrom = fromHeight;
	    mFloor = newHeight;
	    mGoalY = ContentScale.instance().yh(floor * IFloorView.FLOOR_HEIGHT + IFloorView.FLOOR_ORIGINAL_Y, mGoalLine.getHeight());
	    
		if(mLandmarkSprite != null)
		{
			mLandmarkSprite.detachSelf();
		}
		
		// A texture is loaded only when none is held. After playDustAnimation has preloaded one,
		// this call uses that region and ignores urlString.
		if(mLandmarkTextureRegion == null)
		{
			mLandmarkTextureRegion = TextureLoadHelper.loadTextureRegionFromAssets(urlString, DreamheightsActivity.getInstance().getTextureManager());
		}
		
		if(mLandmarkTextureRegion != null)
		{
		    float landmarkY = ContentScale.instance().yh(floor * IFloorView.FLOOR_HEIGHT + IFloorView.FLOOR_ORIGINAL_Y, mLandmarkTextureRegion.getHeight());
			// Right-aligns the picture to x = 480: a 200-wide region starts at x = 280.
			float x = (480.0f - mLandmarkTextureRegion.getWidth());
			float destinationY = landmarkY + (mLandmarkTextureRegion.getHeight());
			mLandmarkY = destinationY;
			mLandmarkSprite = new TowerSprite(x, 0, mLandmarkTextureRegion);
			if(isNew)
			{
				// A new picture starts one picture height past its rest point and moves to
				// destinationY over one second; with height 150 and destinationY 600 it goes from
				// 750 to 600. The description is parked one view width to the left, and the label
				// and line wait at alpha 0.
				mLandmarkModifier.reset(LANDMARK_MOVE_DURATION, x, x, destinationY + mLandmarkTextureRegion.getHeight(), destinationY);
				mLandmarkSprite.clearEntityModifiers();
				mLandmarkSprite.registerEntityModifier(mLandmarkModifier);
				mIsMovingLandmark = true;
				mDescription.setPosition(-TowerView.instance().getViewWidth() + DESCRIPTION_X_OFFSET, mGoalY - DESCRIPTION_Y_OFFSET);
				mHeightLabel.setAlpha(0);
				mHeightLabel.setVisible(true);
				
				mGoalLine.setAlpha(0);
				mGoalLine.setVisible(true);
			}
			else
			{
				// An existing goal is shown fully in place, with no animation and no delegate
				// calls.
				mLandmarkSprite.setPosition(mLandmarkSprite.getX(), destinationY);
				mDescription.setPosition(DESCRIPTION_X_OFFSET, mGoalY - DESCRIPTION_Y_OFFSET);
				mHeightLabel.setAlpha(1);
				
				mGoalLine.setAlpha(1);
			}
			mHeightLabel.setPosition(TowerView.instance().getViewWidth() - 50 * ContentScale.instance().getScaleFactor(), mGoalY - DESCRIPTION_Y_OFFSET);
			mGoalLine.setPosition(0, mGoalY);
			
			// Names must look like LandmarkName-3, which gives index 2. Text that is not an
			// integer after the prefix is removed throws NumberFormatException, and numbers below
			// 1 blank the description.
			int index = Integer.valueOf(name.replace("LandmarkName-", "")).intValue() - 1;
			if(index >= 0)
			{
				mDescription.setText(LandmarkConfig.getInstance().getLandmarkName(name));
			}
			else
			{
				 mDescription.setText("");
			}
			// An actualNewHeight of 120 shows as 120M.
			mHeightLabel.setText(String.format(HEIGHT_LABEL_FORMAT, actualNewHeight));
			    
			mContainer.attachChild(mLandmarkSprite, 0);
		}
        
		// The top of the description row is returned even when no texture could be loaded.
		return mGoalY - DESCRIPTION_Y_OFFSET;
	}
	
	public void setDelegate(ILandmarkActionDelegate delegate)
	{
		mDelegate = delegate;
	}
	
	@Override
	public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem)
	{
		
	}

	@Override
	public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem)
	{
		if(mIsMovingLandmark)
		{
		mIsMovingLandmark = false;
			
			if(mDelegate != null)
			{
				mDelegate.onNewLandmarkImageMovedUp();
			}
		}
		else if(mIsMovingDescription)
		{
		    // One AlphaModifier fades both the label and the line from 0 to 1 over the
		    // description's duration.
		    mGoalLineModifier.reset(GOAL_LINE_SHOW_DURATION, 0f,  1f);
		    mHeightLabel.clearEntityModifiers();
		    mHeightLabel.registerEntityModifier(mGoalLineModifier);
		    
		    mGoalLine.clearEntityModifiers();
            mGoalLine.registerEntityModifier(mGoalLineModifier);
		    
		    mIsMovingDescription = false;
		    mIsShowingGoalLine = true;
		}
		else if(mIsShowingGoalLine)
		{
		    mIsShowingGoalLine = false;
	            showMessage();
		}
	}
	
	/**
	 * Switches the line, both texts and any picture together.
	 */
	public void setGoalLineVisiable(boolean isVisiable)
	{
		mGoalLine.setVisible(isVisiable);
		mDescription.setVisible(isVisiable);
		mHeightLabel.setVisible(isVisiable);
		if(mLandmarkSprite != null)
		{
			mLandmarkSprite.setVisible(isVisiable);
		}
	}
	/**
	 * Slides the description from one view width left to DESCRIPTION_X_OFFSET, keeping its current
	 * Y. Setting the flag makes the slide's end continue into the goal line fade, so call this
	 * after updateLandmark has run with isNew true.
	 */
	public void showNewGoalLine()
	{
		mDescription.clearEntityModifiers();
		mDescription.setVisible(true);
		mDescriptionModifier.reset(DESCRIPTION_MOVE_DURATION, -TowerView.instance().getViewWidth() + DESCRIPTION_X_OFFSET , DESCRIPTION_X_OFFSET, mDescription.getY(), mDescription.getY());
		mDescription.registerEntityModifier(mDescriptionModifier);
		mIsMovingDescription = true;
	}

    /**
     * Builds the frame regions from the sprite-sheet library, then creates three hidden dust
     * sprites in the container.
     */
    private void LoadDustAnimation()
    {
        TexturePackTextureRegionLibrary ani = DreamheightsActivity.getInstance().getSpriteSheetManager().getLibByName(DUST_ANIMATION);
        // Regions are built only while mDustRegions is null, taking frames dust-0001.png to
        // dust-0008.png from the sheet.
        if(ani != null && mDustRegions == null)
        {
            ITexture aniTexture = DreamheightsActivity.getInstance().getSpriteSheetManager().getTextureByName(DUST_ANIMATION);
            mDustRegions=new TextureRegion[DUST_FRAME_COUNT];
            for(int i = 0; i < DUST_FRAME_COUNT; i++)
            {                
                mDustRegions[i] = ani.get(String.format(DUST_FRAME_NAME_FORMAT, i+1));
            }
            mDustTiledRegion=new TiledTextureRegion(aniTexture,mDustRegions);
        }
        
        if (mDustRegions!=null)
        {
            mDustAnimatedSprite = new AnimatedSprite[DUST_ANIMATION_COUNT];
            for(int i = 0; i < DUST_ANIMATION_COUNT; i++)
            {
                mDustAnimatedSprite[i] = new AnimatedSprite(0,0, mDustTiledRegion, DreamheightsActivity.getInstance().getVertexBufferObjectManager());
                mDustAnimatedSprite[i].setVisible(false);
                mContainer.attachChild(mDustAnimatedSprite[i]);
                // The sheet's reference count rises once per sprite; stopDustanimation and
                // onAnimationFinished lower it once per sprite.
                DreamheightsActivity.getInstance().getSpriteSheetManager().addSpriteSheetRefCount(DUST_ANIMATION);
            }
            
            // The left sprite is smaller, tilted and shifted left, and the right one sits near the
            // right edge. playDustAnimation places the middle one.
            float xOffset = 15 * ContentScale.instance().getScaleFactor();
            mDustAnimatedSprite[0].setScale(0.5f);
            mDustAnimatedSprite[0].setRotation(2);
            mDustAnimatedSprite[0].setPosition(-xOffset, 0);
            mDustAnimatedSprite[2].setScale(0.7f);
            mDustAnimatedSprite[2].setRotation(-2);
            mDustAnimatedSprite[2].setPosition(TowerView.instance().getViewWidth() - (mDustAnimatedSprite[2].getWidth() / 2) +xOffset, 0);
            
        }
       
    }
    
    /**
     * Starts the dust at the tower top and swaps the held landmark texture for textureName, ready
     * for the next updateLandmark.
     */
    public void playDustAnimation(String textureName, long time)
    {
        LoadDustAnimation();
        
        // Y of the floor above the top floor; each sprite is centred vertically on it.
        float yPosition = ContentScale.instance().y((TowerView.instance().getTotalFloorNum() + 1) * IFloorView.FLOOR_HEIGHT + IFloorView.FLOOR_ORIGINAL_Y);
        for(int i = 0; i < DUST_ANIMATION_COUNT; i++)
        {
            mDustAnimatedSprite[i].setVisible(true);
            mDustAnimatedSprite[i].setPosition(mDustAnimatedSprite[i].getX(), yPosition - mDustAnimatedSprite[i].getHeight()/2);
            // The total time is split evenly over the eight frames: 800 gives 100 per frame.
            mDustAnimatedSprite[i].animate(time / DUST_FRAME_COUNT);
        }
        float middleYOffset = 50 * ContentScale.instance().getScaleFactor();
        // The middle sprite is centred horizontally and lowered in Y by 50 scaled units.
        mDustAnimatedSprite[1].setPosition((TowerView.instance().getViewWidth() - mDustAnimatedSprite[1].getWidth()) / 2 , mDustAnimatedSprite[1].getY() - middleYOffset);
        
        // The old texture is removed from the GPU tracker under the landmark tag and unloaded
        // before the new one is loaded.
        if(mLandmarkTextureRegion != null)
        {
            ITexture texture = mLandmarkTextureRegion.getTexture();
            GPUTracker.instance().removeTexture(texture, "landmark");
            texture.unload();
        }
        mLandmarkTextureRegion = TextureLoadHelper.loadTextureRegionFromAssets(textureName, DreamheightsActivity.getInstance().getTextureManager());
        
    }

    public void stopDustanimation()
    {
        if(mDustAnimatedSprite != null)
        {
            for(int i = 0; i < DUST_ANIMATION_COUNT; i++)
            {
                mDustAnimatedSprite[i].stopAnimation();
                mDustAnimatedSprite[i].setVisible(false);
                DreamheightsActivity.getInstance().getSpriteSheetManager().removeSpriteSheetRefCount(DUST_ANIMATION);
            }
           
            // Clearing the arrays makes the next play rebuild the regions and sprites.
            mDustAnimatedSprite = null;
            mDustRegions = null;
            mDustTiledRegion = null;
        }
    }

    @Override
    public void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount)
    {        
    }

    @Override
    public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex)
    {
        
    }

    @Override
    public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount)
    {
    	
    }

    @Override
    public void onAnimationFinished(AnimatedSprite pAnimatedSprite)
    {
        for(int i = 0; i < DUST_ANIMATION_COUNT; i++)
        {
            if(pAnimatedSprite == mDustAnimatedSprite[i])
            {
                SafeDetachEntityHelper.safelyDetachSelf(mDustAnimatedSprite[i]);
                mDustAnimatedSprite[i] = null;
                DreamheightsActivity.getInstance().getSpriteSheetManager().removeSpriteSheetRefCount(DUST_ANIMATION);
            }
        }
        
        boolean bAllAnimationEnds = true;
        for(int i = 0; i < DUST_ANIMATION_COUNT; i++)
        {
            if(mDustAnimatedSprite[i] != null)
            {
                bAllAnimationEnds = false;
                break;
            }
        }
        
        if(bAllAnimationEnds)
        {
            mDustAnimatedSprite = null;
            mDustRegions = null;
            mDustTiledRegion = null;
        }
    }

    @Override
    public void onCameraCenterChanged(float cameraCenterX, float cameraCenterY)
    {
        // the landmark follows the camera a little while it is in the lower half of the view
        if(mIslandmarkElasticMoveEanble && mLandmarkSprite != null && cameraCenterY < mLandmarkElasticY + mTowerViewHeight / 2)
        {
            // With elastic Y 1000 and camera Y 900, delta is -20, so the picture rests 20 below
            // its base; a view height of 800 allows this only while camera Y is under 1400.
            float delta = (cameraCenterY - mLandmarkElasticY) * LANDMARK_CANMERA_ELASTIC_FACTOR;
            mLandmarkSprite.setPosition(mLandmarkSprite.getX(), mLandmarkY + delta);
        }
    }
    
    public void setLandmarkElasticEnable(boolean isEnable)
    {
    	mIslandmarkElasticMoveEanble = isEnable;
    }
    
    public void setLandmarkElasticY(float y)
    {
    	mLandmarkElasticY = y;
    }
    
    /**
     * Turns off elastic moves before removing the container, so later camera calls leave the
     * sprite alone.
     */
    public void detach() {
		setLandmarkElasticEnable(false);
		mContainer.detachSelf();
	}

    /**
     * Written by updateLandmark; their difference is the floor count in the message.
     */
    private int mFloor;
    private int mFrom;
    /**
     * Shows a bubble below the goal line with the translated build message, fades it in over 0.5
     * s, holds it 2 s, then notifies the delegate and detaches it.
     */
    private void showMessage()
    {           
        float scale = ContentScale.instance().getScaleFactor();
        float xOffset = 10 * scale;
        float yOffset = 30 * scale;
        float desXOffset = 60 * scale;
        float desYOffset = 25 * scale;
        float rightMargin = 15 * scale;
        
        TextureRegion bgBubleRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("bubble-none.png");
        IFont font = ResourceLocator.instance().getFont("Bryant-Bold");
        // From floor 10 to 15 the message gets 5.
        String text = LocalizationManager.getInstance().translate("Menu", "LandMarkBuild", "x", Integer.valueOf(mFloor - mFrom));
        // Text wraps to the bubble width minus the left offset and right margin.
        AlignedText des = new AlignedText(desXOffset, desYOffset, font, text, HorizontalAlign.LEFT, (bgBubleRegion.getWidth() - desXOffset - rightMargin));
        des.setColor(Color.BLACK);
        
        float y = mGoalLine.getY() + yOffset;
        
        Sprite bubble = new TowerSprite(xOffset, y, bgBubleRegion);
        // Centres the text vertically inside the bubble.
        des.setPosition(desXOffset, (bubble.getHeight() - des.getHeight()) / 2);
        bubble.attachChild(des);
        
        bubble.setAlpha(0);
        mContainer.attachChild(bubble);
        
        AlphaModifier am = new AlphaModifier(0.5f, 0, 1);
        IEntityModifier.IEntityModifierListener imodifierlistener = new IEntityModifier.IEntityModifierListener() {
            
            @Override
            public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem)
            {
                
            }
            
            @Override
            public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem)
            {
            	if(mDelegate != null)
            	{
            		mDelegate.onLandmarkShowFinished();
            	}
                SafeDetachEntityHelper.safelyDetachSelf(bubble);
            }
        };
        
        // The listener sits on the delay, so onLandmarkShowFinished fires only after the fade and
        // the two-second hold.
        DelayModifier dm = new DelayModifier(2, imodifierlistener);
        SequenceEntityModifier sem = new SequenceEntityModifier(am, dm);
        
        bubble.registerEntityModifier(sem);
    }
}

/*
 * Shows a floor that is ready to open and plays its opening animation. Three copies of one frame
 * sequence play side by side on the floor layer. Frame regions are fetched once from a sprite
 * sheet and cached in static fields for all instances. When the last sprite finishes, every sprite
 * is removed, the cache and sheet reference are released, and any observer is told. loadScene must
 * run before playOpenAnimation, because the sprites attach to the layer it stores.
 */
package com.meldelix.dreamheights.view.floor;

import android.graphics.Point;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.Layer;
import com.meldelix.dreamheights.view.SafeDetachEntityHelper;

import org.andengine.entity.IEntity;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePackTextureRegionLibrary;
import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;

public class ReadyToOpenView extends FloorView implements AnimatedSprite.IAnimationListener {
	
	/**
	 * Zero-padded frame name; for example, frame 7 becomes "store_open_animation0007.png".
	 */
	private static final String OPEN_ANIMATION_FRAME_FORMAT = "store_open_animation%04d.png";
	private static final String STORE_OPEN_ANIMATION_SHEET = "construction-sprite-sheet-2.pvr.ccz";
	
	/**
	 * 21 frames at 80 ms each make one play about 1680 ms long. It does not loop.
	 */
	private static final int FRAME_COUNT = 21;
	private static final int ANIMATION_COUNT = 3;
	private static final int OPEN_ANIMATION_FRAME_DURATION = 80;
	
	/**
	 * Offsets and width are scaled once, when the class loads, by the content scale factor.
	 */
	private static final float OPEN_ANIMATION_X_OFFSET = 0 * ContentScale.instance().getScaleFactor();
	private static final float OPEN_ANIMATION_Y_OFFSET = 65 * ContentScale.instance().getScaleFactor();
	private static final float ANIMATION_WIDTH = 95 * ContentScale.instance().getScaleFactor();
	
	/**
	 * Static cache shared by all instances. It is filled in loadAnimationResource and cleared by
	 * unloadAnimationResource and unload, so the next play fetches the frames again.
	 */
	private static TextureRegion[] sOpenAnimationFrameRegions;
	private static ITexture sAnimationTexture;
	
	private IEntity mFloorLayer;
	private TiledTextureRegion mOpenAnimationRegion;
	
    private AnimatedSprite[] mOpenSprites;
	
	/**
	 * Observer which listens to floor open animation status.
	 * 
	 */
	public interface IFloorOpenStateObserver {
		/**
		 * Callback when floor open animation finishes.
		 */
		public void onFloorOpenDone();
	}
	
	private IFloorOpenStateObserver mObserver;

	public ReadyToOpenView(int floorNumber, String subtype) {
		super(floorNumber, subtype);
	}
	
	@Override
	public void loadTitle() {
		// This floor shows no title.
		mTitle = null;
	}
	
	private void loadAnimationResource() {
		try {
			if(sOpenAnimationFrameRegions == null)
			{				
				sOpenAnimationFrameRegions = new TextureRegion[FRAME_COUNT];
				
				TexturePackTextureRegionLibrary spriteSheet = DreamheightsActivity.getInstance().getSpriteSheetManager().getLibByName(STORE_OPEN_ANIMATION_SHEET);
				for(int i = 0; i < FRAME_COUNT; ++i)
				{
					sOpenAnimationFrameRegions[i] = spriteSheet.get(String.format(OPEN_ANIMATION_FRAME_FORMAT, i));
				}
				
				sAnimationTexture = DreamheightsActivity.getInstance().getSpriteSheetManager().getTextureByName(STORE_OPEN_ANIMATION_SHEET);
			}
			
			// A new tiled region is built on each play, over the cached frames.
			mOpenAnimationRegion = new TiledTextureRegion(sAnimationTexture, sOpenAnimationFrameRegions);
			mOpenSprites = new AnimatedSprite[ANIMATION_COUNT];
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void loadScene(Layer floorLayer) {
		super.loadScene(floorLayer);
		mFloorLayer = floorLayer;
	}
	
	public void playOpenAnimation() {
		loadAnimationResource();
		
		Point position = getPosition();
		
		float x = ContentScale.instance().x(position.x);
		float y = ContentScale.instance().yh(position.y, 150.0F);
		// Sprite i sits at x + i * ANIMATION_WIDTH. At scale 1 that gives x, x+95 and x+190, all
		// raised by the Y offset.
		for(int i = 0; i < ANIMATION_COUNT; ++i) {
			
			AnimatedSprite openSprites = new AnimatedSprite(OPEN_ANIMATION_X_OFFSET + x + i * ANIMATION_WIDTH, 
					y - OPEN_ANIMATION_Y_OFFSET, mOpenAnimationRegion, DreamheightsActivity.getInstance().getVertexBufferObjectManager());
			
			// Only the last sprite gets this object as listener and adds a sheet reference.
			// Because all three share the same frames and duration, onAnimationFinished runs once
			// per play, and the single reference added here is matched by the single removal in
			// unloadAnimationResource.
			if (i == (ANIMATION_COUNT-1))
			{
				openSprites.animate(OPEN_ANIMATION_FRAME_DURATION, false, this);
				DreamheightsActivity.getInstance().getSpriteSheetManager().addSpriteSheetRefCount(STORE_OPEN_ANIMATION_SHEET);
			}
			else
			{
				openSprites.animate(OPEN_ANIMATION_FRAME_DURATION, false);
			}			
			
			mOpenSprites[i] = openSprites;
			mFloorLayer.attachChild(openSprites);
		}
	}
	
	private void unloadAnimationResource()
	{
		DreamheightsActivity.getInstance().getSpriteSheetManager().removeSpriteSheetRefCount(STORE_OPEN_ANIMATION_SHEET);
		
		mOpenSprites = null;
		mOpenAnimationRegion = null;
		sAnimationTexture = null;
		sOpenAnimationFrameRegions = null;
	}
	
	@Override
	public void onAnimationStarted(AnimatedSprite pAnimatedSprite,
			int pInitialLoopCount) {
	}
	
	@Override
	public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite,
			int pOldFrameIndex, int pNewFrameIndex) {
	}
	
	@Override
	public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite,
			int pRemainingLoopCount, int pInitialLoopCount) {
	}
	
	@Override
	public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
		
		// Hides and detaches all three sprites, not just the one that fired.
		for(Sprite sprite : mOpenSprites)
		{
			sprite.setVisible(false);
			SafeDetachEntityHelper.safelyDetachSelf(sprite);
		}
		
		unloadAnimationResource();
		
		if(mObserver != null)
			mObserver.onFloorOpenDone();
	}

	/**
	 * Clears the static frame cache before the base class unloads.
	 */
	@Override
	public void unload() {
		sAnimationTexture = null;
		sOpenAnimationFrameRegions = null;
		
		super.unload();
	}
	
	/**
	 * Only one observer is held; setting a new one replaces the previous one.
	 */
	public void setObserver(IFloorOpenStateObserver aObserver)
	{
		mObserver = aObserver;
	}
	
	public void removeObserver(IFloorOpenStateObserver aObserver)
	{
		mObserver = null;
	}
}

/*
 * Builds and manages the on-screen AndEngine scene for one tower floor. loadConfig fetches the
 * floor's visual config, loadResources turns it into three parallel lists of texture regions,
 * layouts and tint colors, and loadScene creates the containers, hangs them under the tower layers
 * and places one sprite per list entry plus the number and name labels. These steps must run in
 * that order: loadScene iterates the lists that loadResources allocates, and every container
 * lookup assumes loadScene has already filled mContainers. getPosition lazily caches the floor's
 * unscaled tower position and, as a side effect, its scaled height. The remaining methods toggle
 * visibility, add residents and riders, and play the bonus-sprite animation.
 */
package com.meldelix.dreamheights.view.floor;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.controller.FloorController;
import com.meldelix.dreamheights.view.AlignedText;
import com.meldelix.dreamheights.view.CharacterMovement;
import com.meldelix.dreamheights.view.CharacterView;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.Layer;
import com.meldelix.dreamheights.view.OverlayShaderProgram;
import com.meldelix.dreamheights.view.ResourceLocator;
import com.meldelix.dreamheights.view.SafeDetachEntityHelper;
import com.meldelix.dreamheights.view.TowerSprite;
import com.meldelix.dreamheights.view.TowerView;

import java.util.ArrayList;
import java.util.Iterator;

import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.DelayModifier;
import org.andengine.entity.modifier.FadeInModifier;
import org.andengine.entity.modifier.FadeOutModifier;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.LoopEntityModifier;
import org.andengine.entity.modifier.MoveByModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.text.Text;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.BuildableBitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;
import org.andengine.opengl.texture.atlas.buildable.builder.BlackPawnTextureAtlasBuilder;
import org.andengine.opengl.texture.atlas.buildable.builder.ITextureAtlasBuilder;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.color.Color;
import org.andengine.util.modifier.IModifier;

//FloorView class for dreamheights
//each instance is one floor
public class FloorView implements IFloorView {
	private static final boolean bCacheLayerEnabled = true;
	private static final int LobbyOffsetY = 21;
	/**
	 * Set by loadConfig; when null, loadResources leaves the three lists empty and isConfigLoaded
	 * reports false.
	 */
	protected FloorViewConfig.FloorVisual 					mFloorVisual;
	
	
	/**
	 * Rebuilt and loaded in loadResources and unloaded in unload, each only when non-null.
	 */
	private BuildableBitmapTextureAtlas mTexture;
	/**
	 * The three lists below are parallel: index i of each describes the same image, and entries
	 * are added together only when a region was found, so their lengths always match.
	 */
	protected ArrayList<TextureRegion> mRegions;                 //regions for images and background
	protected ArrayList<FloorViewConfig.Layout>  mLayouts;       //itemize sprite
	protected ArrayList<Color> 					 mColors;   	 //sprite color

	/**
	 * Holds only sprites created by addSprite, not labels or containers; detach() walks this list.
	 */
	protected ArrayList<Entity>  mSprites; 				 // attached,item frame and sprite
	/**
	 * Indexed by TContainerType ordinal, one entry per type before FloorTotalContainers; null
	 * until loadScene runs.
	 */
	protected ArrayList<Entity>  mContainers;   			 // contains elevator, floor, avatar

	protected String 					mId;
	protected int     					mFloor; 
	/**
	 * Written only by getPosition when it computes a fresh position.
	 */
	private float    					mHeight;              //scaled floor height
	/**
	 * Non-null only for normal open floors, which get a cacheable wall layer in loadScene.
	 */
	private WallLayerEntity             mWallLayerEntity;     
	protected String                    mTitle;
	/**
	 * Cached unscaled tower coordinates; cleared by resetPosition and shifted in place by
	 * moveXYOffset.
	 */
	private Point                       mPosition; 
	
	public FloorView(int floor, String id){
		 this.mFloor = floor;
		 this.mId = id;
	}
	
	@Override
	public Rect getLocation() {
		// getPosition is called before getFloorHeight, so mHeight is already set on a first call;
		// the reverse order would give a zero height.
		Rect floorDimensions = new Rect();
		Point positionOnTower = getPosition();
		int floorHeight = getFloorHeight();
		floorDimensions.left = (int)ContentScale.instance().x(positionOnTower.x);
		floorDimensions.top = (int)(ContentScale.instance().yh(positionOnTower.y, floorHeight) - TowerView.instance().getCamera().getCenterOffsetY());
		floorDimensions.right = (int)TowerView.instance().getViewWidth();
		floorDimensions.bottom = floorDimensions.top + floorHeight;
		return floorDimensions;
	}

	// The floor controller is not looked up here; this always returns null
	@Override
	public FloorController getFloorController() {
		// Logs at error level on every call.
		Log.e("FloorView", "getFloorController: floor number is " + this.mFloor);
		return null;
	}

	@Override
	public void onClick(MotionEvent pSceneTouchEvent) {
	}
	
	@Override
	public void hide() {
		//AndEngine hide
		IEntity elevatorLayer = mContainers.get(TContainerType.FloorContainerBelowElevator.ordinal());
		// Only the below-elevator and floor containers are toggled; every other container is a
		// child of the floor container and is hidden along with it.
		elevatorLayer.setVisible(false);
		IEntity floorLayer = mContainers.get(TContainerType.FloorContainerFloor.ordinal());
		floorLayer.setVisible(false);
		if ( mWallLayerEntity != null ) {
			// The wall's cache layer is released while hidden, and show rebuilds it.
			mWallLayerEntity.freeCacheLayer();
		}
	}

	@Override
	public void show() {
		//AndEngine show
		IEntity elevatorLayer = mContainers.get(TContainerType.FloorContainerBelowElevator.ordinal());
		elevatorLayer.setVisible(true);
		IEntity floorLayer = mContainers.get(TContainerType.FloorContainerFloor.ordinal());
		floorLayer.setVisible(true);
		if ( mWallLayerEntity != null ) {
			mWallLayerEntity.createCacheLayer();
		}
	}
	
	@Override
	public void onActivated() {
	}

	@Override
	public void unload() {
		// Free all things
		if(mTexture != null) {
			// Releases textures only; entities stay attached to the scene.
			mTexture.unload(); 
		}
		if ( mWallLayerEntity != null ) {
			mWallLayerEntity.unload();
		}
	}

	@Override
	public void showResident(CharacterView avatar) {
		// The avatar gets the floor position before it is attached, so its walk is relative to
		// this floor.
		avatar.setParentPosition(getPosition());
		mContainers.get(TContainerType.FloorContainerAvatar.ordinal()).attachChild(avatar);
		avatar.startWalking(CharacterMovement.BasicMovement());
	}
	
	@Override
	public String getId() {
		return mId;
	}
	
	@Override
	public int getFloor() {
		return mFloor;
	}
	
	public void loadTitle() {
		// May be null, and loadFloorNameLabel then skips the name label.
		mTitle = FloorViewConfig.instance().getFloorName(mId); 
	}
		
	@Override
	public void loadConfig() {
		// look up the visual config for this floor
		mFloorVisual = FloorViewConfig.instance().getFloorVisualById(mId);
	}

	@Override
	public void loadResources() {
		// Returning here leaves mRegions null, so isResourceLoaded keeps reporting false.
		if( DreamheightsActivity.getInstance() == null || DreamheightsActivity.getInstance().isFinishing() ) {
			return;
		}
		
		loadTitle();
		
		mRegions = new ArrayList<TextureRegion>();
		mLayouts = new ArrayList<FloorViewConfig.Layout>();
		mColors  = new ArrayList<Color>();		
		if(mFloorVisual != null) {
			Iterator<FloorViewConfig.Image> i = mFloorVisual.images.iterator();
			while(i.hasNext()) {
				FloorViewConfig.Image img = i.next();
				String imgfname;
				FloorViewConfig.Layout layout;
				FloorViewConfig.Image shared;
				// BLACK is the "no tint" marker; addSprite compares against it to decide whether
				// to apply the overlay shader.
				Color color = Color.BLACK;
				boolean bIsShared = false;
				
				//shared image
				if(img.sharedImage != null) {
					// For a shared image, the file name and layout come from the shared image's
					// config, and its sharedLayout takes priority over its inline layout.
					bIsShared = true;
					imgfname = FloorViewConfig.instance().getImageConfig(img.sharedImage).url;
					shared = FloorViewConfig.instance().getImageConfig(img.sharedImage);
					if(shared.sharedLayout != null) {
						layout = FloorViewConfig.instance().getLayoutConfig(shared.sharedLayout);
					} else {
						layout = shared.layout;
					}
					
				} else {
					imgfname = img.url;
					layout = img.layout;
				}
				if(img.color != null) {
					// Config channels are 0 to 255 and are scaled to 0 to 1; for example r = 255
					// becomes 1.0 and r = 51 becomes 0.2.
					color = new Color((float)img.color.r/255.0f,(float)img.color.g/255.0f,(float)img.color.b/255.0f);		
				}
				
				TextureRegion region;
				if(!bIsShared) {
					region = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion(imgfname);
				} else {
					// Shared images are looked up by their shared id first, falling back to a
					// lookup by file name.
					region = DreamheightsActivity.getInstance().getSpriteSheetManager().getSharedImage(img.sharedImage);
					if(region == null) {
						region = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion(imgfname);
					}
				}
				
				// shaft front icon goes in the status layer
				if(imgfname.equals("shaft-front.png")) {
					// Mutates the layout object in place so getContainer routes this sprite to the
					// status icon container.
					layout.layer = "status";
				}
				
				// Images without a region are dropped from all three lists, keeping them aligned.
				if(region != null) {
					mRegions.add(region);
			
					mLayouts.add(layout);
					mColors.add(color);
				}
			}
			
			// Rebuild and reload the texture atlas
			if (mTexture != null) {
				try {
					// The arguments are border spacing 0, spacing 1 between sources and padding 0;
					// load still runs after a build failure is printed.
					ITextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas> builder = new BlackPawnTextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas>(
							0, 1, 0);
					mTexture.build(builder);
				} catch (ITextureAtlasBuilder.TextureAtlasBuilderException e) {
					e.printStackTrace();
				}
				mTexture.load();
			}
		}
	}

	@Override
	public void loadScene(Layer parentLayer) {
		// attach container
		this.mContainers = new ArrayList<Entity>();
		
		//create entity containers 
		for(int i = 0; i < TContainerType.FloorTotalContainers.ordinal(); i ++) {
			// The loop adds containers in ordinal order, so each list index equals its
			// TContainerType ordinal.
			if ( i == TContainerType.FloorContainerWall.ordinal() ) {
				// Create cacheable layer for wall
				// based on the mFloor, position it accordingly
	            boolean bNormalFloor = false;
	            boolean bOpenState = false;
				// A normal floor lies strictly between the lobby (floor 1) and the construction
				// floor number.
				if(mFloor > 1 && mFloor < FloorNumberOfConstruction){ 
					bNormalFloor = true;
				}
	            // ReadyToOpenView and ConstructingView instances get a plain Entity for the wall.
	            if (!(this instanceof ReadyToOpenView) && !(this instanceof ConstructingView)) {
	                bOpenState = true;
	            }
	            // Only enable Cacheable layer if the floor is a normal floor
	            // and it is not in For Sale/ Construction state
	            if ( (bNormalFloor == true) && (bOpenState == true)) {                
	                mWallLayerEntity = new WallLayerEntity(getPosition(),
						mFloor);
        			mContainers.add(mWallLayerEntity);
                } else {
                    mContainers.add(new Entity());
                }
			} else {
				mContainers.add(new Entity());
			}
		}
		
		mSprites = new ArrayList<Entity>();
	    
		IEntity elevatorLayer = parentLayer.getChildByTag(TowerView.LayerTag.LayerTagBelowElevator.ordinal());
		// The below-elevator container hangs directly under its own tower layer, not under the
		// floor container, which is why hide and show toggle it separately.
		elevatorLayer.attachChild(mContainers.get(TContainerType.FloorContainerBelowElevator.ordinal()));
		IEntity floorLayer = parentLayer.getChildByTag(TowerView.LayerTag.LayerTagFloor.ordinal());
		Entity container = mContainers.get(TContainerType.FloorContainerFloor.ordinal());
		floorLayer.attachChild(container);
		// The z index is the floor number, so a higher floor sorts above a lower one within the
		// floor layer.
		container.setZIndex(mFloor);
	    // Every container from FloorContainerWall's ordinal to the end becomes a child of the
	    // floor container.
	    for(int j = TContainerType.FloorContainerWall.ordinal(); j < TContainerType.FloorTotalContainers.ordinal(); j ++){
			container.attachChild(mContainers.get(j));
		}
		
		
		Iterator<FloorViewConfig.Layout> l;
		Iterator<TextureRegion> r;
	    Iterator<Color> 					c;
		l = mLayouts.iterator();
		r = mRegions.iterator();
		c = mColors.iterator();
		// The three iterators advance in lockstep; this relies on loadResources having filled the
		// lists to equal length.
		while(l.hasNext()) {
			addSprite(l.next(),r.next(),c.next());
		}
		// Display the floor number and name labels
		loadFloorNumberLabel();
		loadFloorNameLabel();
	}
	
	public boolean isResourceLoaded() {
		return mRegions == null ? false : true;
	}
	public boolean isConfigLoaded() {
		return mFloorVisual == null ? false : true;
	}
	@Override
	public int getFloorHeight() {
	    return (int)mHeight;
	}
	
	@Override
	public Point getPosition(){
		if(mPosition != null) {
			return mPosition;
		}
		
		mPosition = new Point(0, 0);
		// Only the lobby and the final else branch override this default height.
		int height = FLOOR_HEIGHT; // The height of the normal floors
		
		if(mFloor > 1 && mFloor < FloorNumberOfConstruction){ 
			mPosition.x = 0;
			// For example, floor 3 sits at 2 * FLOOR_HEIGHT + FLOOR_ORIGINAL_Y.
			mPosition.y = (mFloor - 1) * FLOOR_HEIGHT + FLOOR_ORIGINAL_Y;
		} else if (mFloor == 1) { 
			mPosition.x = 0;
			// The lobby uses a fixed y of 50 and a taller height of 121.
			mPosition.y = 50;
			height = 121;
		} else if (mFloor == FloorNumberOfConstruction) {
			mPosition.x = 0;
			// The construction floor and the roof share the same y, just above the last floor,
			// based on the tower's total floor count.
			mPosition.y = TowerView.instance().getTotalFloorNum() * FLOOR_HEIGHT + FLOOR_ORIGINAL_Y;
		} else if (mFloor == FloorNumberOfBuildingRoof) {
			mPosition.x = 0;
			mPosition.y = TowerView.instance().getTotalFloorNum() * FLOOR_HEIGHT + FLOOR_ORIGINAL_Y;
		} else {
			mPosition.x = 0;
			// Any other floor number is placed at y = -496 with a height of 652.
			mPosition.y = -496;
			height = 652;
		}
		// Scaled to screen pixels; for example, the lobby at scale 1.5 gives 181.5, which
		// getFloorHeight truncates to 181.
		mHeight = height * ContentScale.instance().getScaleFactor();
		return mPosition;
	}
	
	public void moveXYOffset(int xOffset, int yOffset){
		// Screen offsets are divided back into unscaled units, and y moves opposite to the offset;
		// with scale 2, xOffset 10 adds 5. getPosition must have run first, or mPosition is null.
		mPosition.x += xOffset / ContentScale.instance().getScaleFactor();
		mPosition.y -= yOffset / ContentScale.instance().getScaleFactor();
	}
	
	@Override
	public void resetPosition() {
		// The next getPosition call recomputes both the position and mHeight.
		mPosition = null;
	}
	
	// move floors 998 and 999 to the end of their layer
	public void moveToTopInLayer() {
		if(mFloor != FloorNumberOfBuildingRoof && mFloor != FloorNumberOfConstruction) {
			return;
		}
		Entity container = mContainers.get(TContainerType.FloorContainerFloor.ordinal());
		IEntity floorLayer = container.getParent();
		// Detaching and reattaching moves the container to the end of its layer's child list.
		floorLayer.detachChild(container);
		floorLayer.attachChild(container);
	}
	
	public void detach() {
		// Removes only sprites from addSprite; labels and containers stay attached.
		for(Entity s: mSprites) {
			s.detachSelf();
		}
	}
	
	protected Entity getContainer(String layer) {
		if (layer.equals("bottom")) {
			return mContainers.get(TContainerType.FloorContainerBelowElevator.ordinal());
		} else if (layer.equals("status")) {
			return mContainers.get(TContainerType.FloorContainerStatusIcon.ordinal());
		} else {
			// Any layer name other than "bottom" or "status" goes to the wall container.
			return mContainers.get(TContainerType.FloorContainerWall.ordinal());
		}
	}
	
	protected TextureRegion getFromSpriteSheet(String imgName) {
		return DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion(imgName);
	}
	
	protected Sprite addSprite(FloorViewConfig.Layout layout, TextureRegion region) {
		// The BLACK default means the sprite is left untinted.
		return addSprite(layout, region, Color.BLACK);
	}
	
	protected Sprite addSprite(FloorViewConfig.Layout l, TextureRegion region,Color c) {
		Point p = getPosition();
		// Layout offsets are in unscaled tower units and are added to the floor position before
		// scaling; yh also takes the region height.
		float x = ContentScale.instance().x(p.x + l.offsetx);      
		float y = ContentScale.instance().yh((p.y + l.offsety), region.getHeight());
		Sprite s ;
		s = new TowerSprite(x, y, region);
		// tinted sprites use the overlay shader
		if ( !c.equals(Color.BLACK) ) {
			// Untinted sprites keep the default shader.
			s.setShaderProgram(OverlayShaderProgram.instance());
			s.setColor(c);
		}
		s.setCullingEnabled(true);
		mSprites.add(s);
		
		getContainer(l.layer).attachChild(s);
		return s;
	}

	private void loadFloorNumberLabel() {
		if(mFloor >= 1 && mFloor < FloorNumberOfConstruction) {
			//Build up Floor number label, 2 digits always
			final String floorNumberStr = String.format("%02d", mFloor);
			Point p = getPosition();
			Point offset = getNumberLabelOffset();
			float x = ContentScale.instance().x(p.x + offset.x);
			// A fixed 15-unit label height is passed to yh in place of a region height.
			float y = ContentScale.instance().yh((p.y + offset.y), 15.0f);
			IFont DreamHeightsFont = ResourceLocator.instance().getFont("DreamHeights");
			Text floorNumberLabel = new AlignedText(x, y,
					DreamHeightsFont, floorNumberStr, HorizontalAlign.LEFT);
			floorNumberLabel.setCullingEnabled(true);
			// The alpha 192/255 is about 0.75.
			floorNumberLabel.setColor(0, 0, 0, 192f / 255);
			mContainers.get(TContainerType.FloorContainerBelowElevator.ordinal()).attachChild(floorNumberLabel);
		}
	}
	
	private void loadFloorNameLabel() {
		if(mFloor >= 1 && mFloor < FloorNumberOfConstruction) {
	        // Display the floor name
	        if(mTitle != null) {
				Point p = getPosition();
				Point offset = getNameLabelOffset();
				float x = ContentScale.instance().x(p.x + offset.x);
				float y = ContentScale.instance().yh((p.y + offset.y), 14.0f);
				IFont DreamHeightsFont = ResourceLocator.instance().getFont("DreamHeights");
				Text floorNameLabel = new AlignedText(x, y,
						DreamHeightsFont, mTitle, HorizontalAlign.LEFT);
				floorNameLabel.setCullingEnabled(true);
				floorNameLabel.setZIndex(1);
		        mContainers.get(TContainerType.FloorContainerStatusIcon.ordinal()).attachChild(floorNameLabel);
	        }
		}
	}
	
	private Point getNumberLabelOffset() { 
		// The lobby's offsets sit 21 units higher than other floors (61 vs 40, and 106 vs 85 for
		// the name label).
		return mFloor == 1 ? new Point(20, 61) : new Point(20, 40);
	}
	
	private Point getNameLabelOffset() { 
		return mFloor == 1 ? new Point(25, 106) : new Point(25, 85);
	}
	
	// Detaches the bonus sprite once its animation is finished
	private IEntityModifier.IEntityModifierListener animationListener;
	/**
	 * The listener is created once and reused for every bonus animation on this floor; when the
	 * sequence ends it detaches the sprite's children and then the sprite itself.
	 */
	private void PlayBonusAnimation(Sprite bonusSprite) {
		if (animationListener == null) {
			animationListener = new IEntityModifier.IEntityModifierListener() {
				@Override
				public void onModifierStarted(
						IModifier<IEntity> pModifier, IEntity pItem) {
				}

				@Override
				public void onModifierFinished(
						IModifier<IEntity> pModifier, IEntity pItem) {
					pItem.detachChildren();
					SafeDetachEntityHelper.safelyDetachSelf(pItem);
				}
			};
		}
		
		// Timeline: fade in for 1.5 s, two bounces of 0.5 s each (down 9, up 9, no net move), hold
		// for 2.5 s, then fade out for 1.5 s, for 6.5 s in total.
		FadeInModifier fadein = new FadeInModifier(1.5f);
		MoveByModifier movedown = new MoveByModifier(0.25f, 0.0f, -9.0f);
		MoveByModifier moveup = new MoveByModifier(0.25f, 0.0f, 9.0f);
		SequenceEntityModifier bounce = new SequenceEntityModifier(movedown, moveup);
		LoopEntityModifier loopBounce = new LoopEntityModifier(bounce, 2);
		DelayModifier delay = new DelayModifier(2.5f);
		FadeOutModifier fadeout = new FadeOutModifier(1.5f);
		// The listener sits on the outer sequence, so it fires once after the fade-out, not after
		// each step.
		SequenceEntityModifier bonusSpriteModifier = new  SequenceEntityModifier (	
				animationListener, fadein, loopBounce, delay, fadeout);
		bonusSprite.registerEntityModifier(bonusSpriteModifier);
	}
	
	@Override
	public void addRider(CharacterView avatar, Sprite bonusSprite) {
		Point p = getPosition();
		avatar.setParentPosition(p);
		IEntity avatarLayer = mContainers.get(TContainerType.FloorContainerAvatar.ordinal());
		avatarLayer.attachChild(avatar);
		// Riders visit rather than walk, and unlike addNewResident a non-null bonusSprite is
		// required here.
		avatar.startVisiting();
		// Passing false marks the children for sorting on the next draw instead of sorting
		// immediately.
		avatarLayer.sortChildren(false);
		PlayBonusAnimation(bonusSprite);
	}
	
	@Override
	public void addNewResident(CharacterView avatar, Sprite bonusSprite) {
		// Forces full opacity before the avatar is attached.
		avatar.setAlpha(1.0f);
		Point p = getPosition();
		avatar.setParentPosition(p);
		IEntity avatarLayer = mContainers.get(TContainerType.FloorContainerAvatar.ordinal());
		avatarLayer.attachChild(avatar);
		avatar.startWalking(CharacterMovement.BasicMovement());
		if(bonusSprite != null)
			PlayBonusAnimation(bonusSprite);
		// Notifies the hook of one added resident; the base implementation does nothing.
		onResidentCountChanged(1);
		avatarLayer.sortChildren(false);
	}
	
	public void onResidentCountChanged(int diff){};
	
	public Entity getAnimationLayer() {
		// Valid only after loadScene has created the containers.
		return mContainers.get(TContainerType.FloorContainerAnimation.ordinal());
	}
}

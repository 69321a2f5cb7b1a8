/*
 * Builds and drives one animated avatar entity for the tower scenes, from a skin ID to meshes,
 * bounds and named animations. The constructor parses the skin, fills a carter or plain avatar,
 * measures it and shifts it so its bounding box starts at the local origin; width and height feed
 * culling and placement. Floor walkers get a repeating timer that picks a random walk or idle each
 * tick, while a visitor follows a fixed two-step move and then detaches itself. A ring-light
 * effect and a skill upgrade sprite animation can be laid over the avatar; the animation's frames
 * are shared statically and follow the sprite sheet's reference count.
 */
package com.meldelix.dreamheights.view;

import android.graphics.Point;
import android.util.Log;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.controller.FloorController;
import com.meldelix.dreamheights.mesh.CarterAvatar;
import com.meldelix.dreamheights.mesh.TowerAnimatedAvatar;
import com.meldelix.dreamheights.mesh.TowerAnimatedMesh;
import com.meldelix.dreamheights.mesh.TowerMeshCache;
import com.meldelix.dreamheights.mesh.TowerMeshTextureCache;
import com.meldelix.dreamheights.model.AvatarSkinIDParser;

import java.util.ArrayList;
import java.util.Random;

import org.andengine.engine.camera.Camera;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.MoveByModifier;
import org.andengine.entity.modifier.MoveXModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePackTextureRegionLibrary;
import org.andengine.opengl.shader.ShaderProgram;
import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.util.GLState;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.modifier.IModifier;

/**
 * Registered as its own animation listener so that the end of the skill upgrade animation can
 * detach the sprite and release the sprite sheet reference.
 */
public class CharacterView extends Entity implements AnimatedSprite.IAnimationListener {
	/**
	 * One generator shared by all instances, used for the walk or idle choice and for random
	 * turns.
	 */
	private static Random sRandom = new Random();
	private TowerAnimatedAvatar mAnimatedAvatar;
	private boolean mCarter;
	
    /**
     * Frame count of the skill upgrade animation; with TOTAL_ANIMATION_TIME, 2500 / 18 gives 138
     * ms per frame by integer division, so one play lasts 2484 ms.
     */
    private static final int FRAME_COUNT = 18;
    /**
     * Filled with frame numbers 1 to 18, giving region names "skill_upgrade0001.png" through
     * "skill_upgrade0018.png".
     */
    private static final String OPEN_ANIMATION_FRAME_FORMAT = "skill_upgrade00%02d.png";
    private static final String SKILL_SPRITE_SHEET_NAME = "skill-upgrade-sprite-sheet.pvr.ccz";
    /**
     * Visitor X values are in unscaled units relative to the parent position and are converted
     * through ContentScale before use.
     */
    private static final float VISITOR_START_X = 35F;
    private static final float VISITOR_END_X = 225F;
    private static final float VISITOR_LEAVE_X = 245F;
    private static final float VISITOR_START_Y = 3F;
    private static final float VISITOR_LEAVE_OFFSET_Y = 15F;
    private static final int TOTAL_ANIMATION_TIME = 2500;
    
    public enum AnimationType {
    	walk, idle,
    	carterWalk, carterIdle, goodfly, goodJump, animationCount
    }

    
    /**
     * Parent origin in unscaled units; it must be set before startWalking, startVisiting or any
     * walking update, since each adds it to the local X and Y.
     */
    private Point mParentEntityPosition;
    /**
     * Per-view copy of the movement passed in, so the target X can change here without touching
     * the caller's object.
     */
    private CharacterMovement  mCharacterMovement;
    
    private float mAvatarHeight;
    private float mAvatarWidth;

    private TimerHandler mWalkingUpdateHandler;
    
    private ITimerCallback mTimerUpdateCallback = null;
    /**
     * Seconds until the walking timer next fires; both the walk and the idle branch set it, and
     * the timer callback reads it.
     */
    private float mNextMovementDuration;

    /**
     * Created on the first walk and then reset and re-registered for each later walk, so each view
     * has at most one.
     */
    private MoveXModifier mMoveXModifier = null;
   
    // Skill upgrade animation frames, shared by all instances and released when the sprite sheet is unloaded
    private static ITexture sSkillUpgradeAnimationTexture;    
    private static TextureRegion[] sSkillUpgradeAnimationFrameRegions = null;

    /**
     * Ring light sprite built on the first startSkillUpgradeEffect call and reattached on later
     * calls.
     */
    private Sprite mSkillUpgradeSprite;
    private TiledTextureRegion mSkillUpgradeAnimationRegion;
    private AnimatedSprite mSkillUpgradeAnimationSprites;
    
    private String mSkinID;
    private AvatarSkinIDParser.Gender mGender;
    private String mName;
    
    private TowerMeshCache mTowerMeshCache;
    private TowerMeshTextureCache mTowerMeshTextureCache;
    private VertexBufferObjectManager mVertexBufferObjectManager;
    
    /**
     * When true, the view lies on the HUD, whose coordinates are relative to the camera, and
     * isCulled shifts by the camera minimum.
     */
    private boolean mOnHud;
    
    public CharacterView(String skinID, AvatarSkinIDParser.Gender gender, String name, boolean vip, boolean carter, TowerMeshCache cache, TowerMeshTextureCache textureCache, VertexBufferObjectManager manager, ShaderProgram shader, boolean hud) {

        mSkinID = skinID;
        mGender = gender;
        mName = name;
        mCarter = carter;
 
        mTowerMeshCache = cache;
        mTowerMeshTextureCache = textureCache;
        mVertexBufferObjectManager = manager;
    	mOnHud = hud;
    	
    	// Meshes come from the skin ID, and vip is passed to the parser only here; refreshSkin
    	// always passes false.
    	ArrayList<AvatarSkinIDParser.MeshInfo> meshes = AvatarSkinIDParser.instance().parseSkinID(skinID, gender, vip);
   		if (carter) {
    		mAnimatedAvatar = new CarterAvatar(false, mTowerMeshCache, mTowerMeshTextureCache, manager, shader);
    		
    		// The carter avatar sets aside room for its shopping meshes beyond the skin meshes.
    		mAnimatedAvatar.SetMeshCount(CarterAvatar.CarterMeshOrder.ShoppingCarterMeshCount.ordinal());
    				
    		for (int i = 0; i < meshes.size(); i++) {
    			AvatarSkinIDParser.MeshInfo mesh = meshes.get(i);
    			mAnimatedAvatar.InsertMesh(mesh.meshName, mesh.imageName, mesh.color.redColor, mesh.color.greenColor, mesh.color.blueColor, gender, false);
    		}
    		
    		addCarterRelatedMesh();

    		// Four named clips over one timeline; for example carterIdle plays frames 28 to 45 and
    		// goodjump 57 to 67. Each clip name is set before its time range.
    		mAnimatedAvatar.SetAnimationCount(4);
    		mAnimatedAvatar.SetAnimationMode(TowerAnimatedAvatar.MESH_ANIMATION_MODE.MESH_ANIMATION_MODE_LOOP);
    		mAnimatedAvatar.SetAnimationName("carterWalk");
    		mAnimatedAvatar.SetAnimationTime("carterWalk", 0.0f, 25.0f);
    		mAnimatedAvatar.SetAnimationName("carterIdle");
    		mAnimatedAvatar.SetAnimationTime("carterIdle", 28.0f, 45.0f);
    		mAnimatedAvatar.SetAnimationName("goodfly");
    		mAnimatedAvatar.SetAnimationTime("goodfly", 47.0f, 57.0f);
    		mAnimatedAvatar.SetAnimationName("goodjump");
    		mAnimatedAvatar.SetAnimationTime("goodjump", 57.0f, 67.0f);    		
    	}
    	else {
    		// A plain avatar holds two clips: walk on frames 0 to 25 and idle on 25 to 46.
    		mAnimatedAvatar = new TowerAnimatedAvatar(false, mTowerMeshCache, mTowerMeshTextureCache, manager, shader);
    		mAnimatedAvatar.SetMeshCount(TowerAnimatedAvatar.MeshOrder.MeshCount.ordinal());
    				
    		for (int i = 0; i < meshes.size(); i++) {
    			AvatarSkinIDParser.MeshInfo mesh = meshes.get(i);
    			mAnimatedAvatar.InsertMesh(mesh.meshName, mesh.imageName, mesh.color.redColor, mesh.color.greenColor, mesh.color.blueColor, gender, false);
    		}

    		mAnimatedAvatar.SetAnimationCount(2);
    		mAnimatedAvatar.SetAnimationMode(TowerAnimatedAvatar.MESH_ANIMATION_MODE.MESH_ANIMATION_MODE_LOOP);
    		mAnimatedAvatar.SetAnimationName("walk");
    		mAnimatedAvatar.SetAnimationTime("walk", 0.0f, 25.0f);
    		mAnimatedAvatar.SetAnimationName("idle");
    		mAnimatedAvatar.SetAnimationTime("idle", 25.0f, 46.0f);   		
    	}
		// Bounds must be computed after all meshes are inserted, since width and height come from
		// them.
		mAnimatedAvatar.computeBound();    			

		// Get the bounds of the avatar
		TowerAnimatedMesh.Demensions minBound = mAnimatedAvatar.getMinDemensions();
		TowerAnimatedMesh.Demensions maxBound = mAnimatedAvatar.getMaxDemensions();
		// With a minimum of (-10, -5) and a maximum of (30, 60), the size is 40 by 65, and the
		// position below becomes (10, 5), putting the bottom left corner at the origin.
		mAvatarHeight = maxBound.y - minBound.y;
		mAvatarWidth = maxBound.x - minBound.x;
		//then shift all so bottom is at the 0 line
		mAnimatedAvatar.setPosition(-minBound.x, -minBound.y);
        attachChild(mAnimatedAvatar);
    }

    /**
     * Adds the four wheels, two cart bodies and the flying box with a fixed gray tint and male
     * gender, whatever the rider's gender; the last flag is true here and false for skin meshes.
     */
    private void addCarterRelatedMesh() {
		mAnimatedAvatar.InsertMesh("cart_wheel_001", "cart_wheel_hd.png", 160, 160, 160, AvatarSkinIDParser.Gender.male, true);		
		mAnimatedAvatar.InsertMesh("cart_wheel_002", "cart_wheel_hd.png", 160, 160, 160, AvatarSkinIDParser.Gender.male, true);
		mAnimatedAvatar.InsertMesh("cart_wheel_003", "cart_wheel_hd.png", 160, 160, 160, AvatarSkinIDParser.Gender.male, true);
		mAnimatedAvatar.InsertMesh("cart_wheel_004", "cart_wheel_hd.png", 160, 160, 160, AvatarSkinIDParser.Gender.male, true);
		mAnimatedAvatar.InsertMesh("cart_01", "cart_001.png", 160, 160, 160, AvatarSkinIDParser.Gender.male, true);
		mAnimatedAvatar.InsertMesh("cart_box_fly", "box_fly.png", 160, 160, 160, AvatarSkinIDParser.Gender.male, true);
		mAnimatedAvatar.InsertMesh("cart_02", "cart_002.png", 160, 160, 160, AvatarSkinIDParser.Gender.male, true);		
	}

	/**
	 * Takes the caches, buffer manager and shader from the running activity and the shared overlay
	 * shader, so it needs the activity instance to exist.
	 */
	public CharacterView(String skinID, AvatarSkinIDParser.Gender gender, String name, boolean vip, boolean carter, boolean hud){
    	this(skinID, gender, name, vip, carter, DreamheightsActivity.getInstance().getTowerMeshCache(),
    		 DreamheightsActivity.getInstance().getTowerMeshTextureCache(), DreamheightsActivity.getInstance().getVertexBufferObjectManager(), InterpolatingOverlayShaderProgram.instance(), hud);
    } 
    
    public void finalize() {
    	mAnimatedAvatar.releaseBufferObjects();
    }

    /**
     * Rebuilds the meshes for a new skin on the same avatar and recomputes size and offset the
     * same way the constructor does; the name and carter mode stay the same.
     */
    public void refreshSkin(String skinID, AvatarSkinIDParser.Gender gender) {
    	mAnimatedAvatar.releaseBufferObjects();
    	mSkinID = skinID;
    	mGender = gender;
    	ArrayList<AvatarSkinIDParser.MeshInfo> meshes = AvatarSkinIDParser.instance().parseSkinID(skinID, gender, false);
    	for (int i = 0; i < meshes.size(); i++) {
			AvatarSkinIDParser.MeshInfo mesh = meshes.get(i);
			mAnimatedAvatar.InsertMesh(mesh.meshName, mesh.imageName, mesh.color.redColor, mesh.color.greenColor, mesh.color.blueColor, gender, false);
		}
    	mAnimatedAvatar.computeBound();
		TowerAnimatedMesh.Demensions minBound = mAnimatedAvatar.getMinDemensions();
		TowerAnimatedMesh.Demensions maxBound = mAnimatedAvatar.getMaxDemensions();
		mAvatarHeight = maxBound.y - minBound.y;
		mAvatarWidth = maxBound.x - minBound.x;
		//then shift all so bottom is at the 0 line
		mAnimatedAvatar.setPosition(-minBound.x, -minBound.y);
    }
    
    public void setVisitingFloorController(FloorController controller) {
    	mVisitingFloorController = controller;
    }
    
    private FloorController mVisitingFloorController;
    
    public String skinID() {
    	return mSkinID;
    }
    
    public AvatarSkinIDParser.Gender gender() {
    	return mGender;
    }
    
    public String name() {
    	return mName;
    }
    	
    /**
     * Maps the playing clip name back to the enum; goodfly, goodjump and any other name log an
     * error and return null.
     */
    public AnimationType getCurrentAnimation() {
    	String currentAnimation = mAnimatedAvatar.GetCurrentAnimationName();
    	AnimationType anim = null;
    	if (currentAnimation.equals("idle")) {
    		anim = AnimationType.idle;
    	}else if (currentAnimation.equals("walk")) {
    		anim = AnimationType.walk;
    	}else if (currentAnimation.equals("carterIdle")) {
    		anim = AnimationType.carterIdle;
    	}else if (currentAnimation.equals("carterWalk")) {
    		anim = AnimationType.carterWalk;
    	}else{
    		Log.e("CharacterView::GetAnimation", "wrong animation type " + currentAnimation);
    	}
		return anim;
    }

    /**
     * Idle and walk are played by name whatever mCarter is, while the carter clips play only when
     * mCarter is true; any other request only logs an error.
     */
    public void setAnimation(AnimationType type) {
    	if (type == AnimationType.idle) {
    		mAnimatedAvatar.playAnimation("idle");
    	} else if (type == AnimationType.walk) {
    		mAnimatedAvatar.playAnimation("walk");
    	} else if (type == AnimationType.carterIdle && mCarter) {
    		mAnimatedAvatar.playAnimation("carterIdle");
    	} else if (type == AnimationType.carterWalk && mCarter) {
    		mAnimatedAvatar.playAnimation("carterWalk");
    	} else {
    		Log.e("CharacterView::SetAnimation", "wrong animation type " + type);
    	}
    }

    public void setParentPosition(Point position) {
    	mParentEntityPosition = position;
    }

     /**
      * The avatar child is mirrored, not this entity, so the position and bounds of this view stay
      * the same.
      */
     public void setDirection(boolean isRight) {
    	// flip the avatar horizontally to face right
    	if (isRight) {
    		mAnimatedAvatar.setScaleX(-1.0f);
    	}else{
    		mAnimatedAvatar.setScaleX(1.0f);		
    	}
    }

    /**
     * True means facing right, matching setDirection(true), which sets a negative X scale.
     */
    public boolean getDirection() {
    	return (mAnimatedAvatar.getScaleX() < 0);
    }

    public float getNextMovementDuration() {
    	return mNextMovementDuration;
    }

    /**
     * Picks the next walk target and fills the given modifier. Positions are converted to unscaled
     * units relative to the parent; for example getX 300 with scale 2 and parent X 50 gives 100. A
     * shortest move that would leave [xMin, xMax] turns the walker around. The duration is drawn
     * between MinDuration and the time to reach the boundary, capped at MaxDuration; at distance
     * 100 and speed 20 that is 5 seconds. The target is the current position plus speed times that
     * duration, scaled back to screen X.
     */
    public  void generateRandomWalkingXModifier(MoveXModifier modifier) {

		// Randomly change direction, the chance of change direction is about 50%
    	boolean changeDirection = (sRandom.nextInt()%2) != 0;  		

    	if (changeDirection) {
    		mCharacterMovement.direction = !mCharacterMovement.direction;
    		setDirection(mCharacterMovement.direction);
    	}
    	
		float centerCharCurrentX = getX() / ContentScale.instance().getScaleFactor() - mParentEntityPosition.x;
    	// If the shortest movement would leave the x boundaries, turn around
    	float nextCenterPosition = centerCharCurrentX + (mCharacterMovement.direction ? 1 : -1) * mCharacterMovement.speed * CharacterMovement.MinDuration();
    	
    	if (nextCenterPosition > mCharacterMovement.xMax || nextCenterPosition < mCharacterMovement.xMin) {
    		mCharacterMovement.direction = !mCharacterMovement.direction;
    		setDirection(mCharacterMovement.direction);
    	}

    	float boundaryDistance;
    	if (mCharacterMovement.direction) {
    		boundaryDistance = mCharacterMovement.xMax - mCharacterMovement.x;
    	} else {
    		boundaryDistance = mCharacterMovement.x - mCharacterMovement.xMin;
    	}

    	// calculate movement duration based on random factor and distance
    	float maxDuration = boundaryDistance / mCharacterMovement.speed;
    	if (maxDuration > CharacterMovement.MaxDuration()) {
    		maxDuration = CharacterMovement.MaxDuration();
    	}
    	mNextMovementDuration = (float)((Math.random() * (maxDuration - CharacterMovement.MinDuration()) + CharacterMovement.MinDuration()));
    	// The target is stored so that the next call measures its boundary distance from it.
    	mCharacterMovement.x = (mCharacterMovement.direction ? 1 : -1) * mCharacterMovement.speed * mNextMovementDuration + centerCharCurrentX;

    	// Only logged; the modifier is still reset to the target outside the range.
    	if (mCharacterMovement.x < mCharacterMovement.xMin || mCharacterMovement.x > mCharacterMovement.xMax) {
    		Log.w("CharacterView::getNewXModifier", "exceed the animation X boundary");
    	}

		ContentScale cs = ContentScale.instance();

		modifier.reset(mNextMovementDuration, getX(), cs.x(mCharacterMovement.x + mParentEntityPosition.x));
	}

    /**
     * nextInt() % 3 is zero for about one call in three, so about two ticks in three walk and the
     * rest idle.
     */
    private void generateNewXModifier() {
    	float randWalkOrIdle = sRandom.nextInt()%3;
    	// control the weight between walk and idle
    	if (randWalkOrIdle != 0) {
    		// The modifier is unregistered before reset and registered again, so the entity never
    		// holds the same modifier twice.
    		if (mMoveXModifier == null) {
    			mMoveXModifier = new MoveXModifier(0f, 0f, 0f);
    			generateRandomWalkingXModifier(mMoveXModifier);
    			registerEntityModifier(mMoveXModifier);
    		} else {
    			unregisterEntityModifier(mMoveXModifier);
    			generateRandomWalkingXModifier(mMoveXModifier);
    			registerEntityModifier(mMoveXModifier);
    		}
    		
    		setAnimation(CharacterView.AnimationType.walk);
    	} else {
    		// An idle only sets how long to wait before the next choice; the walk modifier is left
    		// as it is.
    		mNextMovementDuration = (float)(Math.random() * (CharacterMovement.MaxDuration() - CharacterMovement.MinDuration()) + CharacterMovement.MinDuration());
    		setAnimation(CharacterView.AnimationType.idle);
    	}
    }

    /**
     * The visitor starts facing right at VISITOR_START_X, walks to VISITOR_END_X in 5 seconds,
     * then moves by the leave offsets in 2 seconds. The leave offsets are applied as given,
     * without ContentScale, unlike the end X.
     */
    public void startVisiting() {
    	setZIndex(CharacterMovement.VisitorMovement().track.ordinal());
    	setAnimation(CharacterView.AnimationType.walk);
    	setDirection(true);
    	setPosition(ContentScale.instance().x(mParentEntityPosition.x + CharacterView.VISITOR_START_X),
    			ContentScale.instance().yh(mParentEntityPosition.y + CharacterView.VISITOR_START_Y, mAvatarHeight));
    	
    	// When the sequence ends, the visiting floor controller, if set, is told that the rider
    	// left, and the view then detaches itself.
    	IEntityModifier.IEntityModifierListener visitorModifierListener = new IEntityModifier.IEntityModifierListener() {
			
			@Override
			public void onModifierStarted(IModifier<IEntity> modifier, IEntity item) {
			}
			
			@Override
			public void onModifierFinished(IModifier<IEntity> modifier, IEntity item) {
				if (mVisitingFloorController != null) {
					mVisitingFloorController.onRiderLeft();
				}
				SafeDetachEntityHelper.safelyDetachSelf(item);
			}
		};
		
		MoveXModifier move1 = new MoveXModifier(5f, getX(), getVisitingEndX());
		MoveByModifier move2 = new MoveByModifier(2f, getVisitingLeaveOffsetX(), getVisitingLeaveOffsetY());
		SequenceEntityModifier visitorModifier = new SequenceEntityModifier(visitorModifierListener, move1, move2);
		this.registerEntityModifier(visitorModifier);		
    	
    }
            
    /**
     * Final, so subclasses can change only the leave offsets, not the end point.
     */
    protected final float getVisitingEndX() {
    	return ContentScale.instance().x(mParentEntityPosition.x + VISITOR_END_X);
    }
    
    protected float getVisitingLeaveOffsetX() {
    	return 20f;
    }
    
    protected float getVisitingLeaveOffsetY() {
    	return -18f;
    }
    
    /**
     * Tests the local origin in scene space against the camera, with the avatar size as the box.
     * With a camera X range of 0 to 800, an origin at X 810 is culled, and so is one at -50 when
     * the width is 40.
     */
    @Override
    public boolean isCulled(final Camera pCamera) {
		final float[] currentPositionAtScreen = this.convertLocalToSceneCoordinates(0, 0);	//translate to scene position

		if (mOnHud) {
			currentPositionAtScreen[0] += pCamera.getXMin();
			currentPositionAtScreen[1] += pCamera.getYMin();
		}

		// Check whether all we are in the camera range
		return currentPositionAtScreen[0] > pCamera.getXMax() || currentPositionAtScreen[0] + mAvatarWidth < pCamera.getXMin()
				|| currentPositionAtScreen[1] > pCamera.getYMax() || currentPositionAtScreen[1] + mAvatarHeight < pCamera.getYMin();
	}
	
    /**
     * Skips drawing this view and all its children, including the effect sprites, while it is off
     * camera.
     */
    @Override
    protected void onManagedDraw(GLState pGLState, Camera pCamera) {
 
    	if(!this.isCulled(pCamera)) {
			super.onManagedDraw(pGLState, pCamera);
		}
	}

    /**
     * Stops the walking timer and modifier when the view leaves the scene, so the timer does not
     * keep choosing moves.
     */
    @Override
    public void onDetached(){
		stopWalking();
	}
    
    /**
     * Sets the track Z order without placing the view or starting the timer.
     */
    public void setMovement(CharacterMovement movement) {
    	mCharacterMovement = new CharacterMovement(movement);
    	setZIndex(mCharacterMovement.track.ordinal());
    }

    public void startWalking(CharacterMovement movement) {
    	mCharacterMovement = new CharacterMovement(movement);
    	setZIndex(mCharacterMovement.track.ordinal());
    	// The start X is uniform in [xMin, xMax); Y comes from the movement and the avatar height
    	// through ContentScale.
    	mCharacterMovement.x = (float)(Math.random() * (mCharacterMovement.xMax - mCharacterMovement.xMin) + mCharacterMovement.xMin);
    	setDirection(movement.direction);
    	setPosition(ContentScale.instance().x(mCharacterMovement.x + mParentEntityPosition.x), ContentScale.instance().yh(mParentEntityPosition.y + mCharacterMovement.y, mAvatarHeight));
    	// register a timer that picks the next walk or idle movement
    	mNextMovementDuration = 0.5f;
    	if (mTimerUpdateCallback == null) {
    		mTimerUpdateCallback = new ITimerCallback() {
    			
    			@Override
    			public void onTimePassed(TimerHandler pTimerHandler) {   				
    				generateNewXModifier();

    				float nextDuration = getNextMovementDuration();
    				// The handler is reset and given the new length, so the next choice comes when
    				// the current walk or idle ends.
    				pTimerHandler.reset();
    				pTimerHandler.setTimerSeconds(nextDuration);
    			}
    		};
    	}
    	
    	// A second call reuses the handler and callback and restarts the handler with auto reset.
    	if (mWalkingUpdateHandler == null) {
    		mWalkingUpdateHandler = new TimerHandler(mNextMovementDuration, true, mTimerUpdateCallback);
    	} else {
    		mWalkingUpdateHandler.reset();
    		mWalkingUpdateHandler.setAutoReset(true);
    		mWalkingUpdateHandler.setTimerSeconds(mNextMovementDuration);
    	}
    	
    	registerUpdateHandler(mWalkingUpdateHandler);
    }
    
    /**
     * Does nothing for a handler or modifier that was never created.
     */
    public void stopWalking(){
    	// if the mWalkingUpdateHandler is null, it probably called before startWalking.
    	if (mWalkingUpdateHandler != null) {
    		unregisterUpdateHandler(mWalkingUpdateHandler);
    	}
    	
    	if (mMoveXModifier != null) {
    		unregisterEntityModifier(mMoveXModifier);
    	}
    }
    
    public float getAvatarHeight() {
    	return mAvatarHeight;
    }
    public float getAvatatWidth() {
    	return mAvatarWidth;
    }

   public boolean doesCharacterWearHat() {
	   return mAnimatedAvatar.doesCharacterWearHat();
   };
	    
   /**
    * The ring light is built once: the back ring is a child whose bottom sits 3 scaled units below
    * the front ring's bottom, and the front ring's bottom is at the avatar height, 20 scaled units
    * from the left. It is attached on each call, and the animation plays only when asked.
    */
   public void startSkillUpgradeEffect(boolean playAnimation) {
        if ( mSkillUpgradeSprite == null ) {
	        TextureRegion ringLightBackTextureRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("ringlight_bk.png");
	        Sprite ringLinghtBackSprite = new TowerSprite(0, 0, ringLightBackTextureRegion);
	        TextureRegion ringLightTextureRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("ringlight.png");
	        mSkillUpgradeSprite = new TowerSprite(0, 0, ringLightTextureRegion);
	        
	        ringLinghtBackSprite.setPosition(0, mSkillUpgradeSprite.getHeight() - ringLightBackTextureRegion.getHeight() + 3 * ContentScale.instance().getScaleFactor());
	        mSkillUpgradeSprite.attachChild(ringLinghtBackSprite);        
	        
	        float xOffset = 20 * ContentScale.instance().getScaleFactor();
	        float yOffset = 0;
	        
	        mSkillUpgradeSprite.setPosition(xOffset, getAvatarHeight() - mSkillUpgradeSprite.getHeight() + yOffset);
        }
        
        attachChild(mSkillUpgradeSprite);

        if (playAnimation == true) {
            playSkillUpgradeAnimation();
        }
    }
    
    private void playSkillUpgradeAnimation() {
    	
    	// Each play adds one sprite sheet reference, and onAnimationFinished removes it.
    	DreamheightsActivity.getInstance().getSpriteSheetManager().addSpriteSheetRefCount(SKILL_SPRITE_SHEET_NAME);
    	
    	// Frame regions and texture are static and built once while the sheet stays loaded; they
    	// are cleared when the last reference is removed.
    	if (sSkillUpgradeAnimationFrameRegions == null) {
	        // Build the frame regions once and share them across instances

	        sSkillUpgradeAnimationFrameRegions = new TextureRegion[FRAME_COUNT];
	        
	        TexturePackTextureRegionLibrary lib = DreamheightsActivity.getInstance().getSpriteSheetManager().getLibByName(SKILL_SPRITE_SHEET_NAME);
	        
	        for(int i = 0; i < FRAME_COUNT; i++){
	            String region = String.format(OPEN_ANIMATION_FRAME_FORMAT, i+1);
	            sSkillUpgradeAnimationFrameRegions[i] = lib.get(region);  
	        }
	        
        	sSkillUpgradeAnimationTexture = DreamheightsActivity.getInstance().getSpriteSheetManager().getTextureByName(SKILL_SPRITE_SHEET_NAME);
    	}
    	
    	// Each instance wraps the shared frames in its own tiled region, which is dropped when the
    	// animation finishes.
    	if (mSkillUpgradeAnimationRegion == null) {
    		mSkillUpgradeAnimationRegion = new TiledTextureRegion(sSkillUpgradeAnimationTexture, sSkillUpgradeAnimationFrameRegions);
    	}

        float yOffset = -20 * ContentScale.instance().getScaleFactor();
    	
        // The sprite is nulled when the animation finishes, so the reuse branch runs only for a
        // sprite kept after stopSkillUpgradeEffect or one that is still playing.
        if (mSkillUpgradeAnimationSprites == null) {
        	AnimatedSprite  animSprites = new AnimatedSprite(0, yOffset, mSkillUpgradeAnimationRegion, DreamheightsActivity.getInstance().getVertexBufferObjectManager());
	        // Plays once without looping at 138 ms per frame and reports back to this view.
	        animSprites.animate(TOTAL_ANIMATION_TIME/FRAME_COUNT, false, this);

	        mSkillUpgradeAnimationSprites = animSprites;
        } else {
            mSkillUpgradeAnimationSprites.animate(TOTAL_ANIMATION_TIME/FRAME_COUNT, false, this);
            mSkillUpgradeAnimationSprites.setVisible(true);
            mSkillUpgradeAnimationSprites.setIgnoreUpdate(false);        	
        }
        
        attachChild(mSkillUpgradeAnimationSprites);
    } 
    

	
    public void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount) {
		
	}

	public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) {

	}

	public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount) {

	}

	
	/**
	 * Detaches and drops this instance's sprite and region, then releases its sheet reference; if
	 * that removed the sheet texture, the static frames are cleared so the next play rebuilds
	 * them.
	 */
	public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
        SafeDetachEntityHelper.safelyDetachSelf(mSkillUpgradeAnimationSprites);
        mSkillUpgradeAnimationSprites = null;
        mSkillUpgradeAnimationRegion = null;		

        boolean textureRemoved = DreamheightsActivity.getInstance().getSpriteSheetManager().removeSpriteSheetRefCount(SKILL_SPRITE_SHEET_NAME);
        if (textureRemoved) {
        	sSkillUpgradeAnimationFrameRegions = null;
        	sSkillUpgradeAnimationTexture = null;
        }
	}  

	/**
	 * The animation sprite is stopped and detached only while it runs, and the ring light is
	 * detached whenever it exists.
	 */
	public void stopSkillUpgradeEffect() {
		if (mSkillUpgradeAnimationSprites != null) {
	        if (mSkillUpgradeAnimationSprites.isAnimationRunning()) {
	        	mSkillUpgradeAnimationSprites.stopAnimation();
	        	SafeDetachEntityHelper.safelyDetachSelf(mSkillUpgradeAnimationSprites);
	        }
		}
		
		if (mSkillUpgradeSprite != null) {
			detachChild(mSkillUpgradeSprite);
		}
	}
	
	/**
	 * A count from 1 to 5 picks "box_01.png" to "box_05.png" for the "cart_boxes" mesh; any other
	 * count is ignored.
	 */
	public void addShoppingBox(final int num) {
		if (num >= 1 && num <= 5) { //show no more than 5 boxes
			mAnimatedAvatar.InsertMesh("cart_boxes", String.format("box_%02d.png", num), 160, 160, 160, AvatarSkinIDParser.Gender.male, true);
		}
	}
}

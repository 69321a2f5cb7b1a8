/*
 * Plays a two-part animated intro inside one entity: a first scene of sprites driven by timed
 * AndEngine modifiers, then a second scene with a rotating fan of rays, a logo and a play button.
 * The constructor builds both scenes from the prologue sprite sheet and hides the second, and
 * startAnimation must then be called to register the scene-1 modifiers. When the roof's move and
 * short delay finish, scene 2 is shown zoomed in and the view joins the touch dispatcher. Touches
 * reach the play button, whose click stops the fan, detaches the view, leaves the dispatcher and
 * calls the delegate, while unload releases the sheet reference taken in the constructor.
 */
package com.meldelix.dreamheights.view;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.controller.LocalizationManager;
import com.meldelix.dreamheights.ui.MinimumClickableRectHelper;
import com.meldelix.dreamheights.view.widget.ImageButton;

import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.AlphaModifier;
import org.andengine.entity.modifier.DelayModifier;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.LoopEntityModifier;
import org.andengine.entity.modifier.MoveModifier;
import org.andengine.entity.modifier.MoveXModifier;
import org.andengine.entity.modifier.MoveYModifier;
import org.andengine.entity.modifier.ParallelEntityModifier;
import org.andengine.entity.modifier.RotationModifier;
import org.andengine.entity.modifier.ScaleModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.sprite.Sprite;
import org.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePackTextureRegionLibrary;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.util.modifier.IModifier;

public class PrologueView extends Entity implements TouchEventDispatcher.ITouchEventListener,
ImageButton.IImageButtonDelegate {
	
	/**
	 * Callback fired from onButtonClicked once the play button is pressed.
	 */
	public interface IPrologueViewDelegate{
		public void onPrologueFinished();
	}
	/**
	 * Key for both the sprite-sheet lookup and its reference count; the constructor increments the
	 * count and unload decrements it, so each view needs exactly one unload.
	 */
	private static final String PROLOGUE_SHEET_FILE = "prologue.pvr.ccz";
	
	//Scene1 element
	private Entity mScene1;
	private Sprite mBackground1;
	private Sprite mLeftBuilding;
	private Sprite mRightBuilding;
	private Sprite mRoof;
	/**
	 * Player sprites swap by alpha fades; only mPlayer1 starts opaque, the others start at alpha
	 * 0.
	 */
	private Sprite mPlayer1;
	private Sprite mPlayer2;
	private Sprite mPlayer3;
	private Sprite mPlayer4;
	private Sprite mSuprise;
	private Sprite mQuestion1;
	private Sprite mQuestion2;
	private Sprite mQuestion3;
	
	//Scene2 elements
	private Entity mScene2;
	private Sprite mBackground2;
	private Sprite mBackground3;
	private Entity mFanContainer;
	/**
	 * Number of ray sprites in the fan; with RATION_DEGREES this gives 270 / 15 = 18 degrees
	 * between neighbouring rays.
	 */
	private static final int FAN_COUNT = 15;
	/**
	 * Total arc of the fan, centred on zero, so rays start at -135 degrees and the last (i = 14)
	 * sits at 18 * 14 - 135 = 117 degrees.
	 */
	private static final float RATION_DEGREES = 270f;
	
	private ImageButton mButton;
	/**
	 * Hit area in view coordinates, computed once in makeScene2, so moving mButton later would not
	 * move where touches land.
	 */
	private RectF mButtonRect;
	/**
	 * True only while the current gesture began inside mButtonRect; it decides whether later move
	 * and up events reach the button.
	 */
	private boolean mButtonActDown;
	
	private float mVieWidth;
	private float mViewHeight;
	/**
	 * Multiplies the design-unit offsets used throughout layout and animation.
	 */
	private float mScaleFactor = ContentScale.instance().getScaleFactor();
	private IPrologueViewDelegate mDelegate;
	
	public PrologueView() {
		mScene1 = new Entity();
		mScene2 = new Entity();
		mVieWidth = TowerView.instance().getViewWidth();
		mViewHeight = TowerView.instance().getViewHeight();
		// Create the base scene
		TexturePackTextureRegionLibrary lib = DreamheightsActivity
				.getInstance().getSpriteSheetManager()
				.getLibByName(PROLOGUE_SHEET_FILE);
		// Both scenes are built before being attached, so every sprite exists by the time
		// startAnimation reads positions.
		makeScene1(lib);
		makeScene2(lib);
		
		// Holds the prologue sheet while this view exists; unload must release it.
		DreamheightsActivity.getInstance().getSpriteSheetManager().addSpriteSheetRefCount(PROLOGUE_SHEET_FILE);
		attachChild(mScene1);
		attachChild(mScene2);
		//Hide the second scene
		mScene2.setVisible(false);
	}
	
	/**
	 * Registers every scene-1 modifier in the same frame, so the delays inside each method form
	 * one shared timeline; the roof's 8 s move plus 0.1 s delay hands over to scene 2 at about 8.1
	 * s.
	 */
	public void startAnimation(){
		playBackGroundAnimation();
		playRoofAnimation();
		playPlayer1Animation();
		playPlayer2Animation();
		playPlayer3Animation();
		playPlayer4Animation();
		playSupriseAnimation();
		playQuestionMark1();
		playQuestionMark2();
		playQuestionMark3();
		playLeftBuildingAnimation();
		playRightBuildingAnimation();
	}
	
	private void makeScene1(TexturePackTextureRegionLibrary lib) {
		TextureRegion atlasRegion = lib.get("prologue-background1.png");
		// Starts 12 scaled units left of the edge; playBackGroundAnimation slides it to x = 0.
		mBackground1 = new TowerSprite(-12f*mScaleFactor, 0f, atlasRegion);
		mScene1.attachChild(mBackground1);
		
		atlasRegion = lib.get("prologue-building1.png");
		mLeftBuilding = new TowerSprite(-100f*mScaleFactor, 300f*mScaleFactor, atlasRegion);
		mScene1.attachChild(mLeftBuilding);
		
		atlasRegion = lib.get("prologue-building1.png");
		mRightBuilding = new TowerSprite(130f*mScaleFactor, 300f*mScaleFactor, atlasRegion);
		mScene1.attachChild(mRightBuilding);
		
		atlasRegion = lib.get("prologue-roof1.png");
		// Bottom-aligns the roof with the view.
		mRoof = new TowerSprite(0f, mViewHeight-atlasRegion.getHeight(), atlasRegion);
		mScene1.attachChild(mRoof);
		
		atlasRegion = lib.get("prologue-player1.png");
		mPlayer1 = new TowerSprite(140f*mScaleFactor, 73f*mScaleFactor, atlasRegion);
		// Player, surprise and question sprites are children of the roof, so they travel with its
		// 70-unit slide.
		mRoof.attachChild(mPlayer1);
		
		atlasRegion = lib.get("prologue-player2.png");
		mPlayer2 = new TowerSprite(140f*mScaleFactor, 73f*mScaleFactor, atlasRegion);
		mRoof.attachChild(mPlayer2);
		mPlayer2.setAlpha(0f);
		
		atlasRegion = lib.get("prologue-player3.png");
		mPlayer3 = new TowerSprite(76f*mScaleFactor, 91f*mScaleFactor, atlasRegion);
		mRoof.attachChild(mPlayer3);
		mPlayer3.setAlpha(0f);
		
		atlasRegion = lib.get("prologue-player4.png");
		mPlayer4 = new TowerSprite(93f*mScaleFactor, 70f*mScaleFactor, atlasRegion);
		// Attached to the left building instead, so it rises with that building.
		mLeftBuilding.attachChild(mPlayer4);
		mPlayer4.setAlpha(0f);
		
		atlasRegion = lib.get("prologue-surprise.png");
		mSuprise = new TowerSprite(120f*mScaleFactor, 48f*mScaleFactor, atlasRegion);
		mRoof.attachChild(mSuprise);
		mSuprise.setAlpha(0f);
		
		atlasRegion = lib.get("prologue-question.png");
		mQuestion1 = new TowerSprite(86f*mScaleFactor, 43f*mScaleFactor, atlasRegion);
		// Rotates about its own centre; the tilt is fixed and never animated.
		mQuestion1.setRotationCenter(mQuestion1.getWidth()/2f, mQuestion1.getHeight()/2f);
		mQuestion1.setRotation(-23f);
		mRoof.attachChild(mQuestion1);
		mQuestion1.setAlpha(0f);
		
		// Reuses the question-mark region still held in atlasRegion.
		mQuestion2 = new TowerSprite(56f*mScaleFactor, 55f*mScaleFactor, atlasRegion);
		mQuestion2.setRotationCenter(mQuestion2.getWidth()/2f, mQuestion2.getHeight()/2f);
		mQuestion2.setRotation(-57f);
		mRoof.attachChild(mQuestion2);
		mQuestion2.setAlpha(0f);
		
		mQuestion3 = new TowerSprite(123f*mScaleFactor, 48f*mScaleFactor, atlasRegion);
		mQuestion3.setRotationCenter(mQuestion3.getWidth()/2f, mQuestion3.getHeight()/2f);
		mQuestion3.setRotation(16f);
		mRoof.attachChild(mQuestion3);
		mQuestion3.setAlpha(0f);
	}
	
	private void makeScene2(TexturePackTextureRegionLibrary lib) {
		//Middle background
		TextureRegion atlasRegion = lib.get("prologue-background3.png");
		mBackground3 = new TowerSprite(0f,0f, atlasRegion);
		//Streach the background y a bit
		mBackground3.setScaleY(1.5f);
		mScene2.attachChild(mBackground3);
		
		//Fan container
		mFanContainer = new Entity(mVieWidth/2f,mViewHeight/2f);
		atlasRegion = lib.get("prologue-fan.png");
		float fanWith = atlasRegion.getWidth();
		float fanHeight = atlasRegion.getHeight();
		for(int i = 0; i < FAN_COUNT; i++) {
			// Example: i = 0 gives -135 degrees, i = 7 gives 18 * 7 - 135 = -9 degrees.
			float rotation = (RATION_DEGREES/FAN_COUNT) * i - RATION_DEGREES/2f;
			Sprite sprite = new TowerSprite(-fanWith/2f, -fanHeight, atlasRegion);
			sprite.setRotationCenter(fanWith/2f, fanHeight);
			sprite.setRotation(rotation);
			mFanContainer.attachChild(sprite);
		}
		mScene2.attachChild(mFanContainer);
		
		//Background 2
		atlasRegion = lib.get("prologue-background2.png");
		// Bottom-aligned and attached after the fan, so it draws over the rays.
		mBackground2 = new TowerSprite(0f, mViewHeight-atlasRegion.getHeight(), atlasRegion);
		mScene2.attachChild(mBackground2);
		
		//Logo contain
		TextureRegion logoRegion = lib.get("prologue-logo.png");
		// Centres the logo horizontally; its y of 200 is not multiplied by the scale factor.
		float logoX = (mVieWidth-logoRegion.getWidth())/2f;
		Entity logoContain = new Entity(logoX,200f);
		mScene2.attachChild(logoContain);
		
		atlasRegion = lib.get("prologue-cloud.png");
		Sprite cloud1 = new TowerSprite(-30f*mScaleFactor,50f*mScaleFactor,atlasRegion);
		logoContain.attachChild(cloud1);
		Sprite cloud2 = new TowerSprite(75f*mScaleFactor,-25f*mScaleFactor,atlasRegion);
		logoContain.attachChild(cloud2);
		Sprite cloud3 = new TowerSprite(180f*mScaleFactor,60f*mScaleFactor,atlasRegion);
		cloud3.setRotation(6f);
		logoContain.attachChild(cloud3);
		Sprite logo = new TowerSprite(0f, 0f, logoRegion);
		logoContain.attachChild(logo);
		
		//Play button
		atlasRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("button_yellow_middle.png");
		mButton = new ImageButton(LocalizationManager.getInstance().translate("Main", "PlayButtonTitle"),
				atlasRegion, null, ResourceLocator.instance().getFont("DreamHeights"), 0, this, true);
		// Centred horizontally, 100 scaled units above the bottom of the view.
		mButton.setPosition(mVieWidth/2f-atlasRegion.getWidth()/2f, mViewHeight-100f*mScaleFactor);
		mScene2.attachChild(mButton);
		// Uses the region's size as the button's size, then hands the rect to the helper before
		// any touch is tested against it.
		mButtonRect = new RectF(mButton.getX(), mButton.getY(), mButton.getX() + atlasRegion.getWidth(), mButton.getY() + atlasRegion.getHeight());
		MinimumClickableRectHelper.guaranteeMinimumClickableRect(mButtonRect);
	}
	
	public void setDelegate(IPrologueViewDelegate delegate) {
		mDelegate = delegate;
	}
	
	private void playScene2() {
		int count = mFanContainer.getChildCount();
		for(int i = 0; i < count; i++){
			// First phase turns each ray from its fan angle to +135 degrees over 4 * (15 - i)
			// seconds, e.g. 60 s for i = 0 and 4 s for i = 14, so the rays sweep to the same end
			// angle at different times.
			RotationModifier round = new RotationModifier(4f*(FAN_COUNT - i), (float)((RATION_DEGREES/FAN_COUNT)*i - RATION_DEGREES/2f) ,RATION_DEGREES/2f);
			// Afterwards each ray loops a 60 s sweep from -135 to 135 degrees, restarting at -135
			// on each pass.
			RotationModifier repeatRound = new RotationModifier(60f, -135f, 135f);
			LoopEntityModifier loop = new LoopEntityModifier(repeatRound);
			SequenceEntityModifier seqMod = new SequenceEntityModifier(round ,loop);
			mFanContainer.getChild(i).registerEntityModifier(seqMod);
		}
		mScene2.setVisible(true);
		// Zooms the whole scene from 3x down to 1x about the view centre over 0.5 s.
		mScene2.setScaleCenter(mVieWidth/2f, mViewHeight/2f);
		mScene2.setScale(3f);
		ScaleModifier scaleModi = new ScaleModifier(0.5f, 3f, 1f);
		mScene2.registerEntityModifier(scaleModi);
		
		// Touch input is registered only here, so the button cannot be pressed during scene 1.
		TouchEventDispatcher.getInstance().addToLyaer(TouchEventDispatcher.TOWER_TOUCH_LAYER, this);
	}

	private void playBackGroundAnimation() {
		// Moves x from -12 * scale to 0 over 8 s with y held still.
		MoveModifier move = new MoveModifier(8f, mBackground1.getX(), 0f, mBackground1.getY(), mBackground1.getY());
		mBackground1.registerEntityModifier(move);
	}
	
	private void playRoofAnimation() {
		// Slides 70 unscaled units right over 8 s; the sequence then waits 0.1 s before switching
		// scenes.
		MoveModifier move = new MoveModifier(8f, mRoof.getX(), mRoof.getX() + 70f, mRoof.getY(), mRoof.getY());
		DelayModifier delayMod = new DelayModifier(0.1f, new IEntityModifier.IEntityModifierListener() {
			
			@Override
			public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {}
			
			@Override
			public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
				playScene2();
				// Scene 1 is hidden after scene 2 is shown, so no frame is left with neither
				// visible.
				mScene1.setVisible(false);
			}
		});
		SequenceEntityModifier allModifiers = new SequenceEntityModifier(move, delayMod);
		mRoof.registerEntityModifier(allModifiers);
	}
	
	private void playPlayer1Animation() {
		// Player 1 stays visible until 1.9 s, then fades out by 2.2 s, exactly as players 2 and
		// the surprise fade in.
		DelayModifier delayMod = new DelayModifier(1.9f);
		AlphaModifier alpha = new AlphaModifier(0.3f, 1f, 0f);
		SequenceEntityModifier all = new SequenceEntityModifier(delayMod, alpha);
		mPlayer1.registerEntityModifier(all);
	}
	
	private void playPlayer2Animation() {
		DelayModifier delayMod1 = new DelayModifier(1.9f);
		AlphaModifier fadein = new AlphaModifier(0.3f,0f,1f);
		DelayModifier delayMod2 = new DelayModifier(1.7f);
		AlphaModifier fadeOut = new AlphaModifier(0.5f, 1f, 0f);
		// Fades in over 1.9 to 2.2 s, holds until 3.9 s, fades out by 4.4 s.
		SequenceEntityModifier all = new SequenceEntityModifier(delayMod1, fadein, delayMod2 , fadeOut);
		mPlayer2.registerEntityModifier(all);
	}

	private void playPlayer3Animation() {
		// Fades in over 3.9 to 4.2 s as player 2 fades out, and stays visible.
		DelayModifier delayMod = new DelayModifier(3.9f);
		AlphaModifier alpha = new AlphaModifier(0.3f, 0f, 1f);
		SequenceEntityModifier all = new SequenceEntityModifier(delayMod, alpha);
		mPlayer3.registerEntityModifier(all);
	}
	
	private void playPlayer4Animation() {
		// Fades in over 6.5 to 6.9 s, just after the right building starts to rise.
		DelayModifier delayMod = new DelayModifier(6.5f);
		AlphaModifier alpha = new AlphaModifier(0.4f, 0f, 1f);
		SequenceEntityModifier all = new SequenceEntityModifier(delayMod, alpha);
		mPlayer4.registerEntityModifier(all);
	}
	
	private void playSupriseAnimation(){
		DelayModifier delayMod1 = new DelayModifier(1.9f);
		AlphaModifier fadein = new AlphaModifier(0.3f,0f,1f);
		DelayModifier delayMod2 = new DelayModifier(1.7f);
		AlphaModifier fadeOut = new AlphaModifier(0.3f, 1f, 0f);
		// Shown over 1.9 to 2.2 s, held until 3.9 s, gone by 4.2 s, when the first question mark
		// starts to appear.
		SequenceEntityModifier all = new SequenceEntityModifier(delayMod1, fadein, delayMod2, fadeOut);
		mSuprise.registerEntityModifier(all);
	}
	
	private void playQuestionMark1(){
		// The three question marks appear at 4.2 s, 5.7 s and 5.9 s.
		DelayModifier delayMod = new DelayModifier(4.2f);
		AlphaModifier alpha = new AlphaModifier(0.2f, 0f, 1f);
		SequenceEntityModifier all = new SequenceEntityModifier(delayMod, alpha);
		mQuestion1.registerEntityModifier(all);
	}
	
	private void playQuestionMark2(){
		DelayModifier delayMod = new DelayModifier(5.7f);
		AlphaModifier alpha = new AlphaModifier(0.1f, 0f, 1f);
		SequenceEntityModifier all = new SequenceEntityModifier(delayMod, alpha);
		mQuestion2.registerEntityModifier(all);
	}
	
	private void playQuestionMark3(){
		DelayModifier delayMod = new DelayModifier(5.9f);
		AlphaModifier alpha = new AlphaModifier(0.1f, 0f, 1f);
		SequenceEntityModifier all = new SequenceEntityModifier(delayMod, alpha);
		mQuestion3.registerEntityModifier(all);
	}
	private void playLeftBuildingAnimation(){
		// The 8 s horizontal drift runs in parallel with a vertical sequence: up 20 units over 1.7
		// to 1.9 s, then up another 180 over 3.4 to 4.9 s.
		MoveXModifier moveRight = new MoveXModifier(8f,mLeftBuilding.getX(),mLeftBuilding.getX() + 35f*mScaleFactor);
		DelayModifier delay1 = new DelayModifier(1.7f);
		MoveYModifier moveUp1 = new MoveYModifier(0.2f,mLeftBuilding.getY(),mLeftBuilding.getY() - 20f*mScaleFactor);
		DelayModifier delay2 = new DelayModifier(1.5f);
		// Starts from y - 20, where moveUp1 ends, so the second rise continues without a jump.
		MoveYModifier moveUp2 = new MoveYModifier(1.5f,mLeftBuilding.getY() - 20f*mScaleFactor,mLeftBuilding.getY() - 200f*mScaleFactor);
		SequenceEntityModifier sequence = new SequenceEntityModifier(delay1, moveUp1,delay2, moveUp2);
		ParallelEntityModifier paralle = new ParallelEntityModifier(moveRight, sequence);
		mLeftBuilding.registerEntityModifier(paralle);
	}
	
	private void playRightBuildingAnimation(){
		// Same 35-unit drift as the left building, while it rises 30 units over 6.4 to 6.9 s.
		MoveXModifier moveRight = new MoveXModifier(8f,mRightBuilding.getX(),mRightBuilding.getX() + 35f*mScaleFactor);
		DelayModifier delay = new DelayModifier(6.4f);
		MoveYModifier moveUp1 = new MoveYModifier(0.5f,mRightBuilding.getY(),mRightBuilding.getY() - 30f*mScaleFactor);
		SequenceEntityModifier sequence = new SequenceEntityModifier(delay, moveUp1);
		ParallelEntityModifier paralle = new ParallelEntityModifier(moveRight, sequence);
		mRightBuilding.registerEntityModifier(paralle);
	}
	
	/**
	 * A down inside mButtonRect arms forwarding and a down outside disarms it; move and up events
	 * reach the button only while armed. Always returns true, so every event on this layer is
	 * consumed here.
	 */
	@Override
	public boolean onTouch(TouchEvent event) {
		if(event.isActionDown()){
			mButtonActDown = false;
			if(mButtonRect.contains(event.getX(), event.getY())){
				mButtonActDown = true;
				mButton.onTouch(event);
			}
		}else{
			if(mButtonActDown){
				mButton.onTouch(event);
			}
		}
		return true;
	}

	/**
	 * Returns null, supplying no gesture listener; the next two overrides likewise supply no
	 * double-tap listener and no touch regions.
	 */
	@Override
	public GestureDetector.OnGestureListener getGestureListener() {
		return null;
	}

	@Override
	public GestureDetector.OnDoubleTapListener getDoubleTapListener() {
		return null;
	}

	@Override
	public Rect[] getTouchRegion() {
		return null;
	}
	/**
	 * Clears the fan rays' modifiers, since their loops would otherwise run on; the sheet
	 * reference is not released here, only by unload. setDelegate must have been called first, as
	 * mDelegate is used without a check and is cleared afterwards.
	 */
	@Override
	public void onButtonClicked(int controlID) {
		int count = mFanContainer.getChildCount();
		for(int i = 0; i < count; i++){
			mFanContainer.getChild(i).clearEntityModifiers();
		}
		detachSelf();
		TouchEventDispatcher.getInstance().removeFromLayer(TouchEventDispatcher.TOWER_TOUCH_LAYER, this);
		mDelegate.onPrologueFinished();
		mDelegate = null;
		mButton = null;
	}
	/**
	 * Pairs with the increment in the constructor.
	 */
	public void unload() {
		DreamheightsActivity.getInstance().getSpriteSheetManager().removeSpriteSheetRefCount(PROLOGUE_SHEET_FILE);
	}
}

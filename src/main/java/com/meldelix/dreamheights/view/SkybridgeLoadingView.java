/*
 * Builds and animates a side-scrolling skybridge scene inside one container entity. The scene has
 * three layers, two backgrounds and a bridge, and each layer is a sprite plus a horizontally
 * flipped copy placed one width to its right, so the pair tiles without a visible seam. init must
 * run first, because it fetches the regions, takes a reference on the sheet and creates the
 * sprites. loadScene and unloadScene attach and detach the container, and unloadScene also gives
 * the sheet reference back. setMoveAnimation scrolls each layer at its own speed, setPrepareGoHome
 * and setGoHomeTimer reset and finish the trip, and the delegate is told when the view is loaded
 * and when the go-home wait ends.
 */
package com.meldelix.dreamheights.view;

import android.graphics.Rect;
import android.view.GestureDetector;

import com.meldelix.dreamheights.DreamheightsActivity;

import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.Entity;
import org.andengine.entity.modifier.LoopEntityModifier;
import org.andengine.entity.modifier.MoveXModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.region.TextureRegion;

public class SkybridgeLoadingView implements TouchEventDispatcher.ITouchEventListener{
	private static final String SKYBRIDGE_SHEET = "skybridge-sprite-sheet-2.pvr.ccz";
	/**
	 * Parent of the six layer sprites and of any character added by addCarter; moving or detaching
	 * it moves or removes the whole scene at once.
	 */
	private Entity mContainer = new Entity();
	private ISkybridgeLoadingViewDelegate mDelegate;
	
	private Sprite mBridge;
	private Sprite mBridgeFlip;
	private Sprite mBackGround1Flip;
	private Sprite mBackGround2Flip;
	private Sprite mBackGround2;
	private Sprite mBackGround1;
	
	/**
	 * Shifts the bridge pair one scaled unit left of the backgrounds; the value is read from the
	 * scale factor when the view is constructed.
	 */
	private float mBridgeXOffset = -1.0f * ContentScale.instance().getScaleFactor();
	private float mYPosition;
	
	private TextureRegion mBridgeRegion;
	private TextureRegion mBackRegion1;
	private TextureRegion mBackRegion2;
	
	
	
	
	public void setDelegate(ISkybridgeLoadingViewDelegate delegate) {
		this.mDelegate = delegate;
	}



	private void initRegions(){
		
		mBackRegion1 = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("tower_back_1.png");
		mBackRegion2 = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("tower_back_2.png");
		mBridgeRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("tower_bridge.png");
		
		// Takes one reference on the sheet, which releaseTexture gives back. The regions
		// themselves come from getRegion, which uploads whichever sheet holds them.
		DreamheightsActivity.getInstance().getSpriteSheetManager().addSpriteSheetRefCount(SKYBRIDGE_SHEET);
		
	}

	private void releaseTexture(){
		// Releasing the last reference unloads the sheet's texture; the regions are dropped with
		// it, so init must run again before new sprites are built.
		DreamheightsActivity.getInstance().getSpriteSheetManager().removeSpriteSheetRefCount(SKYBRIDGE_SHEET);
		
		mBackRegion1 = null;
		mBackRegion2 = null;
		mBridgeRegion = null;
		
		
	}
	
	public void loadScene(Layer layer){
		layer.attachChild(mContainer);
	}



	public void unloadScene() {
		// The container leaves the layer first, then its children are dropped, so a later init
		// starts from an empty container before the texture reference is released.
		mContainer.detachSelf();
		mContainer.detachChildren();
		releaseTexture();
	}
	
	
	public float getYPosition(){
		return mYPosition;
	}



	/**
	 * Must run before loadScene, setMoveAnimation, setPrepareGoHome or setGoHomeTimer, since those
	 * use the sprites and regions created here; calling it again adds another sheet reference and
	 * another set of sprites.
	 */
	public void init(float yPosition) {
		mYPosition = yPosition;
		initRegions();
		
		// Each background starts half its height above the container's y, which centres it on that
		// line; its flipped copy sits one region width to the right, so the mirrored edges meet.
		mBackGround1 = new TowerSprite(0, (float) (-mBackRegion1.getHeight() / 2f), mBackRegion1);
		mBackGround1Flip = new TowerSprite(mBackRegion1.getWidth(), (float) (-mBackRegion1.getHeight() / 2f), mBackRegion1);
		mBackGround1Flip.setFlippedHorizontal(true);
		
		mBackGround2 = new TowerSprite(0, (float) (-mBackRegion2.getHeight() / 2f), mBackRegion2);
		mBackGround2Flip = new TowerSprite(mBackRegion2.getWidth(), (float) (-mBackRegion2.getHeight() / 2f), mBackRegion2);
		mBackGround2Flip.setFlippedHorizontal(true);
		
		// The bridge is raised by its full height, the same rule addCarter uses for the character,
		// so the two share the container's y as a baseline.
		mBridge = new TowerSprite(mBridgeXOffset, -mBridgeRegion.getHeight(), mBridgeRegion);
		mBridgeFlip = new TowerSprite(mBridgeXOffset + mBridgeRegion.getWidth(), -mBridgeRegion.getHeight(), mBridgeRegion);
		mBridgeFlip.setFlippedHorizontal(true);
		
		mContainer.attachChild(mBackGround1);
		mContainer.attachChild(mBackGround1Flip);
		mContainer.attachChild(mBackGround2);
		mContainer.attachChild(mBackGround2Flip);
		mContainer.attachChild(mBridge);
		mContainer.attachChild(mBridgeFlip);
		
		// Places the whole scene at x equal to the view width, the right edge of the view, at the
		// given y.
		mContainer.setPosition(TowerView.instance().getViewWidth(), yPosition);
		
	}
	
	
		
	/**
	 * Starts no animation itself; it only tells the delegate that the view is loaded.
	 */
	public void playAnimation(){
		if(mDelegate != null){
			mDelegate.onLoadingViewLoaded();
		}
	}



	/**
	 * Returns true for every event, and the other listener getters return null, so this view
	 * consumes touches without supplying gestures or touch regions.
	 */
	@Override
	public boolean onTouch(TouchEvent event) {
		return true;
	}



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



	public void addCarter(CharacterView carter) {
		// Centres the character on half the view width in container coordinates and raises it by
		// its own height; for example, a view width of 480 and an avatar width of 60 give x = 210.
		carter.setPosition(TowerView.instance().getViewWidth() / 2.0f - carter.getAvatatWidth() / 2.0f, 0 - carter.getAvatarHeight());
		carter.setDirection(true);
		carter.setAnimation(CharacterView.AnimationType.carterWalk);
		mContainer.attachChild(carter);
		
	}



	public void setGoHomeTimer() {
		// Touch dispatch is disabled here, and nothing in this class enables it again.
		TouchEventDispatcher.getInstance().disable();
		
		ITimerCallback waitTimer = new ITimerCallback() {
			
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				// Scrolling is stopped first so that a running modifier does not overwrite the
				// forward reset on the next update.
				clearModifier();
				setPostion(true);
				TowerView.instance().getEngine().unregisterUpdateHandler(pTimerHandler);
				if(mDelegate != null){
					mDelegate.onGoHomeAnimated();
				}
			}
		};
		
		// A one-shot 3-second timer; the callback still unregisters its own handler from the
		// engine.
		TimerHandler waitHandler = new TimerHandler(3, false, waitTimer);
		TowerView.instance().getEngine().registerUpdateHandler(waitHandler);
		
	}



	
	
	/**
	 * @param forward true if carter are forward to the market, otherwise home.
	 */
	private void setPostion(boolean forward) {
		// A direction of 1 puts each flipped copy one width to the right of its partner, and -1
		// puts it one width to the left, ready to scroll the other way; for example, a width of
		// 512 gives a flip x of 512 or -512.
		int direction = forward ? 1:-1;
		mBackGround1.setPosition(0, (float) (-mBackRegion1.getHeight() / 2f));
		mBackGround1Flip.setPosition(direction * mBackRegion1.getWidth(), (float) (-mBackRegion1.getHeight() / 2f));
		
		
		mBackGround2.setPosition(0, (float) (-mBackRegion2.getHeight() / 2f));
		mBackGround2Flip.setPosition(direction * mBackRegion2.getWidth(), (float) (-mBackRegion2.getHeight() / 2f));
		
		mBridge.setPosition(mBridgeXOffset, -mBridgeRegion.getHeight());
		mBridgeFlip.setPosition(direction * (mBridgeXOffset + mBridgeRegion.getWidth()), -mBridgeRegion.getHeight());
		
	}
	
	
	
	private void clearModifier(){
		mBackGround1.clearEntityModifiers();
		mBackGround1Flip.clearEntityModifiers();
		mBackGround2.clearEntityModifiers();
		mBackGround2Flip.clearEntityModifiers();
		mBridge.clearEntityModifiers();
		mBridgeFlip.clearEntityModifiers();
	}
	
	/**
	 * Restores full opacity on every layer and lays out the pairs for a backward scroll, which is
	 * what setMoveAnimation(false) expects.
	 */
	public void setPrepareGoHome(){
		mBackGround1.setAlpha(1f);
		mBackGround1Flip.setAlpha(1f);
		mBackGround2.setAlpha(1f);
		mBackGround2Flip.setAlpha(1f);
		mBridge.setAlpha(1f);
		mBridgeFlip.setAlpha(1f);

		setPostion(false);
		
	}
	
	
	
	public void setMoveAnimation(boolean forward){
		// Each layer's first move covers one width in half the loop time, and each loop covers
		// about two widths, so the speed stays nearly constant. Background 1 moves one width per
		// 20 s, background 2 per 12.5 s and the bridge per 7.5 s, which gives the layers their
		// different depths.
		int direction = forward ? 1:-1;
		
		
		/**
		 * Offset so the looping sprites overlap slightly.
		 * */
		float offSet = 1.0f * ContentScale.instance().getScaleFactor();
		
		MoveXModifier build1 = new MoveXModifier(40 * 0.5f, 0, -mBackGround1.getWidth() * direction);
		// Loops run from one width ahead, less offSet, to one width behind, so each sprite
		// re-enters ahead as its partner crosses; for example, a width of 512 with an offSet of 1
		// loops x from 511 to -512.
		MoveXModifier moveXModifier1 = new MoveXModifier(40 * 1, direction * mBackGround1.getWidth() - offSet, -mBackGround1.getWidth() * direction);
		LoopEntityModifier move1 = new LoopEntityModifier(moveXModifier1);
		SequenceEntityModifier allModifier1 = new SequenceEntityModifier(build1, move1);
		mBackGround1.registerEntityModifier(allModifier1);
		
		
		MoveXModifier moveXModifierFlip1 = new MoveXModifier(40 * 1f, mBackGround1.getWidth() * direction - offSet, -mBackGround1.getWidth() * direction);
		LoopEntityModifier moveFlip1 = new LoopEntityModifier(moveXModifierFlip1);
		mBackGround1Flip.registerEntityModifier(moveFlip1);
		
		MoveXModifier build2 = new MoveXModifier(12.5f, 0, -mBackGround2.getWidth() * direction);
		MoveXModifier moveXModifier2 = new MoveXModifier(25, mBackGround2.getWidth() * direction - offSet, -mBackGround2.getWidth() * direction);
		LoopEntityModifier move2 = new LoopEntityModifier(moveXModifier2);
		SequenceEntityModifier allModifier2 = new SequenceEntityModifier(build2, move2);
		mBackGround2.registerEntityModifier(allModifier2);
		
		
		MoveXModifier moveXModifier2Flip = new MoveXModifier(25 * 1f, mBackGround2.getWidth() * direction - offSet, -mBackGround2.getWidth() * direction);
		LoopEntityModifier moveFlip2 = new LoopEntityModifier(moveXModifier2Flip);
		mBackGround2Flip.registerEntityModifier(moveFlip2);
		
		
		MoveXModifier build3 = new MoveXModifier(7.5f, -1.0f, -1.0f -  mBridge.getWidth() * direction);
		MoveXModifier moveXModifier3 = new MoveXModifier(15, mBridgeXOffset + mBridge.getWidth() * direction, mBridgeXOffset - mBridge.getWidth() * direction);
		LoopEntityModifier move3 = new LoopEntityModifier(moveXModifier3);
		SequenceEntityModifier allModifier3 = new SequenceEntityModifier(build3, move3);
		mBridge.registerEntityModifier(allModifier3);
		
		// Here direction multiplies the whole sum, which mirrors both endpoints, while mBridge's
		// offset keeps its sign.
		MoveXModifier moveXModifier3Flip = new MoveXModifier(15, (mBridgeXOffset + mBridgeRegion.getWidth()) * direction, (mBridgeXOffset - mBridgeRegion.getWidth()) * direction);
		LoopEntityModifier moveFlip3 = new LoopEntityModifier(moveXModifier3Flip);
		mBridgeFlip.registerEntityModifier(moveFlip3);
		
	}



	/**
	 * Removes every modifier, leaving each sprite wherever it stopped.
	 */
	public void stopMoving() {
		clearModifier();
	}
	
	
	/**
	 * onLoadingViewLoaded is called from playAnimation, and onGoHomeAnimated when the go-home
	 * timer fires.
	 */
	public static abstract interface ISkybridgeLoadingViewDelegate{
		public void onLoadingViewLoaded();
		public void onGoHomeAnimated();
	}
	

}

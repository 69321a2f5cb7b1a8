/*
 * Shows a two-state button as a single child sprite drawn from the checked or unchecked texture
 * region. The regions are looked up by name from the sprite sheet or passed in directly. A
 * touch-down inside a hit rectangle, enlarged to a minimum clickable size, arms a press and pops
 * the button to 1.15 scale. The next touch-up, wherever it lands, flips the state, scales the
 * button back, and reports the new state with the control ID to the delegate. setChecked swaps the
 * sprite and clears any armed press, whether it is called from the touch path or from outside.
 */
package com.meldelix.dreamheights.view.widget;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.ui.MinimumClickableRectHelper;
import com.meldelix.dreamheights.view.TouchEventDispatcher;
import com.meldelix.dreamheights.view.TowerSprite;

import org.andengine.entity.Entity;
import org.andengine.entity.modifier.ScaleModifier;
import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.region.TextureRegion;

/*
 * ToggleButton
 * 
 * Makes use of sprite atlas
 * 
 */

public class ToggleButton extends Entity implements TouchEventDispatcher.ITouchEventListener
{
	/**
	 * Receives each completed click; it must be non-null by the time a button is tapped.
	 */
	IToggleButtonDelegate mDelegate;
	
	boolean mChecked;
	
	/**
	 * Returned with every callback so one delegate can tell several buttons apart.
	 */
	int mControlID;
	
	/**
	 * Set by a touch-down inside the hit rectangle; cleared only by setChecked.
	 */
	private boolean mWaitingForTouchUp = false;
	
	private float[] mTouchPoint	= new float[2];
	private float[] mConvPoint	= new float[2];
	
	private boolean mEnabled;
	private TextureRegion mCheckedTextureRegion;
	private TextureRegion mUnCheckedTextureRegion;
		
	private ScaleModifier mScaleUpModifier;
	private ScaleModifier mScaleDownModifier;
	
	private RectF mRectF;
	
	
	public interface IToggleButtonDelegate 
	{
		public void onChecked(boolean checked, int controlID);
	}

	public ToggleButton(IToggleButtonDelegate delegate, boolean checked, int controlID,
					String checkedName, String unCheckedName, boolean enabled) 
	{			
		mEnabled = enabled;
		// Regions must be resolved first, since CreateControls builds the sprite from them.
		loadTextureRegions(checkedName, unCheckedName);
		CreateControls(delegate, checked, controlID);
	}
	
	public ToggleButton(IToggleButtonDelegate delegate, boolean checked, int controlID,
					 TextureRegion	checkedTextureRegion, TextureRegion uncheckedTextureRegion, boolean enabled) 
	{
		mCheckedTextureRegion 		= checkedTextureRegion;
		mUnCheckedTextureRegion 	= uncheckedTextureRegion;		
		mEnabled 					= enabled;
		CreateControls(delegate, checked, controlID);
	}
	
	private void loadTextureRegions(String checkedName, String unCheckedName) 
	{		
		if(mCheckedTextureRegion == null) 
		{
			mCheckedTextureRegion = 	DreamheightsActivity.getInstance().getSpriteSheetManager().
										getRegion(checkedName);						
		}
		if(mUnCheckedTextureRegion == null) 
		{			
			mUnCheckedTextureRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().
										getRegion(unCheckedName);
		}		
	}

	private void CreateControls(IToggleButtonDelegate delegate, boolean checked, int controlID)
	{
		Sprite toggleButtonSprite;
		mDelegate = delegate;
		mChecked = checked;
		mControlID = controlID;
		
		if (mChecked)
			toggleButtonSprite = new TowerSprite(0, 0, mCheckedTextureRegion);
		else
			toggleButtonSprite = new TowerSprite(0, 0, mUnCheckedTextureRegion);	
		
		// Create a RectF that represents the buttons hit detection area.
		// We are careful to guarantee the minimum hit rect.
		mRectF = new RectF();
		mRectF.left = 0;
		mRectF.top = 0;
		mRectF.right = toggleButtonSprite.getWidth();
		mRectF.bottom = toggleButtonSprite.getHeight();
		// The helper may grow the rectangle beyond the sprite's own size, so touches just outside
		// the drawn image can still count.
		MinimumClickableRectHelper.guaranteeMinimumClickableRect(mRectF);			
		
		// Scaling pivots on the centre of the hit rectangle, so the press animation grows outward
		// around it.
		setScaleCenter((mRectF.left + mRectF.right) / 2.0f, (mRectF.top + mRectF.bottom) / 2.0f);
					
		this.attachChild(toggleButtonSprite);		
	}
	
	public float getButtonHeight()
    {
        // Both size getters read the checked region even while the unchecked image is shown.
        return mCheckedTextureRegion.getHeight();
    }

    public float getButtonWidth()
    {
        return mCheckedTextureRegion.getWidth();
    }

	@Override
	public boolean onTouch(TouchEvent touchEvent) 
	{
		boolean isHandle = true;
		
		// A disabled or hidden button returns false, leaving the event for other listeners.
		if (!mEnabled || !this.isVisible())
			isHandle = false;
		else
		{
			mTouchPoint[0] = touchEvent.getX();
			mTouchPoint[1] = touchEvent.getY();
			
			convertSceneToLocalCoordinates(mTouchPoint, mConvPoint);
			
			// A second touch-down while a press is already armed does not restart the scale-up.
			if (touchEvent.getAction() == TouchEvent.ACTION_DOWN && mRectF.contains(mConvPoint[0], mConvPoint[1])) 
			{ 
				if(mEnabled)
				{
					if (!mWaitingForTouchUp)
					{
						mWaitingForTouchUp = true;
						
						//Allow an up event from anywhere to complete the click
						
						if(this.mScaleUpModifier == null)
							mScaleUpModifier = new ScaleModifier(0.08f, 1.0f, 1.15f);
						else
							mScaleUpModifier.reset();
							
						// The modifier is allocated once and reset on later presses.
						this.registerEntityModifier(mScaleUpModifier);
					}
				}
			}
			else if(mWaitingForTouchUp && touchEvent.getAction() == TouchEvent.ACTION_UP)
			{
				if(mEnabled)
				{
					// setChecked also clears mWaitingForTouchUp, so each armed press completes
					// exactly one toggle.
					setChecked(mChecked ? false : true);
	
					if(mScaleDownModifier == null)
						mScaleDownModifier = new ScaleModifier(0.08f, 1.15f, 1.0f);
					else
						mScaleDownModifier.reset();
					
					// Removing the scale-up first stops a still-running pop from fighting the
					// scale-down.
					this.unregisterEntityModifier(mScaleUpModifier);
					this.registerEntityModifier(mScaleDownModifier);			
					
					// The delegate sees the state after the flip, e.g. true when the button was
					// unchecked before the tap.
					mDelegate.onChecked(mChecked, mControlID);		
				}
			}
			else
				isHandle = false;
		}
		
		return isHandle;
	}
		
	/**
	 * Changing state here does not call the delegate; only a completed touch does.
	 */
	public void setChecked(boolean checked)
	{		
		mChecked = checked;
		
		// All children are detached and a fresh sprite is built for the new state.
		this.detachChildren();
		
		Sprite toggleButtonSprite;
		if (mChecked)
			toggleButtonSprite = new TowerSprite(0, 0, mCheckedTextureRegion);
		else
			toggleButtonSprite = new TowerSprite(0, 0, mUnCheckedTextureRegion);
				
		this.attachChild(toggleButtonSprite);
		
		// Drop any pending press so the next touch starts fresh
		mWaitingForTouchUp = false;	
	}
	
	/**
	 * While disabled, onTouch neither arms nor completes a press.
	 */
	public void setEnable(boolean enabled)
	{
		mEnabled = enabled;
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
}

package com.meldelix.dreamheights.view.widget;

import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.audio.TowerAudioLibrary;
import com.meldelix.dreamheights.ui.MinimumClickableRectHelper;
import com.meldelix.dreamheights.view.AlignedText;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.TouchEventDispatcher;
import com.meldelix.dreamheights.view.TowerSprite;

import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.ScaleModifier;
import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.color.Color;
import org.andengine.util.modifier.IModifier;

/** 
 * Common Button class. Used most places where we have a button.
 */
public class ImageButton extends Entity implements TouchEventDispatcher.ITouchEventListener, IEntityModifier.IEntityModifierListener
{
	public interface IImageButtonDelegate
	{
		/**
		 * If the button is clicked this method will be called.
		 * 
		 * x_ButtonID - the ID of the button clicked.
		 */
		void onButtonClicked(int x_ButtonID);
	}
	
	public ImageButton(String x_ButtonText, String x_BackgroundTextureFile, String x_IconTextureFile, IFont x_LabelFont, int x_ButtonID, IImageButtonDelegate x_Delegate, boolean x_IsEnabled)
	{		
		TextureRegion buttonBackground = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion(x_BackgroundTextureFile);

		TextureRegion iconImage = null;
		if(x_IconTextureFile != null && x_IconTextureFile.length() > 0)
		{
		    //  Only attempt to grab and icon if we've got a filename. Otherewise
		    //  we take default icon behavior
			iconImage = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion(x_IconTextureFile);
		}

		createControls(x_ButtonText, buttonBackground, null, iconImage, x_LabelFont, x_ButtonID, x_Delegate, x_IsEnabled);
	}
	
	public ImageButton(String x_ButtonText, TextureRegion x_BackgroundTexture, TextureRegion x_IconTexture, IFont x_LabelFont, int x_ButtonID, IImageButtonDelegate x_Delegate, boolean x_IsEnabled)
	{		
		createControls(x_ButtonText, x_BackgroundTexture, null, x_IconTexture, x_LabelFont, x_ButtonID, x_Delegate, x_IsEnabled);
	}
	
	public ImageButton(String x_ButtonText, TextureRegion x_BackgroundTexture, TextureRegion x_DisableBackgroundTexture, TextureRegion x_IconTexture, IFont x_LabelFont, int x_ButtonID, IImageButtonDelegate x_Delegate, boolean x_IsEnabled)
    {       
        createControls(x_ButtonText, x_BackgroundTexture, x_DisableBackgroundTexture, x_IconTexture, x_LabelFont, x_ButtonID, x_Delegate, x_IsEnabled);
    }
	
	/**
	 * Shared setup for all constructors. A null disabled texture means setEnable only toggles the
	 * flag and shows nothing different.
	 */
	private void createControls(String x_ButtonText, TextureRegion x_BackgroundTexture, TextureRegion x_DisableBackgroundTexture ,TextureRegion x_IconTexture, IFont x_LabelFont, int x_ButtonID, IImageButtonDelegate x_Delegate, boolean x_IsEnabled)
    {       
	    //  Assign button details
	    mControlID = x_ButtonID;
        mDelegate = x_Delegate;
        mLabelFont = x_LabelFont;
        
        //  Create background
        mButtonBackground = new TowerSprite(0, 0, x_BackgroundTexture);
        
        if (x_DisableBackgroundTexture != null){
            // The disabled background is a child of the normal background, so it draws over it at
            // the same origin and scale.
            mDisableBackgournd =  new TowerSprite(0, 0, x_DisableBackgroundTexture);
            mButtonBackground.attachChild(mDisableBackgournd);
            mDisableBackgournd.setVisible(false);
        }
        
        mEnabled = x_IsEnabled;
        
        if (x_IconTexture != null){
            //  Create & position icon
            //  We center it vertically and offset the X.
            float padding = 30f;
            // The icon sits 30 units from the left edge and is centered vertically, e.g. a
            // 100-high background and 40-high icon give y = 30.
            mIconSprite = new TowerSprite(padding, (x_BackgroundTexture.getHeight() - x_IconTexture.getHeight()) / 2, x_IconTexture);
            mButtonBackground.attachChild(mIconSprite);
        }
        
        boolean hasIcon = (mIconSprite != null);
        
        if (x_ButtonText != null && x_ButtonText.length() > 0){
            //  Create label
            mButtonText = new AlignedText(0, 0, x_LabelFont, x_ButtonText, HorizontalAlign.LEFT);
            positionText(hasIcon);
            
            //  Add to the background.
            //  This is more optimal than to the control itself and allows us to position values
            //  on top of images
            mButtonBackground.attachChild(mButtonText);
        }
        
        //  Add to parent
        attachChild(mButtonBackground);
        
        //  Setup the touch based on the image
        mRectF = new RectF();
        mRectF.left = 0;
        mRectF.top = 0;
        mRectF.right = mButtonBackground.getWidth();
        mRectF.bottom = mButtonBackground.getHeight();
        // The touch rect starts as the background's bounds and may be widened by the helper, so a
        // small button can accept taps slightly outside its image.
        MinimumClickableRectHelper.guaranteeMinimumClickableRect(mRectF);
        
        // Scaling pivots on the center of the touch rect, so the press animation grows the button
        // around its middle.
        setScaleCenter((mRectF.left + mRectF.right) / 2, (mRectF.top + mRectF.bottom) / 2);
    }

	//  Exposing these so that the height & width matches the underlying
	//  sprite background
	public float getHeight()
	{
	    return mButtonBackground.getHeight();	    
	}
	
	public float getWidth()
	{
	    return mButtonBackground.getWidth();
	}
	
	@Override
    public boolean onTouch(TouchEvent x_Event)
    {
        // Disabled or hidden buttons return false so the event is left for other listeners.
        if (!mEnabled || !mVisible){
            return false;
        }
        
	    //  Convert the scene coordinates to local since we may be scaled and moved around
        mTouchPoint[0] = x_Event.getX();
        mTouchPoint[1] = x_Event.getY();
        // The touch point is mapped into local space so the rect test still holds when this button
        // or a parent is moved or scaled.
        convertSceneToLocalCoordinates(mTouchPoint, mConvPoint);
        
        //  We need to track when we push down vs up, since users can drag off one button
        //  and up another. Users expect they'll get the first button, so we track
        //  the first button that was pushed down.
        if (x_Event.getAction() == MotionEvent.ACTION_DOWN && mRectF.contains(mConvPoint[0], mConvPoint[1])){
            //  Scale up the button - note that the dimensions of the button don't change
            //  so we rely on the scale. This is simpler than just replacing the texture with a
            //  slightly larger one
            scaleUp(1f, false);
        }
        else if (mWaitingForTouchUp && (x_Event.getAction() == MotionEvent.ACTION_UP || x_Event.isActionCancel())){      
            //  Play a button sound effect
            TowerAudioLibrary.instance().playSound(TowerAudioLibrary.SOUND_MENU_CLICK);

            //  Scale down
            scaleDown(1f, false);
            
            //  Tell our delegate we were clicked (if applicable)
            if (mDelegate != null && x_Event.isActionUp() && mRectF.contains(mConvPoint[0], mConvPoint[1])){
                mDelegate.onButtonClicked(mControlID);
            }
        }
        else{
            //  Else we're not waiting for a touch up
            return false;
        }
        // True tells the dispatcher this button consumed the event.
        return true;
	}

	@Override
    public GestureDetector.OnGestureListener getGestureListener()
    {
        return null;
    }

	@Override
    public GestureDetector.OnDoubleTapListener getDoubleTapListener()
    {
        return null;
    }

	@Override
    public Rect[] getTouchRegion()
    {
        return null;
    }
	
	public void changeButtonText(String x_Text)
	{
	    // Throws if the button was built without text, since mButtonText is then null.
	    mButtonText.detachSelf();
	    mButtonText = new AlignedText(0, 0, mLabelFont, x_Text, HorizontalAlign.LEFT);
        
	    boolean hasIcon = (mIconSprite != null);
	    positionText(hasIcon);
        
        //  Add to the background.
        //  This is more optimal than to the control itself and allows us to position values
        //  on top of images
        mButtonBackground.attachChild(mButtonText);	    
	}
	
	/**
	 * Reuses the existing text entity and keeps its color, which setText alone may not preserve.
	 */
	public void changeButtonTextWithoutNewText(String x_Text) {
	    Color tempColor = mButtonText.getColor();
	    mButtonText.setText(x_Text);
	    mButtonText.setColor(tempColor);
	}
	
	public void changeButtonIcon(boolean x_Visible)
	{
	    if (mIconSprite != null){	        
	        mIconSprite.setVisible(x_Visible);
    
    	    // A hidden icon is treated as no icon, so the text is re-centered across the full
    	    // width.
    	    boolean hasIcon = x_Visible;
    	    positionText(hasIcon);
	    }
	}
	
	/** 
	 * Scales the button up.
	 * 
	 * x_ScaleAmount - the base scale; the button scales from this value up to
	 * this value plus 0.15.
	 * 
	 * x_ScaleTextOnly - if true, just scales up the text. False scales everything.
	 */
	public void scaleUp(float x_ScaleAmount, boolean x_ScaleTextOnly)
	{
	    //  If we're already waiting for a touch up, don't rescale the button again
	    //  Otherwise the scale and whatnot gets angry
	    if (mWaitingForTouchUp){
	        // Repeated downs while pressed would restart the scale-up from its base value and make
	        // the button jitter.
	        return;
	    }
	    
	    mWaitingForTouchUp = true;
	    
        //  Create the scaling modifier if we don't have a current one
        if (mScaleUpModifier == null){
            // Only the first call's scale amount is kept: later calls just reset the stored
            // modifier. The listener is this button, which is what lets flashButton chain the
            // scale-down.
            mScaleUpModifier = new ScaleModifier(.08f, x_ScaleAmount, x_ScaleAmount + .15f, this);
        }
        else{
            mScaleUpModifier.reset();
        }
        
        //  Register the modifier with our button sprite
        if (!x_ScaleTextOnly){
            registerEntityModifier(mScaleUpModifier);
        }
        else{
            mButtonText.registerEntityModifier(mScaleUpModifier);
        }
	}
	
	/** 
	 * Scales the button down.
	 * 
	 * x_ScaleAmount - the base scale; the button scales from this value plus
	 * 0.15 back down to this value.
	 * 
	 * x_ScaleTextOnly - if true, just scales down the text. False scales everything.
	 */
    public void scaleDown(float x_ScaleAmount, boolean x_ScaleTextOnly)
    {
        //  Create the scaling modifier if we don't have a current one
        if (mScaleDownModifier == null){
            mScaleDownModifier = new ScaleModifier(.08f, x_ScaleAmount + .15f, x_ScaleAmount);
        }
        else{
            mScaleDownModifier.reset();
        }
        
        //  Register the modifier with our button sprite
        if (!x_ScaleTextOnly){
            // The scale-up is removed first so the two modifiers don't fight over the scale on the
            // same frames.
            unregisterEntityModifier(mScaleUpModifier);
            registerEntityModifier(mScaleDownModifier);
        }
        else{
            mButtonText.unregisterEntityModifier(mScaleUpModifier);
            mButtonText.registerEntityModifier(mScaleDownModifier);
        }
        
        // Clearing the flag here lets the next ACTION_DOWN start a new press.
        mWaitingForTouchUp = false;
    }
    
    /**
     * Flashes the button - we scale up, and then scale down upon finishing the modifier.
     */
    public void flashButton(float x_ScaleAmount, boolean x_ScaleTextOnly)
    {
        // mInFlash is set before scaleUp so onModifierFinished can tell a flash from a normal
        // press.
        mInFlash = true;
        scaleUp(x_ScaleAmount, x_ScaleTextOnly);
        // These are read later by the queued scale-down, so they must be set before the scale-up
        // modifier finishes.
        mBaseScale = x_ScaleAmount;
        mScaleTextOnly = x_ScaleTextOnly;
    }

    //  *** Begin IEntityModifierListener interface ***	
    
	@Override
    public void onModifierStarted(IModifier<IEntity> x_Param0, IEntity x_Param1)
    {
    }

	@Override
   public void onModifierFinished(IModifier<IEntity> x_Param0, IEntity x_Param1)
   {
       Log.d("ImageButton", "in flash is " + mInFlash + " basescale " + mBaseScale);
       // Only a flash continues into a scale-down. After a normal press the scale-up ends and the
       // button stays enlarged until touch up.
       if (mInFlash){
           mInFlash = false;
           //  Queue the scale down after the scale up to the next tick
           //  instead of running it inside the finishing modifier
           if (mTimeFlashRunnable == null){
               mTimeFlashRunnable = new Runnable()
                   {
                       @Override
                       public void run()
                       {
                           scaleDown(mBaseScale, mScaleTextOnly);
                       }
                   };
           }
           // The runnable is created once and reused; posting it avoids changing modifiers from
           // inside a modifier callback.
           DreamheightsActivity.getInstance().runOnUpdateThread(mTimeFlashRunnable);
       }
   }
    
    //  *** End all interface implementations  ***
	
	/** 
	 * Sets the color of the button text. Remember to override
	 * the mButtonBackground to change the BG color if needed.
	 */
	public void setTextColor(Color x_TextColor)
	{
	    mButtonText.setColor(x_TextColor);
	}
	
	/**
	 * Sets the enable state of the button. While disabled, the button will
	 * not respond to the onTouch method at all.
	 */
	public void setEnable(boolean x_IsEnable)
	{
	    // The disabled overlay is shown exactly while the button is disabled.
	    if (mDisableBackgournd != null ){
	        mDisableBackgournd.setVisible(!x_IsEnable);
	    }
	    mEnabled = x_IsEnable;
	}
	
	public boolean isEnabled()
	{
	    return mEnabled;
	}
	
	/**
	 * Positions the label text based on the current button width.
	 */
	private void positionText(boolean x_HasIcon)
	{		
		if (mButtonText != null)
		{
			float buffer = 6f * ContentScale.instance().getScaleFactor();
			
			float startX = 0;
			if (x_HasIcon)
			{
				// With an icon the text starts a scaled 6 units past the icon's right edge.
				startX = mIconSprite.getX() + mIconSprite.getWidth() + buffer;
			}
			else
			{
			    //  This centers the text if there's no icon - ie., should be basic center instead of centered in the remaining space.
			    startX = (mButtonBackground.getWidth() - mButtonText.getWidth()) / 2;
			}
			
			//  We can get some text that's slightly too big to be centered--prevent that from
			//  being negative and we start wherever the icon starts
			if (startX < 0){
			    // Clamping keeps oversized text from starting left of the background.
			    startX = 0;
			}
			
			mButtonText.setPosition(startX, (mButtonBackground.getHeight() - mButtonText.getHeight()) / 2);
			
			float remainingButtonWidth = 0; 
			
			if (x_HasIcon){
			    // A scaled 10-unit right margin is kept; text wider than the space left is shrunk
			    // from its left edge.
			    remainingButtonWidth = mButtonBackground.getWidth() - startX - (10 * ContentScale.instance().getScaleFactor());
			    float textWidth = mButtonText.getWidth();
			    
			    //  Scale if the remaining space isn't enough to fit the text
    			if (textWidth > remainingButtonWidth){   
    			    mButtonText.setScaleCenterX(0);
    			    mButtonText.setScale(remainingButtonWidth / mButtonText.getWidth());
    			}		
    	    }		
			else{
			    float textPadding = 10 * ContentScale.instance().getScaleFactor();
			    float maxTextPixels = mButtonBackground.getWidth() - (textPadding * 2);  
			    
			    //  Scale if the width isn't enough to fit the text
			    if (mButtonText.getWidth() > maxTextPixels){   
			        // Without an icon the text is shrunk to fit within a scaled 10-unit margin on
			        // each side. For example, a 200-wide button with scale factor 1 allows 180
			        // units of text, and that text starts at x = 10.
			        mButtonText.setScale(maxTextPixels / mButtonText.getWidth());
			        float leftPosition = (mButtonBackground.getWidth() - maxTextPixels) / 2;
			        mButtonText.setScaleCenterX(0);
                    mButtonText.setPosition(leftPosition, mButtonText.getY());
			    }
			}
		}
	}
	
	//  Scaling related stuff - used for button flashing
	private ScaleModifier mScaleUpModifier;	
	private ScaleModifier mScaleDownModifier;
	private boolean mInFlash;
	
	private float mBaseScale;
	private boolean mScaleTextOnly;
	
	//  Runs the delayed scale down when flashing
	private Runnable mTimeFlashRunnable;
	
	//  Controls details
	private int mControlID;
	private IImageButtonDelegate mDelegate;
	
	//  Positioning
	private boolean mEnabled;
	private RectF mRectF;	
	
	//  Visual components
	private Sprite mButtonBackground;	
	private Sprite mIconSprite;
	private AlignedText mButtonText;
	private IFont mLabelFont;
	
	private Sprite mDisableBackgournd;
	
	//  Touch handling related
	private boolean mWaitingForTouchUp;
	
	//  Used for transform coordinates
	private float[] mTouchPoint = new float[2];
    private float[] mConvPoint = new float[2];
}

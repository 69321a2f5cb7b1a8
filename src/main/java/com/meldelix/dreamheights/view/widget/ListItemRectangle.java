/*
 * Provides an invisible rectangle that ignores touches and runs a one-time hook the first time it
 * is shown. Blending plus a transparent colour hide the fill, and every listener callback returns
 * false or null. The setVisible override calls onInitedDisplay before passing the flag on.
 */
package com.meldelix.dreamheights.view.widget;

import android.graphics.Rect;
import android.view.GestureDetector;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.view.TouchEventDispatcher;

import org.andengine.entity.primitive.Rectangle;
import org.andengine.input.touch.TouchEvent;
import org.andengine.util.color.Color;

/**
 * A basic transparent rectangle that displays a list item.
 */
public class ListItemRectangle extends Rectangle implements TouchEventDispatcher.ITouchEventListener
{
	private boolean mDisplayed;

	public ListItemRectangle(float x, float y, float width, float height)
	{	
		super(x, y, width, height, DreamheightsActivity.getInstance().getVertexBufferObjectManager());
		
		//  Enable transparency so we don't see the rect
		setBlendingEnabled(true);
		// Blending must be on for the transparent colour's alpha to take effect.
		setColor(Color.TRANSPARENT);
	}

	@Override
	public boolean onTouch(TouchEvent x_Event)
	{
		// Returning false reports the event as not handled by this item.
		return false;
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

	//  Calls onInitedDisplay the first time the item becomes visible
	@Override
	public void setVisible(boolean x_Visible)
	{
	    if (!mDisplayed && x_Visible)
	    {
	        // The flag is set before the hook runs and is never cleared, so later shows skip the
	        // hook, including any shows made from inside it.
	        mDisplayed = true;
	        onInitedDisplay();
	    }
	    super.setVisible(x_Visible);
	}
	
	/**
	 * Empty by default; subclasses override it for work deferred until first display.
	 */
	protected void onInitedDisplay()
	{
	    
	}
	
}

/*
 * Holds the grid of product tiles in the store's scroll list and passes touches on to their buy
 * buttons. Down, up and cancel are offered to each button in turn; the first button that accepts
 * becomes mTarget, and the event counts as used. Any other action, such as a move, goes once to
 * mTarget, which is then cleared.
 */
package com.meldelix.dreamheights.view.menu;

import com.meldelix.dreamheights.view.TouchEventDispatcher;
import com.meldelix.dreamheights.view.widget.ImageButton;
import com.meldelix.dreamheights.view.widget.ListItemRectangle;

import java.util.List;

import org.andengine.input.touch.TouchEvent;

public class PurchaseView extends ListItemRectangle{

 
    private List<ImageButton> mButtons;

    /**
     * The button that last accepted a down, up or cancel; it is cleared after one more event is
     * passed to it.
     */
    TouchEventDispatcher.ITouchEventListener mTarget;
    private float[] mSceneCoordinates = new float[2];
    private float[] mConvertedCoordinates = new float[2];

    int buttonCounts;
	
	
	public PurchaseView(float pX, float pY, float pWidth, float pHeight, int infoCount) {
		super(pX, pY, pWidth, pHeight);
		buttonCounts = infoCount;
	}
    public void setButtons(List<ImageButton> buttons)
    {
    	this.mButtons = buttons;
    }
    @Override
    public boolean onTouch(TouchEvent event)
    {
    	boolean bUsed = true;
        mSceneCoordinates[0] = event.getX();
        mSceneCoordinates[1] = event.getY();
        this.convertSceneToLocalCoordinates(mSceneCoordinates, mConvertedCoordinates);

        switch (event.getAction())
        {
            case TouchEvent.ACTION_DOWN:
            case TouchEvent.ACTION_UP:
            case TouchEvent.ACTION_CANCEL:
            {
            	// setButtons must be called before any touch arrives.
            	for (ImageButton imageButton : mButtons) {
					if(imageButton.onTouch(event)){
						mTarget = imageButton;
						return bUsed;
					}
				}
                return false;
            }
            default:
                break;
        }
        
        // any other action goes to the last button that took the touch, once
        if(mTarget != null){
        	mTarget.onTouch(event);
        	mTarget = null;
        }

        return false;
    }
}

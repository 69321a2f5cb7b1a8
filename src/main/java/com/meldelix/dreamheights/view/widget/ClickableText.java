package com.meldelix.dreamheights.view.widget;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;

import com.meldelix.dreamheights.ui.MinimumClickableRectHelper;
import com.meldelix.dreamheights.view.AlignedText;
import com.meldelix.dreamheights.view.TouchEventDispatcher;

import org.andengine.entity.modifier.ScaleModifier;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.IFont;
import org.andengine.util.HorizontalAlign;

/**
 * Represents a text that's clickable and forwards touch events to a delegate.
 */
public class ClickableText extends AlignedText implements TouchEventDispatcher.ITouchEventListener {
	/**
	 * Implemented by classes who wish to find out if this text have been clicked.
	 */
	public interface IClickableTextDelegate {
		/**
		 * Fired when this text is clicked.
		 */
		void onTextClicked(int controlID);
	}

	/**
	 * Both modifiers are created lazily and reset on reuse, so no new ones are made per tap.
	 */
	private ScaleModifier mScaleDownModifier;
	private ScaleModifier mScaleUpModifier;
	/**
	 * True between a press inside the rect and its release or cancel; it gates the release branch.
	 */
	private boolean mWaitingForTouchUp;
	private float[] mTouchPoint = new float[2];
	private float[] mConvPoint = new float[2];
	private int mControlId;
	private IClickableTextDelegate mDelegate;
	private RectF mRectF;
	
	/**
	 * Constructor.
	 * 
	 * @param controlId The ID of this control, set by user.
	 * @param pX The x position.
	 * @param pY The y position.
	 * @param pFont The font of the text.
	 * @param pText The text to show.
	 * @param pHorizontalAlign The horizontal alignment of the text.
	 * @param delegate Notified when the text is clicked.
	 */
	public ClickableText(int controlId, float pX, float pY, IFont pFont, String pText, HorizontalAlign pHorizontalAlign, IClickableTextDelegate delegate) {
		super(pX, pY, pFont, pText, pHorizontalAlign);
		
		mControlId = controlId;
		mDelegate = delegate;
		// The hit rect is built in local coordinates from the size at construction time; later
		// text changes do not resize it.
		this.mRectF = new RectF(0, 0, getWidth(), getHeight());
		MinimumClickableRectHelper.guaranteeMinimumClickableRect(mRectF);
	}
	
	@Override
	public boolean onTouch(TouchEvent event) {
		boolean handled = true;
		mTouchPoint[0] = event.getX();
		mTouchPoint[1] = event.getY();
		this.convertSceneToLocalCoordinates(mTouchPoint, mConvPoint);
		// A press only counts inside the enlarged hit rect; presses elsewhere leave the event
		// unhandled.
		if (event.getAction() == TouchEvent.ACTION_DOWN && mRectF.contains(mConvPoint[0], mConvPoint[1])) {
			scaleUp(1.0f, false);
		} else if (mWaitingForTouchUp && (event.getAction() == TouchEvent.ACTION_UP || event.isActionCancel())) {
			scaleDown(1.0f, false);

			// Only a real release fires the click; a cancel just restores the scale.
			if (mDelegate != null && event.isActionUp()) {
				mDelegate.onTextClicked(mControlId);
			}
		} else {
			handled = false;
		}
		
		return handled;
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
	
	private void scaleUp(float baseScale, boolean textOnly) {
		// The guard stops repeated presses from registering the same modifier twice.
		if (!mWaitingForTouchUp) {
			mWaitingForTouchUp = true;
			if (mScaleUpModifier == null) {
				// Grows from base scale to base plus 0.15, for example 1.0 to 1.15, over 0.08
				// seconds.
				mScaleUpModifier = new ScaleModifier(0.08f, baseScale + 0.0f, baseScale + 0.15f);
			} else {
				mScaleUpModifier.reset();
			}

			registerEntityModifier(mScaleUpModifier);
		}
	}
	
	private void scaleDown(float baseScale, boolean textOnly) {
		if (mScaleDownModifier == null) {
			mScaleDownModifier = new ScaleModifier(0.08f, baseScale + 0.15f, baseScale + 0.0f);
		} else {
			mScaleDownModifier.reset();
		}
		// The scale-up is stopped first so the two modifiers do not fight if the press was short.
		unregisterEntityModifier(mScaleUpModifier);
		registerEntityModifier(mScaleDownModifier);
		
		mWaitingForTouchUp = false;
	}
}

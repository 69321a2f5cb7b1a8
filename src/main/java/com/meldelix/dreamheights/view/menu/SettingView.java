/*
 * Holds a settings page's controls in a scroll list and routes input to them from an array of
 * control infos, each with an entity, a hit rectangle in that entity's local coordinates and a
 * control ID. For raw touches, a down is offered in turn to each entity that is a touch listener;
 * the first to accept is kept, then gets the up or cancel and is released. Taps from the gesture
 * detector are hit-tested against each rectangle: a listener entity gets a synthetic ACTION_UP,
 * and any other control is reported to the delegate by its ID. setClickableControlinfos must be
 * called before any input.
 */
package com.meldelix.dreamheights.view.menu;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.meldelix.dreamheights.view.TouchEventDispatcher;
import com.meldelix.dreamheights.view.TowerView;
import com.meldelix.dreamheights.view.widget.GestureListener;
import com.meldelix.dreamheights.view.widget.ListItemRectangle;

import org.andengine.input.touch.TouchEvent;

public class SettingView extends ListItemRectangle {

    public interface ISettingViewDelegate {
        void onControlClicked(SettingContentView.ControlID controlID);
    }

    private SettingContentView.ClickableControlInfo[] mClickableControlInfos;
    private ISettingViewDelegate mDelegate;
    /**
     * The listener returned by getGestureListener, so taps on this page reach the control infos.
     */
    ItemGestureListener mGuestureListener = new ItemGestureListener();
    private TouchEventDispatcher.ITouchEventListener mTarget;

    private class ItemGestureListener extends GestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            boolean bUsed = false;
            // Converts screen coordinates to view coordinates and stores them in the buffer that
            // onTouch also uses.
            float x = TowerView.instance().convertScreenXToViewX(e.getX());
            float y = TowerView.instance().convertScreenYToViewY(e.getY());
            mSceneCoordinates[0] = x;
            mSceneCoordinates[1] = y;

            // A synthetic ACTION_UP at view coordinates, so a listener control reacts to the tap
            // as if a touch had ended there.
            TouchEvent event = TouchEvent.obtain(x, y, TouchEvent.ACTION_UP, 0, e);

            for (int i = 0; i < mClickableControlInfos.length; i++) {
                mClickableControlInfos[i].mEntity.convertSceneToLocalCoordinates(mSceneCoordinates,
                        mConvertedCoordinates);
                // The first control whose rectangle holds the point wins; the loop stops there, so
                // later overlapping controls are never checked.
                if (mClickableControlInfos[i].mControlRectF.contains(mConvertedCoordinates[0], mConvertedCoordinates[1])) {
                    bUsed = true;
                    if (mClickableControlInfos[i].mEntity instanceof TouchEventDispatcher.ITouchEventListener) {
                        TouchEventDispatcher.ITouchEventListener eventListener = (TouchEventDispatcher.ITouchEventListener) mClickableControlInfos[i].mEntity;
                        eventListener.onTouch(event);
                    } else if (mDelegate != null) {
                        mDelegate.onControlClicked(mClickableControlInfos[i].mControlId);
                    }
                    break;
                }
            }

            return bUsed;
        }
    }

    /**
     * Shared by onTouch and the tap listener, and both overwrite them.
     */
    private float[] mSceneCoordinates = new float[2];
    private float[] mConvertedCoordinates = new float[2];

    public SettingView(float pX, float pY, float pWidth, float pHeight) {
        super(pX, pY, pWidth, pHeight);
    }

    public void setClickableControlinfos(SettingContentView.ClickableControlInfo[] clickableControlInfos) {
        this.mClickableControlInfos = clickableControlInfos;
    }

    public void setDelegate(ISettingViewDelegate delegate) {
        this.mDelegate = delegate;
    }

    @Override
    public GestureDetector.OnGestureListener getGestureListener() {
        return this.mGuestureListener;
    };

    @Override
    public boolean onTouch(TouchEvent event) {
        boolean bUsed = false;
        mSceneCoordinates[0] = event.getX();
        mSceneCoordinates[1] = event.getY();
        this.convertSceneToLocalCoordinates(mSceneCoordinates, mConvertedCoordinates);

        if (event.getAction() == TouchEvent.ACTION_DOWN) {
            mTarget = null;
            // Only entities that are touch listeners take part in raw touches; other controls are
            // reached only by taps.
            for (int i = 0; i < mClickableControlInfos.length; i++) {
                if (mClickableControlInfos[i].mEntity instanceof TouchEventDispatcher.ITouchEventListener) {

                    TouchEventDispatcher.ITouchEventListener eventListener = (TouchEventDispatcher.ITouchEventListener) mClickableControlInfos[i].mEntity;
                    if (eventListener.onTouch(event)) {
                        bUsed = true;
                        mTarget = eventListener;
                        break;
                    }
                }
            }
        } else if ((event.getAction() == TouchEvent.ACTION_UP || event.isActionCancel()) && mTarget != null) {
            mTarget.onTouch(event);
            // Reports the up as not used even after passing it on.
            bUsed = false;
            mTarget = null;
        }
        return bUsed;
    }

}

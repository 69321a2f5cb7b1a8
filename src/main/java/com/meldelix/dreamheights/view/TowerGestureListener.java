/*
 * Turns gestures on the tower scene into camera motion, taps, and input forwarded to the
 * construction floor's listener. processTouchEvent must see each down first: it resets the camera,
 * records whether the touch counts as a tap, and picks the construction floor listener as scroll
 * target when the touch lands one floor above the top. onScroll and onFling then go to that target
 * if one is set, and move the camera otherwise. onSingleTapUp sends valid taps to the construction
 * floor or to the tower view's click handling.
 */
package com.meldelix.dreamheights.view;

import android.view.GestureDetector;
import android.view.MotionEvent;

import org.andengine.input.touch.TouchEvent;

public class TowerGestureListener extends GestureDetector.SimpleOnGestureListener {
    private final static String TAG = "TowerGestureListener";
    private TowerCamera mCamera;
    private TowerView mTowerView;
    /**
     * True only when the down arrived with the camera idle, so a touch that stopped a scroll or
     * fling is not treated as a click.
     */
    private boolean mValidTap;
    /**
     * Listener that receives scroll and fling for the current touch; cleared on every down.
     */
    private TouchEventDispatcher.ITouchEventListener mScrollTarget;

    public TowerGestureListener(TowerCamera camera) {
        mCamera = camera;
        mTowerView = TowerView.instance();
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (mScrollTarget != null) {
            mScrollTarget.getGestureListener().onFling(e1, e2, velocityX, velocityY);
        } else {
            mCamera.fling(velocityY);
        }
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        boolean ret = true;
        if (mValidTap) {
            if (mTowerView.isConstructionLoadedOnScene() && getTouchOnFloor(e) == mTowerView.getTotalFloorNum() + 1) {
                mTowerView.getConstructionFloorTouchListener().getGestureListener().onSingleTapUp(e);
            } 
            else {
                ret = TowerView.instance().onClick(e);
            }            
        }
        return ret; 
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        boolean ret;

        // Distances are scaled by sRatio before any threshold or camera move uses them.
        distanceY *= TowerView.sRatio;
        distanceX *= TowerView.sRatio;

        if (mScrollTarget != null) {
            ret = mScrollTarget.getGestureListener().onScroll(e1, e2, distanceX, distanceY);
        } else {
            ret = true;

            // Only a mostly horizontal move on the construction floor, over 10 horizontally and
            // under 20 vertically after scaling, hands the rest of the gesture to that floor; any
            // other move scrolls the camera vertically.
            if (mTowerView.isConstructionLoadedOnScene() && getTouchOnFloor(e1) == mTowerView.getTotalFloorNum() + 1 &&
                Math.abs(distanceX) > 10 && Math.abs(distanceY) < 20) {
                mScrollTarget = mTowerView.getConstructionFloorTouchListener();
                mScrollTarget.getGestureListener().onScroll(e1, e2, distanceX, distanceY);
            } else {
                mCamera.scroll(distanceY);
            }
        }

        return ret;
    }

    public void processTouchEvent(TouchEvent event) {
        if (event.getAction() == TouchEvent.ACTION_DOWN) {
            mScrollTarget = null;
            mValidTap = mCamera.resetGesture();

            if (mTowerView.isConstructionLoadedOnScene()
                    && getTouchOnFloor(event.getMotionEvent()) == mTowerView.getTotalFloorNum() + 1) {
                mScrollTarget = mTowerView.getConstructionFloorTouchListener();
                mScrollTarget.onTouch(event);
            }
        } else {
            if (mScrollTarget != null) {
                mScrollTarget.onTouch(event);
            }
        }
    }

    /**
     * Returns 0 left of the elevator, the lobby number within the lobby height, and otherwise one
     * floor per FLOOR_HEIGHT above it; e.g. a point 2.5 floor heights above the lobby top gives
     * the lobby number + 3.
     */
    private int getTouchOnFloor(MotionEvent e) {
        float xInView = mTowerView.convertScreenXToViewX(e.getX());
        float yInView = mTowerView.convertScreenYToViewY(e.getY());

        boolean xInRect = xInView > TowerView.ELEVATOR_WIDTH;
        if (!xInRect) {
            return 0;
        }

        float lobbyHeight = TowerView.LOBBY_HEIGHT;
        int floorHeight = TowerView.FLOOR_HEIGHT;
        int lobbyIndex = TowerView.LOBBY_FLOOR_NUM;

        float distance = TowerView.sLobbyBottomY - yInView;
        if (distance < lobbyHeight) {
            return lobbyIndex;
        }

        int floorIndex = lobbyIndex + (int) (distance - lobbyHeight)/ floorHeight  + 1;

        return floorIndex;
    }
}

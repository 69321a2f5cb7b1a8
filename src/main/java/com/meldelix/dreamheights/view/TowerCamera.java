/*
 * A vertical-scrolling camera that lets the view go past its Y bounds by an overscroll margin and
 * then eases back inside. setBounds keeps the caller's Y range as the view bounds and widens the
 * parent's bounds by the margin at both ends. scroll and fling move within the widened range, and
 * onUpdate runs a state machine that animates flings and, once idle, bounces the center back into
 * the view bounds. Every center change goes through setCenter, which notifies observers.
 * smoothMove runs a separate timed linear move through an engine update handler and disables the
 * touch dispatcher until it finishes.
 */
package com.meldelix.dreamheights.view;

import java.util.ArrayList;

import org.andengine.engine.camera.BoundCamera;
import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.util.modifier.ease.EaseSineOut;

public class TowerCamera extends BoundCamera {
    private final static String TAG = TowerCamera.class.getSimpleName();

    /**
     * Durations in seconds for the fling ease and the bounce ease, and the scale used by
     * smoothMove's duration formula.
     */
    private final static float FLING_DURATION = 1.0f;
    private final static float BOUNCING_DURATION = 0.75f;
    private final static float SMOOTH_MOVE_DURATION = 1.4f;
    /**
     * Fraction of the current overshoot pulled off the fling target each frame; DELTA_THRESHOLD is
     * the smallest offset from the view bounds that starts a bounce.
     */
    private final static float FLING_OVERSCROLL_FACTOR = 0.02f;
    private final static float DELTA_THRESHOLD = 0.5f;
    
    private float mSecondsElapsed;

    /**
     * Unwidened Y bounds given to setBounds; the parent holds these widened by mOverScrollY on
     * each side.
     */
    private float mViewBoundMinY;
    private float mViewBoundMaxY;
    private float mOverScrollY;

    /**
     * Start and end Y of the running fling or bounce, interpolated with a sine ease-out over
     * mSecondsElapsed.
     */
    private float mStartCenterY;
    private float mTargetCenterY;
    /**
     * Center saved by pushState and restored by popState.
     */
    private float mLastCenterX;
    private float mLastCenterY;
    private ScrollState mScrollState;
    private SmoothMoveHandler mSmoothMoveHandler;
    /**
     * Cleared by pushState and set by popState; while false, the idle state does not start a
     * bounce.
     */
    private boolean mViewBoundEnabled;
    /* Bouncing is enabled by default and can be turned off with setEnableBouncing. */
    private boolean mEnableBouncing = true;
    private ArrayList<ICameraCenterObserver> mCameraCenterObserverList;
    private ICameraSmoothMoveObserver mSmoothMoveObserver;

    public TowerCamera(float pCenterX, float pCenterY, float pWidth, float pHeight, float overScrollY) {
        super(pCenterX, pCenterY, pWidth, pHeight);

        mOverScrollY = overScrollY;
        mScrollState = ScrollState.NONE;
        mViewBoundEnabled = true;

        mCameraCenterObserverList = new ArrayList<ICameraCenterObserver>();
    }

    @Override
    public void onUpdate(float pSecondsElapsed) {
        super.onUpdate(pSecondsElapsed);

        // Idle: if the visible range sits outside the view bounds by more than DELTA_THRESHOLD, a
        // bounce starts toward the bounded center. E.g. center 100 with yMin 10 against a view
        // minimum of 40 gives a target of 130.
        if (mScrollState == ScrollState.NONE) {
            float currentY = getCenterY();
            float targetY = getBoundedCenterY(currentY, getYMin(), getYMax(), mViewBoundMinY, mViewBoundMaxY);

            if (mEnableBouncing && Math.abs(targetY - currentY) > DELTA_THRESHOLD && mViewBoundEnabled) {
                mStartCenterY = currentY;
                mTargetCenterY = targetY;
                mSecondsElapsed = 0.0f;
                mScrollState = ScrollState.BOUNCING;
            }
        } else if (mScrollState == ScrollState.SCROLL) {
            mScrollState = ScrollState.NONE;
        } else if (mScrollState ==  ScrollState.FLING) {
            // Time is clamped at FLING_DURATION so the ease reaches exactly 1 and the fling ends
            // on its target.
            mSecondsElapsed += pSecondsElapsed;

            if (mSecondsElapsed >= FLING_DURATION) {
                mSecondsElapsed = FLING_DURATION;
                mScrollState = ScrollState.NONE;
            }

            float flingY = mStartCenterY + (mTargetCenterY - mStartCenterY) * EaseSineOut.getValue(mSecondsElapsed / FLING_DURATION);
            float deltaY = flingY - getCenterY();

            // getYMin and getYMax are shifted by deltaY to predict the visible range at flingY;
            // overScrollY is how far that range lies outside the view bounds, signed back toward
            // the inside.
            float targetY = getBoundedCenterY(flingY, getYMin() + deltaY, getYMax() + deltaY, mViewBoundMinY, mViewBoundMaxY);
            float overScrollY = targetY - flingY;

            // Each frame moves the target back toward the bounds by 2% of the overshoot. The fling
            // stops once that nudge is larger than this frame's step, which lets the idle state
            // bounce it back.
            mTargetCenterY += overScrollY*FLING_OVERSCROLL_FACTOR;
            if (Math.abs(deltaY) < Math.abs(overScrollY * FLING_OVERSCROLL_FACTOR)) {
                mScrollState = ScrollState.NONE;
            }

            this.setCenter(getCenterX(), flingY);
        } else if (mScrollState == ScrollState.BOUNCING) {
            mSecondsElapsed += pSecondsElapsed;

            if (mSecondsElapsed >= BOUNCING_DURATION) {
                mSecondsElapsed = BOUNCING_DURATION;
                mScrollState = ScrollState.NONE;
            }

            float bounceY = mStartCenterY + (mTargetCenterY - mStartCenterY) * EaseSineOut.getValue(mSecondsElapsed / BOUNCING_DURATION);
            this.setCenter(getCenterX(), bounceY);
        }
    }

    /**
     * The parent clamps to the widened range; e.g. Y bounds 0 to 1000 with an overscroll of 100
     * let the view reach -100 to 1100, while bounces aim at 0 to 1000.
     */
    @Override
    public void setBounds(float pBoundsXMin, float pBoundsYMin, float pBoundsXMax, float pBoundsYMax) {
        mViewBoundMinY = pBoundsYMin;
        mViewBoundMaxY = pBoundsYMax;

        super.setBounds(pBoundsXMin, pBoundsYMin - mOverScrollY, pBoundsXMax, pBoundsYMax + mOverScrollY);
    }

    /**
     * Called on a touch down: a running bounce jumps to its end and any motion stops. The result
     * is true only if the camera was already idle, which TowerGestureListener uses to tell a tap
     * from a touch that stopped motion.
     */
    public boolean resetGesture() {
        if (mScrollState == ScrollState.BOUNCING) {
            this.setCenter(getCenterX(), mTargetCenterY);
        }

        boolean ret = (mScrollState == ScrollState.NONE);
        mScrollState = ScrollState.NONE;
        return ret;
    }

    /**
     * Moves the center by distanceY but keeps the visible range inside the widened bounds, then
     * marks the state SCROLL for one update.
     */
    public void scroll(float distanceY) {
        float centerY = getCenterY() + distanceY;
        this.setCenter(getCenterX(), getBoundedCenterY(centerY, getYMin() + distanceY, getYMax() + distanceY, getBoundsYMin(), getBoundsYMax()));
        mScrollState = ScrollState.SCROLL;
    }

    /**
     * The travel is 0.4 of the velocity times FLING_DURATION, with the sign reversed; e.g.
     * velocity -2000 gives a target 800 above the current center Y value, clamped to the widened
     * bounds.
     */
    public void fling(float velocityY) {
        float moveY = -velocityY * FLING_DURATION * 0.4f;

        mStartCenterY = getCenterY();
        mTargetCenterY = getBoundedCenterY(mStartCenterY + moveY, getYMin() + moveY, getYMax() + moveY, getBoundsYMin(), getBoundsYMax());
        mSecondsElapsed = 0.0f;
        mScrollState = ScrollState.FLING;
    }

    public boolean isScrolling() {
        return mScrollState != ScrollState.NONE;
    }

    /**
     * Stops motion and turns off bounces, saving the center so popState can return to it.
     */
    public void pushState() {
        mScrollState = ScrollState.NONE;
        mViewBoundEnabled = false;
        mLastCenterX = this.getCenterX();
        mLastCenterY = this.getCenterY();
    }

    public void popState() {
        this.setCenter(mLastCenterX, mLastCenterY);
        mViewBoundEnabled = true;
    }

    public boolean getViewBoundEnabled() {
        return mViewBoundEnabled;
    }
    
    /**
     * Observers are told after the parent applies the position, with the coordinates passed in;
     * null entries are skipped.
     */
    @Override
    public void setCenter(float pCenterX, float pCenterY) {
        super.setCenter(pCenterX, pCenterY);
        for(int i = 0; i < mCameraCenterObserverList.size(); i++) {
            ICameraCenterObserver o = mCameraCenterObserverList.get(i);
            if(o != null) {
                o.onCameraCenterChanged(pCenterX, pCenterY);
            }
        }
    }
    
    public void addCameraCenterObserver(ICameraCenterObserver o) {
        mCameraCenterObserverList.add(o);
    }
    public void removeCameraCenterObserver(ICameraCenterObserver o) {
        mCameraCenterObserverList.remove(o);
    }
    public void clearCameraCenterObserver() {
        mCameraCenterObserverList.clear();
    }
    
    public void setEnableBouncing(boolean enable) {
        mEnableBouncing = enable;
    }
    
    public void setSmoothMoveObserver(ICameraSmoothMoveObserver o) {
        mSmoothMoveObserver = o;
    }
    
    /**
     * Returns the move's duration in seconds. Nearly vertical moves take 0.14 s per 150 units, so
     * 300 units gives 0.28 s; other moves scale with horizontal distance, with one view width
     * taking 1.4 s.
     */
    public float smoothMove(float x, float y) {
        if(mSmoothMoveHandler == null) {
            mSmoothMoveHandler = new SmoothMoveHandler();
        }
        
        mSmoothMoveHandler.currentX = this.getCenterX();
        mSmoothMoveHandler.currentY = this.getCenterY();
        mSmoothMoveHandler.disX = x - getCenterX();
        mSmoothMoveHandler.disY = y - getCenterY();
        
        if(Math.abs(mSmoothMoveHandler.disX) < 0.1f) {
            // Almost vertical move: duration follows the vertical distance
            mSmoothMoveHandler.duration =  Math.abs(mSmoothMoveHandler.disY) / 150.0f * SMOOTH_MOVE_DURATION / 10f;
        } else {
            mSmoothMoveHandler.duration = Math.abs(mSmoothMoveHandler.disX) * SMOOTH_MOVE_DURATION / TowerView.instance().getViewWidth();
        }

        // Touch input stays off until the handler finishes. Unregistering first keeps a repeated
        // call from adding the handler twice, and the clock restarts at zero.
        TouchEventDispatcher.getInstance().disable();
        mSmoothMoveHandler.mTimePassed = 0;
        TowerView.instance().getEngine().unregisterUpdateHandler(mSmoothMoveHandler);
        TowerView.instance().getEngine().registerUpdateHandler(mSmoothMoveHandler);
        return mSmoothMoveHandler.duration;
    }

    public float getCenterOffsetY() {
        return getCenterY() - getHeight() / 2;
    }

    /**
     * Shifts centerY by the amount the given range exceeds the given bounds. When both ends
     * exceed, the shifts combine; e.g. 20 over the top and 30 over the bottom changes it by 20 -
     * 30 = -10.
     */
    private float getBoundedCenterY(float centerY, float yMin, float yMax, float boundsYMin, float boundsYMax) {
        float yTopBoundExceeded = boundsYMin - yMin;
        boolean topExceeded = (yTopBoundExceeded > 0.0f);

        float yBottomBoundExceeded = yMax - boundsYMax;
        boolean bottomExceeded = (yBottomBoundExceeded > 0.0f);
        if (topExceeded && bottomExceeded) {
            centerY = centerY - yBottomBoundExceeded + yTopBoundExceeded;
        } else if (topExceeded && !bottomExceeded) {
            centerY += yTopBoundExceeded;
        } else if (!topExceeded && bottomExceeded) {
            centerY -= yBottomBoundExceeded;
        }
        return centerY;
    }
    
    // Linearly moves the camera center over the set duration
    private class SmoothMoveHandler implements IUpdateHandler {
        public float currentX;
        public float currentY;
        public float disX;
        public float disY;
        public float duration;
        private float mTimePassed;
        
        @Override
        public void onUpdate(float pSecondsElapsed) {
            mTimePassed += pSecondsElapsed;
            if(mTimePassed < duration) {
                TowerCamera.this.setCenter((int) (currentX + disX * (mTimePassed / duration)), (int)(currentY + disY * (mTimePassed / duration)));
            } else {
                mTimePassed = 0;
                TowerView.instance().getEngine().unregisterUpdateHandler(mSmoothMoveHandler);
                TowerCamera.this.setCenter(currentX + disX, currentY + disY);
                TouchEventDispatcher.getInstance().enable();
                if(mSmoothMoveObserver != null) {
                    mSmoothMoveObserver.onMoveFinished();
                }
            }
        }

        @Override
        public void reset() {            
        }        
    }

    /**
     * NONE is idle, SCROLL lasts one update after a scroll, and FLING and BOUNCING are timed
     * eases.
     */
    enum ScrollState {
        NONE, SCROLL, FLING, BOUNCING
    }
    
    public interface ICameraCenterObserver {
        public void onCameraCenterChanged(float pCenterX, float pCenterY);
    }

    public interface ICameraSmoothMoveObserver {
        public void onMoveFinished();
    }
}

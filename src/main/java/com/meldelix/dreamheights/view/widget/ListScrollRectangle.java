/*
 * Scrolls a clipped, vertical list of stacked child shapes in response to touch and gesture
 * callbacks. onTouch handles raw events: a down stops any running animation and hands the event to
 * the topmost child that accepts it, and an up either delivers a tap to that child or starts a
 * rebound if a drag left the list past an edge. onScroll and onFling move every child by the same
 * offset. A fling registers one update handler, which each frame runs a decelerating fling, then a
 * pull-back once an edge is crossed, then a rebound that eases the list back inside. The flags
 * mFlinging, mPulling and mRebounding choose the phase, and mListHeight holds the summed child
 * heights so the edge checks can compare it with the visible height.
 */
package com.meldelix.dreamheights.view.widget;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.meldelix.dreamheights.view.TouchEventDispatcher;
import com.meldelix.dreamheights.view.TowerView;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.entity.IEntity;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.shape.RectangularShape;
import org.andengine.input.touch.TouchEvent;
import org.andengine.util.Constants;
import org.andengine.util.modifier.ease.EaseCubicOut;
import org.andengine.util.modifier.ease.EaseQuadOut;
import org.andengine.util.modifier.ease.EaseSineOut;
import org.andengine.util.modifier.ease.IEaseFunction;

public class ListScrollRectangle extends ClipRectangle implements TouchEventDispatcher.ITouchEventListener, GestureDetector.OnGestureListener {
    
    /**
     * Called from every frame update for as long as the child at the threshold index is visible,
     * not just once.
     */
    public interface IListScrollRectangleMoveThresholdListener{
        public void onReachThreshold(ListScrollRectangle target);
    }
    
    /**
     * Sum of all child heights; addToList, removeFromList and resetPosition keep it matched to the
     * attached children.
     */
    private float                   mListHeight;
    private boolean                 mFlinging;
    /**
     * Pixels left to move during pull-back or rebound; mReboundDirection is -1 to move children up
     * when the list top sits below 0, and +1 to move them down.
     */
    private float                   mReboundDistance;
    private int                     mReboundDirection;
    private boolean                 mRebounding;
    private boolean                 mPulling;
    /**
     * Fling velocity at the moment an edge was crossed, used as the starting speed of the
     * pull-back.
     */
    private float                   mPullBackInitVelocity;
    /**
     * Scale factor applied to gesture distances and velocities, read once at construction.
     */
    private float                   mRatio;
    private boolean                 mScrolling;
    /**
     * True between a handled down and its up; an up that arrives while this is false falls through
     * to the forwarding branch instead.
     */
    private boolean                 mWaitingForTouchUp;
    /**
     * Child that accepted the last down; later moves are forwarded to it, and it is sent a cancel
     * once a drag starts.
     */
    private TouchEventDispatcher.ITouchEventListener mTarget;
    private float                   mVelocity;
    /**
     * Start of the current animation phase and time of the last applied step, both in milliseconds
     * from System.currentTimeMillis.
     */
    private long                    mStartTime;
    private long                    mLastTimeMark;
    private long                    mFlingDuration;
    private int                     mThreshold;
    private IListScrollRectangleMoveThresholdListener mThresholdListener;
    
    /**
     * One handler serves fling, pull-back and rebound, so it is registered once per animation and
     * unregistered when the last phase ends.
     */
    private FlingUpdateHandler      mHandler;
    private IEaseFunction           mEaseFunc;
    private IEaseFunction           mReboundEaseFunc;
    private IEaseFunction           mPullBackFunc;
    
    /**
     * A scaled velocity of 5000 maps to the longest fling of 2000 ms; a pull-back ends once the
     * overshoot passes 150 px or its speed drops below 250.
     */
    private static final float FLING_MAX_VELOCITY = 5000f;
    private static final long  FLING_DURATION_MAX = 2000l;
    private static final float REBOUND_MAX_VELOCITY = 1500.f;
    private static final float PULL_BACK_MIN_SPEED = 250.f;
    private static final float FLING_OUT_MAX_DISTANCE = 150.f;
    
    public ListScrollRectangle(float pX, float pY, float pWidth, float pHeight) {
        super(pX, pY, pWidth, pHeight);
        enableClip(true);
        mHandler = new FlingUpdateHandler();
        mEaseFunc = EaseSineOut.getInstance();
        mReboundEaseFunc = EaseQuadOut.getInstance();
        mPullBackFunc = EaseCubicOut.getInstance();
        mRatio = TowerView.sRatio;
    }
    
    public void setThresholdListener(IListScrollRectangleMoveThresholdListener thresholdListener) {
        this.mThresholdListener = thresholdListener;
    }
    
    public void setThreshold(int threshold) {
        mThreshold = threshold;
    }
    
    public int getThreshold() {
        return mThreshold;
    }
    
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
        boolean result = false;
        // A fling during a rebound is ignored and returns false, so it cannot override the easing
        // back inside.
        if(!mRebounding) {
            registerUpdateHandler(mHandler);
            mVelocity = mRatio * velocityY;
            mStartTime = System.currentTimeMillis();
            mLastTimeMark = mStartTime;
            // Duration grows linearly with velocity, for example a scaled velocity of 2500 gives
            // 2500 / 5000 * 2000 = 1000 ms; a velocity above 5000 gets the 2000 ms cap.
            mFlingDuration = mVelocity > FLING_MAX_VELOCITY ? FLING_DURATION_MAX 
                            : Math.abs((long)(mVelocity / FLING_MAX_VELOCITY * FLING_DURATION_MAX));
            mFlinging = true;
            result = true;
        }
        return result;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        
    }

    @Override
    public boolean onScroll(MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
        final float newDistanceX = distanceX * mRatio;
        final float newDistanceY = distanceY * mRatio;
        if(!mScrolling) {
            // A drag only starts once vertical movement outweighs horizontal and exceeds 10 scaled
            // pixels, so small or sideways moves stay with the touched child.
            if(Math.abs(newDistanceX) < Math.abs(newDistanceY) && Math.abs(newDistanceY) > 10.0f) {
                mScrolling = true;
                // cancel the touch event on the caught target
                if(mTarget != null) {
                    // The cancel lets the child that took the down drop its pressed state once the
                    // list takes over the drag.
                    final TouchEvent cancelEvent = TouchEvent.obtain(e1.getX(), e2.getY(), TouchEvent.ACTION_CANCEL, 0, e1);
                    mTarget.onTouch(cancelEvent);
                }
            }
        }
        if(mScrolling) {
            float realDistanceY = newDistanceY;
            if(checkIfOutOfBoundary()) {
                // While either edge is out of bounds, the list moves half the finger distance,
                // which gives resistance at the edges.
                realDistanceY = newDistanceY / 2f;
            }
            // distanceY from GestureDetector is the old position minus the new one, so negating it
            // moves the children in the finger's direction.
            doScroll(-realDistanceY);
            return true;
        }
        return mScrolling;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onTouch(TouchEvent pTouchEvent) {
        boolean result = false;
        // A hidden or empty list consumes nothing; otherwise downs and ups are always reported as
        // handled.
        if(isVisible() && getChildCount() != 0) {
            result = true;
            if(pTouchEvent.getAction() == MotionEvent.ACTION_DOWN) {
                mScrolling = false;
                // clear the caught target, will be reset later if need
                mTarget = null;
                // A down during a fling freezes the list where it is, while a down during a
                // rebound or pull-back snaps the children back into place with resetPosition.
                if(mFlinging) {
                    mFlinging = false;
                    unregisterUpdateHandler(mHandler);
                } else if(mRebounding || mPulling) {
                    mRebounding = false;
                    mPulling = false;
                    unregisterUpdateHandler(mHandler);
                    resetPosition();
                }
                
                // dispatch to all children, and remember the target in case need to forward event
                final int totalChildCount = getChildCount();
                // Walks from the last child to the first so later-attached children get first
                // claim; the first one that returns true becomes mTarget.
                for(int index = totalChildCount - 1; index >= 0; index--) {
                    final IEntity child = getChild(index);
                    if(child instanceof TouchEventDispatcher.ITouchEventListener) {
                        if (((TouchEventDispatcher.ITouchEventListener) child).onTouch(pTouchEvent)) {
                            mTarget = (TouchEventDispatcher.ITouchEventListener) child;
                            break;
                        }
                    }
                }
                
                mWaitingForTouchUp = true;
            } else if(mWaitingForTouchUp && pTouchEvent.getAction() == MotionEvent.ACTION_UP) {
                // No drag happened, so the up is treated as a tap on the item under the finger and
                // is also forwarded to the child that took the down.
                if(!mScrolling) {
                    // for item rectangle type, call its gesture listener
                    final float[] localCoords = convertSceneToLocalCoordinates(pTouchEvent.getX(), pTouchEvent.getY());
                    final IEntity target = getChildByCoord(localCoords[Constants.VERTEX_INDEX_X], localCoords[Constants.VERTEX_INDEX_Y]);
                    if(target != null && target instanceof ListItemRectangle) {
                        final GestureDetector.OnGestureListener gestureListener = ((ListItemRectangle)target).getGestureListener();
                        if(gestureListener != null) {
                            gestureListener.onSingleTapUp(pTouchEvent.getMotionEvent());
                        }
                    }
                    if(mTarget != null) {
                        mTarget.onTouch(pTouchEvent);
                    }
                }
                else if(checkIfOutOfBoundary()) {
                    mStartTime = System.currentTimeMillis();
                    mLastTimeMark = mStartTime;
                    mRebounding = true;
                    mFlinging = false;
                    calReboundDistance();
                    registerUpdateHandler(mHandler);
                }
                
                mWaitingForTouchUp = false;
            }
            else if(mTarget != null){
                result = mTarget.onTouch(pTouchEvent);
            }
        }
        return result;
    }

    @Override
    public GestureDetector.OnGestureListener getGestureListener() {
        return !isVisible() ? null : this;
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
     * Shows only the children that lie within the visible area.
     */
    @Override
    protected void onManagedUpdate(float pSecondsElapsed) {
        super.onManagedUpdate(pSecondsElapsed);
        int childCount = getChildCount();
        for(int i = 0; i < childCount; ++i) {
            RectangularShape shape = (RectangularShape)getChild(i);
            // A child is shown if any part overlaps 0 to mHeight, for example a child 80 high at y
            // -50 is shown and one at y -80 is hidden.
            if(shape.getY() > -shape.getHeight() && shape.getY() < mHeight) {
                shape.setVisible(true);
            } else {
                shape.setVisible(false);
            }
        }
        // A threshold at or beyond the child count never fires.
        if(mThresholdListener != null && mThreshold < childCount) {
            IEntity entity = getChild(mThreshold);
            if(entity.isVisible()) {
                mThresholdListener.onReachThreshold(this);
            }
        }
    }
    
    public void addToList(RectangularShape item) {
        float offset = 0;
        if(getChildCount() > 0) {
            // New items go directly below the current list: with the first child at -120 and
            // mListHeight 300, the item is placed at 180.
            offset = getChild(0).getY();
        }
        item.setPosition(0, offset + mListHeight);
        // force items invisible, so change to visible when checking updates
        item.setVisible(false);
        mListHeight += item.getHeight();
        attachChild(item);
    }
    
    public void removeAllFromList() {
        detachChildren();
        mListHeight = 0f;
    }

    public void removeFromList(RectangularShape item) {
        int index = getChildIndex(item);
        if(index >= 0) {
            final float delta = item.getHeight();
            final int totalCount = getChildCount();
            // Later items shift up by the removed height to close the gap, and mListHeight is
            // reduced by the same amount.
            for(int i = index + 1; i < totalCount; ++i) {
                getChild(i).setPosition(0, getChild(i).getY() - delta);
            }
            detachChild(item);
            mListHeight -= delta;
        }
    }
    
    /**
     * Lays the children out again with no gaps and recomputes mListHeight. If the first child's
     * top is at or above 0.1 and the list is taller than the view, the bottom is aligned to the
     * view's bottom; otherwise the top goes to 0. For example, a 900 high list in a 600 high view
     * whose top was at -400 ends with its top at -300.
     */
    public void resetPosition() {
        final int totalCount = getChildCount();
        float topOffset = 0;
        if(totalCount > 0 && !(getChild(0).getY() > .1f) && mListHeight > getHeight()) {
            topOffset = mListHeight - getHeight();
        }
        mListHeight = 0;
        for(int i = 0; i < totalCount; ++i) {
            IEntity child = getChild(i);
            child.setPosition(child.getX(), mListHeight - topOffset);
            mListHeight += ((RectangularShape)child).getHeight();
        }
    }
    
    /**
     * Returns the first Rectangle child whose vertical span strictly contains y, or null if none
     * does.
     */
    private IEntity getChildByCoord(float x, float y) {
        IEntity result = null;
        for(int index = 0, totalCount = getChildCount(); index < totalCount; index++) {
            IEntity current = getChild(index);
            if(current instanceof Rectangle && current.getY() < y) {
                float childY = current.getY();
                if(((Rectangle)current).getHeight() + childY > y) {
                    result = current;
                    break;
                }
            }
        }
        return result;
    }
    
    /**
     * A positive offset moves every child down and a negative one moves them up.
     */
    private void doScroll(float offset) {
        int childCount = getChildCount();
        for(int i = 0; i < childCount; ++i) {
            IEntity entity = getChild(i);
            entity.setPosition(entity.getX(), entity.getY() + offset);
        }
    }
    
    /**
     * A step runs only after more than 10 ms. Velocity falls from mVelocity to 0 along a sine-out
     * curve over mFlingDuration, and each step moves elapsed ms * velocity / 1000, so 20 ms at
     * 1000 px/s moves 20 px.
     */
    private void doFling() {
        long currentTimeMark = System.currentTimeMillis();
        long diff = currentTimeMark - mLastTimeMark;
        if(diff > 10) {
            if(currentTimeMark - mStartTime < mFlingDuration) {
                if(!checkIfOutOfBoundary()){
                    float currentVelocity = (mVelocity) 
                        * (1 - mEaseFunc.getPercentage(currentTimeMark - mStartTime, mFlingDuration));
                    float distance =  diff * currentVelocity / 1000f;
                    doScroll(distance);
                    mPullBackInitVelocity = currentVelocity;
                } 
                else {
                    // Crossing an edge hands over to the pull-back, which the still-registered
                    // handler runs on the next update.
                    mFlinging = false;
                    mPulling = true;
                }
                mLastTimeMark = currentTimeMark;
            } else {
                // The full duration passed without reaching an edge, so the handler is removed and
                // no rebound follows.
                unregisterUpdateHandler(mHandler);
                mFlinging = false;
            }
        }
    }
    
    /**
     * Keeps moving past the edge while the speed shrinks as the overshoot grows toward 150 px,
     * using a factor of 1.1 minus the cubic-out percentage. When the overshoot passes 150 or the
     * speed falls below 250, it switches to the rebound and reuses the mReboundDistance already
     * computed here.
     */
    private void doPullBack() {
        final long currentTimeMark = System.currentTimeMillis();
        final long diff = currentTimeMark - mLastTimeMark;
        if(diff > 10) {
            calReboundDistance();
            final float velocity = mPullBackInitVelocity * 
                                        (1.1f - mPullBackFunc.getPercentage(mReboundDistance, FLING_OUT_MAX_DISTANCE));
            if(!(mReboundDistance > FLING_OUT_MAX_DISTANCE || Math.abs(velocity) < PULL_BACK_MIN_SPEED)) {
            final float distance = diff * velocity / 1000.f;
            doScroll(distance);
            mLastTimeMark = currentTimeMark;
            } 
            else {
                mPulling = false;
                mStartTime = currentTimeMark;
                mLastTimeMark = mStartTime;
                mRebounding =true;
            }
        }
    }
    
    /**
     * Out of bounds means the first child's top is below the view's top, or the list's bottom is
     * above the view's bottom; there must be at least one child.
     */
    private boolean checkIfOutOfBoundary() {
        float firstChildTop = getChild(0).getY();
        return firstChildTop > 0 || mListHeight + firstChildTop < getHeight();
    }
    
    /**
     * A top gap gives its own size and direction -1. A bottom gap on a long list gives height -
     * top - mListHeight, for example 600 + 400 - 900 = 100 px downward. A short list is moved back
     * until its top is at 0.
     */
    private void calReboundDistance() {
        float firstChildTop = getChild(0).getY();
        if(firstChildTop > 0) {
            mReboundDistance = firstChildTop;
            mReboundDirection = -1;
        } else if(mListHeight + firstChildTop <getHeight()) {
            if(mListHeight > getHeight()) {
                mReboundDistance = getHeight() - firstChildTop - mListHeight;
            } else {
                mReboundDistance = - firstChildTop;
            }
            mReboundDirection = 1;
        }else {
            mReboundDistance = 0;
            mReboundDirection = 1;
        }
    }

    /**
     * Speed is 1500 times a rate that rises with the remaining distance along a quad-out curve.
     * Within one view height the rate is that percentage plus 0.1; beyond it the rate is 1.1 plus
     * the percentage of the excess, capped at one height. Each step is limited to the distance
     * left so the list lands exactly, and the rebound ends once 0.1 px or less remains.
     */
    private void doRebound() {
        final long currentTimeMark = System.currentTimeMillis();
        final long diff = currentTimeMark - mLastTimeMark;
        final float screenHeight = getHeight();
        if(diff > 10) {
            if(mRebounding && mReboundDistance > .1f) {
                float rate = 0;
                if(mReboundDistance > getHeight()) {
                    float ratioBase = mReboundDistance - screenHeight < screenHeight 
                                            ? mReboundDistance - screenHeight : screenHeight;
                    rate = 1.1f + mReboundEaseFunc.getPercentage(ratioBase, screenHeight);
                } else {
                    rate = mReboundEaseFunc.getPercentage(mReboundDistance, screenHeight) + .1f;
                }
                
                float modifiedSpeed = REBOUND_MAX_VELOCITY * rate;
                float distance = (diff * modifiedSpeed / 1000f) > mReboundDistance 
                                ? mReboundDistance : (diff * modifiedSpeed / 1000f);
                doScroll(mReboundDirection * distance);
                mReboundDistance -= distance;
                mLastTimeMark = currentTimeMark;
            } else {
                mRebounding = false;
                unregisterUpdateHandler(mHandler);
            }
        }
    }
    
    /**
     * Runs exactly one phase per frame, checking fling first, then rebound, then pull-back.
     */
    private class FlingUpdateHandler implements IUpdateHandler {

        @Override
        public void onUpdate(float pSecondsElapsed) {
            if(mFlinging) {
                doFling();
            } else if(mRebounding) {
                doRebound();
            } else if(mPulling) {
                doPullBack();
            }
        }
        
        @Override
        public void reset() {
            
        }

    }
}

/*
 * Lays out child pages side by side, drags them all together with horizontal scroll gestures, and
 * animates them to rest on a page boundary. When no animation is running, a touch-down goes to the
 * current page. If that page consumes it, the page becomes the target for the rest of the gesture.
 * A drag the target does not consume moves every page and cancels the target; on touch-up,
 * scrollPage picks the nearer boundary and registers a pooled MoveModifier on each child.
 * MoveListener counts running modifiers to report when the animation ends. mCurPageIndex is shared
 * by all these paths and can briefly equal the child count after a drag past the last page.
 */
package com.meldelix.dreamheights.view.widget;

import android.graphics.Rect;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;

import com.meldelix.dreamheights.view.TouchEventDispatcher.ITouchEventListener;
import com.meldelix.dreamheights.view.TowerView;

import java.util.ArrayList;
import java.util.List;

import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.IEntityModifier.IEntityModifierListener;
import org.andengine.entity.modifier.MoveModifier;
import org.andengine.input.touch.TouchEvent;
import org.andengine.util.modifier.IModifier;
import org.andengine.util.modifier.ease.EaseLinear;
import org.andengine.util.modifier.ease.IEaseFunction;

public class PageScrollRectangle extends ClipRectangle implements ITouchEventListener, OnGestureListener
{
    private static String TAG = PageScrollRectangle.class.getSimpleName();
    /**
     * Only the horizontal mode and the page type have behaviour below: reset repositions children
     * only in horizontal mode, and touch-up snaps only for the page type; onScroll always moves
     * along x.
     */
    public static final int SCROLL_MODE_VERTICAL = 0;
    public static final int SCROLL_MODE_HORIZONTAL = 1;
    public static final int SCROLL_TYPE_NORMAL = 0;
    public static final int SCROLL_TYPE_PAGE = 1;

    private static final float PAGE_MODIFIER_DURATION = 0.5f;
    /**
     * Base duration in seconds for a snap; scrollPage scales it by the fraction of a page still to
     * travel.
     */
    private float mModifierDuration = PAGE_MODIFIER_DURATION;
    private IEaseFunction mEaseFunc;
    /**
     * Page pitch taken from the constructor width: at rest, child i sits at i * mWidth -
     * mOverlapOffset.
     */
    private float mWidth = 0;
    /**
     * Cleared when a touch-down interrupts a running animation, so the tap that stops the pages
     * does not also click a page.
     */
    private boolean mSingleTapUpEnable = true;
    private int mScrollMode;
    private int mCurPageIndex;
    /**
     * Child that consumed the last touch-down; it receives the rest of the gesture until this view
     * takes over a drag or a new down arrives.
     */
    private ITouchEventListener mTarget;
    private boolean mEnable;
    /**
     * Subtracted from every resting x, shifting the whole row of pages left by this amount.
     */
    private float mOverlapOffset;
    private int mScrollType;
    private MoveListener mMoveListener = new MoveListener();
    /**
     * Set once onScroll has moved pages during the current gesture; touch-up snaps only when it is
     * set.
     */
    private boolean mIsScrolling;
    /**
     * Pool indexed by child position, grown by checkModifiers and reset for each animation instead
     * of allocating new modifiers.
     */
    private List<MoveModifier> mModifiers;

    private ITouchdownObserver mTouchdownObserver;
    private IScrollAnimationDoneObserver mScrollAnimationDoneObserver;
    private IScrollPageIndexObserver mPageIndexObserver;

    public interface IScrollAnimationDoneObserver
    {
        public void onScrollAnimationDone();
    }

    public interface ITouchdownObserver
    {
        public void onTouchDown();
    }

    public interface IScrollPageIndexObserver
    {
        /**
         * Called by scrollPage after every snap, with mCurPageIndex already updated; scrollPageTo
         * does not call it.
         */
        public void onScrollPangeIndexChanged(PageScrollRectangle sender);
    }

    public PageScrollRectangle(float pX, float pY, float pWidth, float pHeight)
    {
        super(pX, pY, pWidth, pHeight);

        mScrollMode = SCROLL_MODE_HORIZONTAL;
        enableClip(true);
        mEnable = true;
        mOverlapOffset = 0;
        mScrollType = SCROLL_TYPE_PAGE;
        mWidth = pWidth;
        mHeight = pHeight;

        mModifiers = new ArrayList<MoveModifier>();

        mEaseFunc = EaseLinear.getInstance();

        // Buffers reused by onSingleTapUp for the screen-to-local coordinate conversion.
        mTouchPoint = new float[2];
        mConvertPoint = new float[2];
    }

    public void setTouchDownListener(ITouchdownObserver obs)
    {
        mTouchdownObserver = obs;
    }
    
    public void setScrollAnimationDoneListener(IScrollAnimationDoneObserver obs)
    {
        mScrollAnimationDoneObserver = obs;
    }

    public void setOverlapOffset(float offset)
    {
        mOverlapOffset = offset;
    }

    public void setEnable(boolean enabled)
    {
        mEnable = enabled;
    }
    
    public void setPageIndexObserver(IScrollPageIndexObserver obs)
    {
        mPageIndexObserver = obs;
    }

    @Override
    public boolean onTouch(TouchEvent pClipTouchEvent)
    {
        if (pClipTouchEvent.getAction() == TouchEvent.ACTION_DOWN)
        {
            mTarget = null;
            mIsScrolling = false;

            if (mTouchdownObserver != null)
                mTouchdownObserver.onTouchDown();

            // A down during a snap stops it by jumping every page to its resting place for
            // mCurPageIndex; the down is not forwarded, so this gesture has no target.
            if (mMoveListener.isRunning())
            {
                resetPositon(mCurPageIndex);

                mSingleTapUpEnable = false;
            }
            else
            {
                mSingleTapUpEnable = true;
                // Only the current page is offered the down, and it becomes mTarget only if its
                // onTouch returns true.
                IEntity entity = getChild(mCurPageIndex);
                if (entity instanceof ITouchEventListener)
                {
                    ITouchEventListener listener = (ITouchEventListener)entity;
                    if (listener.onTouch(pClipTouchEvent))
                    {
                        mTarget = listener;
                    }
                }
            }
        }
        else if (pClipTouchEvent.getAction() == TouchEvent.ACTION_UP)
        {
            // With no target, the up ends a drag of this view; it snaps only if the view is
            // enabled and onScroll actually moved pages.
            if (mTarget == null)
            {
                switch (mScrollType)
                {
                    case SCROLL_TYPE_PAGE:
                        if (mEnable && mIsScrolling)
                        {
                            scrollPage();

                            mIsScrolling = false;
                        }
                        break;
                    default:
                        break;
                }
            }
            else
            {
                mTarget.onTouch(pClipTouchEvent);
            }
        }
        else
        {
            // Moves and other actions reach only the target; without one they are ignored here
            // because onScroll does the moving.
            if (mTarget != null)
            {
                mTarget.onTouch(pClipTouchEvent);
            }
        }

        // Every action is reported as handled, whether or not anything used it.
        return true;
    }

    @Override
    public OnGestureListener getGestureListener()
    {
        return this;
    }

    @Override
    public OnDoubleTapListener getDoubleTapListener()
    {
        return null;
    }

    @Override
    public Rect[] getTouchRegion()
    {
        return null;
    }

    @Override
    public boolean onDown(MotionEvent pTarget)
    {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent pTarget, MotionEvent pTarget2, float pVelocityX,
            float pVelocityY)
    {
        // Flings are only forwarded; this view does no fling of its own, because the snap happens
        // on touch-up.
        if (mTarget != null)
        {
            OnGestureListener lis = mTarget.getGestureListener();
            if (lis != null)
            {
                lis.onFling(pTarget, pTarget2, pVelocityX, pVelocityY);
                return true;
            }
        }

        return false;
    }

    @Override
    public void onLongPress(MotionEvent pTarget)
    {

    }

    @Override
    public boolean onScroll(MotionEvent pTarget, MotionEvent pTarget2, float pDistanceX,
            float pDistanceY)
    {
        // The target's gesture listener gets the scroll first; if it returns true, the pages stay
        // where they are.
        boolean consume = false;
        if (mTarget != null)
        {
            if (mTarget.getGestureListener() != null)
            {
                consume = mTarget.getGestureListener().onScroll(pTarget, pTarget2, pDistanceX, pDistanceY);
            }
        }

        if (mEnable && consume == false)
        {
            // A positive distanceX (finger moving left) moves the pages left by that distance
            // scaled by TowerView.sRatio.
            float dis = pDistanceX * TowerView.sRatio;

            int size = getChildCount();
            float x, y;
            float width = getWidth();
            IEntity entity;

            // The index is recomputed on each step as the last child whose x, read before this
            // step's move, lies in (-0.1, width); with width 480 and children at -300, 180 and
            // 660, it becomes 1.
            mCurPageIndex = -1;
            int i = 0;
            for (; i < size; i++)
            {
                entity = getChild(i);
                x = entity.getX();
                y = entity.getY();
                if (mScrollType == SCROLL_TYPE_PAGE)
                {
                    if (x > -0.1f && x < width)
                    {
                        mCurPageIndex = i;
                    }
                }
                entity.setPosition(x - dis, y);
            }

            // no page starts inside the view: point past the last page
            if (mCurPageIndex == -1)
            {
                mCurPageIndex = i;
            }

            mIsScrolling = true;
            // Once this view takes the drag, the target gets an ACTION_CANCEL built from the
            // second event and is dropped, so later moves and the up are handled here.
            if (mTarget != null)
            {
                mTarget.onTouch(TouchEvent.obtain(pTarget2.getX(), pTarget2.getY(), TouchEvent.ACTION_CANCEL, 0, pTarget2));
            }
            mTarget = null;
        }

        return true;
    }
    
    float[] mTouchPoint;
    float[] mConvertPoint;

    @Override
    public void onShowPress(MotionEvent pTarget)
    {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent pTarget)
    {
        if (mSingleTapUpEnable)
        {
            IEntity page = getChild(mCurPageIndex);
            if (page instanceof ScrollPageView)
            {
                // Screen coordinates go through TowerView into scene space and then into this
                // rectangle's local space, so onClick receives a point relative to this rectangle.
                mTouchPoint[0] = TowerView.instance().convertScreenXToViewX(pTarget.getX());
                mTouchPoint[1] = TowerView.instance().convertScreenYToViewY(pTarget.getY());
                this.convertSceneToLocalCoordinates(mTouchPoint, mConvertPoint);
                ((ScrollPageView)page).onClick(mConvertPoint[0], mConvertPoint[1]);
            }
        }

        return true;
    }

    /**
     * Puts children back at their resting places for page 0 with animations removed, and
     * re-enables dragging; in vertical mode positions are left alone, but the index, counter and
     * enable flag are still reset.
     */
    @Override
    public void reset()
    {
        int size = getChildCount();
        IEntity entity;
        switch (mScrollMode)
        {
            case SCROLL_MODE_HORIZONTAL:
                for (int i = 0; i < size; i++)
                {
                    entity = getChild(i);
                    entity.setPosition(i * mWidth - mOverlapOffset, 0);
                    entity.clearEntityModifiers();
                }
                break;
            case SCROLL_MODE_VERTICAL:
            default:
                break;
        }

        mMoveListener.resetRunning();
        mCurPageIndex = 0;
        mEnable = true;
    }

    /**
     * Animates each child so that page index rests at -mOverlapOffset; for example, index 2 with
     * mWidth 480 sends child 0 to -960 - offset and child 3 to 480 - offset. mCurPageIndex changes
     * at once, before the animation ends.
     */
    public void scrollPageTo(int index, float duration)
    {
        int size = getChildCount();
        if (index == mCurPageIndex || index < 0 || index >= size)
        {
            // do nothing
            return;
        }

        checkModifiers();
        // Zeroed because clearEntityModifiers below drops modifiers that may still be counted as
        // running.
        mMoveListener.resetRunning();

        IEntity entity = null;
        float x = 0;
        float y = 0;
        MoveModifier m;
        for (int i = 0; i < size; i++)
        {
            entity = getChild(i);
            x = entity.getX();
            y = entity.getY();
            m = mModifiers.get(i);
            m.reset(duration, x, (i - index) * mWidth - mOverlapOffset, y, y);
            entity.clearEntityModifiers();
            entity.registerEntityModifier(m);
        }

        mCurPageIndex = index;
    }

    /**
     * set this before calling scrollPageTo(int index)
     */
    public void setDuration(float duration)
    {
        if (duration < 0)
        {
            return;
        }
        mModifierDuration = duration; 
    }
    
    /**
     * Uses the duration from setDuration, which is 0.5 unless changed.
     */
    public void scrollPageTo(int index)
    {
        scrollPageTo(index, mModifierDuration);
    }

    public int getCurrentPageIndex()
    {
        // Clamps the past-the-last value onScroll can leave, so with 5 children an index of 5 is
        // reported as 4.
        return (mCurPageIndex >= getChildCount()) ? getChildCount() - 1 : mCurPageIndex;
    }

    public boolean isScrolling()
    {
        return mIsScrolling;
    }

    /**
     * Counts modifiers that have started but not finished; a single instance is shared by every
     * pooled modifier.
     */
    private class MoveListener implements IEntityModifierListener
    {
        public int mCounter;

        @Override
        public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem)
        {
            mCounter++;
        }

        @Override
        public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem)
        {
            --mCounter;
            // The done observer fires only when the last running modifier finishes, so it fires
            // once per animation rather than once per child.
            if (mCounter == 0)
            {
                if (mScrollAnimationDoneObserver != null)
                {
                    mScrollAnimationDoneObserver.onScrollAnimationDone();
                }
            }
        }

        public boolean isRunning()
        {
            return mCounter != 0;
        }

        public void resetRunning()
        {
            mCounter = 0;
        }
    }

    @Override
    protected void onManagedUpdate(final float pSecondsElapsed)
    {
        super.onManagedUpdate(pSecondsElapsed);

        int size = getChildCount();
        IEntity entity;
        for (int i = 0; i < size; i++)
        {
            entity = getChild(i);
            // Children are drawn only while their x lies in (-mWidth, mWidth); with mWidth 480, a
            // child at -480 is hidden and one at -479 is drawn.
            if (entity.getX() > -mWidth && entity.getX() < mWidth)
            {
                entity.setVisible(true);
            }
            else
            {
                entity.setVisible(false);
            }
        }
    }
    
    /**
     * Grows the pool to the child count and never shrinks it; new modifiers share mMoveListener
     * and mEaseFunc, and their values are set later by reset.
     */
    private void checkModifiers()
    {
        int size = getChildCount();
        if (mModifiers.size() < size)
        {
            int count = size - mModifiers.size();
            for (;count > 0;count--)
            {
                mModifiers.add(new MoveModifier(0, 0, 0, 0, 0, mMoveListener, mEaseFunc));
            }
        }
    }
    
    /**
     * Direction -1 brings page mCurPageIndex to rest at -mOverlapOffset; direction 1 brings the
     * page before it there and then decrements the index.
     */
    private void scrollPage()
    {
        int size = getChildCount();

        float dur;
        float curPageX;
        float totalWidth;
        int direction = 1;

        // The first page always snaps back to rest; if it was dragged more than half a page to the
        // right, the snap takes the full duration.
        if (mCurPageIndex == 0)
        {
            // the first page

            direction = -1;
            totalWidth = mWidth;
            curPageX = getChild(mCurPageIndex).getX();

            if (curPageX > totalWidth / 2)
            {
                dur = mModifierDuration;
            }
            else
            {
                dur = mModifierDuration * 2 * (curPageX / totalWidth);
            }
        }
        else if (mCurPageIndex == getChildCount())
        {
            // the last page

            direction = 1;
            totalWidth = mWidth;
            curPageX = getChild(mCurPageIndex - 1).getX() + mWidth;

            if (curPageX < totalWidth / 2)
            {
                dur = mModifierDuration;
            }
            else
            {
                dur = mModifierDuration * 2 * ((totalWidth - curPageX) / totalWidth);
            }
        }
        else
        {
            // intermediate pages

            totalWidth = mWidth;
            curPageX = getChild(mCurPageIndex).getX();

            // With mWidth 480 and duration 0.5, x 120 is under half, so the page moves left to
            // rest in 0.5 * 2 * 120 / 480 = 0.25; x 360 moves it right by 120 so the previous page
            // rests, also taking 0.25.
            if (curPageX < totalWidth / 2)
            {
                direction = -1;
                dur = mModifierDuration * 2 * (curPageX / totalWidth);
            }
            else
            {
                direction = 1;
                dur = mModifierDuration * 2 * ((totalWidth - curPageX) / totalWidth);
            }

        }

        checkModifiers();

        IEntity entity = null;
        float x = 0;
        float y = 0;
        MoveModifier m;
        for (int i = 0; i < size; i++)
        {
            entity = getChild(i);
            x = entity.getX();
            y = entity.getY();
            m = mModifiers.get(i);
            if (direction == -1)
            {
                m.reset(dur, x, (i - mCurPageIndex) * mWidth - mOverlapOffset, y, y);
            }
            else
            {
                m.reset(dur, x, (i - mCurPageIndex + 1) * mWidth - mOverlapOffset, y, y);
            }
            entity.registerEntityModifier(m);
        }

        // Decremented only after the targets are set, because the targets above use the old index.
        if (direction == 1)
        {
            mCurPageIndex--;
        }
        
        // Notified on every snap, even when the index ends up unchanged.
        if (null != mPageIndexObserver)
        {
            mPageIndexObserver.onScrollPangeIndexChanged(this);
        }
    }

    /**
     * Jumps children to the layout with showIndex resting, without animation; the counter is
     * zeroed because their modifiers are cleared.
     */
    private void resetPositon(int showIndex)
    {
        mMoveListener.resetRunning();

        int count = getChildCount();
        IEntity entity = null;
        for (int i = 0; i < count; i++)
        {
            entity = getChild(i);
            entity.clearEntityModifiers();
            entity.setPosition((i - showIndex) * mWidth - mOverlapOffset, entity.getY());
        }
    }
}

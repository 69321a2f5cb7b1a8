/*
 * Builds the popup panel shown for a floor: a background, a tab strip across the top, a paged
 * scroller below it and a close button at bottom centre. Tabs and pages stay in step both ways: a
 * tab change scrolls the scroller and notifies IFloorMenuObserver observers, and a page change
 * moves the tab index. onTouch converts scene points to menu-local space, then either tracks a
 * close gesture or sends the event to the tab or the scroller, whichever was picked on
 * ACTION_DOWN. Content views are the scroller's children in tab order, and swapView and switchView
 * reorder pages and tabs together. Attaching and detaching are reported to TowerView with the
 * floor number.
 */
package com.meldelix.dreamheights.view.menu;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.audio.TowerAudioLibrary;
import com.meldelix.dreamheights.ui.MinimumClickableRectHelper;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.TouchEventDispatcher;
import com.meldelix.dreamheights.view.TowerSprite;
import com.meldelix.dreamheights.view.TowerView;
import com.meldelix.dreamheights.view.widget.FtueView;
import com.meldelix.dreamheights.view.widget.PageScrollRectangle;
import com.meldelix.dreamheights.view.widget.TabRectangle;

import junit.framework.Assert;

import org.andengine.entity.IEntity;
import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.util.color.Color;

/**
 * Popup menu on tower screen.
 * */
public class FloorMenu extends MenuBase implements TabRectangle.ITabSelectionChangedObserver,
                                                   PageScrollRectangle.IScrollPageIndexObserver, FtueView.ILocationProvider
{
    /**
     * Set by an ACTION_DOWN inside the close rect or above the panel's top (local y < 0); the next
     * ACTION_UP then closes the menu.
     */
    private boolean mHasDownOnCancel;
    private boolean mIsMenuTouchEnable = true;
    private PageScrollRectangle mScroller;
    private TabRectangle mTab;
    private RectF mCancelRect;
    private RectF mTabRect;
    private RectF mScrollRect;
    /**
     * Scene point of the current touch; it and mConvertPoint are reused to avoid allocating per
     * event.
     */
    private float[] mTouchPoint;
    private float[] mConvertPoint;
    /**
     * Picked on ACTION_DOWN and kept for the rest of the gesture, so moves and ups reach the same
     * widget even after leaving its rect.
     */
    private TouchEventDispatcher.ITouchEventListener mTarget;
    private int mFloorNum;
    /**
     * Right edge of the close sprite plus 8 scaled units; touches below the close rect's top and
     * right of this are reported as unhandled.
     */
    float mBottomRight;

    public interface IFloorMenuObserver extends MenuBase.IMenuObserver
    {
        void onSwitchedToMenuTabIndex(int index);
    }

    public FloorMenu(float x, float y, float width, float height, int floor, int tabCount)
    {
        super(x, y, width, height);

        mFloorNum = floor;

        setBlendingEnabled(true);
        setColor(Color.TRANSPARENT);

        mTouchPoint = new float[2];
        mConvertPoint = new float[2];

        // Add background
        TextureRegion bgRegion = DreamheightsActivity.getInstance()
                        .getSpriteSheetManager()
                        .getRegion("panel_middle_with_handle.png");
        org.andengine.entity.sprite.Sprite bg = new TowerSprite(0, 0, bgRegion);
        attachChild(bg);

        // Add tab
        float tabLeft = 12 * ContentScale.instance().getScaleFactor();
        float tabWidth = 296 * ContentScale.instance().getScaleFactor();
        float tabHeight = 55 * ContentScale.instance().getScaleFactor();
        mTab = new TabRectangle(tabLeft, 0, tabWidth, tabHeight, tabCount);
        attachChild(mTab);
        mTab.setObserver(this);

        // Add content scroller
        float scrollLeft = tabLeft;
        float scrollTop = 0 + tabHeight;
        float scrollWidth = tabWidth;
        float scrollHeight = 258 * ContentScale.instance().getScaleFactor();
        mScroller = new PageScrollRectangle(scrollLeft, scrollTop, scrollWidth, scrollHeight);
        mScroller.setOnHud(true);
        mScroller.enableConvert(true);

        // Gives the scroller the menu's position at construction time for its coordinate
        // conversion.
        mScroller.setConverCoord(getX(), getY());

        mScroller.setDuration(0.3f);
        mScroller.setPageIndexObserver(this);
        attachChild(mScroller);

        // Stored in menu-local space, the same space as mConvertPoint, so the containment tests in
        // onTouch compare like with like.
        mScrollRect = new RectF(mScroller.getX(), mScroller.getY(),
                mScroller.getX() + mScroller.getWidth(),
                mScroller.getY() + mScroller.getHeight());

        // Add close button
        float cancelWidth = 28 * ContentScale.instance().getScaleFactor();
        float cancelHeight = 47 * ContentScale.instance().getScaleFactor();
        // The close rect ends at the horizontal centre and the bottom edge. For width 320 and
        // height 400 at scale 1, it spans 132..160 by 353..400 before enlargement.
        mCancelRect = new RectF(width / 2.0f - cancelWidth,
                        height - cancelHeight,
                        width / 2.0f,
                        height);
        // Enlarge the tappable area of the close button
        MinimumClickableRectHelper.guaranteeMinimumClickableRect(mCancelRect);
        TextureRegion cancelRegion = DreamheightsActivity.getInstance()
                        .getSpriteSheetManager()
                        .getRegion("button_close.png");
        // Placed at the rect's corner after enlargement, so any change the helper makes to left or
        // top also moves the sprite.
        org.andengine.entity.sprite.Sprite cancel = new TowerSprite(mCancelRect.left,
                        mCancelRect.top,
                        cancelRegion);
        attachChild(cancel);

        mBottomRight = (cancel.getX() + cancel.getWidth()) + 8 * ContentScale.instance().getScaleFactor();

        mTabRect = new RectF(mTab.getX(),mTab.getY(),mTab.getX() + mTab.getWidth(),mTab.getY() + mTab.getHeight());
    }

    public Rect getLocation()
    {
        return new Rect((int)getX(),(int)getY(),(int) (getX()+getWidth()),(int) (getY()+getHeight()));
    }

    @Override
    public boolean onTouch(TouchEvent event)
    {
        // Defaults to true, so touches are consumed even when menu touch is disabled or no target
        // is hit.
        boolean handled = true;

        mTouchPoint[0] = event.getX();
        mTouchPoint[1] = event.getY();
        convertSceneToLocalCoordinates(mTouchPoint, mConvertPoint);

        // Because && binds tighter than ||, this means a down inside the close rect, or a down
        // anywhere above the menu's top.
        if ((event.getAction() == TouchEvent.ACTION_DOWN) && mCancelRect.contains(mConvertPoint[0], mConvertPoint[1]) ||
            (event.getAction() == TouchEvent.ACTION_DOWN) && mConvertPoint[1] < 0.0f)
        {
            mHasDownOnCancel = true;
        }
        else if ((mHasDownOnCancel && event.getAction() == TouchEvent.ACTION_MOVE) ||
                  event.getAction() != TouchEvent.ACTION_UP || !mHasDownOnCancel)
        {
            // Send event to issued TouchEvent.ACTION_DOWN
            if (mIsMenuTouchEnable)
            {
                // Picks a new target on each down: the tab rect is checked before the scroll rect,
                // and touches outside both leave the target null.
                if (event.getAction() == TouchEvent.ACTION_DOWN)
                {
                    mTarget = null;
                    if(mTabRect.contains(mConvertPoint[0],mConvertPoint[1]))
                    {
                        mTarget = mTab;
                    }
                    else if (mScrollRect.contains(mConvertPoint[0], mConvertPoint[1]))
                    {
                        mTarget = mScroller;
                    }

                    if (mTarget != null)
                    {
                        mTarget.onTouch(event);
                    }
                }
                else if (mTarget != null)
                {
                    mTarget.onTouch(event);
                }

                // Only checked while menu touch is enabled.
                if ((mConvertPoint[1] > mCancelRect.top) && mConvertPoint[0] > mBottomRight)
                {
                    handled = false;
                }
            }
        }
        else
        {
            TowerAudioLibrary.instance().playSound(TowerAudioLibrary.SOUND_MENU_SWIPE);

            // Closes the menu, then clears the flag so the next gesture starts fresh.
            close();

            mHasDownOnCancel = false;
        }

        return handled;

    }

    @Override
    public void onTabSelectionChanged(TabRectangle tab)
    {
        // Scrolls the pages to match the tab, then notifies only observers that implement
        // IFloorMenuObserver; plain IMenuObserver entries are skipped.
        int index = tab.getSelectIndex();

        mScroller.scrollPageTo(index);

        TowerAudioLibrary.instance().playSound(TowerAudioLibrary.SOUND_MENU_SWIPE);

        for (int i = 0; i < mObserverList.size(); i++)
        {
            MenuBase.IMenuObserver menuObserver = mObserverList.get(i);

            if (menuObserver instanceof IFloorMenuObserver)
            {
                IFloorMenuObserver observer = (IFloorMenuObserver) menuObserver;
                observer.onSwitchedToMenuTabIndex(index);
            }
        }
    }

    @Override
    public RectF getContentRect()
    {
        return mScrollRect;
    }

    @Override
    public void addContentView(IEntity view)
    {
        // Each added view becomes the next page, so pages follow the order of addContentView
        // calls; the scroller is reset after each addition.
        mScroller.attachChild(view);
        mScroller.reset();
    }

    public GestureDetector.OnGestureListener getGestureListener()
    {
        // Null until a down has landed in the tab or scroll rect.
        return mTarget != null? mTarget.getGestureListener() : null;
    }

    @Override
    public void onScrollPangeIndexChanged(PageScrollRectangle scroll)
    {
        // Syncs the tab to the scroller when the page changes by scrolling rather than by a tab
        // tap.
        mTab.setIndex(scroll.getCurrentPageIndex());
    }

    @Override
    public void onAttached()
    {
        super.onAttached();

        TowerView.instance().onFloorMenuAttached(mFloorNum);
    }

    @Override
    public void onDetached()
    {
        super.onDetached();

        TowerView.instance().onFloorMenuDetached();
    }

    public RectF getTabCellRect()
    {
        return mTab.getTabCellRect();
    }

    public void addTabCellView(TabCellView view)
    {
        mTab.addCellView(view);
    }

    public void swapView(int index, TabCellView tv, MenuContentView cv)
    {
        // The new view takes the old one's position and is inserted at index, which pushes the old
        // view to index + 1, before the old one is detached. The page and tab swaps are
        // range-checked separately, so either can happen alone.
        if (cv != null && index < mScroller.getChildCount())
        {
            // Place the new view where the old one was
            MenuContentView view = (MenuContentView)mScroller.getChild(index);
            cv.setPosition(view.getX(), view.getY());
            mScroller.attachChild(cv, index);
            view.detachSelf();
        }

        if (tv != null && index < mTab.getTabCount())
        {
            mTab.swapTabView(index, tv);
        }
    }

    /**
     * Moves the page at oriIndex to tarIndex by swapping neighbours one step at a time. With ori 0
     * and tar 2, it swaps 0 and 1, then 1 and 2, so the old page 0 ends at index 2 and pages 1 and
     * 2 shift down by one. Equal or out-of-range indices do nothing.
     */
    public void switchView(int oriIndex, int tarIndex)
    {
        if (oriIndex != tarIndex &&
            oriIndex >= 0 && oriIndex < mScroller.getChildCount() &&
            tarIndex >= 0 && tarIndex < mScroller.getChildCount())
        {
            int cur, nxt;
            int step = oriIndex < tarIndex ? 1 : -1;

            for (cur = oriIndex; cur != tarIndex; cur += step)
            {
                nxt = cur + step;

                // The two neighbours trade X positions, and both end at the Y that nxt had, before
                // their child order is swapped to match.
                float temp = mScroller.getChild(cur).getX();
                mScroller.getChild(cur).setPosition(mScroller.getChild(nxt).getX(), mScroller.getChild(nxt).getY());
                mScroller.getChild(nxt).setPosition(temp, mScroller.getChild(cur).getY());

                mScroller.swapChildren(cur, nxt);
            }

            mTab.switchTabView(oriIndex, tarIndex);
        }
    }

    public int getCurrentIndex()
    {
        return mScroller.getCurrentPageIndex();
    }

    public MenuContentView getContentView(int index)
    {
        // The index is checked against the tab count, not the scroller's child count.
        Assert.assertTrue(index >= 0 && index < mTab.getTabCount());
        return (MenuContentView) mScroller.getChild(index);
    }

    public void selectTab(int index)
    {
        // Sets the tab and scrolls directly; out-of-range indices are ignored.
        if (index >= 0 && index < mTab.getTabCount())
        {
            mTab.setIndex(index);
            mScroller.scrollPageTo(index);
        }
    }

    public int getContentViewCount()
    {
        return mScroller.getChildCount();
    }

    public Sprite getHighlightTabSprite()
    {
        return mTab.getHighlightTabSprite();
    }

    public TabCellView getSelectedTab()
    {
        return mTab.getSelectedTab();
    }

    public void enableMenuTouch()
    {
        mIsMenuTouchEnable = true;
        mScroller.setEnable(true);
    }

    /**
     * Blocks routing to the tab and scroller, but touches are still consumed and the close gesture
     * still works, because that branch is not gated.
     */
    public void disableMenuTouch()
    {
        mIsMenuTouchEnable = false;
        mScroller.setEnable(false);
    }
}

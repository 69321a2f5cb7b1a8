/*
 * Builds a full-screen popup menu from a panel background stretched to the menu height, a tab
 * strip on top, a paged scroller under it and a spinning close button near the bottom, with the
 * layout mirrored by the onLeft flag. The tab and scroller keep each other in step: picking a tab
 * scrolls to the matching page and notifies the delegate, and a page change from scrolling sets
 * the tab index. Touches are converted to local coordinates, then drive the close button, go to
 * whichever of tab or scroller took the last ACTION_DOWN, or fall through to lower layers in a
 * strip beside the close button.
 */
package com.meldelix.dreamheights.view.menu;

import android.graphics.RectF;
import android.view.GestureDetector;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.audio.TowerAudioLibrary;
import com.meldelix.dreamheights.ui.MinimumClickableRectHelper;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.TouchEventDispatcher;
import com.meldelix.dreamheights.view.TowerSprite;
import com.meldelix.dreamheights.view.widget.PageScrollRectangle;
import com.meldelix.dreamheights.view.widget.TabRectangle;

import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.RotationModifier;
import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.region.TextureRegion;

/**
 * This is the control that contains a tab and a PageScrollRectangle.
 */

public class FullScreenMenu extends MenuBase implements TabRectangle.ITabSelectionChangedObserver,
        PageScrollRectangle.IScrollPageIndexObserver {
    /**
     * Receives the new tab index whenever the user picks a tab, and again on demand through
     * fireTabSelected.
     */
    public interface IFullScreenMenuDelegate {
        void onTabSelectChanged(int iIndex);
    }

    private Sprite mCloseButton = null;
    private PageScrollRectangle mScroller;
    private TabRectangle mTab;
    private RectF mScrollRect;
    private RectF mTabRect;
    private int mTabCount;
    private boolean mOnLeft;
    private RectF mCloseButtonRect;
    private TouchEventDispatcher.ITouchEventListener mTarget;
    private float mScaleFactor;
    private IFullScreenMenuDelegate mDelegate;
    /**
     * Left edge of the bottom strip where touches may fall through: 8 scaled units right of the
     * close button on the left layout, 50 scaled units left of its x otherwise.
     */
    private float mBottomRight;
    /**
     * Scratch buffers reused by onTouch for the scene point and its local conversion, so no arrays
     * are allocated per event.
     */
    private float[] mTouchPoint = new float[2];
    private float[] mConvertPoint = new float[2];

    private boolean mCloseButtonClicked;
    private final static String FULL_SCREEN_SHEET = "full-screen-menu-sprite-sheet.pvr.ccz";

    /**
     * The load calls must stay in this order: loadBackground sets mScaleFactor, which
     * loadTabAndScroll multiplies into the tab and scroller heights. mOnLeft must be set first
     * because loadBackground and loadCloseButton both branch on it.
     */
    public FullScreenMenu(float x, float y, float width, float height, int tabCount, boolean onLeft) {
        super(x, y, width, height);
        mTabCount = tabCount;
        mOnLeft = onLeft;
        loadBackground();
        loadTabAndScroll();
        loadCloseButton();
    }

    public void loadBackground() {
        float bottomOffset = 5.0f * ContentScale.instance().getScaleFactor();
        TextureRegion backgroundRegion = DreamheightsActivity.getInstance().getSpriteSheetManager()
                .getRegion("panel_standard.png");
        TextureRegion backgroundMaskRegion = DreamheightsActivity.getInstance().getSpriteSheetManager()
                .getRegion("panel_mask_standard.png");
        TextureRegion bottomRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("hudmask_r.png");

        // Vertical stretch so the panel mask plus the bottom piece fill the menu height with a
        // 5-unit overlap; e.g. height 480, bottom piece 40, scale 1 and mask 445 give (480 - 40 +
        // 5) / 445 = 1.0.
        mScaleFactor = (getHeight() - bottomRegion.getHeight() + bottomOffset) / backgroundMaskRegion.getHeight();

        Sprite background = new TowerSprite(0.0f, 0.0f, backgroundRegion);
        // Scaling from the top edge keeps the panel anchored at y 0 while it stretches downward.
        background.setScaleCenterY(0.0f);
        background.setScaleY(mScaleFactor);
        attachChild(background);

        Sprite backgroundMask = new TowerSprite(0.0f, 0.0f, backgroundMaskRegion);
        backgroundMask.setScaleCenterY(0.0f);
        backgroundMask.setScaleY(mScaleFactor);
        attachChild(backgroundMask);

        Sprite bottom = null;
        if (mOnLeft) {
            float bottomLeftOffset = 91.0f * ContentScale.instance().getScaleFactor();
            bottom = new TowerSprite(bottomLeftOffset, getHeight() - bottomRegion.getHeight(), bottomRegion);
        } else {
            float bottomLeftOffset = 140.0f * ContentScale.instance().getScaleFactor();
            bottom = new TowerSprite(bottomLeftOffset, getHeight() - bottomRegion.getHeight(), bottomRegion);
        }
        attachChild(bottom);

        // Holds a reference on the menu sprite sheet for the life of this menu; onDetached
        // releases it.
        DreamheightsActivity.getInstance().getSpriteSheetManager().addSpriteSheetRefCount(FULL_SCREEN_SHEET);
    }

    public void loadTabAndScroll() {
        float leftOffset = 12.0f * ContentScale.instance().getScaleFactor();
        float topOffset = 0;
        float width = 308 * ContentScale.instance().getScaleFactor();
        float tabHeight = 54.0f * ContentScale.instance().getScaleFactor() * mScaleFactor;
        // RectF takes right and bottom, so 308 scaled units is the right edge and the tab spans
        // 296 scaled units, starting 12 in.
        mTabRect = new RectF(leftOffset, topOffset, width, tabHeight);
        mTab = new TabRectangle(mTabRect.left, mTabRect.top, mTabRect.width(), mTabRect.height(), mTabCount);
        attachChild(mTab);
        mTab.setObserver(this);

        float scrollHeight = 350.0f * ContentScale.instance().getScaleFactor() * mScaleFactor;
        // The scroller sits directly under the tab with the same left and right edges, and its
        // height grows with mScaleFactor like the tab's.
        mScrollRect = new RectF(mTabRect.left, mTabRect.bottom, mTabRect.right, mTabRect.bottom + scrollHeight);
        mScroller = new PageScrollRectangle(mScrollRect.left, mScrollRect.top, mScrollRect.width(), mScrollRect.height());
        mScroller.setOnHud(true);
        mScroller.enableConvert(true);
        // Gives the scroller the menu's position at construction time for its coordinate
        // conversion.
        mScroller.setConverCoord(getX(), getY());
        mScroller.setDuration(0.3f);
        mScroller.setPageIndexObserver(this);
        attachChild(mScroller);
    }

    public void loadCloseButton() {
        TextureRegion closeButtonRegion = DreamheightsActivity.getInstance().getSpriteSheetManager()
                .getRegion("button_close.png");
        float buttonTopOffset = 45.0f * ContentScale.instance().getScaleFactor();
        if (mOnLeft) {
            float buttonLeftOffset = 130.0f * ContentScale.instance().getScaleFactor();
            mCloseButton = new TowerSprite(buttonLeftOffset, getHeight() - buttonTopOffset, closeButtonRegion);
            mBottomRight = mCloseButton.getX() + mCloseButton.getWidth() + 8.0f * ContentScale.instance().getScaleFactor();
        } else {
            float buttonLeftOffset = 180.0f * ContentScale.instance().getScaleFactor();
            mCloseButton = new TowerSprite(buttonLeftOffset, getHeight() - buttonTopOffset, closeButtonRegion);
            mBottomRight = mCloseButton.getX() - 50.0f * ContentScale.instance().getScaleFactor();
        }
        attachChild(mCloseButton);
        // The hit rectangle is in the menu's local coordinates, matching the converted touch point
        // in onTouch, and is passed to MinimumClickableRectHelper before any test uses it.
        mCloseButtonRect = new RectF(mCloseButton.getX(), mCloseButton.getY(), (mCloseButton.getX() + mCloseButton.getWidth()),
                (mCloseButton.getY() + mCloseButton.getHeight()));

        MinimumClickableRectHelper.guaranteeMinimumClickableRect(mCloseButtonRect);
    }

    @Override
    public void onScrollPangeIndexChanged(PageScrollRectangle scroll) {
        // Keeps the tab highlight in step when the user swipes pages instead of tapping a tab.
        mTab.setIndex(scroll.getCurrentPageIndex());
    }

    @Override
    public void onAttached() {
        super.onAttached();
        // Spins the close button two full turns over half a second each time the menu is attached.
        mCloseButton.registerEntityModifier(new RotationModifier(0.5f, 0, 720));
    }

    @Override
    public void onDetached() {
        super.onDetached();
        // Balances the reference count added in loadBackground.
        DreamheightsActivity.getInstance().getSpriteSheetManager().removeSpriteSheetRefCount(FULL_SCREEN_SHEET);
    }

    @Override
    public boolean onTouch(TouchEvent event) {
        boolean consumed = true;
        mTouchPoint[0] = event.getX();
        mTouchPoint[1] = event.getY();
        convertSceneToLocalCoordinates(mTouchPoint, mConvertPoint);
        // A press on the close button only marks it and enlarges it; the menu closes on the
        // following ACTION_UP, wherever that lands.
        if (event.getAction() == TouchEvent.ACTION_DOWN && mCloseButtonRect.contains(mConvertPoint[0], mConvertPoint[1])) {
            mCloseButtonClicked = true;
            mCloseButton.setScale(1.1f);
        } else if (event.getAction() == TouchEvent.ACTION_UP && mCloseButtonClicked) {
            mCloseButton.setScale(1.0f);
            close();
            mCloseButtonClicked = false;
        } else {
            // Each ACTION_DOWN picks a new target and the tab is tested first; since
            // RectF.contains excludes the bottom edge, a point on the shared boundary goes to the
            // scroller.
            if (event.getAction() == TouchEvent.ACTION_DOWN) {
                mTarget = null;
                if (mTabRect.contains(mConvertPoint[0], mConvertPoint[1])) {
                    mTarget = mTab;
                } else if (mScrollRect.contains(mConvertPoint[0], mConvertPoint[1])) {
                    mTarget = mScroller;
                }

                if (mTarget != null) {
                    return mTarget.onTouch(event);
                }
            } else if (mTarget != null) {
                return mTarget.onTouch(event);
            }

            // Below the top of the close button hit rect and right of mBottomRight, the touch is
            // left unconsumed for lower layers. On the left layout the whole strip passes through;
            // otherwise only points in [mBottomRight + 44, button right + 8) scaled units stay
            // consumed.
            if (mConvertPoint[1] > mCloseButtonRect.top && mConvertPoint[0] > mBottomRight) {
                if (mOnLeft) {
                    consumed = false;
                } else if (!(mConvertPoint[0] >= (mBottomRight + 44.0f * ContentScale.instance().getScaleFactor()))
                        || !(mConvertPoint[0] < (mCloseButton.getX() + mCloseButton.getWidth()
                                + 8.0f * ContentScale.instance().getScaleFactor()))) {
                    consumed = false;
                }
            }
        }

        return consumed;
    }

    @Override
    public GestureDetector.OnGestureListener getGestureListener() {
        // Routes gestures to the tab or scroller that took the last ACTION_DOWN; null until one
        // has.
        return mTarget != null ? mTarget.getGestureListener() : null;
    }

    @Override
    public void onTabSelectionChanged(TabRectangle tab) {
        TowerAudioLibrary.instance().playSound(TowerAudioLibrary.SOUND_MENU_SWIPE);
                
        // The sound plays first, then the scroller moves to the page matching the chosen tab
        // before the delegate hears of it.
        mScroller.scrollPageTo(tab.getSelectIndex());

        if (mDelegate != null) {
            mDelegate.onTabSelectChanged(tab.getSelectIndex());
        }
    }

    @Override
    public RectF getContentRect() {
        return mScrollRect;
    }

    @Override
    public void addContentView(IEntity view) {
        // Content goes into the scroller, which is reset after each view is added.
        mScroller.attachChild(view);
        mScroller.reset();
    }

    @Override
    public void close() {
        TowerAudioLibrary.instance().playSound(TowerAudioLibrary.SOUND_MENU_SWIPE);
        super.close();
    }

    public RectF getTabCellRect() {
        return mTab.getTabCellRect();
    }

    public void addTabCellView(TabCellView view) {
        mTab.addCellView(view);
    }

    /**
     * Out-of-range indexes are ignored, e.g. index 3 with three tabs; the delegate is not told, so
     * call fireTabSelected for that.
     */
    public void selectTab(int index) {
        if (index >= 0 && index < mTab.getTabCount()) {
            mTab.setIndex(index);
            mScroller.scrollPageTo(index);
        }
    }

    public void setMenuDelegate(IFullScreenMenuDelegate delegate) {
        mDelegate = delegate;
    }

    public int getCurrentTabIndex() {
        return mTab.getSelectIndex();
    }

    /**
     * Reports the current tab to the delegate without changing anything, e.g. after selectTab.
     */
    public void fireTabSelected() {
        if (mDelegate != null) {
            mDelegate.onTabSelectChanged(mTab.getSelectIndex());
        }
    }
}

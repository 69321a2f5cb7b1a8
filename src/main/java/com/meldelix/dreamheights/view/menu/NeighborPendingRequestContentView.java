/*
 * Shows pending neighbor requests in a scroll list of rows holding up to three friends each, with
 * an empty-state hint and a loading spinner. resetPendingNeighborList clears the list and attaches
 * the spinner, and setPendingList later detaches it and shows either the rows or the hint, so
 * reset must come first. A gesture that starts inside the scroll area is sent to the scroller; all
 * other touches go to the superclass. Rows call back through onResendRequest to the delegate, and
 * setFacebookPicture and onResendReply search the rows for a zId.
 */
package com.meldelix.dreamheights.view.menu;

import android.graphics.RectF;
import android.view.GestureDetector;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.controller.LocalizationManager;
import com.meldelix.dreamheights.view.AlignedText;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.ResourceLocator;
import com.meldelix.dreamheights.view.TouchEventDispatcher;
import com.meldelix.dreamheights.view.TowerSprite;
import com.meldelix.dreamheights.view.widget.ListScrollRectangle;
import com.meldelix.dreamheights.view.widget.LoadingSprite;

import org.andengine.entity.IEntity;
import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.util.HorizontalAlign;

public class NeighborPendingRequestContentView extends MenuContentView implements AppFriendListCell.IAppFriendListCellDelegate
{
    private final static String TAG = NeighborPendingRequestContentView.class.getSimpleName();

    private ListScrollRectangle mScroller;
    /**
     * Only ever the scroller or null; it is chosen on each down event.
     */
    private TouchEventDispatcher.ITouchEventListener mTouchTarget;
    private RectF mScrollRect;
    private TowerSprite mNoPendingHint;
    /**
     * Non-null only between resetPendingNeighborList and setPendingList.
     */
    private LoadingSprite mLoadingSprite;
    private IResendNeighborRequestDelegate mDelegate;

    public interface IResendNeighborRequestDelegate
    {
        public void onResendRequest(long fbZId);
    }

    public NeighborPendingRequestContentView(float pX, float pY, float pWidth, float pHeight)
    {
        super(pX, pY, pWidth, pHeight);

        float scaleFactor = ContentScale.instance().getScaleFactor();
        IFont font = ResourceLocator.instance().getFont("Bryant-Bold");

        // title
        String pendingTitle = LocalizationManager.getInstance().translate("Main", "ZMCTitle");
        AlignedText title = new AlignedText(10 * scaleFactor, 10 * scaleFactor, font, pendingTitle, HorizontalAlign.LEFT);
        title.setColor(ResourceLocator.BlueText);

        // A title that is too wide is shrunk to fit within 10-unit margins. With width 300, scale
        // 1 and a title 350 wide, the scale is 280/350 = 0.8, and a scale center of x 0 keeps the
        // left edge in place.
        if (title.getWidth() > pWidth - 20 * scaleFactor)
        {
            title.setScaleCenterX(0f);
            title.setScale((pWidth - 20 * scaleFactor ) / title.getWidth());
        }
        attachChild(title);

        // line
        TextureRegion line = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("panel_split_line.png");
        Sprite lineSprite = new TowerSprite(0, 30 * scaleFactor - line.getHeight(), line);
        attachChild(lineSprite);

        // scroller
        mScroller = new ListScrollRectangle(0, 30 * scaleFactor, pWidth, pHeight - 30 * scaleFactor);
        attachChild(mScroller);
        mScroller.setVisible(false);
        mScroller.setOnHud(true);
        mScrollRect = new RectF(mScroller.getX(), mScroller.getY(), mScroller.getX() + mScroller.getWidth(), mScroller.getY() + mScroller.getHeight());

        // hint
        TextureRegion infoBackgroundRegion = DreamheightsActivity.getInstance()
                .getSpriteSheetManager().getRegion("tip_bk.png");
        // The hint is centered horizontally and centered vertically in the panel height minus 20
        // scaled units.
        mNoPendingHint = new TowerSprite((pWidth - infoBackgroundRegion.getWidth()) / 2, ((pHeight - 20 * scaleFactor) - infoBackgroundRegion.getHeight()) / 2, infoBackgroundRegion);
        attachChild(mNoPendingHint);
        mNoPendingHint.setVisible(false);

        String noPendingStr = LocalizationManager.getInstance().translate("Main", "PendingEmpty");
        AlignedText infoLabel = new AlignedText(10 * scaleFactor, 10 * scaleFactor, font, noPendingStr, HorizontalAlign.LEFT, mNoPendingHint.getWidth() - 20 * scaleFactor);
        infoLabel. setColor(ResourceLocator.BlueText);
        mNoPendingHint.attachChild(infoLabel);
    }

    @Override
    public void onAttached()
    {
        // The scroller gets this panel's scene-space origin so it can convert scene touches to its
        // own coordinates.
        float coordinates[] = convertLocalToSceneCoordinates(0, 0);
        mScroller.setConverCoord(coordinates[0], coordinates[1]);
        mScroller.enableConvert(true);
        super.onAttached();
    }

    @Override
    public void onDetached()
    {
        mScroller.removeAllFromList();
        super.onDetached();
    }

    @Override
    public boolean onTouch(TouchEvent pSceneTouchEvent)
    {
        float coordinates[] = convertSceneToLocalCoordinates(pSceneTouchEvent.getX(), pSceneTouchEvent.getY());
        if (pSceneTouchEvent.isActionDown())
        {
            mTouchTarget = null;
            
            // A down outside the scroll rect leaves the target null and falls through to
            // super.onTouch.
            if (mScrollRect.contains(coordinates[0], coordinates[1]))
            {
                mTouchTarget = mScroller;
            }

            if (mTouchTarget != null)
            {
                return mTouchTarget.onTouch(pSceneTouchEvent);
            }
        }
        else if (mTouchTarget != null)
        {
            return mTouchTarget.onTouch(pSceneTouchEvent);
        }
        // A non-down event with no target, like a gesture that started outside the scroller, also
        // goes to the superclass.
        return super.onTouch(pSceneTouchEvent);
    }

    @Override
    public GestureDetector.OnGestureListener getGestureListener()
    {
        return (mTouchTarget == mScroller) ? mScroller.getGestureListener() : super.getGestureListener();
    }

    public void setPendingList(FriendInfo[] pendingFriends)
    {
        // This detaches the spinner from resetPendingNeighborList, so a reset must come before
        // every call.
        mLoadingSprite.detachSelf();
        mLoadingSprite = null;

        if ((pendingFriends == null) || (pendingFriends.length == 0))
        {
            mScroller.setVisible(false);
            mNoPendingHint.setVisible(true);
        }
        else
        {
            mScroller.setVisible(true);
            int size = pendingFriends.length;
            // Friends are grouped three per row. With 7 friends, rows start at i = 0, 3 and 6, and
            // the last row has f1 and f2 null.
            for (int i = 0; i < size; i += 3)
            {
                FriendInfo f0 = pendingFriends[i];

                FriendInfo f1 = null;
                if (i + 1 < size)
                {
                    f1 = pendingFriends[i + 1];
                }

                FriendInfo f2 = null;
                if (i + 2 < size)
                {
                    f2 = pendingFriends[i + 2];
                }

                // This panel is passed as each row's delegate, so resend taps reach
                // onResendRequest.
                AppFriendListItem item = new AppFriendListItem(0, 0, getWidth(), true, this);
                item.setFriendInfo(f0, f1, f2);
                mScroller.addToList(item);
            }
        }
    }

    public void resetPendingNeighborList()
    {
        mScroller.removeAllFromList();

        mScroller.setVisible(false);
        mNoPendingHint.setVisible(false);

        // The spinner is centered in the scroll area, not in the whole panel.
        mLoadingSprite = new LoadingSprite((mScrollRect.left + mScrollRect.right) /2 , (mScrollRect.top + mScrollRect.bottom) /2);
        attachChild(mLoadingSprite); 
    }

    /**
     * Because each row holds up to three friends, rows are searched until one accepts the zId, and
     * the scan stops there.
     */
    public void setFacebookPicture(long zId, TextureRegion pictureRegion)
    {
        IEntity child = null;
        int count = mScroller.getChildCount();
        for (int i = 0; i < count; i++)
        {
            child = mScroller.getChild(i);
            if (child instanceof AppFriendListItem)
            {
                if (((AppFriendListItem) child).setPicture(zId, pictureRegion))
                {
                    break;
                }
            }
        }
    }

    @Override
    public void onResendRequest(long fbZId)
    {
        // Without a delegate, resend requests are dropped.
        if (mDelegate != null)
        {
            mDelegate.onResendRequest(fbZId);
        }
    }

    public void setResendDelegate(IResendNeighborRequestDelegate delegate)
    {
        mDelegate = delegate;
    }

    /**
     * Uses the same scan as setFacebookPicture, but updates the pending state of the first row
     * that holds this zId.
     */
    public void onResendReply(long zId)
    {
        IEntity child = null;
        int count = mScroller.getChildCount();
        for (int i = 0; i < count; i++)
        {
            child = mScroller.getChild(i);
            if (child instanceof AppFriendListItem)
            {
                if (((AppFriendListItem) child).setPendingState(zId))
                {
                    break;
                }
            }
        }
    }
}

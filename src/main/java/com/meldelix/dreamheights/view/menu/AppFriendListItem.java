/*
 * Lays out up to three friend cells side by side in one list row and routes taps and downloaded
 * pictures to them. setFriendInfo must run first: it creates and attaches a cell for each non-null
 * FriendInfo and records those infos in mInfoList. When the list item reports its display is
 * ready, onInitedDisplay asks the Facebook user manager to download each recorded picture with
 * this item as delegate, and the callback finds the cell by zId and sets its texture. Detaching
 * removes those delegates by zId and empties mInfoList.
 */
package com.meldelix.dreamheights.view.menu;

import com.meldelix.dreamheights.social.DreamheightsFacebookUserManager;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.widget.ListItemRectangle;

import java.util.ArrayList;

import org.andengine.entity.IEntity;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.region.TextureRegion;

/*
 * This class contains all zID of the 3 AppFriendListCells.
 */

public class AppFriendListItem extends ListItemRectangle implements DreamheightsFacebookUserManager.IFacebookUserPictureDelegate
{
    private static final String TAG = AppFriendListItem.class.getSimpleName();
    private static final int CELL_COUNT = 3;
    /**
     * Computed once when the class is initialized, so ContentScale must already hold its scale
     * factor by then; the row is 120 units times that factor.
     */
    private static final float LIST_HEIGHT = 120 * ContentScale.instance().getScaleFactor();
    
    private float mCellWidth;
    /**
     * Column where the last touch-down landed, or -1 when it hit no cell; a touch-up counts as a
     * click only in the same column.
     */
    private int mTargetIndex;
    private AppFriendListCell.IAppFriendListCellDelegate mDelegate;
    /**
     * Holds only the infos that got a cell; they drive the picture requests and, on detach, the
     * delegate removals.
     */
    private ArrayList<FriendInfo> mInfoList = new ArrayList<FriendInfo>(); 
    private boolean mIsPending;
    
    public AppFriendListItem(float pX, float pY, float pWidth, boolean isPending, AppFriendListCell.IAppFriendListCellDelegate delegate)
    {
        super(pX, pY, pWidth, LIST_HEIGHT);
        mIsPending = isPending;
        mCellWidth = pWidth / CELL_COUNT;
        mDelegate = delegate;
    }
    
    /**
     * set the friend infos of this item
     * @param infos
     */

    public void setFriendInfo(FriendInfo... infos)
    {
        // Column counter; it advances for null entries too, so a null leaves its column empty and
        // later cells keep their positions.
        int i = 0;

        for (FriendInfo info : infos)
        {
            if (info == null)
            {
                // ignore this empty cell
            }
            else
            {
                AppFriendListCell cell = new AppFriendListCell(info.zId, info.facebookId, info.displayName, mIsPending, info.pendingState);
                cell.setCellDeleagete(mDelegate);

                // align center
                float x = i * mCellWidth + (mCellWidth - cell.getCellWidth()) / 2;
                float y = (LIST_HEIGHT - cell.getCellHeight()) / 2;
                cell.setPosition(x, y);

                attachChild(cell);

                // add to the list

                mInfoList.add(info);
            }
            i++;
            if (i > CELL_COUNT)
            {
                break;
            }            
        }
    }

    /**
     * override the onTouch function to handle the touch event
     */
    @Override
    public boolean onTouch(final TouchEvent pTouchEvent)
    {
        // convert the points
        float[] points = convertSceneToLocalCoordinates(pTouchEvent.getX(), pTouchEvent.getY());
        // Touches outside the item's own bounds, in local coordinates, are left unhandled.
        if (points[0] < 0 || points[0] > this.getWidth()
                || points[1] < 0 || points[1] > this.getHeight())
        {
            return false;
        }
        
        if (pTouchEvent.isActionDown())
        {
            mTargetIndex = -1;
            
            // Maps local x to a column: with width 360 each column is 120 wide, so x = 250 gives
            // index 2.
            int index = (int)(points[0] / (getWidth() / CELL_COUNT));
            // The column is used as a child index, so it becomes a target only when a child exists
            // at that index.
            if (getChildCount() - 1 >= index)
            {
                mTargetIndex = index;
                return true;
            }
            
            return false;
        }
        else if (pTouchEvent.isActionUp())
        {
            // click event
            int index = (int)(points[0] / (getWidth() / CELL_COUNT));
            // A click needs down and up in the same column; releasing over another column gives no
            // click.
            if (mTargetIndex == index)
            {
                IEntity child = getChild(index);
                if (child instanceof AppFriendListCell)
                {
                    ((AppFriendListCell)child).click();
                    return true;
                }
            }
            
            return false;
        }
        else
        {
            return super.onTouch(pTouchEvent);
        }
    }
    
    /**
     * set the picture of the cell with specificed zID.
     * Return false if it is not found
     * @param zid
     * @return
     */
    public boolean setPicture(long zid, TextureRegion texture)
    {
        // Stops at the first cell whose zId matches; later cells with the same zId are left
        // unchanged.
        int count = this.getChildCount();
        for (int i = 0; i < count; ++i)
        {
            IEntity entity = getChild(i);
            if (entity instanceof AppFriendListCell)
            {
                if (((AppFriendListCell)entity).getZid() == zid)
                {
                    ((AppFriendListCell)entity).setPicture(texture);
                    return true;
                }
            }
        }
        
        return false;
    }
    
    public boolean setPendingState(long zid)
    {
        int count = this.getChildCount();
        for (int i = 0; i < count; ++i)
        {
            IEntity entity = getChild(i);
            if (entity instanceof AppFriendListCell)
            {
                if (((AppFriendListCell)entity).getZid() == zid)
                {
                    ((AppFriendListCell)entity).changePendingState(1);
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * get the selected zIDs.
     * @return
     */
    public ArrayList<Long> getSelectIds()
    {
        // Collects the zId of every cell that reports itself selected, in child order; the list is
        // empty when none is.
        int count = this.getChildCount();
        ArrayList<Long> selectedList = new ArrayList<Long>();
        for (int i = 0; i < count; ++i)
        {
            IEntity entity = getChild(i);
            if (entity instanceof AppFriendListCell)
            {
                if (((AppFriendListCell)entity).isSelected())
                {
                    selectedList.add(((AppFriendListCell)entity).getZid());
                }
            }
        }
        
        return selectedList;
    }
    
    /**
     * override the ListItemRectangle's onInitedDisplay()
     */
    @Override
    protected void onInitedDisplay()
    {
        for (FriendInfo info : mInfoList)
        {
            // Entries with no URL, or with the literal text "null", get no download request.
            if (info.picUrl != null && !info.picUrl.equals("null"))
            {
                DreamheightsFacebookUserManager.getInstance().downloadPictureWithDelegate(info.zId, info.picUrl, this);
            }
        }
    }
    
    /**
     * whenever the view detached, need to remove itself from the facebookManager notfiier list.
     */
    @Override
    public void onDetached()
    {
        super.onDetached();
        
        for (FriendInfo info : mInfoList)
        {
            // Removes the delegate registered for each requested zId; clearing the list afterwards
            // means a later onInitedDisplay requests nothing.
            DreamheightsFacebookUserManager.getInstance().removeDelegateById(info.zId);
        }
        
        mInfoList.clear();
    }
    
    // IFacebookUserPictureDelegate interface
    // we are using the facebook user manager as notifier.
    @Override
    public void onFacebookUserPictureCreated(long userId, TextureRegion texture)
    {
        // A userId that matches no cell in this row is ignored, since the false result of
        // setPicture is not used.
        setPicture(userId, texture);
    }
}

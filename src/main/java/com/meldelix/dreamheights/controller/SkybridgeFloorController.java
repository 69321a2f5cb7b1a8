/*
 * Drives a skybridge floor. A tap on an idle open floor starts the skybridge shopping trip, and a
 * tap while visitors wait sends the first active visitor toward the elevator. Assigned visitors
 * are queued in mWaitingVisitors, shown one at a time, then kept in mVisitors. mHasVisitorMoving
 * keeps animations one at a time, and each view callback clears it and pulls the next queued
 * visitor. Both lists share a capacity of two.
 */
package com.meldelix.dreamheights.controller;

import android.view.MotionEvent;

import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.audio.TowerAudioLibrary;
import com.meldelix.dreamheights.model.FloorConfig;
import com.meldelix.dreamheights.model.FloorModel;
import com.meldelix.dreamheights.model.TowerUserModel;
import com.meldelix.dreamheights.view.TowerView;
import com.meldelix.dreamheights.view.floor.BusinessFloorView;
import com.meldelix.dreamheights.view.floor.IFloorView;
import com.meldelix.dreamheights.view.floor.SkybridgeFloorView;

import java.util.LinkedList;

import org.andengine.opengl.texture.region.TextureRegion;

public class SkybridgeFloorController extends FloorController implements SkybridgeFloorView.ISkybridgeVisitorDelegate
{
    private static final int SKYBRIDGE_STATE_DEFAULT = 0;
    private static final int SKYBRIDGE_STATE_WAITING = 1;
    private static final int MAX_VISITORS = 2;

    private SkybridgeFloorView mView;
    private int mState;

    /**
     * True while a visitor animation is running. It blocks both showing queued visitors and
     * tap-driven moves.
     */
    private boolean mHasVisitorMoving;
    /**
     * mVisitors holds shown and loaded visitors, some of which may no longer be in the skybridge.
     * mWaitingVisitors holds assigned visitors that are not yet shown.
     */
    private LinkedList<VisitorController> mVisitors;
    private LinkedList<VisitorController> mWaitingVisitors;

    public SkybridgeFloorController(FloorModel floorModel)
    {
        super(floorModel);

        // Relies on the base class having built a SkybridgeFloorView for this floor model.
        mView = (SkybridgeFloorView)mNormalView;
        mState = SKYBRIDGE_STATE_DEFAULT;

        mVisitors = new LinkedList<VisitorController>();
        mWaitingVisitors = new LinkedList<VisitorController>();
    }

    @Override
    public IFloorView getView()
    {
        return mView;
    }

    @Override
    public void onClick(MotionEvent event)
    {
        // A closed floor gets only the base class click handling. An open floor runs that handling
        // too, after its own.
        if(!mFloorModel.isFloorOpened())
        {
            super.onClick(event);
            return;
        }
        if(mState == SKYBRIDGE_STATE_DEFAULT)
        {
            int floor = getFloorCount();
            TowerView.instance().onSkybridgeFloorClick(floor, mView,
                    SkybridgeController.getInstance().getLoadingView(floor));
        }
        else if(mState == SKYBRIDGE_STATE_WAITING)
        {
            // A tap moves a visitor only when nothing is animating and the elevator can take one.
            if(!mHasVisitorMoving && DreamheightsApplication.getController().getElevatorController().canServeVisitor())
            {
                moveVisitorToElevator();
            }
        }
        super.onClick(event);
    }

    @Override
    public void onVisitorShownInView()
    {
        mHasVisitorMoving = false;
        handleWaitingVisitors();
    }

    @Override
    public void onVisitorMovedToElevator()
    {
        // Assumes an active visitor exists. After serving it, the next active visitor, if any, is
        // moved up and marked as moving; otherwise the next queued visitor is shown, or the floor
        // goes back to the default state when none is queued.
        VisitorController visitor = getFirstActiveVisitor();
        visitor.setState(TowerUserModel.VisitorState.VISITOR_STATUS_ELEVATOR);
        mView.onVisitorCountChange(getActiveVisitors());
        mHasVisitorMoving = false;
        // The elevator receives this floor's n and the floor number of the visitor's store.
        DreamheightsApplication.getController().getElevatorController().serveVisitor(visitor, mFloorModel.n, FloorConfig.getInstance().getFloorNum(visitor.getStoreId()));
        visitor = getFirstActiveVisitor();
        if(visitor == null && mWaitingVisitors.size() == 0)
        {
            mState = SKYBRIDGE_STATE_DEFAULT;
        }
        else if(visitor == null)
        {
            handleWaitingVisitors();
        }
        else
        {
            mView.updateVisitorPosition(visitor.getVisitorView(), this);
            mHasVisitorMoving = true;
        }

    }

    @Override
    public void onVisitorPositionUpdated()
    {
        mHasVisitorMoving = false;
    }

    public void onShoppingDone()
    {
        mView.onShoppingDone();
    }

    /**
     * Visitors already in the skybridge state re-enter the waiting queue. Others go straight into
     * mVisitors, where they take a slot but are not counted as active.
     */
    public void loadVisitor(VisitorController visitor)
    {
        if(visitor.getState() == TowerUserModel.VisitorState.VISITOR_STATUS_SKYBRIDGE)
        {
            assignVisitor(visitor);
        }
        else
        {
            mVisitors.add(visitor);
        }
    }

    public int getAvailableSlotsForVisitors()
    {
        if(!isFloorOpened())
        {
            return 0;
        }
        // For example, one shown and one queued visitor leave 0 slots.
        return MAX_VISITORS - mVisitors.size() - mWaitingVisitors.size();
    }

    /**
     * Does not check capacity, so callers use getAvailableSlotsForVisitors first.
     */
    public void assignVisitor(VisitorController visitor)
    {
        visitor.setState(TowerUserModel.VisitorState.VISITOR_STATUS_SKYBRIDGE);
        visitor.getVisitorModel().setSkyBridge(getFloorId());
        mWaitingVisitors.add(visitor);
        mState = SKYBRIDGE_STATE_WAITING;
        handleWaitingVisitors();
    }

    public void onVisitorCancelled(VisitorController visitor)
    {
        removeVisitor(visitor);
    }

    public void onVisitorServed(VisitorController visitor)
    {
        removeVisitor(visitor);
    }

    private void removeVisitor(VisitorController visitor)
    {
        mVisitors.remove(visitor);
        // The view's count is refreshed from the remaining active visitors.
        mView.onVisitorCountChange(getActiveVisitors());
    }

    /**
     * Shows only the head of the queue. If the store's floor view is not a BusinessFloorView, the
     * visitor is removed from the queue without being shown or added to mVisitors.
     */
    private void handleWaitingVisitors()
    {
        if(mHasVisitorMoving || mWaitingVisitors.size() == 0)
        {
            return;
        }
        VisitorController visitor = mWaitingVisitors.getFirst();
        //get the goods texture region
        IFloorView floorView = FloorViewManager.getInstance().getFloorControllerById(visitor.getStoreId()).getView();
        if(floorView instanceof BusinessFloorView)
        {
            BusinessFloorView businessFloorView = (BusinessFloorView)floorView;
            // The visitor's goods index selects its texture region from the store's array.
            TextureRegion goodsRegion = businessFloorView.getGoodsRegions()[visitor.getGoodsIndex()];
            mView.showVisitor(visitor.getVisitorView(), goodsRegion, this);
            mHasVisitorMoving = true;
            mVisitors.add(visitor);
        }
        mWaitingVisitors.removeFirst();
        mView.onVisitorCountChange(getActiveVisitors());
    }

    private void moveVisitorToElevator()
    {
        TowerAudioLibrary.instance().playSound(TowerAudioLibrary.SOUND_MENU_SERVICE);
        VisitorController visitor = getFirstActiveVisitor();
        if(visitor != null)
        {
            mView.moveVisitor(visitor.getVisitorView(), this);
            mHasVisitorMoving = true;
        }
    }

    /**
     * Counts only visitors whose isInSkybridge is true.
     */
    private int getActiveVisitors()
    {
        int result = 0;
        for(int i = 0; i < mVisitors.size(); i++)
        {
            if(mVisitors.get(i).isInSkybridge())
            {
                result++;
            }
        }
        return result;
    }

    /**
     * Returns the earliest-added visitor still in the skybridge, or null if there is none.
     */
    private VisitorController getFirstActiveVisitor()
    {
        for(int i = 0; i < mVisitors.size(); i++)
        {
            if(mVisitors.get(i).isInSkybridge())
            {
                return mVisitors.get(i);
            }
        }
        return null;
    }

}

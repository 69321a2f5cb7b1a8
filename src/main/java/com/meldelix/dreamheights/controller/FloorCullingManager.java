/*
 * Shows the floor views that overlap the camera's vertical range and hides all others, and it
 * checks again each time the tower camera reports a new center. Until beginCulling registers this
 * object as a camera-center observer, nothing is culled. While the flag is off, center changes are
 * ignored and each floor keeps the visibility it last had.
 */
package com.meldelix.dreamheights.controller;

import android.graphics.Point;

import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.TowerCamera;
import com.meldelix.dreamheights.view.TowerView;
import com.meldelix.dreamheights.view.floor.IFloorView;

import org.andengine.engine.camera.Camera;

/**
 * This thing will process floor view culling:
 * floors outside the camera viewport are hidden, the others are shown.
 */
public class FloorCullingManager implements TowerCamera.ICameraCenterObserver{

    /**
     * Starts on, so culling runs as soon as beginCulling has been called.
     */
    private boolean mCullingEnabled = true;

    public void setCullingEnabled(boolean bEnabled)
    {
        mCullingEnabled = bEnabled;
    }
    
    public void beginCulling() {
        TowerView.instance().getCamera().addCameraCenterObserver(this);
    }
    
    @Override
    public void onCameraCenterChanged(float centerX, float centerY) 
    {
        if (mCullingEnabled)
        {
            // The index runs over FloorViewManager's list, so i is the floor number used by
            // getFloorViewByNum. The floor count is read again on each pass.
            for (int i = 0; i < FloorViewManager.getInstance().getTotalFloorNum(); i++) 
            {
                IFloorView floorView = FloorViewManager.getInstance().getFloorViewByNum(i);
                if (isFloorInViewport(i)) 
                {   
                    floorView.show();
                }
                else
                {
                    floorView.hide();
                }
            }
        }
    }
    
    /**
     * Returns false when no view exists for the number. Otherwise it compares the floor's scaled
     * top and bottom with the camera's yMin and yMax, each cut to int. The test is inclusive, so a
     * floor touching the edge counts as visible. For example, with a screen from 100 to 900, a
     * floor from 880 to 960 passes because 880 <= 900 and 960 >= 100.
     */
    public boolean isFloorInViewport(int floorNum)
    {
        boolean result = false;
        IFloorView floorView = FloorViewManager.getInstance().getFloorViewByNum(floorNum);
        if (floorView != null)
        {
            Camera cam = TowerView.instance().getCamera();
            int screenTop = (int)cam.getYMin();
            int screenBottom = (int)cam.getYMax();
            Point floorPosition = floorView.getPosition();
            int floorHeight = floorView.getFloorHeight();
            // The top comes from the position plus the floor height through ContentScale.yh, and
            // the bottom from the position alone through ContentScale.y.
            int floorTop = (int)ContentScale.instance().yh(floorPosition.y, floorHeight);
            int floorBottom = (int)ContentScale.instance().y(floorPosition.y);
            
            if (floorTop <= screenBottom && floorBottom >= screenTop) {
                result = true;
            }
        }
        return result;
    }
}

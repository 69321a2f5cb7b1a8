/*
 * Sizes the camera to the whole surface in pixels each time the surface changes, then, on
 * landscape surfaces only, raises the view centre by a fixed 250 units.
 */
package com.meldelix.dreamheights.wallpaper;

import org.andengine.engine.camera.Camera;

/**
 * Provides the appropriate dimensions for the camera
 * based on the live wallpaper measurement requirements
 * in terms of pixels.
 *
 */
public class DreamHeightsLiveWallPaperCamera extends Camera {

    /**
     * Added to the centre Y in landscape; an 800x480 surface moves the centre from 240 to 490.
     */
    final float yOffset = 250;

    public DreamHeightsLiveWallPaperCamera(final float pX, final float pY, final float pWidth, final float pHeight) {
        super(pX, pY, pWidth, pHeight);
    }

    @Override
    protected void onSurfaceSizeChanged(final int pOldSurfaceX, final int pOldSurfaceY, final int pOldSurfaceWidth, final int pOldSurfaceHeight, final int pNewSurfaceX, final int pNewSurfaceY, final int pNewSurfaceWidth, final int pNewSurfaceHeight) {
        this.mSurfaceX = pNewSurfaceX;
        this.mSurfaceY = pNewSurfaceY;
        this.mSurfaceWidth = pNewSurfaceWidth;
        this.mSurfaceHeight = pNewSurfaceHeight;

        // Integer division happens before widening to float, so a width of 481 gives a centre of
        // 240 while the half-width is 240.5, putting left at -0.5.
        final float cameraCenterX = pNewSurfaceWidth / 2;
        float cameraCenterY = pNewSurfaceHeight / 2;
        final float cameraWidthHalf = pNewSurfaceWidth * 0.5f;
        final float cameraHeightHalf = pNewSurfaceHeight * 0.5f;
        final float left = cameraCenterX - cameraWidthHalf;
        final float bottom = cameraCenterY - cameraHeightHalf;
        final float right = cameraCenterX + cameraWidthHalf;
        final float top = cameraCenterY + cameraHeightHalf;
        this.set(left, bottom, right, top);

        // Landscape: shift the view up by a fixed offset
        if (pNewSurfaceHeight < pNewSurfaceWidth)
            cameraCenterY += yOffset;

        // Runs after set(), so the landscape offset moves the already sized view without changing
        // its size.
        this.setCenter(cameraCenterX, cameraCenterY);
    }
}

/*
 * Converts between logical coordinates and a scaled view space whose y axis is flipped. It uses
 * one shared instance set to factor 1.5 over 480 by 720, unless init is called again. x, s and y
 * scale; vx and vy invert them.
 */
package com.meldelix.dreamheights.view;

public class ContentScale {
    private static ContentScale mInstance = null;

    public static ContentScale instance() {
        if (mInstance == null) {
            mInstance = new ContentScale();
            mInstance.init(1.5f, 480, 720);
        }
        return mInstance;
    }

    public void init(float scaleFactor, float logicalWidth, float logicalHeight) {
        mFactor = scaleFactor;
        mWidth = logicalWidth;
        mHeight = logicalHeight;
    }

    public float getScaleFactor() {
        return mFactor;
    }

    public float s(float originS) {
        return mFactor * originS;
    }

    public float x(float originX) {
        return mFactor * originX;
    }

    public float vx(float viewX) {
        return viewX / mFactor;
    }

    public float xw(float originX, float originWidth) {
        return mWidth - x(originX) - originWidth;
    }

    public float y(float originY) {
        return mHeight - mFactor * originY;
    }

    /**
     * Inverse of y. With the defaults, y(100) is 720 - 150 = 570, and vy(570) is (720 - 570) / 1.5
     * = 100.
     */
    public float vy(float viewY) {
        return (mHeight - viewY) / mFactor;
    }

    public float yh(float originY, float originHeight) {
        return mHeight - mFactor * originY - originHeight;
    }

    private float mFactor; // scale factor
    private float mWidth; // device agnostic width
    private float mHeight; // device agnostic height
}

/*
 * Gives menus a transparent placeholder entity that can sit on a touch layer without intercepting
 * anything: onTouch returns false and it supplies no gesture listeners or touch region.
 */
package com.meldelix.dreamheights.view.menu;

import android.graphics.Rect;
import android.view.GestureDetector;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.view.TouchEventDispatcher;

import org.andengine.entity.primitive.Rectangle;
import org.andengine.input.touch.TouchEvent;
import org.andengine.util.color.Color;

/**
 * An invisible rectangle that acts as a touch event listener.
 */
public class MenuContentView extends Rectangle implements TouchEventDispatcher.ITouchEventListener {
    public MenuContentView(float pX, float pY, float pWidth, float pHeight) {
        super(pX, pY, pWidth, pHeight, DreamheightsActivity.getInstance().getVertexBufferObjectManager());
        // Blending must be on for the transparent color to leave what is behind visible; with it
        // off the alpha would be ignored.
        setBlendingEnabled(true);
        setColor(Color.TRANSPARENT);
    }

    @Override
    public boolean onTouch(TouchEvent event) {
        // Let it pass through
        return false;
    }

    @Override
    public GestureDetector.OnGestureListener getGestureListener() {
        return null;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getDoubleTapListener() {
        return null;
    }

    @Override
    public Rect[] getTouchRegion() {
        return null;
    }
}

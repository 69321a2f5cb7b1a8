/*
 * Wraps a TowerGestureListener as a touch listener: every touch event goes to its
 * processTouchEvent and is reported as handled, and the same object serves as gesture and
 * double-tap listener. A null listener fails the constructor assertion.
 */
package com.meldelix.dreamheights.view.floor;

import android.graphics.Rect;
import android.view.GestureDetector;

import com.meldelix.dreamheights.view.TouchEventDispatcher;
import com.meldelix.dreamheights.view.TowerGestureListener;

import junit.framework.Assert;

import org.andengine.input.touch.TouchEvent;

public class FloorGestureListenerAdapter implements TouchEventDispatcher.ITouchEventListener {
	
	private TowerGestureListener mListener;
	
	public FloorGestureListenerAdapter(TowerGestureListener listener){
		Assert.assertNotNull(listener);
		mListener = listener;
	}

	@Override
	public boolean onTouch(TouchEvent event) {
		mListener.processTouchEvent(event);
		return true;
	}

	@Override
	public GestureDetector.OnGestureListener getGestureListener() {
		return mListener;
	}
	
	@Override
	public GestureDetector.OnDoubleTapListener getDoubleTapListener() {
		return mListener;
	}

	@Override
	public Rect[] getTouchRegion() {
		return null;
	}

}

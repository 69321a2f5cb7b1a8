// Stand-in for AndEngine GLES2's TouchEvent: one touch in scene (or HUD) coordinates, with the
// Android MotionEvent it came from.
package org.andengine.input.touch;

import android.view.MotionEvent;

public class TouchEvent {
	public static final int ACTION_DOWN = MotionEvent.ACTION_DOWN;
	public static final int ACTION_UP = MotionEvent.ACTION_UP;
	public static final int ACTION_MOVE = MotionEvent.ACTION_MOVE;
	public static final int ACTION_CANCEL = MotionEvent.ACTION_CANCEL;

	private float mX;
	private float mY;
	private int mAction;
	private MotionEvent mMotionEvent;

	/**
	 * Always allocates a new event and drops pPointerID, unlike AndEngine, which takes events from
	 * a pool for recycling and keeps the pointer id.
	 */
	public static TouchEvent obtain(final float pX, final float pY, final int pAction, final int pPointerID, final MotionEvent pMotionEvent) {
		final TouchEvent touchEvent = new TouchEvent();
		touchEvent.set(pX, pY, pAction, pMotionEvent);
		return touchEvent;
	}

	private void set(final float pX, final float pY, final int pAction, final MotionEvent pMotionEvent) {
		this.mX = pX;
		this.mY = pY;
		this.mAction = pAction;
		this.mMotionEvent = pMotionEvent;
	}

	public float getX() {
		return this.mX;
	}

	public float getY() {
		return this.mY;
	}

	public int getAction() {
		return this.mAction;
	}

	public boolean isActionDown() {
		return this.mAction == ACTION_DOWN;
	}

	public boolean isActionUp() {
		return this.mAction == ACTION_UP;
	}

	public boolean isActionCancel() {
		return this.mAction == ACTION_CANCEL;
	}

	public MotionEvent getMotionEvent() {
		return this.mMotionEvent;
	}
}

/*
 * Routes AndEngine touch events from the HUD and the scene to listeners kept in four layered
 * lists, and forwards gestures to whichever listener claimed the current touch. processTouchEvent
 * gives an FTUE listener first refusal on HUD events. On a down event it asks the chosen layer's
 * listeners, newest first, until one accepts, and keeps that listener and its source as the target
 * for the rest of the touch. Accepted events also feed a GestureDetector whose callbacks,
 * implemented here, relay to the target's own gesture listener. One shared instance holds this
 * state, and disable and enable gate all processing.
 */
package com.meldelix.dreamheights.view;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

import org.andengine.input.touch.TouchEvent;

public class TouchEventDispatcher implements OnGestureListener {
    /**
     * Source codes passed to processTouchEvent; HUD events read the popup or widget layer, and any
     * other value reads the tower layer.
     */
    public static final int SOURCE_HUD = 0;
    public static final int SOURCE_SCENE = 1;

    private static volatile TouchEventDispatcher sInstance;

    /**
     * Indexes into mListenerLists; the valid range for addToLyaer and removeFromLayer is 0 to
     * INDEX_COUNT - 1.
     */
    public static final int FTUE_TOUCH_LAYER = 0;
    public static final int POPUP_TOUCH_LAYER = 1;
    public static final int WIDGET_TOUCH_LAYER = 2;
    public static final int TOWER_TOUCH_LAYER = 3;
    public static final int INDEX_COUNT = 4;

    private List<List<ITouchEventListener>> mListenerLists;
    /**
     * Listener that accepted the latest down event. mTargetLayer holds the source it came from, or
     * -1 when there is none, so moves and ups from another source are not sent to it.
     */
    private ITouchEventListener mTarget;
    private int mTargetLayer;
    /**
     * Set by getTargetList on each HUD down: true when the popup layer was chosen, which lets an
     * unaccepted HUD event fall through to the widget layer.
     */
    private boolean mHavePopupLayer;
    private boolean isDisable;

    /**
     * Fed only with events a listener accepted; long press is turned off in the constructor, so
     * this detector does not trigger onLongPress.
     */
    private GestureDetector mGestureDetector = new GestureDetector(this);

    private TouchEventDispatcher() {
        mGestureDetector.setIsLongpressEnabled(false);

        mListenerLists = new ArrayList<List<ITouchEventListener>>();

        // One empty list per layer, so get(index) works for every index below INDEX_COUNT.
        for (int i = 0; i < INDEX_COUNT; ++i) {
            mListenerLists.add(new ArrayList<ITouchEventListener>());
        }
        isDisable = false;
    }

    /**
     * Popup listeners shadow widget listeners for HUD input whenever any popup is registered; e.g.
     * with one popup and three widgets a HUD down goes to the popup only, and mHavePopupLayer
     * becomes true.
     */
    private List<ITouchEventListener> getTargetList(int source) {
        if (source == SOURCE_HUD) {
            if (mListenerLists.get(POPUP_TOUCH_LAYER).size() > 0) {
                mHavePopupLayer = true;
                return mListenerLists.get(POPUP_TOUCH_LAYER);
            } else {
                mHavePopupLayer = false;
                return mListenerLists.get(WIDGET_TOUCH_LAYER);
            }
        } else {
            return mListenerLists.get(TOWER_TOUCH_LAYER);
        }
    }

    private List<ITouchEventListener> getWidgetTargetList() {
        return mListenerLists.get(WIDGET_TOUCH_LAYER);
    }

    public static TouchEventDispatcher getInstance() {
        // Double-checked locking.
        if (sInstance == null) {
            synchronized (TouchEventDispatcher.class) {
                if (sInstance == null) {
                    sInstance = new TouchEventDispatcher();
                }
            }
        }
        return sInstance;
    }

    /**
     * Empties every layer, drops the list of layers and the target, and clears the shared
     * reference so the next getInstance builds a new dispatcher.
     */
    public void unload() {
        for (List<ITouchEventListener> list : mListenerLists) {
            list.clear();
        }

        mListenerLists.clear();

        mTarget = null;

        sInstance = null;
    }

    /**
     * While disabled, processTouchEvent returns false for every event without calling listeners;
     * TowerCamera.smoothMove disables and its handler re-enables when the move ends.
     */
    public void disable() {
        isDisable = true;
    }

    public void enable() {
        isDisable = false;
    }

    /**
     * Returns true when some listener accepted the event, either in the first pass or in the
     * widget fallback.
     */
    public boolean processTouchEvent(TouchEvent toueEvent, int source) {
        if (isDisable) {
            return false;
        }
        // The first FTUE listener sees every HUD event before the layers. When a popup is showing,
        // only its down and up results are checked, and a refusal lets the event continue to
        // normal routing; in every other case the FTUE result is returned directly.
        if (source == SOURCE_HUD && mListenerLists.get(FTUE_TOUCH_LAYER).size() > 0) {
            ITouchEventListener ftue = mListenerLists.get(FTUE_TOUCH_LAYER).get(0);
            if (mListenerLists.get(POPUP_TOUCH_LAYER).size() > 0 &&
                (toueEvent.isActionDown() || toueEvent.isActionUp())) {
                if (ftue.onTouch(toueEvent)) {
                    return true;
                }
            } else {
                return ftue.onTouch(toueEvent);
            }
        }

        boolean ret = false;
        // Only a down event picks a new target; walking backwards gives the most recently added
        // listener priority, so with listeners A, B, C the order asked is C, B, A.
        if (toueEvent.isActionDown()) {
            mTarget = null;
            mTargetLayer = -1;
            List<ITouchEventListener> floorListeners = getTargetList(source);
            for (int i = floorListeners.size() - 1; i >= 0; --i) {
                ITouchEventListener listener = floorListeners.get(i);
                if (listener != null && listener.onTouch(toueEvent)) {
                    mTarget = listener;
                    mTargetLayer = source;
                    ret = true;
                    break;
                }
            }
        } else if (mTargetLayer == source && mTarget != null) {
            ret = mTarget.onTouch(toueEvent);
        }

        boolean retWidget = false;
        // The gesture detector sees only accepted events, so gesture callbacks relay only to the
        // listener that owns the touch.
        if (ret) {
            mGestureDetector.onTouchEvent(toueEvent.getMotionEvent());
        } else if (source == SOURCE_HUD && mHavePopupLayer) {
            //process widget event
            if (toueEvent.isActionDown()) {
                // When the popup layer was asked and declined, the widget layer gets the same
                // down-event selection; these results are not fed to the gesture detector.
                mTarget = null;
                mTargetLayer = -1;
                List<ITouchEventListener> floorListeners = getWidgetTargetList();
                for (int i = floorListeners.size() - 1; i >= 0; --i) {
                    ITouchEventListener listener = floorListeners.get(i);
                    if (listener != null && listener.onTouch(toueEvent)) {
                        mTarget = listener;
                        mTargetLayer = source;
                        retWidget = true;
                        break;
                    }
                }
            } else if (mTargetLayer == source && mTarget != null) {
                retWidget = mTarget.onTouch(toueEvent);
            }
        }

        return ret || retWidget;
    }

    /**
     * Appends, so the newest listener in a layer is asked first on a down; the same listener may
     * be added more than once.
     */
    public void addToLyaer(int index, ITouchEventListener listener) {
        Assert.assertTrue(index >= 0 && index < INDEX_COUNT);

        mListenerLists.get(index).add(listener);
    }

    /**
     * Removal outside the FTUE layer also forgets the current target, so the remaining events of
     * an ongoing touch reach no listener until the next down.
     */
    public void removeFromLayer(int index, ITouchEventListener listener) {
        Assert.assertTrue(index >= 0 && index < INDEX_COUNT);
        try {
            mListenerLists.get(index).remove(listener);
            if (index != FTUE_TOUCH_LAYER) {
                mTarget = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each gesture callback relays to the current target's gesture listener when it has one; those
     * that return a value report true only in that case.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        if (mTarget != null) {
            OnGestureListener l = mTarget.getGestureListener();
            if (l != null) {
                l.onDown(e);
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (mTarget != null) {
            OnGestureListener l = mTarget.getGestureListener();
            if (l != null) {
                l.onFling(e1, e2, velocityX, velocityY);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (mTarget != null) {
            OnGestureListener l = mTarget.getGestureListener();
            if (l != null) {
                l.onLongPress(e);
            }
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (mTarget != null) {
            OnGestureListener l = mTarget.getGestureListener();
            if (l != null) {
                l.onScroll(e1, e2, distanceX, distanceY);
                return true;
            }
        }

        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        if (mTarget != null) {
            OnGestureListener l = mTarget.getGestureListener();
            if (l != null) {
                l.onShowPress(e);
            }
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (mTarget != null) {
            OnGestureListener l = mTarget.getGestureListener();
            if (l != null) {
                l.onSingleTapUp(e);
                return true;
            }
        }

        return false;
    }

    /**
     * onTouch returning true on a down makes the listener the target for that touch;
     * getGestureListener may return null, which skips the gesture relays.
     */
    public interface ITouchEventListener {
        public Rect[] getTouchRegion();
        public OnGestureListener getGestureListener();
        public OnDoubleTapListener getDoubleTapListener();
        public boolean onTouch(TouchEvent event);
    }
}

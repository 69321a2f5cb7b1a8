package com.meldelix.dreamheights.view.widget;

import android.view.GestureDetector;

/**
 * Gesture listener that ignores every gesture; menu items override only the gestures they handle.
 * The platform's SimpleOnGestureListener already is that, so this only gives it the widget's name.
 */
public class GestureListener extends GestureDetector.SimpleOnGestureListener {
}

package com.meldelix.toybox.base;

import android.app.Activity;

/**
 * The base of the toolkit's own activities.
 */
public class BaseActivity extends Activity {
}

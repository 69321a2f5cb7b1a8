/*
 * A full-screen dialog whose only live part is the progress bar. The activity is kept only to
 * reach its UI thread. The bar is looked up once, after the layout is set.
 */
package com.meldelix.dreamheights.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;

import com.meldelix.dreamheights.R;

/**
 * Start-up dialog: the splash picture with a loading bar, shown while the engine builds the game.
 * The percentage comes from the engine's thread, so it is handed to the UI thread before the bar
 * is touched.
 */
public class ProgressDialog extends Dialog {
	private Activity mActivity;
	private RoundedCornerProgressBar mProgressBar;

	public ProgressDialog(Activity activity) {
		super(activity, R.style.progress_dialog);
		mActivity = activity;
		setContentView(R.layout.progress_splash);
		// Called after setContentView so the window fills the screen instead of wrapping the
		// splash content.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// loading can't be skipped
		setCancelable(false);
		// Must follow setContentView; before it, findViewById has no layout to search.
		mProgressBar = (RoundedCornerProgressBar)findViewById(R.id.splash_progress_bar);
	}

	public void setPersentage(final int percentage) {
		// Safe to call from any thread: the value is captured and applied later on the UI thread,
		// so several calls land in order.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mProgressBar.setProgressPercent(percentage);
			}
		});
	}
}

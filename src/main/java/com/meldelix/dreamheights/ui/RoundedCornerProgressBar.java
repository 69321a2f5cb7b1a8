/*
 * Progress bar view, inflated from a layout, that splits its width between a progress image and a
 * filler view by layout weights. Progress is held as a fraction from 0 to 1; the percent methods
 * scale by 100 on the way in and out.
 */
package com.meldelix.dreamheights.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.meldelix.dreamheights.R;

public class RoundedCornerProgressBar extends RelativeLayout {
	private View _stubFiller;
	private ImageView _backgroundImageView;
	private ImageView _progressImageView;
	private double _progress;

	/**
	 * Only this two-argument constructor exists, the form used when the view is inflated from XML;
	 * _progress stays 0 until setProgress runs.
	 */
	public RoundedCornerProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.rounded_corner_progress_bar, this);

		_backgroundImageView = (ImageView)findViewById(R.id.progress_background_image_view);
		_progressImageView = (ImageView)findViewById(R.id.progress_drawable_image_view);
		_stubFiller = findViewById(R.id.progress_remaining_filler);
	}

	public double getProgressPercent() {
		return _progress*100.0;
	}
	
	public double getProgress() {
		return _progress;
	}

	public void setProgressPercent(double progressPercent) {
		setProgress(progressPercent/100.0);
	}

	public void setProgress(double progress) {
		// Clamped first, so 1.3 stores 1.0; setProgressPercent(40) gives weights 0.4 and 0.6
		// below, and the zero widths let those weights share the row.
		progress = Math.min(Math.max(progress, 0.0), 1.0);
		_progress = progress;

		_progressImageView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, (float)progress));
		_stubFiller.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f - (float)progress));
	}
}

/*
 * Builds the survey screen: a background image, a transparent close button, a translated title and
 * a JavaScript-enabled WebView loading the given URL. The constructor inflates the layout and
 * wires the caller's WebViewClient and cancel listener. relayout then places the three child views
 * by fractions of the background image as scaled to fit the screen.
 */
package com.meldelix.dreamheights.ui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldelix.dreamheights.R;
import com.meldelix.dreamheights.controller.LocalizationManager;

public class SurveyView extends RelativeLayout {

	private ImageView mBtnImage;
	private String mUrl;
	private TextView mTextView;
	private WebView mWebView;
	private WebViewClient mWebViewClient;
	private OnCancelButtonClick mOnCancelButtonListener;
	private ImageView mBackgroundView;
	
	public interface OnCancelButtonClick
	{
		public void onCancelButtonClick();
	}
	
	public SurveyView(final Context context, final String url, final WebViewClient webViewClient, 
			final OnCancelButtonClick onCancelButtonListener)
	{
		super(context);

		mUrl = url;
		mWebViewClient = webViewClient;
		mOnCancelButtonListener = onCancelButtonListener;

		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.survey_dialog, this, true);
		
		mBackgroundView = (ImageView)findViewById(R.id.survey_background);
		mTextView = (TextView)findViewById(R.id.survey_title);
		String localizedTitle = LocalizationManager.getInstance().translate("Main", "NPSSurveyTitle");
		mTextView.setText(localizedTitle);
		mWebView = (WebView)findViewById(R.id.survey_content);
		// The client is set before the first load so later navigations pass through it, which is
		// how SurveyDialog catches its close URL.
		mWebView.setWebViewClient(mWebViewClient);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl(mUrl);
		mBtnImage = (ImageView)findViewById(R.id.survey_button);
		// Alpha 0 draws the button image fully transparent, yet it still takes clicks.
		mBtnImage.setAlpha(0);
		mBtnImage = (ImageView)findViewById(R.id.survey_button);
		mBtnImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onCancelButtonClicked();
			}
		});
		
		// Position the close button, title and web view over the background image
		relayout();
	}

	private void onCancelButtonClicked()
	{
		// The listener may be null; the click is then ignored.
		if (mOnCancelButtonListener != null)
			mOnCancelButtonListener.onCancelButtonClick();
	}
	
	private void relayout() {
		// relayout the content
		WindowManager wmg = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wmg.getDefaultDisplay().getMetrics(metrics);

		// The larger side is taken as height and the smaller as width whatever the current
		// rotation, so the layout is computed for portrait.
		int screenHeight = Math.max(metrics.widthPixels, metrics.heightPixels);
		int screenWidth = Math.min(metrics.widthPixels, metrics.heightPixels);

		float bgHeight = mBackgroundView.getDrawable().getIntrinsicHeight();
		float bgWidth = mBackgroundView.getDrawable().getIntrinsicWidth();

		float realWidth;
		float realHeight;

		float paddingX; // horizontal offset of the scaled background image
		float paddingY; // vertical offset of the scaled background image

		// Fits the background inside the screen by aspect ratio: on a 720 by 1280 screen a 600 by
		// 800 image has 0.75 above 0.5625, so width fills at 720, height becomes 960, and 160
		// pixels pad top and bottom.
		if (bgWidth / bgHeight > (float) screenWidth / screenHeight) {
			// depend on Width
			realWidth = screenWidth;
			realHeight = screenWidth * bgHeight / bgWidth;
			paddingX = 0;
			paddingY = (screenHeight - realHeight) / 2;
		} else {
			// depend on Height
			realHeight = screenHeight;
			realWidth = screenHeight * bgWidth / bgHeight;
			paddingX = (screenWidth - realWidth) / 2;
			paddingY = 0;
		}
		
		// Cross button
		LayoutParams layoutParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// -1 is RelativeLayout.TRUE, which turns the alignment rule on.
		layoutParam.addRule(ALIGN_PARENT_RIGHT, -1);
		layoutParam.addRule(ALIGN_PARENT_TOP, -1);

		// Margins are fractions of the scaled image plus its padding; in the example above the
		// button sits 179 pixels down and 32 in from the right.
		layoutParam.setMargins(0, (int)(realHeight * .02f + paddingY), (int)(realWidth * .045f + paddingX), 0);
		mBtnImage.setLayoutParams(layoutParam);

		layoutParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); 
	    layoutParam.addRule(ALIGN_PARENT_LEFT, -1);
		layoutParam.addRule(ALIGN_PARENT_TOP, -1);
	    layoutParam.setMargins((int)(0.22f * realWidth + paddingX), (int)(0.1f * realHeight + paddingY), 0, 0);
	    mTextView.setLayoutParams(layoutParam);
	    
	    // WebView
	    layoutParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT); 
	    layoutParam.addRule(ALIGN_PARENT_LEFT, -1);
		layoutParam.addRule(ALIGN_PARENT_TOP, -1);
		// Insets the WebView on all four sides; the example gives 50, 313, 54 and 246 pixels for
		// left, top, right and bottom.
		layoutParam.setMargins((int)(0.07f * realWidth + paddingX), (int)(0.16f * realHeight + paddingY), (int)(0.076f * realWidth + paddingX), (int)(0.09f * realHeight + paddingY));
	    mWebView.setLayoutParams(layoutParam);
	    
	    
	} 
}

/*
 * Dialog that shows a SurveyView for the given URL and dismisses itself when the page navigates to
 * the close address or the view's cancel button fires.
 */
package com.meldelix.dreamheights.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meldelix.dreamheights.R;

public class SurveyDialog extends Dialog {
	private String mUrl;
	private static final String CLOSE_URL = "http://close/";

	private class SurveyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
			// Any URL beginning with CLOSE_URL dismisses instead of loading; other navigations
			// load in the same WebView, and returning true keeps the WebView from handling them
			// itself.
			if (url.startsWith(CLOSE_URL)) {
				dismiss();
			} else {
				webView.loadUrl(url);
			}
			return true;
		}
	}

	public SurveyDialog(final Context context, final String url) {
		super(context, R.style.survey_dialog);
		mUrl = url;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SurveyView surveyView = new SurveyView(getContext(),
				mUrl,
				new SurveyWebViewClient(),
				new SurveyView.OnCancelButtonClick() {
					@Override
					public void onCancelButtonClick() {
						dismiss();
					}
				});
		setContentView(surveyView);
	}
}

/*
 * Full-screen host for an interstitial ad: it reads an AdConfig from its launching intent, builds
 * the ad view through DefaultAdManager, places it in the layout and requests an ad. A spinner
 * shows, and the Continue button and back key stay disabled, until a 5000 ms timer posts message
 * 602 or a non-interstitial load posts 605. Ad callbacks reach the Handler as delayed messages,
 * which update the mAdFilled and mAdLoading flags and the views. Leaving through Continue, or
 * resuming after a fill, logs a filled or not-filled analytics event with the provider name and
 * finishes.
 */
package com.meldelix.toybox.ads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.meldelix.toybox.R;
import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.ToyboxConstants;
import com.meldelix.toybox.base.BaseActivity;

import java.util.HashMap;
import java.util.Map;

public class AdActivity extends BaseActivity implements AdListener {

    private static final String LOG_TAG = "AdActivity";
    
    private AdView mAdView;
    private Button mContinue;
    private ProgressBar mProgressBar;
    /**
     * Provider from the latest onLoadStarted; it stays null if no load started, and quit logs it
     * either way.
     */
    private String mAdProvider;
    /**
     * Set only by messages 604 and 605; once true, the next onResume finishes the activity.
     */
    private boolean mAdFilled;
    private boolean mAdLoading;
    private boolean mBackAllowed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tbox_ad_interstitial);
        
        AdConfig adConfig = (AdConfig) getIntent().getParcelableExtra(AdManager.INTENT_EXTRA_KEY_AD_CONFIG);
        // The activity is both the view's Context and its listener, which RentavikAdView needs
        // because it rejects any Context that is not an Activity.
        mAdView = DefaultAdManager.getInstance().getInterstitialAd(this, adConfig, this);
        // This is set after the view is built, so RentavikAdView's constructor still sees
        // isInterstitial() as false and applies the default session life.
        mAdView.setInterstitial(true);

        ViewGroup adContainer = (ViewGroup) findViewById(R.id.interstitial_ad_container);
        adContainer.addView(mAdView);
        
        mContinue = (Button) findViewById(R.id.btn_continue);
        mContinue.setOnClickListener(mContinueClickListener);

        setContinueButtonHidden(true);

        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        setLoadingIconHidden(false);

        // Fallback timer: after 5 s the Continue button appears even if no load callback arrived,
        // since onLoadFailed does nothing.
        AdHandler.sendEmptyMessageDelayed(602, 5000);
        
        // Requested last, once the timer is queued and the button and spinner are looked up, so
        // handler messages never touch unset views.
        mAdView.requestAd();
    }
    
    @Override
    public void onDestroy() {
        mAdView.onDestroy();
        super.onDestroy();
    }
    
    @Override
    public void onPause() {
        mAdView.onHideActivity();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mAdView.onShowActivity();
        // If a fill message was handled before this resume, returning to the activity ends it at
        // once instead of waiting for Continue.
        if (mAdFilled) {
            quit();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored until the Continue button is shown, because both are switched together.
        if (mBackAllowed) {
            super.onBackPressed();
        }
    }

    private void quit() {
        Map<String, String> analyticsDictionary = new HashMap<String, String>();
        analyticsDictionary.put("Provider", mAdProvider);
        // mAdFilled picks the event name, so leaving through Continue before any fill logs the
        // not-filled event.
        Toybox.getAnalyticsManager().logEvent(mAdFilled ? "advertising: interstial: filled"
                : "advertising: interstial: not_filled", analyticsDictionary);
        finish();
    }

    private void setContinueButtonHidden(boolean hidden) {
        // Back-key permission is tied to the button's visibility so the two always agree.
        mBackAllowed = !hidden;
        mContinue.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    private void setLoadingIconHidden(boolean hidden) {
        mProgressBar.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    private final View.OnClickListener mContinueClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            quit();
        }
    };

    /**
     * Created with the activity, so it runs on the thread that built it. 602 is the timeout, 604
     * an interstitial fill that only sets flags, and 605 any other fill that also reveals
     * Continue.
     */
    public final Handler AdHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (ToyboxConstants.DEBUG_MODE) {
                Log.i(LOG_TAG, "AdHandler handleMessage: " + msg);
            }
            switch (msg.what) {
                case 602:
                    if (ToyboxConstants.DEBUG_MODE) {
                        Log.i(LOG_TAG, "mAdFilled: " + mAdFilled + " mAdLoading: " + mAdLoading);
                    }
                    setContinueButtonHidden(false);
                    setLoadingIconHidden(true);
                    break;
                // An interstitial fill leaves the button hidden; the 602 timer or a later onResume
                // decides when the user can leave.
                case 604:
                    mAdLoading = false;
                    mAdFilled = true;
                    break;
                case 605:
                    mAdLoading = false;
                    mAdFilled = true;
                    setContinueButtonHidden(false);
                    setLoadingIconHidden(true);
                    break;
            }
        }
    };

    @Override
    public void onLoad(Map<AdListenerPropertyKey, Object> properties) {
        String adProvider = (String) properties.get(AdListenerPropertyKey.AdProvider);
        AdTypeProperty adType = (AdTypeProperty) properties.get(AdListenerPropertyKey.AdType);
        // A load missing its provider or type is ignored, so no fill is recorded for it.
        if (adProvider != null && adType != null) {
            if (ToyboxConstants.DEBUG_MODE) {
                Log.i(LOG_TAG, "didLoad provider: " + adProvider + " interstitial: " + adType.name());
            }
            // Posting through the handler applies the flag and view changes on the handler's
            // thread, whichever thread this callback arrives on.
            AdHandler.sendEmptyMessageDelayed((adType == AdTypeProperty.Interstitial) ? 604 : 605, 100);
        }
    }

    @Override
    public void onLoadFailed(Map<AdListenerPropertyKey, Object> properties) {
        // Do NOT log these
    }

    @Override
    public void onLoadStarted(Map<AdListenerPropertyKey, Object> properties) {
        String adProvider = (String) properties.get(AdListenerPropertyKey.AdProvider);
        if (ToyboxConstants.DEBUG_MODE) {
            Log.i(LOG_TAG, "attemptingToLoad provider: " + adProvider);
        }
        mAdProvider = adProvider;
        mAdLoading = true;
    }
}

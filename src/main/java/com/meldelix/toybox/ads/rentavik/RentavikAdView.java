/*
 * Wraps a RentavikView inside the common AdView container and translates its callbacks. The
 * constructor copies every setting from the config onto the RentavikView and registers itself as
 * its listener; requestAd then starts a load. attemptingToLoad, didLoad and failedToLoad become
 * onLoadStarted, onLoad and onLoadFailed, each with a properties map keyed by
 * AdListenerPropertyKey. Clicks go to analytics, the other callbacks only log in debug mode, and
 * the lifecycle hooks forward straight to the inner view.
 */
package com.meldelix.toybox.ads.rentavik;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.rentavik.lib.ui.RentavikView;
import com.rentavik.lib.ui.IRentavikAdListener;
import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.ToyboxConstants;
import com.meldelix.toybox.ads.AdListener;
import com.meldelix.toybox.ads.AdView;

import java.util.HashMap;
import java.util.Map;

/**
 * This adapts Rentavik's callbacks into AdListener events. The listener is never null-checked, so
 * one must always be supplied.
 */
public class RentavikAdView extends AdView implements IRentavikAdListener {

    private static final String LOG_TAG = "RentavikAdView";
    
    private final RentavikView mAdView;
    
    public RentavikAdView(Context context, RentavikAdConfig adConfig, AdListener adListener) {
        super(context, adConfig, adListener);

        // The RentavikView constructor takes an Activity, so a plain Context is rejected up front.
        if (!(context instanceof Activity)) {
            throw new IllegalStateException(
                    "RentavikView requires that an Activity be passed in place of the context");
        }
        Activity activity = (Activity) context;

        mAdView = new RentavikView(activity);
        // Full width of this container, with the height sized to the ad content.
        mAdView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

        mAdView.setPublisherId(adConfig.getPublisherId());
        mAdView.setZoneId(adConfig.getZoneId());
        mAdView.setPubTargetingParams(adConfig.getPubTargetingParams());
        String crParams = adConfig.getCrParams();
        // The cr params setter is skipped when null, while the targeting params are passed on even
        // when null.
        if (crParams != null) {
            mAdView.setCrParms(crParams);
        }
        mAdView.setRentavikViewId(adConfig.getRentavikViewId());

        mAdView.setRentavikAdListener(this);

        // Nothing in AdView's constructor sets the flag, so here it reads false and the config's
        // session life, 0 unless set, is applied.
        if (!isInterstitial()) {
            mAdView.setDefaultSessionLife(adConfig.getDefaultSessionLife());
        }
        
        // This is a static call, so it sets the log level for every RentavikView in the process and
        // not just this one.
        RentavikView.setLogLevel(7);
        
        addView(mAdView);
    }
    
    @Override
    public void requestAd() {
       mAdView.sendRequestForAd(); 
    }

    @Override
    public void didPrecacheAd(String arg0) {
        if (ToyboxConstants.DEBUG_MODE) {
            Log.i(LOG_TAG, "didPrecacheAd arg0: " + arg0);
        }
    }

    @Override
    public void failedToDisplayAds() {
        if (ToyboxConstants.DEBUG_MODE) {
            Log.i(LOG_TAG, "failedToDisplayAds");
        }
    }

    @Override
    public void failedToLoad(String provider) {
        if (ToyboxConstants.DEBUG_MODE) {
            Log.i(LOG_TAG, "failedToLoad arg0: " + provider);
        }
        // Only AdProvider is put, with no AdType key, so a listener reading AdType here gets null.
        Map<AdListener.AdListenerPropertyKey, Object> properties = new HashMap<AdListener.AdListenerPropertyKey, Object>();
        properties.put(AdListener.AdListenerPropertyKey.AdProvider, provider);
        getAdListener().onLoadFailed(properties);
    }
    
    @Override
    public void finishRequestToServer() {
        if (ToyboxConstants.DEBUG_MODE) {
            Log.i(LOG_TAG, "finishRequestToServer");
        }
    }
    
    @Override
    public void requestThrottled(int arg0) {
        if (ToyboxConstants.DEBUG_MODE) {
            Log.i(LOG_TAG, "requestThrottled arg0: " + arg0);
        }
    }

    @Override
    public void startRequestToServer() {
        if (ToyboxConstants.DEBUG_MODE) {
            Log.i(LOG_TAG, "startRequestToServer");
        }
    }

    @Override
    public void adNetworkDismissFullScreen(String arg0) {
        // Do NOT log these
    }

    @Override
    public void adNetworkPresentFullScreen(String arg0) {
        // Do NOT log these
    }

    @Override
    public void adNetworkWasClicked(String arg0) {
        // The two counts differ only in the ad-type label, chosen from this view's interstitial
        // flag; a view from AdActivity counts as interstitial.
        if (this.isInterstitial()) {
            Toybox.getAnalyticsManager().ztCount("ads", "interstitial", "rentavik", "clicked", null, "1", null);
        } else {
            Toybox.getAnalyticsManager().ztCount("ads", "banner", "rentavik", "clicked", null, "1", null);
        }
    }

    @Override
    public void attemptingToLoad(String provider) {
        // Only the provider is reported; AdActivity keeps it for the analytics event it logs on
        // exit.
        Map<AdListener.AdListenerPropertyKey, Object> properties = new HashMap<AdListener.AdListenerPropertyKey, Object>();
        properties.put(AdListener.AdListenerPropertyKey.AdProvider, provider);
        getAdListener().onLoadStarted(properties);
    }

    @Override
    public void didLoad(String provider, boolean interstitial) {
        Map<AdListener.AdListenerPropertyKey, Object> properties = new HashMap<AdListener.AdListenerPropertyKey, Object>();
        properties.put(AdListener.AdListenerPropertyKey.AdProvider, provider);
        // The interstitial boolean from Rentavik is mapped onto AdTypeProperty, which AdActivity
        // uses to pick message 604 or 605.
        properties.put(AdListener.AdListenerPropertyKey.AdType,
                interstitial ? AdListener.AdTypeProperty.Interstitial : AdListener.AdTypeProperty.Banner);
        getAdListener().onLoad(properties);
    }
    
    @Override
    public void onHideActivity() {
        mAdView.onHideActivity();
    }
    
    @Override
    public void onShowActivity() {
        mAdView.onShowActivity();
    }
    
    @Override
    public void onDestroy() {
        // AdActivity calls this from its own onDestroy, before the superclass teardown.
        mAdView.destroy();
    }
}

/*
 * Process-wide singleton that turns an AdConfig into a provider view or an interstitial screen.
 * displayInterstitial starts AdActivity with the config as an intent extra, and the activity then
 * calls getInterstitialAd on this same instance. Both factory methods stamp a view id onto the
 * passed config before building the view, changing the caller's object; a provider with no
 * matching case yields null.
 */
package com.meldelix.toybox.ads;

import android.content.Context;
import android.content.Intent;

import com.meldelix.toybox.ads.rentavik.RentavikAdConfig;
import com.meldelix.toybox.ads.rentavik.RentavikAdView;

public class DefaultAdManager implements AdManager {

    private static final DefaultAdManager sSingleton = new DefaultAdManager();
    public static DefaultAdManager getInstance() {
        return sSingleton;
    }
    
    private DefaultAdManager() { }
    
    @Override
    public void init(Context context) {
        
    }

    @Override
    public void displayInterstitial(Context context, AdConfig adConfig) {
        Intent intent = new Intent(context, AdActivity.class);
        intent.putExtra(AdManager.INTENT_EXTRA_KEY_AD_CONFIG, adConfig);
        context.startActivity(intent);
    }
    
    @Override
    public AdView getBannerAd(Context context, AdConfig adConfig, AdListener adListener) {
        AdView adView = null;
        // The switch has a single case, so the config must be a RentavikAdConfig or the cast
        // throws.
        switch (adConfig.getAdProvider()) {
        case Rentavik:
            ((RentavikAdConfig) adConfig).setRentavikViewId("banner");
            adView = new RentavikAdView(context, ((RentavikAdConfig) adConfig), adListener);
            break;
        }
        return adView;
    }
    
    @Override
    public AdView getInterstitialAd(Context context, AdConfig adConfig, AdListener adListener) {
        AdView adView = null;
        // Same as getBannerAd except for the view id, which RentavikAdView hands to RentavikView.
        switch (adConfig.getAdProvider()) {
        case Rentavik:
            ((RentavikAdConfig) adConfig).setRentavikViewId("interstitial");
            adView = new RentavikAdView(context, ((RentavikAdConfig) adConfig), adListener);
            break;
        }
        return adView;
    }

}

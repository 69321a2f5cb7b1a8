/*
 * Contract for building ad views and launching interstitials; the extra key names where
 * displayInterstitial's intent carries the AdConfig that AdActivity reads back.
 */
package com.meldelix.toybox.ads;

import android.content.Context;

public interface AdManager {
    
    public static final String INTENT_EXTRA_KEY_AD_CONFIG = "AdConfig";

    public void init(Context context);
    
    public void displayInterstitial(Context context, AdConfig adConfig);
    
    public AdView getBannerAd(Context context, AdConfig adConfig, AdListener adListener);
    
    public AdView getInterstitialAd(Context context, AdConfig adConfig, AdListener adListener);
    
}

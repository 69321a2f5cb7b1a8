/*
 * Abstract FrameLayout that keeps an ad's config and listener for subclasses and declares the
 * lifecycle hooks a host activity forwards. The interstitial flag is a plain field defaulting to
 * false, so it reads false until setInterstitial is called, including inside subclass
 * constructors.
 */
package com.meldelix.toybox.ads;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class AdView extends FrameLayout {

    private final AdConfig mAdConfig;
    private final AdListener mAdListener;
    
    private boolean mInterstitial;
    
    public AdView(Context context, AdConfig adConfig, AdListener adListener) {
        super(context);
        
        mAdConfig = adConfig;
        mAdListener = adListener;
    }
    
    public AdConfig getAdConfig() {
        return mAdConfig;
    }
    
    public AdListener getAdListener() {
        return mAdListener;
    }
    
    public void setInterstitial(boolean interstitial) {
        mInterstitial = interstitial;
    }
    
    public boolean isInterstitial() {
        return mInterstitial;
    }
    
    public abstract void requestAd();
    public abstract void onShowActivity();
    public abstract void onHideActivity();
    public abstract void onDestroy();
}

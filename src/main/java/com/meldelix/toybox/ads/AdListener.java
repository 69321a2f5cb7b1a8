package com.meldelix.toybox.ads;

import java.util.Map;

public interface AdListener {
    
    /**
     * These are the keys in the properties map. AdType is present only in onLoad.
     */
    public enum AdListenerPropertyKey {
        AdType, AdProvider
    }
    
    /**
     * This says whether the loaded ad was reported as full-screen or banner.
     */
    public enum AdTypeProperty {
        Interstitial, Banner
    }
    
    /**
     * Notifies delegates that an ad load is in progress. The properties
     * dictionary contains information about the ad.
     * 
     * @param properties
     *            A dictionary containing information about the operation.
     */
    public void onLoadStarted(Map<AdListenerPropertyKey, Object> properties);

    /**
     * Notifies delegates that an ad has been loaded. The properties dictionary
     * contains information about the ad provider.
     * 
     * @param properties
     *            A dictionary containing information about the operation.
     */
    public void onLoad(Map<AdListenerPropertyKey, Object> properties);

    /**
     * Notifies delegates that an ad load failed.
     * 
     * @param properties
     *            A dictionary containing information about the operation.
     */
    public void onLoadFailed(Map<AdListenerPropertyKey, Object> properties);

}

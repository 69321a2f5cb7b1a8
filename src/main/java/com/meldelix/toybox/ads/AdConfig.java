/*
 * Parcelable base for ad settings, naming which provider each subclass targets.
 */
package com.meldelix.toybox.ads;

import android.os.Parcelable;

public abstract class AdConfig implements Parcelable {
    
    public static enum AdProvider {
        Rentavik; 
    }
    
    public abstract AdProvider getAdProvider();

}

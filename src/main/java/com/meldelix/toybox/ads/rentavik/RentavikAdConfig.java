/*
 * Concrete Rentavik settings that DefaultAdManager stamps with a view id and RentavikAdView copies
 * onto a RentavikView. Parceling writes six values in a fixed order and CREATOR reads them back in
 * that same order. Adding or reordering a field therefore means changing writeToParcel and
 * createFromParcel together, or the values land in the wrong fields.
 */
package com.meldelix.toybox.ads.rentavik;

import android.os.Parcel;
import android.os.Parcelable;

import com.meldelix.toybox.ads.AdConfig;

/**
 * This holds the Rentavik request parameters. The publisher and zone ids are fixed at construction,
 * and the rest are optional and may stay null or zero.
 */
public class RentavikAdConfig extends AdConfig {

    private final String mPublisherId;
    private final String mZoneId;
    private String mCrParams;
    /**
     * Set by DefaultAdManager to "banner" or "interstitial" just before a view is built from this
     * config.
     */
    private String mRentavikViewId;
    private String mPubTargetingParams;
    /**
     * Stays 0 unless set, and RentavikAdView passes it on only while its view is not flagged
     * interstitial.
     */
    private int mDefaultSessionLife;

    public RentavikAdConfig(String publisherId, String zoneId) {
        mPublisherId = publisherId;
        mZoneId = zoneId;
    }

    @Override
    public AdProvider getAdProvider() {
        return AdProvider.Rentavik;
    }

    public String getPublisherId() {
        return mPublisherId;
    }

    public String getZoneId() {
        return mZoneId;
    }

    public String getCrParams() {
        return mCrParams;
    }

    public String getRentavikViewId() {
        return mRentavikViewId;
    }

    public String getPubTargetingParams() {
        return mPubTargetingParams;
    }

    public int getDefaultSessionLife() {
        return mDefaultSessionLife;
    }

    public void setRentavikViewId(String rentavikViewId) {
        mRentavikViewId = rentavikViewId;
    }

    public void setCrParams(String crParams) {
        mCrParams = crParams;
    }

    public void setPubTargetingParams(String pubTargetingParams) {
        mPubTargetingParams = pubTargetingParams;
    }

    public void setDefaultSessionLife(int defaultSessionLife) {
        mDefaultSessionLife = defaultSessionLife;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPublisherId);
        dest.writeString(mZoneId);
        dest.writeString(mRentavikViewId);
        dest.writeString(mCrParams);
        dest.writeString(mPubTargetingParams);
        dest.writeInt(mDefaultSessionLife);
    }

    /**
     * Android looks up this static field by the name CREATOR when unparceling, so it must keep
     * that name.
     */
    public static final Parcelable.Creator<RentavikAdConfig> CREATOR = new Parcelable.Creator<RentavikAdConfig>() {

        @Override
        public RentavikAdConfig createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the first string read becomes the
            // publisher id and the second the zone id, matching the write order.
            RentavikAdConfig config = new RentavikAdConfig(source.readString(), source.readString());
            config.setRentavikViewId(source.readString());
            config.setCrParams(source.readString());
            config.setPubTargetingParams(source.readString());
            config.setDefaultSessionLife(source.readInt());
            return config;
        }

        @Override
        public RentavikAdConfig[] newArray(int size) {
            return new RentavikAdConfig[size];
        }
    };
}

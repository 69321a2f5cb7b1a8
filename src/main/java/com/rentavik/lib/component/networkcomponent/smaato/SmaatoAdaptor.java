/*
 * Serves Smaato banners. checkParameters stores the required publisher ID plus optional ad space
 * and targeting values. Each getNewAd builds a fresh SOMABanner, applies the values the server
 * sent, registers a lifecycle adaptor around a SmaatoListener, starts the fetch and returns the
 * banner inside a click-aware wrapper. Load results arrive later through the listener, which
 * forwards them to the adaptor listener as banner events.
 */
package com.rentavik.lib.component.networkcomponent.smaato;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.rentavik.lib.component.AbstractAdaptor;
import com.rentavik.lib.component.IRentavikAdaptor;
import com.rentavik.lib.component.networkcomponent.ClickAwareWrapper;
import com.rentavik.lib.util.Utils;
import com.smaato.SOMA.SOMABanner;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Adaptor for Smaato network.
 *
 */
final class SmaatoAdaptor extends AbstractAdaptor {

    private static final String NETWORK_NAME = "smaato";

    private static final String PUB_ID_KEY = "pubID";

    private static final String AGE_KEY = "age";
    private static final String GENDER_KEY = "gender";
    private static final String KEYWORDS_KEY = "keywords";
    private static final String QUERY_SEARCH_KEY = "querySearch";
    private static final String ADSPACE_ID_KEY = "adSpaceID";
    private static final String ANIMATION_ENABLED_KEY = "isAnimationEnabled";

    private String mPubId;
    private String mAdSpaceId;
    private SOMABanner mSmaato;
    /**
     * Optional targeting values through mIsAnimationEnabled. A null value means the server sent
     * none, and getNewAd then leaves the banner default untouched.
     */
    private Integer mAge;
    private String mGender;
    private String mKeywords;
    private String mQuerySearch;
    private Boolean mIsAnimationEnabled;


    /**
     * Constructor.
     *
     * @param context
     * @param viewId
     */
    SmaatoAdaptor(Context context, String viewId) {
        super(context, viewId);
        mTag = viewId + " SmaatoAdaptor";
    }


    @Override
    protected void checkParameters(Map<String, ?> paramsFromServer)
        throws IllegalArgumentException {
        mPubId = (String) paramsFromServer.get(PUB_ID_KEY);
        checkNotNull(mPubId, "pubID can not be null");

        LOG.logInfo(mTag, "pubID for mSmaato: {0}", mPubId);

        // Not checked for null here; it is passed to setAdID as it is.
        mAdSpaceId = (String) paramsFromServer.get(ADSPACE_ID_KEY);

        LOG.logInfo(mTag, "adSpaceId for mSmaato: {0}", mAdSpaceId);

        // An absent age key gives a null age, so setAge is skipped.
        mAge = Utils.getIntValue((String) paramsFromServer.get(AGE_KEY), null);
        mGender = (String) paramsFromServer.get(GENDER_KEY);
        mKeywords = (String) paramsFromServer.get(KEYWORDS_KEY);
        mQuerySearch = (String) paramsFromServer.get(QUERY_SEARCH_KEY);
        final Object val = paramsFromServer.get(ANIMATION_ENABLED_KEY);
        // Boolean.parseBoolean is true only for "true" in any case. For example, "TRUE" enables
        // animation, "yes" disables it, and an absent key leaves it null, so the default false
        // from createComponent stays.
        mIsAnimationEnabled = val != null ? Boolean.parseBoolean((String)val) : null;
    }

    /**
     * Sets defaults of no auto refresh, no animation and hiding on error. getNewAd may override
     * animation afterwards, so these calls must come first.
     */
    private SOMABanner createComponent() {
        final Context context = this.getContext();
        mSmaato = new SOMABanner(context);
        mSmaato.setAutoRefresh(false);
        mSmaato.setFontColor(Color.RED);
        mSmaato.setAnimationOn(false);
        mSmaato.setHideWhenError(true);
        return mSmaato;
    }

    @Override
    public void destroy() {
        super.destroy();
        // Drops the banner reference after the base class cleans up.
        mSmaato = null;
    }

    private ViewGroup wrap(View view) {
        ClickAwareWrapper group = new ClickAwareWrapper(getContext(),
                getAdaptorListener(), getViewId(), NETWORK_NAME);
        group.addView(view);
        // Size and placement come from the shared layout resolver, so the wrapper rather than the
        // banner carries the layout parameters.
        group.setLayoutParams(getLayoutParamsResolver().resolveParameters());
        return group;
    }

    @Override
    public IRentavikAdaptor.RentavikAdType getAdType() {
        return IRentavikAdaptor.RentavikAdType.BANNER_AD_TYPE;
    }

    /**
     * @see com.rentavik.lib.component.IRentavikAdaptor#getNetworkName()
     */
    @Override
    public String getNetworkName() {
        return NETWORK_NAME;
    }

    @Override
    public View getNewAd() {
        final SOMABanner view = this.createComponent();
        view.setPubID(mPubId);
        view.setAdID(mAdSpaceId);
        if (mAge != null) {
            view.setAge(mAge);
        }
        if (mGender != null) {
            view.setGender(mGender);
        }
        if (mKeywords != null) {
            view.setKeywordSearch(mKeywords);
        }
        if (mQuerySearch != null) {
            view.setQuerySearch(mQuerySearch);
        }
        if (mIsAnimationEnabled != null) {
            view.setAnimationOn(mIsAnimationEnabled);
        }
        // The lifecycle is registered with the base class and also set as the banner's listener,
        // so both see the same load events.
        final SmaatoLifecycleAdaptor lifecycleAdaptor = new SmaatoLifecycleAdaptor(new SmaatoListener(this), getViewId());
        this.setBannerLifecycle(lifecycleAdaptor);
        view.setListener(lifecycleAdaptor);
        // Only starts the load; success or failure comes back later through SmaatoListener, after
        // the wrapped view has been returned.
        view.fetchDrawableOnThread();
        return wrap(view);
    }

    @Override
    public View precacheAd() {
        // Precaching builds and starts a banner exactly as a normal request does.
        return getNewAd();
    }

    /* (non-Javadoc)
     * @see com.rentavik.lib.component.IRentavikAdaptor#supports(java.lang.String)
     */
    @Override
    public boolean supports(String rentavikAdaptorAction) {
        // all actions (impressions, clicks, etc.) supported
        return true;
    }

    private static class SmaatoListener implements SOMABanner.AdListener {
        /**
         * A weak reference, so a late banner callback is dropped once the adaptor has been
         * collected.
         */
        private final WeakReference<SmaatoAdaptor> mBanner;
        SmaatoListener(SmaatoAdaptor banner) {
            mBanner = new WeakReference<SmaatoAdaptor>(banner);
        }

        @Override
        public void onReceiveAd(SOMABanner somaBanner) {
            final SmaatoAdaptor banner = mBanner.get();
            if (banner != null) {
                LOG.logInfo(banner.mTag, "Smaato banner recieved...");
                // Always reports a banner, because this network serves no interstitials.
                banner.getAdaptorListener().didLoad(NETWORK_NAME, false);
            }
        }

        @Override
        public void onFailedToReceiveAd(SOMABanner somaBanner) {
            final SmaatoAdaptor banner = mBanner.get();
            if (banner != null) {
                LOG.logInfo(banner.mTag, "Failed to recieve mSmaato... Restarting...");
                // An empty reason is sent, since this callback gives no failure details.
                banner.getAdaptorListener().failedToLoad(NETWORK_NAME, false, "");
            }

        }

    }
}

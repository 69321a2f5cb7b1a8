/*
 * Serves iVdopia ads either as a banner view or as an interstitial video activity, with the mode
 * chosen by the server parameters read in checkParameters, which must run before getNewAd.
 * getNewAd initializes the VDO SDK with the app key and checks whether an ad of the needed kind is
 * available. If none is, it triggers the delayed executor, which calls back into run to report the
 * failure. Otherwise it installs a lifecycle adaptor around a VdoListener. A banner then gets a
 * fresh VdoView wrapped in a click-aware group, and an interstitial is started through the
 * activity launcher, which builds its intent from getIntent and reports problems through
 * onFailToLaunch.
 */
package com.rentavik.lib.component.networkcomponent.ivdopia;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.rentavik.lib.component.AbstractAdaptor;
import com.rentavik.lib.component.IRentavikAdaptor;
import com.rentavik.lib.component.activitylauncher.ActivtyLauncher;
import com.rentavik.lib.component.activitylauncher.IActivityLauncherSource;
import com.rentavik.lib.component.networkcomponent.ClickAwareWrapper;
import com.rentavik.lib.component.networkcomponent.DelayedCallbackExecutor;
import com.vdopia.client.android.VDO;
import com.vdopia.client.android.VDOActivity;
import com.vdopia.client.android.VDOView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Timer;

/**
 * Adaptor for iVdopia network.
 *
 */
final class IvdopiaAdaptor extends AbstractAdaptor
    implements Runnable, IActivityLauncherSource {

    /**
     * Delay handed to the failure executor before it calls run.
     */
    private static final long CALLBACK_DELAY = 50;
    /**
     * Built with this adaptor as its Runnable, so getNewAd can report a missing ad after a delay
     * rather than inside the call. destroy clears it.
     */
    private final DelayedCallbackExecutor mFailedExecutor;

    private static final String NETWORK_NAME = "ivdopia";

    private static final String APP_KEY = "appKey";
    private static final String IS_INTERSTITIAL_KEY = "isInterstitial";

    private String mAppKey;
    private boolean mIsInterstitial;
    /**
     * The current banner view. It is replaced on each banner request, stays null for interstitials
     * and is set to null in destroy.
     */
    private VdoView mVdoView;
    private final ActivtyLauncher mActivtyLauncher;

    /**
     * Constructor.
     *
     * @param context
     * @param viewId
     */
    IvdopiaAdaptor(Context context, String viewId) {
        super(context, viewId);
        mTag = viewId + " IvdopiaAdaptor";
        // The executor and the launcher both keep a reference to this adaptor, so both call back
        // into run or the IActivityLauncherSource methods below.
        mFailedExecutor = new DelayedCallbackExecutor(CALLBACK_DELAY, this);
        mActivtyLauncher = new ActivtyLauncher(this, getContext())
            .setTag(mTag).setNetworkName(NETWORK_NAME);
    }

    /**
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        // The message depends on the mode set in checkParameters, so run must not fire before
        // parameters are checked.
        String message = mIsInterstitial ? "Interstitial is not ready yet." : "Banner is not ready yet.";
        getAdaptorListener().failedToLoad(NETWORK_NAME, mIsInterstitial, message);
    }

    @Override
    protected void checkParameters(Map<String, ?> paramsFromServer)
        throws IllegalArgumentException {
        // A missing key gives null, which checkNotNull rejects on the next line.
        mAppKey = (String) paramsFromServer.get(APP_KEY);
        checkNotNull(mAppKey, "appKey can not be null");
        Object interstitial = paramsFromServer.get(IS_INTERSTITIAL_KEY);
        // Only the text YES, in any case, turns interstitial mode on. For example, "yes" gives
        // true, while "true" or an absent key gives a banner.
        mIsInterstitial = interstitial != null && ((String)interstitial).equalsIgnoreCase("YES");
        LOG.logInfo(mTag, "appKey for vdoView: {0}", mAppKey);
    }

    /**
     * Builds a new banner view on every call. When an old view exists, its internal timer is
     * stopped first so the dropped view does not keep running.
     */
    private void createComponent() {
        //Trying to reinitialize
        if (mVdoView != null) {
            cancelTimer();
        }
        //Creating new component
        mVdoView = new VdoView(getContext());
        mVdoView.requestFocus();
        mVdoView.rotateBanners(false);
    }

    private void cancelTimer() {
        // hack to get access to VDOView internals
        try {
            // Reads VDOView's private field named e as a Timer. Any reflection failure, or a value
            // that is not a Timer, lands in the catch and only logs a warning.
            Field field = VDOView.class.getDeclaredField("e");
            field.setAccessible(true);
            final Timer timer = (Timer) field.get(mVdoView);
            if (timer != null) {
                timer.cancel();
            }
        } catch (Exception e) {
            LOG.logWarning(mTag, "Could not cancel default timer.");
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // Drops the view reference and cancels any pending failure callback, so run does not
        // report to a destroyed adaptor.
        mVdoView = null;
        mFailedExecutor.clear();
    }

    private ViewGroup wrap(View view) {
        ClickAwareWrapper group = new ClickAwareWrapper(getContext(),
                getAdaptorListener(), getViewId(), NETWORK_NAME);
        group.addView(view);
        return group;
    }

    @Override
    public IRentavikAdaptor.RentavikAdType getAdType() {
        return mIsInterstitial ? IRentavikAdaptor.RentavikAdType.INTERSTITIAL_AD_TYPE
                : IRentavikAdaptor.RentavikAdType.BANNER_AD_TYPE;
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
        ViewGroup group = null;
        final Context context = getContext();
        // The SDK is initialized on every request, using the key stored by checkParameters.
        VDO.initialize(mAppKey, context);
        // 44294: banner, 44290: in app video, 44289: pre app video
        final boolean isBannerReady = VDO.isAdAvailable(44294, context);
        final boolean isVideoReady = VDO.isAdAvailable(44290, context);
        LOG.logDebug(mTag, "Is banner ready: {0}", String.valueOf(isBannerReady));
        LOG.logDebug(mTag, "Is in app video ready: {0}", String.valueOf(isVideoReady));
        LOG.logDebug(mTag, "Is pre app video ready: {0}", String.valueOf(VDO.isAdAvailable(44289, context)));
        // A banner request needs ad type 44294 and an interstitial needs 44290; the 44289 result
        // above is only logged. For example, in interstitial mode with video ready but no banner
        // ready, the else branch is taken.
        if (((!mIsInterstitial && !isBannerReady) || (mIsInterstitial && !isVideoReady))) {
            // no ad ready: report the failure after a short delay
            mFailedExecutor.execute();
        } else {
            // create new lifecycle
            final IvdopiaLifecycleAdaptor lifecycleAdaptor = new IvdopiaLifecycleAdaptor(
                    new VdoListener(this), getViewId());
            // The listener is set on VDO before showing anything, so this request's callbacks
            // reach the new VdoListener.
            VDO.setListener(lifecycleAdaptor);
            if (!mIsInterstitial) {
                createComponent();
                setBannerLifecycle(lifecycleAdaptor);
                // Called while the view is still detached; VdoView answers VISIBLE for window
                // visibility until it is attached.
                mVdoView.onWindowVisibilityChanged(View.VISIBLE);
                group = wrap(mVdoView);
            } else {
                setInterstitialLifecycle(lifecycleAdaptor);
                mActivtyLauncher.launchActivity();
            }
        }
        // Non-null only on the banner path; the no-ad and interstitial paths return null.
        return group;
    }

    @Override
    public View precacheAd() {
        // Precaching does the same work as a normal request, including launching the activity in
        // interstitial mode.
        return getNewAd();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.rentavik.lib.component.IRentavikAdaptor#supports(java.lang.String)
     */
    @Override
    public boolean supports(String rentavikAdaptorAction) {
        // Every action except interstitial precaching is reported as supported.
        return !rentavikAdaptorAction.equals(IRentavikAdaptor.AdaptorAction.PRECACHE_INTERSTITIAL
                .getCode());
    }

    @Override
    public void beforeLaunch() {
        // we don't have to do something here
    }

    @Override
    public Intent getIntent() {
        final Intent intent = new Intent();
        intent.setClass(getContext(), VDOActivity.class);
        // Asks VDOActivity for the same in-app video type whose readiness getNewAd checked.
        intent.putExtra("vik_adType", 44290);
        return intent;
    }

    @Override
    public boolean isAllowedToLaunch() {
        return true;
    }

    @Override
    public void onFailToLaunch(String reason) {
        // The launcher's reason is passed to the listener as the failure message.
        getAdaptorListener().failedToLoad(NETWORK_NAME, mIsInterstitial, reason);
    }

    @Override
    public void onSuccesToLaunch() {
        // we don't have to do something here
    }

    @Override
    public void onActivityNotFound(String activtyName) {
        // The missing activity's name becomes the failure reason.
        onFailToLaunch(activtyName);
    }

    /**
     * Until attached to a window, it reports itself visible, focused and in a visible window.
     * After attaching, it returns the base view's real values. The flag is tracked in the attach
     * and detach callbacks.
     */
    private static class VdoView extends VDOView {
        private boolean mAttached;
        VdoView(Context context) {
            super(context);
        }

        @Override
        public void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
        }

        @Override
        public int getVisibility() {
            int result = View.VISIBLE;
            if (mAttached) {
                result = super.getVisibility();
            }
            return result;
        }
        @Override
        protected void onAttachedToWindow() {
            mAttached = true;
            super.onAttachedToWindow();
        }
        @Override
        protected void onDetachedFromWindow() {
            mAttached = false;
            super.onDetachedFromWindow();
        }
        @Override
        public boolean hasWindowFocus() {
            boolean toRet = true;
            if (mAttached) {
                toRet = super.hasWindowFocus();
            }
            return toRet;
        }
        @Override
        public int getWindowVisibility() {
            int result = View.VISIBLE;
            if (mAttached) {
                result = super.getWindowVisibility();
            }
            return result;
        }
    }
    private static class VdoListener implements VDO.AdEventListener {
        /**
         * A weak reference, so a pending SDK callback does not keep the adaptor alive; events
         * arriving after it is collected are ignored.
         */
        private final WeakReference<IvdopiaAdaptor> mBanner;
        private boolean mIsInterstitial;
        VdoListener(IvdopiaAdaptor banner) {
            mBanner = new WeakReference<IvdopiaAdaptor>(banner);
            // Copied once, so callbacks report the mode that was active when the request was made.
            mIsInterstitial = banner.mIsInterstitial;
        }

        @Override
        public void adShown(int adType) {
            final IvdopiaAdaptor banner = mBanner.get();
            if (banner != null) {
                LOG.logInfo(banner.mTag, "iVdopia recieved...");
                banner.getAdaptorListener().didLoad(NETWORK_NAME, mIsInterstitial);
            }
        }

        @Override
        public void adStart(int adType) {
        }

        @Override
        public void noAdsAvailable(int adType, int reason) {
            final IvdopiaAdaptor banner = mBanner.get();
            if (banner != null) {
                // The SDK's reason code is not forwarded; an empty message is sent.
                LOG.logInfo(banner.mTag, "Failed to recieve iVdopia... Restarting...");
                banner.getAdaptorListener().failedToLoad(NETWORK_NAME, mIsInterstitial, "");
            }
        }
    }

}

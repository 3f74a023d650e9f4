/*
 * Adapts Millennial's MMAdView banner to the SDK's AdView interface so it can be handled as a
 * mediation ad. loadContent attaches mmAdListener and requests an ad on the UI thread, and refresh
 * swaps in a new mediation config and requests again. The listener turns Millennial events into
 * AdViewCallback calls and MediationReporter impression, view and error reports, each tagged with
 * the current config's delivery ID. The listener uses adViewCallback without a null check, so
 * setAdViewCallback must be called before any ad event arrives.
 */
package com.garvevo.mobilesdk.mediation.millennial.internal;

import android.app.Activity;
import android.view.ViewGroup;

import com.garvevo.mobilesdk.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.log.GarvevoLogger;
import com.garvevo.mobilesdk.mediation.ActivityFinishReporter;
import com.garvevo.mobilesdk.mediation.MediationReporter;
import com.garvevo.mobilesdk.model.AdAnimation;
import com.garvevo.mobilesdk.model.internal.Ad;
import com.garvevo.mobilesdk.model.internal.AdStatus;
import com.garvevo.mobilesdk.model.internal.AdType;
import com.garvevo.mobilesdk.model.internal.MediationPartnerId;
import com.garvevo.mobilesdk.monitor.NetworkMonitor;
import com.garvevo.mobilesdk.view.internal.AdView;
import com.garvevo.mobilesdk.view.internal.AdViewCallback;
import com.garvevo.mobilesdk.view.internal.SafeRunnable;
import com.millennialmedia.android.MMAdView;

public class MillennialAdView extends MMAdView implements AdView {
    private static final GarvevoLogger LOGGER = GarvevoLogger.getInstance(MillennialAdView.class);

    private Activity activity;

    private BaseAdConfiguration adConfiguration;
    private Ad mediationConfig;
    private AdViewCallback adViewCallback;

    private MediationReporter mediationReporter;

    /**
     * Set on the first MMAdReturned of a request and reset by refresh(), so each requested ad
     * sends adViewDidLoad and the impression and view reports once.
     */
    private boolean isLoaded = false;

    public MillennialAdView(final Activity activity, final BaseAdConfiguration adConfiguration, final Ad mediationConfig, final NetworkMonitor networkMonitor) {
        // Apid, ad type and meta values all come from the Millennial section of the ad
        // configuration.
        super(activity, adConfiguration.getMillennialConfiguration().getApid(), adConfiguration.getMillennialConfiguration().getAdType(), -1, adConfiguration.getMillennialConfiguration().getMetaValues());

        this.setId(1897808289);
        this.activity = activity;
        this.mediationReporter = new MediationReporter(networkMonitor, MediationPartnerId.MILLENNIAL.getPartnerName());
        this.adConfiguration = adConfiguration;
        this.mediationConfig = mediationConfig;
    }

    @Override
    public AdType getAdType() {
        return AdType.MEDIATION;
    }

    @Override
    public AdAnimation getAdAnimation() {
        // Animation and refresh interval are read from the current mediation config, so they
        // follow each refresh().
        return this.mediationConfig.getAnimation();
    }

    @Override
    public AdStatus getAdStatus() {
        // Always reports SUCCESS, whatever the load state; failures reach the host only through
        // adViewDidFailLoading.
        return AdStatus.SUCCESS;
    }

    @Override
    public AdViewCallback getAdViewCallback() {
        return this.adViewCallback;
    }

    @Override
    public Integer getRefreshInterval() {
        return this.mediationConfig.getRefreshInterval();
    }

    @Override
    public boolean isViewable() {
        return true;
    }

    @Override
    public void loadContent(final int hashcode) {
        // The listener is set before callForAd so the first callbacks of the request reach
        // mmAdListener; refresh() later relies on this listener already being in place.
        this.activity.runOnUiThread(new SafeRunnable() {
            @Override
            public void safeRun() {
                MillennialAdView.this.setListener(mmAdListener);
                MillennialAdView.this.callForAd();
            }
        });
    }

    @Override
    public void onAddedToParent(final ViewGroup layout) {
        // nothing to do
    }


    @Override
    public void refresh(final Ad mediationConfig) {
        // Replaced before the new request so that reports for the next ad carry the new delivery
        // ID.
        this.mediationConfig = mediationConfig;
        this.isLoaded = false;
        // Unlike loadContent, this runs on the caller's thread and does not set the listener
        // again.
        this.callForAd();
    }

    @Override
    public void setAdViewCallback(final AdViewCallback callback) {
        this.adViewCallback = callback;
    }

    @Override
    public void setClickingEnabled(final boolean enableClicking) {
        // nothing to do
    }

    @Override
    public void setExpandingEnabled(final boolean enable) {
        // nothing to do
    }

    @Override
    public void setViewable(final boolean viewable) {
        // nothing to do
    }

    @Override
    public void onRemovedFromAdContainer() {
        // nothing to do
    }

    @Override
    public Ad getMediationConfig() {
        return this.mediationConfig;
    }

    @Override
    public boolean canStop() {
        return true;
    }

    @Override
    public void onContainerPositionChanged(final int x, final int y, final int width, final int height) {
        // nothing to do
    }

    private MMAdView.MMAdListener mmAdListener = new MMAdView.MMAdListener() {
        @Override
        public void MMAdReturned(MMAdView mmAdView) {
            LOGGER.d("MMAdReturned");

            // Only the first return after loadContent or refresh acts; any repeat is just logged.
            if (!MillennialAdView.this.isLoaded) {
                MillennialAdView.this.isLoaded = true;

                // When the configuration's isFailLoad flag is set, an ad that has returned is
                // reported to the host as a load failure, and no impression, view or error report
                // is sent.
                if (MillennialAdView.this.adConfiguration.getMillennialConfiguration().isFailLoad()) {
                    MillennialAdView.this.adViewCallback.adViewDidFailLoading(MillennialAdView.this, new Exception());
                } else {
                    // Order is impression, then adViewDidLoad, then view, so the view report
                    // always follows the host's load callback.
                    MillennialAdView.this.mediationReporter.reportImpression(MillennialAdView.this.getContext(), MillennialAdView.this.adConfiguration, MillennialAdView.this.mediationConfig.getDeliveryID());
                    MillennialAdView.this.adViewCallback.adViewDidLoad(MillennialAdView.this);
                    MillennialAdView.this.mediationReporter.reportView(MillennialAdView.this.getContext(), MillennialAdView.this.adConfiguration, MillennialAdView.this.mediationConfig.getDeliveryID());
                }
            }
        }

        @Override
        public void MMAdRequestIsCaching(MMAdView mmAdView) {
            LOGGER.d("MMAdRequestIsCaching");
        }

        @Override
        public void MMAdOverlayLaunched(MMAdView mmAdView) {
            LOGGER.d("MMAdOverlayLaunched");
        }

        @Override
        public void MMAdFailed(MMAdView mmAdView) {
            LOGGER.d("MMAdFailed");
            // isLoaded is left unchanged, so a later return for the same request can still be
            // reported as loaded.
            MillennialAdView.this.mediationReporter.reportError(MillennialAdView.this.getContext(), MillennialAdView.this.adConfiguration, MillennialAdView.this.mediationConfig.getDeliveryID());
            MillennialAdView.this.adViewCallback.adViewDidFailLoading(MillennialAdView.this, new Exception());
        }

        @Override
        public void MMAdClickedToOverlay(MMAdView mmAdView) {
            LOGGER.d("MMAdClickedToOverlay");
            // Watches for Millennial's overlay activity to finish and maps that to adViewDidClose.
            // The watch is registered before adViewDidExpand, so a close cannot be missed in
            // between.
            ActivityFinishReporter activityFinishReporter = new ActivityFinishReporter(MillennialAdView.this.activity);
            final String MILLENNIAL_EXPANDED_ACTIVITY = "com.millennialmedia.android.MMAdViewOverlayActivity";
            activityFinishReporter.listenForFinish(MILLENNIAL_EXPANDED_ACTIVITY, new ActivityFinishReporter.OnActivityFinishedListener() {
                @Override
                public void finished() {

                    MillennialAdView.this.adViewCallback.adViewDidClose(MillennialAdView.this);
                }
            });
            MillennialAdView.this.adViewCallback.adViewDidExpand(MillennialAdView.this);
        }


        @Override
        public void MMAdClickedToNewBrowser(MMAdView mmAdView) {
            // Browser clicks, caching and overlay launch are only logged and send nothing to the
            // host.
            LOGGER.d("MMAdClickedToNewBrowser");
        }

        @Override
        public void MMAdCachingCompleted(MMAdView mmAdView, boolean success) {
            LOGGER.d("MMAdCachingCompleted");
        }
    };


}

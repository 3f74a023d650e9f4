/*
 * Wraps a separately built MMAdView for full-screen Millennial ads behind the AdView interface;
 * the wrapper is not itself a view. loadContent runs on the UI thread, attaches the listener, and
 * then either reports failure at once, when the configuration's isFailLoad flag is set, or
 * requests the ad. Listener callbacks act only on events from this wrapper's own mmAdView. They
 * report impression, view and error through MediationReporter, and they report dismissal when
 * Millennial's overlay activity finishes. refresh is a no-op, so the mediation config stays the
 * one given to the constructor.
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

public class MillennialInterstitialView implements AdView {
    private static final GarvevoLogger LOGGER = GarvevoLogger.getInstance(MillennialInterstitialView.class);
    /**
     * Activity class watched by ActivityFinishReporter so that its finish can be reported as the
     * interstitial being dismissed.
     */
    private static final String MILLENNIAL_INTERSTITIAL_ACTIVITY = "com.millennialmedia.android.MMAdViewOverlayActivity";
    private Activity activity;

    private BaseAdConfiguration adConfiguration;
    private Ad mediationConfig;
    private AdViewCallback adViewCallback;

    private MMAdView mmAdView;
    private MediationReporter mediationReporter;

    public MillennialInterstitialView(final Activity activity, final BaseAdConfiguration adConfiguration, final Ad mediationConfig, final NetworkMonitor networkMonitor) {
        // The mediation config's refresh interval goes to Millennial, while getRefreshInterval
        // reports 0 to the SDK.
        this.mmAdView = new MMAdView(activity, adConfiguration.getMillennialConfiguration().getApid(), "MMFullScreenAdTransition", mediationConfig.getRefreshInterval(), adConfiguration.getMillennialConfiguration().getMetaValues());
        this.mmAdView.setId(1897808289);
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
        // A null animation is returned.
        return null;
    }

    @Override
    public AdStatus getAdStatus() {
        return AdStatus.SUCCESS;
    }

    @Override
    public AdViewCallback getAdViewCallback() {
        return this.adViewCallback;
    }

    @Override
    public Integer getRefreshInterval() {
        // Reports 0 to the SDK, whatever interval was passed to Millennial.
        return 0;
    }

    @Override
    public boolean isViewable() {
        return true;
    }

    @Override
    public void loadContent(final int hashcode) {
        this.activity.runOnUiThread(new SafeRunnable() {
            @Override
            public void safeRun() {
                MillennialInterstitialView.this.mmAdView.setListener(MillennialInterstitialView.this.mmAdListener);

                if (MillennialInterstitialView.this.adConfiguration.getMillennialConfiguration().isFailLoad()) {
                    // The forced failure passes null as the view and sends no error report, and no
                    // ad is requested.
                    MillennialInterstitialView.this.adViewCallback.adViewDidFailLoading(null, new Exception());
                } else {
                    MillennialInterstitialView.this.mmAdView.callForAd();
                }
            }
        });
    }

    @Override
    public void onAddedToParent(final ViewGroup layout) {
        // nothing to do
    }


    @Override
    public void refresh(final Ad ad) {
        // nothing to do
    }

    @Override
    public void setAdViewCallback(final AdViewCallback adViewCallback) {
        this.adViewCallback = adViewCallback;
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
            // Events from any other MMAdView are dropped without logging.
            if (mmAdView == MillennialInterstitialView.this.mmAdView) {
                LOGGER.d("MMAdReturned");
                // No loaded guard, unlike the banner, so each return from this view sends
                // impression, load and view again in that order.
                MillennialInterstitialView.this.mediationReporter.reportImpression(MillennialInterstitialView.this.activity, MillennialInterstitialView.this.adConfiguration, MillennialInterstitialView.this.mediationConfig.getDeliveryID());
                MillennialInterstitialView.this.adViewCallback.adViewDidLoad(MillennialInterstitialView.this);
                MillennialInterstitialView.this.mediationReporter.reportView(MillennialInterstitialView.this.activity, MillennialInterstitialView.this.adConfiguration, MillennialInterstitialView.this.mediationConfig.getDeliveryID());
            }
        }

        @Override
        public void MMAdRequestIsCaching(MMAdView mmAdView) {
            LOGGER.d("MMAdRequestIsCaching");
        }

        @Override
        public void MMAdOverlayLaunched(MMAdView mmAdView) {
            if (mmAdView == MillennialInterstitialView.this.mmAdView) {
                LOGGER.d("MMAdOverlayLaunched");
                // A new reporter is made on each overlay launch, and each one calls
                // onInterstitialDismiss with a null argument when the Millennial activity
                // finishes.
                ActivityFinishReporter activityFinishReporter = new ActivityFinishReporter(MillennialInterstitialView.this.activity);
                activityFinishReporter.listenForFinish(MILLENNIAL_INTERSTITIAL_ACTIVITY, new ActivityFinishReporter.OnActivityFinishedListener() {
                    // called when the Millennial Activity is finished
                    @Override
                    public void finished() {
                        MillennialInterstitialView.this.adViewCallback.onInterstitialDismiss(null);
                    }
                });
            }
        }

        // A failure is reported to MediationReporter, then to the host as the banner does it.
        @Override
        public void MMAdFailed(MMAdView mmAdView) {
            if (mmAdView == MillennialInterstitialView.this.mmAdView) {
                LOGGER.d("MMAdFailed");
                MillennialInterstitialView.this.mediationReporter.reportError(MillennialInterstitialView.this.activity, MillennialInterstitialView.this.adConfiguration, MillennialInterstitialView.this.mediationConfig.getDeliveryID());
                // The wrapper itself is passed as the failed view, unlike the forced failure in
                // loadContent.
                MillennialInterstitialView.this.adViewCallback.adViewDidFailLoading(MillennialInterstitialView.this, new Exception());
            }
        }

        @Override
        public void MMAdClickedToOverlay(MMAdView mmAdView) {
            // Clicks are only logged here; unlike the banner, they report no expand or close to
            // the host.
            LOGGER.d("MMAdClickedToOverlay");
        }


        @Override
        public void MMAdClickedToNewBrowser(MMAdView mmAdView) {
            LOGGER.d("MMAdClickedToNewBrowser");
        }

        @Override
        public void MMAdCachingCompleted(MMAdView mmAdView, boolean success) {
            LOGGER.d("MMAdCachingCompleted");
        }
    };

}

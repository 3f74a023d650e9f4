/*
 * Drives MillennialAdView banners and MillennialInterstitialView interstitials the way a host
 * screen does, then checks two logs side by side: the AdViewCallback calls recorded in mCalls and
 * the reports collected by MediationReporter. Each view is built from an Ad whose delivery ID
 * names it, so both logs show which view an event came from. Two helpers build the configuration,
 * from an APID and a failed-load flag, and the Ad.
 */
package com.garvevo.mobilesdk.mediation.millennial.internal;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.FrameLayout;

import com.garvevo.mobilesdk.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.configuration.MillennialConfiguration;
import com.garvevo.mobilesdk.mediation.MediationReporter;
import com.garvevo.mobilesdk.model.AdAnimation;
import com.garvevo.mobilesdk.model.internal.Ad;
import com.garvevo.mobilesdk.monitor.NetworkMonitor;
import com.garvevo.mobilesdk.view.internal.AdView;
import com.garvevo.mobilesdk.view.internal.AdViewCallback;
import com.nornenix.kmp.KmpTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * The banner and interstitial driven as the SDK host drives them: callback set, view added, content loaded.
 */
public class MillennialViewsTest extends KmpTestBase
{
    /**
     * An instance field, so each test starts with an empty log because JUnit builds a new test
     * object per test; MediationReporter's list is static and has to be cleared by hand.
     */
    private final List<String> mCalls = new ArrayList<String>();

    private final AdViewCallback mCallback = new AdViewCallback()
    {
        public void adViewDidLoad(AdView adView)
        {
            mCalls.add("load " + adView.getMediationConfig().getDeliveryID());
        }

        public void adViewDidFailLoading(AdView adView, Exception exception)
        {
            // A failure may arrive without a view, so the view is checked for null first and such
            // a failure is logged as "fail null".
            mCalls.add("fail " + (adView == null ? null : adView.getMediationConfig().getDeliveryID()));
        }

        public void adViewDidExpand(AdView adView)
        {
            mCalls.add("expand");
        }

        public void adViewDidClose(AdView adView)
        {
            mCalls.add("close");
        }

        public void onInterstitialDismiss(AdView adView)
        {
            mCalls.add("dismiss");
        }
    };

    @Test
    public void bannerAndInterstitialReportLoadImpressionAndViewOrTheirFailure()
    {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(host);
        host.setContentView(container);
        // Without this, reports left by earlier tests would come before the expected entries.
        MediationReporter.clearReports();

        // Two rounds. "apid-1" gives delivery IDs "bannerapid-1" and "interapid-1". The empty APID
        // gives plain "banner" and "inter", and the assertions expect both of those to fail.
        for (String apid : new String[] {"apid-1", ""})
        {
            MillennialAdView banner = new MillennialAdView(host, config(apid, false), ad("banner" + apid), new NetworkMonitor());
            banner.setAdViewCallback(mCallback);
            container.addView(banner);
            // The banner is set up in host order: callback before load so no event is missed, then
            // added to the container and told of its parent before loadContent.
            banner.onAddedToParent(container);
            banner.loadContent(banner.hashCode());
            load(new MillennialInterstitialView(host, config(apid, false), ad("inter" + apid), new NetworkMonitor()));
        }
        // Only this configuration sets failLoad. Its "fail null" entry comes first in the expected
        // calls, and it adds no report.
        load(new MillennialInterstitialView(host, config("apid-1", true), ad("inter-failload"), new NetworkMonitor()));
        // Runs 100 ms of main-looper time so that queued callbacks have run before the asserts.
        idle(100);

        assertEquals(Arrays.asList("fail null", "load bannerapid-1", "load interapid-1", "fail banner", "fail inter"), mCalls);
        assertEquals(Arrays.asList("impression Millennial bannerapid-1", "view Millennial bannerapid-1",
                "impression Millennial interapid-1", "view Millennial interapid-1", "error Millennial banner",
                "error Millennial inter"), MediationReporter.getReports());
    }

    @Test
    public void aRefreshedBannerReportsItsNewDelivery()
    {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MillennialAdView banner = new MillennialAdView(host, config("apid-1", false), ad("first"), new NetworkMonitor());
        banner.setAdViewCallback(mCallback);
        banner.loadContent(banner.hashCode());
        idle(100);
        // Cleared after the first load so the second assertion sees only the refresh's reports;
        // mCalls is not cleared, which is why "load first" stays in it.
        MediationReporter.clearReports();

        banner.refresh(ad("second"));
        idle(100);
        assertEquals(Arrays.asList("load first", "load second"), mCalls);
        assertEquals(Arrays.asList("impression Millennial second", "view Millennial second"), MediationReporter.getReports());
    }

    private void load(MillennialInterstitialView interstitial)
    {
        interstitial.setAdViewCallback(mCallback);
        interstitial.loadContent(interstitial.hashCode());
    }

    private static BaseAdConfiguration config(String apid, boolean failLoad)
    {
        return new BaseAdConfiguration(new MillennialConfiguration(apid, "MMBannerAdBottom", new Hashtable<String, String>(), failLoad));
    }

    private static Ad ad(String deliveryId)
    {
        // Every ad uses AdAnimation.NONE and 30; only the delivery ID differs between them.
        return new Ad(AdAnimation.NONE, 30, deliveryId);
    }
}

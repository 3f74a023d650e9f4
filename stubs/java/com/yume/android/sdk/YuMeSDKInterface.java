// Stand-in for the YuMe SDK: init() accepts parameters with an ad server URL and a domain id,
// prefetchAd() readies one ad, showAd() plays it in a view of its own for AD_DURATION_MS and then
// reports it completed. Events go to the app's YuMeAppInterface on the main thread.
package com.yume.android.sdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

public class YuMeSDKInterface {
    /**
     * A fixed play time, whereas the YuMe SDK plays for the ad's own length.
     */
    private static final long AD_DURATION_MS = 5000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private YuMeAppInterface mApp;
    private boolean mAdReady;
    private View mAdView;

    private final Runnable mReady = new Runnable() {
        public void run() {
            if (mApp == null || mAdReady) return;
            mAdReady = true;
            mApp.onYuMeAdEvent(YuMeAdEvent.AD_READY);
        }
    };

    private final Runnable mPlaying = new Runnable() {
        public void run() {
            if (mApp != null) mApp.onYuMeAdEvent(YuMeAdEvent.AD_PLAYING);
        }
    };

    private final Runnable mCompleted = new Runnable() {
        public void run() {
            removeAdView();
            if (mApp != null) mApp.onYuMeAdEvent(YuMeAdEvent.AD_COMPLETED);
        }
    };

    public boolean init(YuMeAdParams params, YuMeAppInterface app) {
        if (params == null || app == null || TextUtils.isEmpty(params.adServerUrl) || TextUtils.isEmpty(params.domainId)) return false;
        mApp = app;
        return true;
    }

    /**
     * No ad server is contacted and only the ready event is posted, unlike the YuMe SDK, which
     * fetches the ad first.
     */
    public void prefetchAd() {
        if (mApp != null) mHandler.post(mReady);
    }

    public boolean showAd(ViewGroup parent) {
        if (mApp == null || !mAdReady || parent == null) return false;
        Context context = mApp.getActivityContext();
        if (context == null) return false;
        mAdReady = false;
        // A plain black view stands in for the video the YuMe SDK would play.
        mAdView = new View(context);
        mAdView.setBackgroundColor(Color.BLACK);
        parent.addView(mAdView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mHandler.post(mPlaying);
        mHandler.postDelayed(mCompleted, AD_DURATION_MS);
        return true;
    }

    public void stopAd() {
        mHandler.removeCallbacks(mPlaying);
        mHandler.removeCallbacks(mCompleted);
        removeAdView();
    }

    public void deInit() {
        stopAd();
        mHandler.removeCallbacks(mReady);
        mAdReady = false;
        mApp = null;
    }

    private void removeAdView() {
        if (mAdView != null && mAdView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mAdView.getParent()).removeView(mAdView);
        }
        mAdView = null;
    }
}

/*
 * Shows a fullscreen MoPub banner as an Ads provider. setVisibleAdsControl(VISIBLE) creates the
 * MoPubView inside the ads holder, and play loads an ad into it. A successful load shows the
 * banner and schedules complete after SHOW_TIME, while a failed load completes at once. GONE, or a
 * new VISIBLE, destroys the banner and cancels a pending complete, so a dropped banner never
 * reports completion.
 */
package com.nornenix.kmp.util.ads;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mopub.mobileads.MoPubView;
import com.nornenix.kmp.R;
import com.nornenix.kmp.activity.MainActivity;
import com.nornenix.kmp.api.API;
import com.nornenix.kmp.api.model.Banner;
import com.nornenix.kmp.api.model.Mopub;
import com.nornenix.kmp.api.util.Log;

/**
 * Description: Ads provider by the fullscreen Mopub banner. A loaded banner is shown for SHOW_TIME, then the ad is complete
 */
public class AdsMopubImpl implements Ads {

    /**
     * Milliseconds a loaded banner stays on screen, so 10000 is 10 seconds.
     */
    private static final long SHOW_TIME = 10000;

    private MainActivity mActivity;
    private Mopub mConfig;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    // Ads layout control
    private LinearLayout mAdsLayoutHolder;
    private RelativeLayout mAdsHolder;
    /**
     * Exists only between a VISIBLE and a GONE call to setVisibleAdsControl
     */
    private MoPubView mAdsBanner;
    private AdsListener mListener;

    /**
     * One shared instance, so removeCallbacks can cancel the pending complete.
     */
    private Runnable mCompleteRunnable = new Runnable() {
        @Override
        public void run() {
            complete();
        }
    };

    private MoPubView.OnAdLoadedListener mLoadedListener = new MoPubView.OnAdLoadedListener() {
        @Override
        public void OnAdLoaded(MoPubView view) {
            Log.d("Mopub fullscreen loaded");
            // The banner stays invisible while it loads and is shown only now.
            view.setVisibility(View.VISIBLE);
            // Cancels an earlier timer first, so a second load restarts the 10 s instead of
            // completing twice.
            mHandler.removeCallbacks(mCompleteRunnable);
            mHandler.postDelayed(mCompleteRunnable, SHOW_TIME);
        }
    };

    private MoPubView.OnAdFailedListener mFailedListener = new MoPubView.OnAdFailedListener() {
        @Override
        public void OnAdFailed(MoPubView view) {
            Log.d("Mopub fullscreen failed");
            // A failure completes at once, so the caller does not wait for an ad that will never
            // show.
            complete();
        }
    };

    public AdsMopubImpl() {
        mActivity = MainActivity.getInstance();
        mConfig = API.getInstance().getMopub();

        // Either view may be missing from the activity's layout, so every use checks for null.
        mAdsLayoutHolder = (LinearLayout)mActivity.findViewById(R.id.videoplayer_ads_holder);
        mAdsHolder = (RelativeLayout)mActivity.findViewById(R.id.videoplayer_ads);
    }

    @Override
    public boolean isEnabled() {
        return mConfig.isFullscreenExists();
    }

    /**
     * Loads the fullscreen banner; the outcome comes through the listener
     * @return false without a fullscreen banner or a banner view
     */
    @Override
    public boolean play() {
        Banner banner = mConfig.getBanner(Banner.BannerType.FULLSCREEN);
        // Works only after setVisibleAdsControl(VISIBLE) has created the banner view.
        if(banner == null || mAdsBanner == null) return false;

        mAdsBanner.setVisibility(View.INVISIBLE);
        // The fullscreen banner's id from the service configuration is used as the ad unit id.
        mAdsBanner.setAdUnitId(banner.getId());
        mAdsBanner.setOnAdLoadedListener(mLoadedListener);
        mAdsBanner.setOnAdFailedListener(mFailedListener);
        mAdsBanner.loadAd();
        return true;
    }

    @Override
    public void stop() {
        mHandler.removeCallbacks(mCompleteRunnable);
        if(mAdsBanner != null) mAdsBanner.destroy();
    }

    /**
     * VISIBLE creates a new banner view, GONE destroys it
     */
    @Override
    public void setVisibleAdsControl(int visible) {
        if(mAdsLayoutHolder != null) mAdsLayoutHolder.setVisibility(visible);
        if(mAdsHolder != null) mAdsHolder.setVisibility(visible);

        // Other values, such as INVISIBLE, only change the holders' visibility and leave the
        // banner as it is.
        if(visible == View.VISIBLE) initAdsBanner();
        if(visible == View.GONE) resetAdsBanner();
    }

    @Override
    public void setListener(AdsListener listener) {
        mListener = listener;
    }

    @Override
    public void resize(int width, int height) {
        if(mAdsBanner != null){
            ViewGroup.LayoutParams vLayoutParams = mAdsBanner.getLayoutParams();
            vLayoutParams.width = width;
            vLayoutParams.height = height;
            mAdsBanner.setLayoutParams(vLayoutParams);
        }
    }

    private void initAdsBanner() {
        if(mAdsHolder == null) return ;
        // Clears an existing banner and its timer first, so two VISIBLE calls in a row leave one
        // banner, not two.
        resetAdsBanner();

        mAdsBanner = new MoPubView(mActivity);
        // MATCH_PARENT fills the ads holder until resize sets a size.
        mAdsBanner.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mAdsHolder.addView(mAdsBanner);
    }

    private void resetAdsBanner() {
        // Cancels the pending complete, so a destroyed banner can't report completion later.
        mHandler.removeCallbacks(mCompleteRunnable);
        if(mAdsBanner != null) mAdsBanner.destroy();
        mAdsBanner = null;
        if(mAdsHolder != null) mAdsHolder.removeAllViews();
    }

    private void complete() {
        // With no listener set, the completion is dropped.
        if(mListener != null) mListener.onComplete();
    }
}

/*
 * Connects the YuMe SDK to the Ads interface through the shared YumeInterface. This class only
 * creates a FrameLayout the SDK plays into and forwards play, stop and the listener to the
 * interface. The ads view exists only between setVisibleAdsControl(VISIBLE) and GONE.
 */
package com.nornenix.kmp.util.ads;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nornenix.kmp.R;
import com.nornenix.kmp.activity.MainActivity;

/**
 * Description: Ads provider by YuMe; the SDK was initialized and prefetched by MainActivity.initAds
 */
public class AdsYumeImpl implements Ads {

    private MainActivity mActivity;
    private YumeInterface mYume;

    // Ads layout control
    private LinearLayout mAdsLayoutHolder;
    private RelativeLayout mAdsHolder;
    /**
     * Exists only between a VISIBLE and a GONE call to setVisibleAdsControl; the SDK plays inside it.
     */
    private FrameLayout mAdsView;

    public AdsYumeImpl() {
        mActivity = MainActivity.getInstance();
        mYume = YumeInterface.getInstance();

        mAdsLayoutHolder = (LinearLayout)mActivity.findViewById(R.id.videoplayer_ads_holder);
        mAdsHolder = (RelativeLayout)mActivity.findViewById(R.id.videoplayer_ads);
    }

    @Override
    public boolean isEnabled() {
        // True only after YumeInterface.initYuMeSDK succeeded.
        return mYume.isInitialized();
    }

    /**
     * @return false when no ad was prefetched or there is no ads view
     */
    @Override
    public boolean play() {
        if (!isEnabled() || mAdsView == null) return false;
        // The SDK plays the prefetched ad inside mAdsView; the result is false when no ad is
        // ready.
        return mYume.showAd(mAdsView);
    }

    @Override
    public void stop() {
        // YumeInterface.stopAd also prefetches the next ad.
        mYume.stopAd();
    }

    /**
     * VISIBLE creates a new ads view, GONE removes it
     */
    @Override
    public void setVisibleAdsControl(int visible) {
        if(mAdsLayoutHolder != null) mAdsLayoutHolder.setVisibility(visible);
        if(mAdsHolder != null) mAdsHolder.setVisibility(visible);

        if(visible == View.VISIBLE) initAdsView();
        if(visible == View.GONE) resetAdsView();
    }

    @Override
    public void setListener(AdsListener listener) {
        // The listener is kept by the shared YumeInterface, not here, because the SDK reports
        // completion to that object.
        mYume.setListener(listener);
    }

    @Override
    public void resize(int width, int height) {
        if(mAdsView != null){
            ViewGroup.LayoutParams vLayoutParams = mAdsView.getLayoutParams();
            vLayoutParams.width = width;
            vLayoutParams.height = height;
            mAdsView.setLayoutParams(vLayoutParams);
        }
    }

    private void initAdsView() {
        if(mAdsHolder == null) return ;
        // Removes any earlier ads view, so the holder always contains one.
        mAdsHolder.removeAllViews();
        mAdsView = new FrameLayout(mActivity);
        mAdsView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mAdsHolder.addView(mAdsView);
    }

    private void resetAdsView() {
        // Only drops the view; stopping a running ad is left to stop.
        mAdsView = null;
        if(mAdsHolder != null) mAdsHolder.removeAllViews();
    }
}

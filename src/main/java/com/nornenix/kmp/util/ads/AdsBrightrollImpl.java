package com.nornenix.kmp.util.ads;

import android.app.Activity;
import android.view.View;

import com.nornenix.kmp.R;
import com.nornenix.kmp.activity.MainActivity;
import com.nornenix.kmp.api.API;
import com.nornenix.kmp.api.model.Brightroll;
import com.nornenix.kmp.api.util.Log;
import com.nornenix.kmp.util.ads.brightrollsdk.Ad;
import com.nornenix.kmp.util.ads.brightrollsdk.AdDelegate;
import com.nornenix.kmp.util.ads.brightrollsdk.RTB;

/**
 * Description: Ads brightroll provider integration implementation
 */
public class AdsBrightrollImpl implements Ads, AdDelegate {

    private MainActivity mActivity;
    /**
     * Non-null while a fetch is running or a fetched ad is waiting to be shown. fetchAd will not
     * start a second download while it is set.
     */
    private Ad mAds;
    /**
     * Set only by adFetched. play also needs mAds to be non-null, so a dropped ad is never shown.
     */
    private boolean mAdsReady;
    private final Brightroll mConfig;

    public AdsBrightrollImpl() {
        mActivity = MainActivity.getInstance();
        mConfig = API.getInstance().getBrightroll();

        // Custom ads loading
        if(mConfig.isValidConfiguration())
            fetchAd();
    }

    private void fetchAd(){
        if(mAds != null){
            Log.d("Ad already downloading...");
        }else{

            // Reset current state
            mAdsReady = false;

            // Init ad manager and auto download configured ADS for this provider
            mAds = new Ad();
            mAds.setDelegate(this);
            mAds.setSitePlacementId(mConfig.getSiteId());

            // Setup realtime bidding
            RTB rtb = mAds.getRTB();
            rtb.setAppUrl(mConfig.getAppUrl());
            rtb.setAppName(mActivity.getResources().getString(R.string.app_name));
            rtb.setHasPrivacyPolicy(true);
            rtb.setPaid(false);

            // Try to download advertisements from this provider
            mAds.fetch();
            Log.d("Ad downloading started...");
        }
    }

    private boolean isReady(){
        return mAdsReady && mAds != null;
    }

    /**
     * RTB delegate override method; a callback of an ad already dropped leaves the current one alone
     * @param ad Current ad inner object
     */
    public void adFetched(Ad ad){
        Log.d("Ad downloading finish!");
        if(ad == mAds) mAdsReady = true;
    }
    public void adFetchFailed(Ad ad){
        Log.d("Ad downloading failed!");
        // Clearing the ad lets the next GONE visibility call start a new download.
        if(ad == mAds) mAds = null;
    }
    public void adDismissed(Ad ad){
        Log.d("Ad downloading dismissed!");
        if(ad == mAds) mAds = null;
    }
    public Activity getAdActivity(){
        return mActivity;
    }

    @Override
    public boolean isEnabled() {
        return mConfig.isValidConfiguration();
    }

    @Override
    public boolean play() {
        // Needs a valid configuration and a finished download; otherwise the caller may fall back
        // to another provider.
        if(!isEnabled() || !isReady()) return false;

        // All ads downloaded, play this ad
        mAds.show();
        mAds = null; // release shown ad so a new one can be fetched

        return true;
    }

    /**
     * Only drops the reference, so the next GONE visibility call can fetch again.
     */
    @Override
    public void stop() {
        // Reset current ads
        mAds = null;
    }

    /**
     * New downloads start only on GONE and are ignored while one is still pending.
     */
    @Override
    public void setVisibleAdsControl(int visible) {
        // Start download new ads if this player was closed
        if(visible == View.GONE){
            Log.d("Retry download ads...");
            fetchAd();
        }
    }

    /**
     * No listener is kept, so this provider never reports onComplete.
     */
    @Override
    public void setListener(AdsListener listener) {
        // Listener is not implemented
    }

    @Override
    public void resize(int width, int height) {
    }
}

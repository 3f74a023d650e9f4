// Stand-in for the Google IMA SDK's AdsManagerLoadedEvent.
package com.google.ads.interactivemedia.v3.api;

public class AdsManagerLoadedEvent {
    private final AdsManager mAdsManager;

    AdsManagerLoadedEvent(AdsManager manager) {
        mAdsManager = manager;
    }

    public AdsManager getAdsManager() {
        return mAdsManager;
    }
}

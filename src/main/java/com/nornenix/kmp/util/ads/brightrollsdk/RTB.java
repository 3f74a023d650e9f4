/*
 * Holds the app details that Ad.getRequestUrl sends with each ad request. The URL and name go out
 * only when they are non-empty, while the privacy and paid flags are always sent as "1" or "0".
 */
package com.nornenix.kmp.util.ads.brightrollsdk;

/**
 * Description: Realtime bidding fields sent with an ad request
 */
public class RTB {

    private String mAppUrl;
    private String mAppName;
    /**
     * Both flags default to false, so a fresh RTB sends "0" for each.
     */
    private boolean mHasPrivacyPolicy;
    private boolean mPaid;

    public String getAppUrl() {
        return mAppUrl;
    }

    public void setAppUrl(String appUrl) {
        mAppUrl = appUrl;
    }

    public String getAppName() {
        return mAppName;
    }

    public void setAppName(String appName) {
        mAppName = appName;
    }

    public boolean hasPrivacyPolicy() {
        return mHasPrivacyPolicy;
    }

    public void setHasPrivacyPolicy(boolean hasPrivacyPolicy) {
        mHasPrivacyPolicy = hasPrivacyPolicy;
    }

    public boolean isPaid() {
        return mPaid;
    }

    public void setPaid(boolean paid) {
        mPaid = paid;
    }
}

/*
 * Callbacks an Ad uses: it calls the fetch outcome on the main thread and asks for the activity
 * that launches the ad.
 */
package com.nornenix.kmp.util.ads.brightrollsdk;

import android.app.Activity;

/**
 * Description: Receives the outcome of an Ad fetch and the end of a shown ad
 */
public interface AdDelegate {

    /**
     * After this, show can play the fetched video.
     */
    public void adFetched(Ad ad);

    public void adFetchFailed(Ad ad);

    /**
     * The ad's activity was closed
     */
    public void adDismissed(Ad ad);

    /**
     * Activity that starts the ad's activity
     */
    public Activity getAdActivity();
}

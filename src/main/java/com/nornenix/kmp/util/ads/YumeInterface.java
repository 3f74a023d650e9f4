/*
 * Holds the YuMe SDK for the app as a lazily made singleton and serves as the SDK's callback
 * object. initYuMeSDK must succeed before prefetchAd, showAd or stopAd do anything, since each of
 * them checks mInitialized. A completed ad is reported to the listener and the next ad is
 * prefetched right away, and stopAd prefetches the same way. cleanUp drops the activity, the
 * listener and the singleton, so the next getInstance builds a fresh SDK interface.
 */
package com.nornenix.kmp.util.ads;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.nornenix.kmp.api.util.Log;
import com.yume.android.sdk.YuMeAdEvent;
import com.yume.android.sdk.YuMeAdParams;
import com.yume.android.sdk.YuMeAppInterface;
import com.yume.android.sdk.YuMeSDKInterface;

/**
 * Description: Bridge between the app and the YuMe SDK. One instance per home activity, dropped by cleanUp.
 */
public class YumeInterface implements YuMeAppInterface {

    private static YumeInterface mInstance = null;

    private Activity mHomeView;
    private YuMeSDKInterface mSdk;
    private boolean mInitialized;
    private AdsListener mListener;

    /**
     * The static synchronized method locks YumeInterface.class, the same lock that cleanUp takes.
     */
    public static synchronized YumeInterface getInstance() {
        if (mInstance == null) mInstance = new YumeInterface();
        return mInstance;
    }

    private YumeInterface() {
        mSdk = new YuMeSDKInterface();
        mInitialized = false;
    }

    public void setHomeView(Activity activity) {
        mHomeView = activity;
    }

    /**
     * @return false if the SDK refused the parameters, then no YuMe ads are played
     */
    public boolean initYuMeSDK(YuMeAdParams params) {
        try {
            // Passing this as the app interface is how the SDK later calls getActivityContext and
            // onYuMeAdEvent; mInitialized holds the SDK's own answer.
            mInitialized = mSdk.init(params, this);
        } catch (Exception e) {
            Log.d("YuMe init: " + e.getMessage());
            mInitialized = false;
        }
        return mInitialized;
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    /**
     * Ask the SDK to get the next ad ready
     */
    public void prefetchAd() {
        if (mInitialized) mSdk.prefetchAd();
    }

    /**
     * Play the prefetched ad inside the holder
     * @return false if no ad is ready
     */
    public boolean showAd(ViewGroup holder) {
        if (!mInitialized) return false;
        return mSdk.showAd(holder);
    }

    /**
     * Stop the current ad and get the next one ready
     */
    public void stopAd() {
        if (!mInitialized) return;
        mSdk.stopAd();
        // Gets the next ad ready, so a later showAd has something to play.
        prefetchAd();
    }

    public void setListener(AdsListener listener) {
        mListener = listener;
    }

    public void deInitYuMeSDK() {
        if (mInitialized) mSdk.deInit();
        // Cleared even when the SDK was never initialized, so all the calls above become no-ops.
        mInitialized = false;
    }

    /**
     * Drops the activity and listener; the next getInstance starts a new interface
     */
    public void cleanUp() {
        mHomeView = null;
        mListener = null;
        synchronized (YumeInterface.class) {
            // Clears the singleton only if it is still this one, so cleanUp on an older instance
            // can't drop a newer one.
            if (mInstance == this) mInstance = null;
        }
    }

    // YuMe SDK callbacks
    @Override
    public Context getActivityContext() {
        // The activity given by setHomeView; null after cleanUp or before setHomeView.
        return mHomeView;
    }

    @Override
    public void onYuMeAdEvent(YuMeAdEvent event) {
        Log.d("YuMe event: " + event);
        // Only AD_COMPLETED is acted on; every other event is only logged.
        if (event == YuMeAdEvent.AD_COMPLETED) {
            if (mListener != null) mListener.onComplete();
            prefetchAd();
        }
    }
}

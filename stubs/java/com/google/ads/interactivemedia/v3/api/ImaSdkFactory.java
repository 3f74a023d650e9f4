// Stand-in for the Google IMA SDK's factory of its ad objects.
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;

public class ImaSdkFactory {
    private static ImaSdkFactory sInstance;

    public static synchronized ImaSdkFactory getInstance() {
        if (sInstance == null) sInstance = new ImaSdkFactory();
        return sInstance;
    }

    public AdDisplayContainer createAdDisplayContainer() {
        return new AdDisplayContainer();
    }

    /**
     * The context is ignored in this stub, while IMA's loader uses it.
     */
    public AdsLoader createAdsLoader(Context context) {
        return new AdsLoader();
    }

    public AdsRequest createAdsRequest() {
        return new AdsRequest();
    }

    public CompanionAdSlot createCompanionAdSlot() {
        return new CompanionAdSlot();
    }
}

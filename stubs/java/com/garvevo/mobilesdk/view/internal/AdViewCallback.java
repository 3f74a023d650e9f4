// Stand-in for the Garvevo mobile SDK's com.garvevo.mobilesdk.view.internal.AdViewCallback (implemented by its host).
package com.garvevo.mobilesdk.view.internal;

public interface AdViewCallback {
    void adViewDidLoad(AdView adView);

    void adViewDidFailLoading(AdView adView, Exception exception);

    void adViewDidExpand(AdView adView);

    void adViewDidClose(AdView adView);

    void onInterstitialDismiss(AdView adView);
}

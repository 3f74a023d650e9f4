// Stand-in for Millennial Media's Android SDK view com.millennialmedia.android.MMAdView: a request returns an ad
// for a non-empty apid and fails otherwise; the listener is called on the main thread.
package com.millennialmedia.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.Hashtable;

public class MMAdView extends View {

    public interface MMAdListener {
        void MMAdReturned(MMAdView adview);

        void MMAdFailed(MMAdView adview);

        void MMAdClickedToNewBrowser(MMAdView adview);

        void MMAdClickedToOverlay(MMAdView adview);

        void MMAdOverlayLaunched(MMAdView adview);

        void MMAdRequestIsCaching(MMAdView adview);

        void MMAdCachingCompleted(MMAdView adview, boolean success);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mApid;
    private MMAdListener mListener;

    /**
     * Only apid is kept; adType, refreshInterval and metaMap are ignored, whereas the Millennial
     * Media SDK uses them for the ad's type, refresh and targeting.
     */
    public MMAdView(Activity context, String apid, String adType, int refreshInterval, Hashtable<String, String> metaMap) {
        super(context);
        mApid = apid;
    }

    public void setListener(MMAdListener listener) {
        mListener = listener;
    }

    public void callForAd() {
        final MMAdListener listener = mListener;
        if (listener == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mApid != null && mApid.length() > 0) {
                    listener.MMAdReturned(MMAdView.this);
                } else {
                    listener.MMAdFailed(MMAdView.this);
                }
            }
        });
    }
}

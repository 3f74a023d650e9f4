// Stand-in for MoPub's banner view: loadAd() reports loaded for a non-empty ad unit id and failed
// otherwise, posted to the main thread.
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class MoPubView extends View {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mAdUnitId;
    private OnAdLoadedListener mOnAdLoadedListener;
    private OnAdFailedListener mOnAdFailedListener;

    public MoPubView(Context context) {
        super(context);
    }

    public MoPubView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setOnAdLoadedListener(OnAdLoadedListener listener) {
        mOnAdLoadedListener = listener;
    }

    public void setOnAdFailedListener(OnAdFailedListener listener) {
        mOnAdFailedListener = listener;
    }

    /**
     * No request goes out and the view draws nothing, unlike MoPub's view, which fetches the ad
     * over the network and displays it.
     */
    public void loadAd() {
        mHandler.post(new Runnable() {
            public void run() {
                if (mAdUnitId != null && mAdUnitId.length() > 0) {
                    if (mOnAdLoadedListener != null) mOnAdLoadedListener.OnAdLoaded(MoPubView.this);
                } else {
                    if (mOnAdFailedListener != null) mOnAdFailedListener.OnAdFailed(MoPubView.this);
                }
            }
        });
    }

    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
        mOnAdLoadedListener = null;
        mOnAdFailedListener = null;
    }

    public interface OnAdLoadedListener {
        void OnAdLoaded(MoPubView view);
    }

    public interface OnAdFailedListener {
        void OnAdFailed(MoPubView view);
    }
}

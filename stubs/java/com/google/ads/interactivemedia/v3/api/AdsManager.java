// Stand-in for the Google IMA SDK's AdsManager: plays the loaded ad's media file in the container's
// player, then asks for the content to resume; a player error becomes an AdErrorEvent.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import java.util.ArrayList;
import java.util.List;

public class AdsManager {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<AdEvent.AdEventListener> mEventListeners = new ArrayList<AdEvent.AdEventListener>();
    private final List<AdErrorEvent.AdErrorListener> mErrorListeners = new ArrayList<AdErrorEvent.AdErrorListener>();
    private final AdDisplayContainer mContainer;
    private final String mMediaUrl;
    private VideoAdPlayer mPlayer;

    private final VideoAdPlayer.VideoAdPlayerCallback mCallback = new VideoAdPlayer.VideoAdPlayerCallback() {
        public void onPlay() {
            fireEvent(AdEvent.AdEventType.STARTED);
        }

        // Sends only CONTENT_RESUME_REQUESTED here, while IMA also sends COMPLETED and
        // ALL_ADS_COMPLETED.
        public void onEnded() {
            release();
            fireEvent(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED);
        }

        public void onError() {
            release();
            AdErrorEvent event = new AdErrorEvent("Ad media failed: " + mMediaUrl);
            for (AdErrorEvent.AdErrorListener listener : new ArrayList<AdErrorEvent.AdErrorListener>(mErrorListeners)) {
                listener.onAdError(event);
            }
        }
    };

    AdsManager(AdDisplayContainer container, String mediaUrl) {
        mContainer = container;
        mMediaUrl = mediaUrl;
    }

    public void addAdEventListener(AdEvent.AdEventListener listener) {
        if (!mEventListeners.contains(listener)) mEventListeners.add(listener);
    }

    public void removeAdEventListener(AdEvent.AdEventListener listener) {
        mEventListeners.remove(listener);
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        if (!mErrorListeners.contains(listener)) mErrorListeners.add(listener);
    }

    public void removeAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        mErrorListeners.remove(listener);
    }

    public void init() {
        mHandler.post(new Runnable() {
            public void run() {
                fireEvent(AdEvent.AdEventType.LOADED);
            }
        });
    }

    /**
     * Plays at once with no CONTENT_PAUSE_REQUESTED event first, unlike IMA, which asks the app to
     * pause its content before the ad.
     */
    public void start() {
        mPlayer = (mContainer != null) ? mContainer.getPlayer() : null;
        if (mPlayer == null) {
            mCallback.onError();
            return;
        }
        mPlayer.addCallback(mCallback);
        mPlayer.loadAd(mMediaUrl);
        mPlayer.playAd();
    }

    public void destroy() {
        if (mPlayer != null) mPlayer.stopAd();
        release();
        mEventListeners.clear();
        mErrorListeners.clear();
    }

    private void release() {
        if (mPlayer != null) mPlayer.removeCallback(mCallback);
        mPlayer = null;
    }

    private void fireEvent(AdEvent.AdEventType type) {
        AdEvent event = new AdEvent(type);
        for (AdEvent.AdEventListener listener : new ArrayList<AdEvent.AdEventListener>(mEventListeners)) {
            listener.onAdEvent(event);
        }
    }
}

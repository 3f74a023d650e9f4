// Stand-in for the Google IMA SDK's video ad player interface, which the app's own player implements.
package com.google.ads.interactivemedia.v3.api.player;

/**
 * Declares fewer methods than IMA's player, which also has pauseAd and resumeAd.
 */
public interface VideoAdPlayer {

    void loadAd(String url);

    void playAd();

    void stopAd();

    void addCallback(VideoAdPlayerCallback callback);

    void removeCallback(VideoAdPlayerCallback callback);

    interface VideoAdPlayerCallback {
        void onPlay();

        void onEnded();

        void onError();
    }
}

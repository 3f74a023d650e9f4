// Stand-in for the Google IMA SDK's AdErrorEvent and its listener.
package com.google.ads.interactivemedia.v3.api;

public class AdErrorEvent {
    private final String mError;

    AdErrorEvent(String error) {
        mError = error;
    }

    /**
     * Gives a String here, while IMA's getError gives an AdError.
     */
    public String getError() {
        return mError;
    }

    public interface AdErrorListener {
        void onAdError(AdErrorEvent event);
    }
}

// Stand-in for the Google IMA SDK's AdsLoader: it asks the ad tag URL for a VAST answer and hands
// on a manager for the ad's media file, or an AdErrorEvent when there is no ad.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdsLoader {
    /**
     * Takes only the first MediaFile URL in the answer and does not follow a wrapper's
     * VASTAdTagURI, unlike IMA, which resolves wrapper chains.
     */
    private static final Pattern MEDIA_FILE = Pattern.compile("<MediaFile[^>]*>\\s*(?:<!\\[CDATA\\[)?\\s*([^<\\]\\s]+)");

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<AdsLoadedListener> mLoadedListeners = new ArrayList<AdsLoadedListener>();
    private final List<AdErrorEvent.AdErrorListener> mErrorListeners = new ArrayList<AdErrorEvent.AdErrorListener>();

    public void addAdsLoadedListener(AdsLoadedListener listener) {
        if (!mLoadedListeners.contains(listener)) mLoadedListeners.add(listener);
    }

    public void removeAdsLoadedListener(AdsLoadedListener listener) {
        mLoadedListeners.remove(listener);
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        if (!mErrorListeners.contains(listener)) mErrorListeners.add(listener);
    }

    public void removeAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        mErrorListeners.remove(listener);
    }

    /**
     * Does nothing in this stub, while in IMA it tells the loader the content has ended so that
     * post-roll ads can play.
     */
    public void contentComplete() {
    }

    public void requestAds(final AdsRequest request) {
        final String adTagUrl = request.getAdTagUrl();
        if (adTagUrl == null || adTagUrl.length() == 0) {
            postError("Ad tag URL is empty");
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                final String mediaUrl = fetchMediaUrl(adTagUrl);
                if (mediaUrl == null) {
                    postError("No ad at " + adTagUrl);
                    return;
                }
                mHandler.post(new Runnable() {
                    public void run() {
                        AdsManagerLoadedEvent event = new AdsManagerLoadedEvent(new AdsManager(request.getAdDisplayContainer(), mediaUrl));
                        for (AdsLoadedListener listener : new ArrayList<AdsLoadedListener>(mLoadedListeners)) {
                            listener.onAdsManagerLoaded(event);
                        }
                    }
                });
            }
        }).start();
    }

    private void postError(final String error) {
        mHandler.post(new Runnable() {
            public void run() {
                AdErrorEvent event = new AdErrorEvent(error);
                for (AdErrorEvent.AdErrorListener listener : new ArrayList<AdErrorEvent.AdErrorListener>(mErrorListeners)) {
                    listener.onAdError(event);
                }
            }
        });
    }

    // The VAST answer's first media file, or null
    private static String fetchMediaUrl(String adTagUrl) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(adTagUrl).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
                Matcher m = MEDIA_FILE.matcher(out.toString("UTF-8"));
                return m.find() ? m.group(1) : null;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent event);
    }
}

/*
 * Fetches one Brightroll ad and plays it. fetch builds the request URL on the calling thread,
 * reads the server's JSON on a new thread, and stores the video URL on the main thread before
 * telling the delegate. show then starts AdActivity for a result, and AdActivity's finish calls
 * onActivityClosed, which tells the shown ad's delegate. Only one ad can be shown at a time, since
 * mShownAd is a single static slot.
 */
package com.nornenix.kmp.util.ads.brightrollsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.nornenix.kmp.api.API;
import com.nornenix.kmp.api.APILinks;
import com.nornenix.kmp.api.model.Brightroll;
import com.nornenix.kmp.api.util.Log;
import com.nornenix.kmp.api.util.Url;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Description: One Brightroll video ad: fetch asks the ad server for it, show plays it in AdActivity.
 * The ad server answers {"id": ..., "video": "<video url>"}.
 */
public class Ad {

    /**
     * Request code of AdActivity; MainActivity.onActivityResult starts the ad's channel on it
     */
    public static final int REQUEST_CODE_ACTIVITY_COMPLETED = 1001;
    /**
     * Intent extra key that AdActivity reads the video URL from.
     */
    static final String EXTRA_VIDEO_URL = "video_url";
    // Path of the ad server on the TV service
    private static final String AD_SERVER_PATH = "/ads/brightroll";

    // The ad whose activity is open, told when it closes
    private static Ad mShownAd;

    /**
     * Callbacks go to the main looper, so the delegate runs on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private AdDelegate mDelegate;
    private int mSitePlacementId;
    private RTB mRTB = new RTB();
    private String mVideoUrl;

    public void setDelegate(AdDelegate delegate) {
        mDelegate = delegate;
    }

    public void setSitePlacementId(int sitePlacementId) {
        mSitePlacementId = sitePlacementId;
    }

    public RTB getRTB() {
        return mRTB;
    }

    /**
     * Asks the ad server in the background; the delegate hears adFetched or adFetchFailed on the main thread
     */
    public void fetch() {
        // Cleared at once, so a show called while this fetch is pending does nothing rather than
        // playing an old video.
        mVideoUrl = null;
        // Built on the calling thread, so it uses the RTB and configuration values as they are
        // now.
        final String url = getRequestUrl();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String video = request(url);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Stored on the main thread, the same thread that show reads it from.
                        mVideoUrl = video;
                        if(mDelegate == null) return;
                        if(video != null) mDelegate.adFetched(Ad.this);
                        else mDelegate.adFetchFailed(Ad.this);
                    }
                });
            }
        }).start();
    }

    /**
     * Starts AdActivity for REQUEST_CODE_ACTIVITY_COMPLETED with the fetched video
     */
    public void show() {
        Activity activity = (mDelegate != null) ? mDelegate.getAdActivity() : null;
        // Without a delegate activity or a fetched video, show does nothing and no callback
        // follows.
        if(activity == null || mVideoUrl == null) return;

        Intent intent = new Intent(activity, AdActivity.class);
        intent.putExtra(EXTRA_VIDEO_URL, mVideoUrl);
        // Set before the activity starts, so its close can find this ad.
        mShownAd = this;
        activity.startActivityForResult(intent, REQUEST_CODE_ACTIVITY_COMPLETED);
    }

    /**
     * Called by AdActivity when it closes
     */
    static void onActivityClosed() {
        // Read and clear, so a second close notifies nobody and the delegate gets adDismissed
        // once.
        Ad ad = mShownAd;
        mShownAd = null;
        if(ad != null && ad.mDelegate != null) ad.mDelegate.adDismissed(ad);
    }

    private String getRequestUrl() {
        Brightroll config = API.getInstance().getBrightroll();
        StringBuilder url = new StringBuilder(APILinks.API_BASEURL_FILMON_KMP + AD_SERVER_PATH);
        // site_id always comes first and is always present, even when it is 0, so every later
        // parameter can start with '&'.
        url.append("?site_id=").append(mSitePlacementId);
        addParam(url, "n", config.getCacheRandom());
        addParam(url, "app_url", mRTB.getAppUrl());
        addParam(url, "app_name", mRTB.getAppName());
        // privacy and paid are always sent. For example, with site id 5 and every other value
        // empty, the query is "?site_id=5&privacy=0&paid=0".
        addParam(url, "privacy", mRTB.hasPrivacyPolicy() ? "1" : "0");
        addParam(url, "paid", mRTB.isPaid() ? "1" : "0");
        addParam(url, "br_dpids", config.getDeviceId());
        addParam(url, "br_dpidstype", config.getDeviceIdType());
        addParam(url, "br_ip", config.getIpAddress());
        addParam(url, "br_osvers", config.getOsVersion());
        addParam(url, "br_ua", config.getUserAgent());
        addParam(url, "br_network", config.getNetworkType());
        return url.toString();
    }

    // Empty values are left out
    private static void addParam(StringBuilder url, String name, String value) {
        // Null and empty values are left out, so the server never gets a parameter with no value.
        if(value == null || value.length() == 0) return;
        url.append('&').append(name).append('=').append(Url.encode(value));
    }

    /**
     * @return the ad's video url, or null if the server has no ad
     */
    private static String request(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(url).openConnection();
            // Any status other than 200 counts as no ad.
            if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while((n = in.read(buffer)) > 0) out.write(buffer, 0, n);

            // optString gives an empty string when "video" is missing, and a body that isn't JSON
            // throws into the catch below.
            String video = new JSONObject(out.toString("UTF-8")).optString("video");
            return video.length() > 0 ? video : null;
        } catch (Exception e) {
            Log.d("Brightroll fetch: " + e.getMessage());
            return null;
        } finally {
            if(connection != null) connection.disconnect();
        }
    }
}

/*
 * Plays Smartclip video ads. play fetches the configured ad URL on a background thread, takes the
 * first non-empty MediaFile from the VAST XML, and plays it in a VideoView on the UI thread. The
 * VideoView exists only between setVisibleAdsControl(VISIBLE) and GONE. The mRequest counter is
 * raised by play, stop and reset, so a fetch that returns after any of them is ignored. The end of
 * playback, a player error, or a missing ad all report complete to the listener.
 */
package com.nornenix.kmp.util.ads;

import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.nornenix.kmp.R;
import com.nornenix.kmp.activity.MainActivity;
import com.nornenix.kmp.api.API;
import com.nornenix.kmp.api.model.Smartclip;
import com.nornenix.kmp.api.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Description: Ads provider by Smartclip; its ad URL answers a VAST document whose media file is played in a VideoView
 */
public class AdsSmartclipImpl implements Ads {

    private MainActivity mActivity;
    private Smartclip mConfig;

    // Ads layout control
    private LinearLayout mAdsLayoutHolder;
    private RelativeLayout mAdsHolder;
    /**
     * Exists only between a VISIBLE and a GONE call to setVisibleAdsControl
     */
    private VideoView mAdsPlayer;
    /**
     * Counts play and stop calls, so a VAST answer that arrives after stop is dropped
     */
    private int mRequest;
    private AdsListener mListener;

    /**
     * Shared listener, attached to each new player in initAdsPlayer.
     */
    private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            complete();
        }
    };

    private MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.d("Smartclip ad error: " + what + "/" + extra);
            complete();
            // Returning true marks the error as handled, so the MediaPlayer does not also call the
            // completion listener and complete does not run twice.
            return true;
        }
    };

    public AdsSmartclipImpl() {
        mActivity = MainActivity.getInstance();
        mConfig = API.getInstance().getSmartclip();

        mAdsLayoutHolder = (LinearLayout)mActivity.findViewById(R.id.videoplayer_ads_holder);
        mAdsHolder = (RelativeLayout)mActivity.findViewById(R.id.videoplayer_ads);
    }

    @Override
    public boolean isEnabled() {
        return mConfig.isValidConfiguration();
    }

    /**
     * Asks the ad URL for the VAST document in the background; the outcome comes through the listener
     * @return false without a configuration or a player view
     */
    @Override
    public boolean play() {
        // Requires a valid configuration and a player made by setVisibleAdsControl(VISIBLE).
        if(!isEnabled() || mAdsPlayer == null) return false;

        // Token for this request. For example, play sets mRequest to 1 and stop raises it to 2;
        // when the answer for request 1 arrives, 1 != 2, so it is dropped.
        final int request = ++mRequest;
        // Read on the calling thread before the network thread starts.
        final String adsUrl = mConfig.getUrl();
        Log.d("Smartclip requesting ads by url: " + adsUrl);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String mediaUrl = fetchMediaUrl(adsUrl);
                // Back on the UI thread, because mRequest and mAdsPlayer are changed only there
                // and the VideoView must be driven from it.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(request != mRequest) return; // stopped meanwhile
                        // A failed fetch or a VAST answer without a MediaFile completes at once,
                        // so the caller moves on without an ad.
                        if(mediaUrl == null || mAdsPlayer == null){
                            Log.d("Smartclip: no ad found");
                            complete();
                            return;
                        }
                        Log.d("Smartclip playing: " + mediaUrl);
                        mAdsPlayer.setVideoURI(Uri.parse(mediaUrl));
                        mAdsPlayer.start();
                    }
                });
            }
        }).start();
        return true;
    }

    @Override
    public void stop() {
        // Raising the counter makes any fetch still in flight stale.
        mRequest++;
        if(mAdsPlayer != null) mAdsPlayer.stopPlayback();
    }

    /**
     * VISIBLE creates a new player, GONE releases it
     */
    @Override
    public void setVisibleAdsControl(int visible) {
        // Also changes the visibility of the current player before a GONE call releases it.
        if(mAdsPlayer != null) mAdsPlayer.setVisibility(visible);
        if(mAdsLayoutHolder != null) mAdsLayoutHolder.setVisibility(visible);
        if(mAdsHolder != null) mAdsHolder.setVisibility(visible);

        if(visible == View.VISIBLE) initAdsPlayer();
        if(visible == View.GONE) resetAdsPlayer();
    }

    @Override
    public void setListener(AdsListener listener) {
        mListener = listener;
    }

    @Override
    public void resize(int width, int height) {
        if(mAdsPlayer != null){
            ViewGroup.LayoutParams vLayoutParams = mAdsPlayer.getLayoutParams();
            vLayoutParams.width = width;
            vLayoutParams.height = height;
            mAdsPlayer.setLayoutParams(vLayoutParams);
        }
    }

    private void initAdsPlayer() {
        if(mAdsHolder == null) return ;
        // Removes any earlier player view, so the holder always contains one player.
        mAdsHolder.removeAllViews();

        mAdsPlayer = new VideoView(mActivity);
        // WRAP_CONTENT keeps the video's own size until resize sets one.
        mAdsPlayer.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mAdsPlayer.setOnCompletionListener(mCompletionListener);
        mAdsPlayer.setOnErrorListener(mErrorListener);
        mAdsHolder.addView(mAdsPlayer);
    }

    private void resetAdsPlayer() {
        // Makes a pending fetch stale, because it would otherwise find mAdsPlayer null and report
        // complete for a player that is gone.
        mRequest++;
        if(mAdsPlayer != null) mAdsPlayer.stopPlayback();
        mAdsPlayer = null;
        if(mAdsHolder != null) mAdsHolder.removeAllViews();
    }

    private void complete() {
        if(mListener != null) mListener.onComplete();
    }

    /**
     * @return the first MediaFile of the VAST document at the url, or null
     */
    private static String fetchMediaUrl(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(url).openConnection();
            // Any status other than 200 means no ad.
            if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;

            InputStream in = connection.getInputStream();
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            // Walks the parser events until the first MediaFile with text. For example, if the
            // first MediaFile is blank, it is skipped and the next one is used.
            for(int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()){
                if(event == XmlPullParser.START_TAG && "MediaFile".equals(parser.getName())){
                    // nextText reads the element's text, and trim strips the whitespace around the
                    // URL.
                    String media = parser.nextText().trim();
                    if(media.length() > 0) return media;
                }
            }
        } catch (Exception e) {
            // Network, parse and I/O failures all end here and give null.
            Log.d("Smartclip VAST: " + e.getMessage());
        } finally {
            // Runs on every path, including the early return for a non-200 status and the return
            // of a found URL.
            if(connection != null) connection.disconnect();
        }
        return null;
    }
}

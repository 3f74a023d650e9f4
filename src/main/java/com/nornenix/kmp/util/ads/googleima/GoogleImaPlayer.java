/*
 * Plays ad media for the IMA SDK. The SDK registers callbacks through addCallback, calls loadAd
 * with a media URL and then playAd. The VideoView's completion and error listeners turn playback
 * events into onEnded and onError for every registered callback. The UI container is a second
 * full-size child added after the video, so it is drawn above it, and getUiContainer hands it out
 * for the ad's own controls.
 */
package com.nornenix.kmp.util.ads.googleima;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: Video player for Google Ima ads: plays the ad media in a VideoView, with the ad UI container laid over it
 */
public class GoogleImaPlayer extends RelativeLayout implements VideoAdPlayer {

    private VideoView mVideoView;
    private FrameLayout mUiContainer;
    /**
     * Callbacks are kept in registration order with no duplicates. Each dispatch loops over a
     * copy, so a callback that adds or removes itself while it is being notified does not break
     * the iteration.
     */
    private final List<VideoAdPlayerCallback> mCallbacks = new ArrayList<VideoAdPlayerCallback>();

    public GoogleImaPlayer(Context context) {
        super(context);

        // Video centered, UI container on top of it
        mVideoView = new VideoView(context);
        RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        videoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(mVideoView, videoParams);

        mUiContainer = new FrameLayout(context);
        addView(mUiContainer, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                for (VideoAdPlayerCallback callback : new ArrayList<VideoAdPlayerCallback>(mCallbacks)) callback.onEnded();
            }
        });
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                for (VideoAdPlayerCallback callback : new ArrayList<VideoAdPlayerCallback>(mCallbacks)) callback.onError();
                // Returning true marks the error as handled, so the VideoView goes on with none of
                // its own error handling.
                return true;
            }
        });
    }

    public ViewGroup getUiContainer() {
        return mUiContainer;
    }

    @Override
    public void loadAd(String url) {
        mVideoView.setVideoURI(Uri.parse(url));
    }

    @Override
    public void playAd() {
        mVideoView.start();
        // onPlay is sent as soon as start has been requested. If the media is still preparing, the
        // VideoView starts it once it is ready.
        for (VideoAdPlayerCallback callback : new ArrayList<VideoAdPlayerCallback>(mCallbacks)) callback.onPlay();
    }

    @Override
    public void stopAd() {
        mVideoView.stopPlayback();
    }

    @Override
    public void addCallback(VideoAdPlayerCallback callback) {
        if (!mCallbacks.contains(callback)) mCallbacks.add(callback);
    }

    @Override
    public void removeCallback(VideoAdPlayerCallback callback) {
        mCallbacks.remove(callback);
    }
}

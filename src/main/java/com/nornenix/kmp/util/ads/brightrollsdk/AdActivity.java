/*
 * Plays the ad video URL passed in its intent in a full-screen VideoView on a black background. It
 * finishes when playback completes, fails, or has no URL. Every finish goes through
 * Ad.onActivityClosed.
 */
package com.nornenix.kmp.util.ads.brightrollsdk;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.nornenix.kmp.api.util.Log;

/**
 * Description: Plays a fetched Brightroll ad full screen and finishes when it completes or fails
 */
public class AdActivity extends Activity {

    private VideoView mVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        mVideoView = new VideoView(this);
        root.addView(mVideoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setContentView(root);

        String url = getIntent().getStringExtra(Ad.EXTRA_VIDEO_URL);
        // Without a URL it finishes at once, and the delegate still hears adDismissed through
        // finish.
        if(url == null){
            finish();
            return;
        }

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.d("Brightroll ad error: " + what + "/" + extra);
                finish();
                // Returning true stops the MediaPlayer from also calling the completion listener,
                // which would call finish a second time.
                return true;
            }
        });
        Log.d("Brightroll playing: " + url);
        mVideoView.setVideoURI(Uri.parse(url));
        mVideoView.start();
    }

    // The dismissal reaches the delegate before the caller gets this activity's result
    @Override
    public void finish() {
        // Activity's default back handling also calls finish, so that way of closing reports the
        // dismissal too.
        Ad.onActivityClosed();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Stops the player when the activity goes away, whatever ended it.
        mVideoView.stopPlayback();
        super.onDestroy();
    }
}

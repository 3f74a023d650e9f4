// Stand-in for the Garvevo VAST SDK's video ad view: play() with a configuration reports prepared and,
// after AD_DURATION_MS, completion; without a configuration it reports an error.
package com.garvevo.mobilesdk.vast;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class GarvevoVideoView extends View {
    private static final long AD_DURATION_MS = 5000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private GarvevoVideoConfiguration mConfiguration;
    private VideoViewListener mListener;

    private final Runnable mComplete = new Runnable() {
        public void run() {
            if (mListener != null) mListener.onCompletion();
        }
    };

    public GarvevoVideoView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    public void setVideoConfiguration(GarvevoVideoConfiguration configuration) {
        mConfiguration = configuration;
    }

    public Object getConfiguration() {
        return mConfiguration;
    }

    public void setVideoURI(String uri) {
    }

    public void setVideoViewListener(VideoViewListener listener) {
        mListener = listener;
    }

    public void play() {
        mHandler.removeCallbacks(mComplete);
        mHandler.post(new Runnable() {
            public void run() {
                if (mListener == null) return;
                if (mConfiguration == null) {
                    mListener.onError();
                } else {
                    mListener.onPrepared();
                    mHandler.postDelayed(mComplete, AD_DURATION_MS);
                }
            }
        });
    }

    public void stop() {
        mHandler.removeCallbacksAndMessages(null);
    }

    public void destroy() {
        stop();
        mListener = null;
    }
}

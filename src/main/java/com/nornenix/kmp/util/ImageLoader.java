/*
 * Downloads images on a shared pool of three daemon threads and shows each one in its ImageView on
 * the main thread. mViews records the last URL asked for each view, and the main-thread check
 * against it drops late results. Because the map has weak keys, a view that is no longer
 * referenced drops out of it.
 */
package com.nornenix.kmp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.nornenix.kmp.api.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads images from URLs into ImageViews: the placeholder is shown at once, the image is
 * downloaded on a background thread and set on the main thread if the view still wants that URL.
 */
public class ImageLoader {
    /** Daemon threads, so pending downloads never keep the process alive. */
    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3,
            new ThreadFactory() {
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "ImageLoader");
                    thread.setDaemon(true);
                    return thread;
                }
            });

    /**
     * Posts results to the main looper, since ImageView may only be changed on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** The URL each view shows last; a late download for another URL is dropped. */
    private final Map<ImageView, String> mViews = Collections
            .synchronizedMap(new WeakHashMap<ImageView, String>());

    /**
     * The context is not used.
     */
    public ImageLoader(Context context) {
    }

    public void displayImage(final String url, final ImageView imageView, int placeholderRes) {
        // Recorded before anything else, and even for an empty URL, so a download still running
        // for an earlier URL of this view is discarded when it lands.
        mViews.put(imageView, url);
        imageView.setImageResource(placeholderRes);
        // A null or empty URL leaves only the placeholder, and no download is started.
        if (url == null || url.length() == 0) {
            return;
        }
        sExecutor.execute(new Runnable() {
            public void run() {
                final Bitmap loaded = loadBitmap(url);
                // A failed download or data BitmapFactory can't decode gives null, and the
                // placeholder stays.
                if (loaded != null) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            // Checked on the main thread at delivery time. For example, a view
                            // asked for A and then for B, and A arrives last: mViews holds B, so A
                            // is dropped.
                            if (url.equals(mViews.get(imageView))) {
                                imageView.setImageBitmap(loaded);
                            }
                        }
                    });
                }
            }
        });
    }

    private static Bitmap loadBitmap(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // A connect or read that stalls gives up after 10 s, which frees the pool thread for
            // the next request.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            InputStream in = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.d("ImageLoader: " + url + ": " + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

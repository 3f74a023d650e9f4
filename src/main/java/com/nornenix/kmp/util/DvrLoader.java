/*
 * Sends a recording removal to the service on a new thread for each call and returns at once.
 */
package com.nornenix.kmp.util;

import com.nornenix.kmp.api.API;
import com.nornenix.kmp.api.util.Log;

/**
 * Removes recordings on the service. Callers are on the main thread and do not wait for the
 * answer, so the call runs on its own thread.
 */
public class DvrLoader {

    public void remove(final int dvrId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    API.getInstance().removeRecording(dvrId);
                } catch (Exception e) {
                    Log.d("DvrLoader remove " + dvrId + ": " + e.getMessage());
                }
            }
        }).start();
    }
}

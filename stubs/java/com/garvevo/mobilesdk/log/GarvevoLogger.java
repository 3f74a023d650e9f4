// Stand-in for the Garvevo mobile SDK's com.garvevo.mobilesdk.log.GarvevoLogger: writes to android.util.Log.
package com.garvevo.mobilesdk.log;

import android.util.Log;

public class GarvevoLogger {
    private final String tag;

    private GarvevoLogger(final String tag) {
        this.tag = tag;
    }

    public static GarvevoLogger getInstance(final Class<?> type) {
        return new GarvevoLogger(type.getSimpleName());
    }

    public void d(final String message) {
        Log.d(this.tag, message);
    }

    public void e(final String message, final Throwable throwable) {
        Log.e(this.tag, message, throwable);
    }
}

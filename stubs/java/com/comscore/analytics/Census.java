// Stand-in for comScore's analytics SDK (com.comscore.analytics.Census): remembers the start it was given, sends nothing.
package com.comscore.analytics;

import android.content.Context;

public class Census {
    private static Census sInstance;

    private boolean mStarted;
    private String mC2;
    private String mSecret;

    public static synchronized Census getInstance() {
        if (sInstance == null) {
            sInstance = new Census();
        }
        return sInstance;
    }

    /**
     * Ignores the context, which comScore's own notifyStart uses to start measuring.
     */
    public void notifyStart(Context context, String c2, String secret) {
        mStarted = true;
        mC2 = c2;
        mSecret = secret;
    }

    public boolean isStarted() {
        return mStarted;
    }

    public String getC2() {
        return mC2;
    }

    public String getSecret() {
        return mSecret;
    }
}

/*
 * One process-wide instance sits behind getTracker. setContext must run first: every other call
 * does nothing until it has enabled tracking and obtained the GoogleAnalyticsTracker. Activities
 * report their starts and stops, and a count of started activities decides when to dispatch.
 * trackActivityRetainNonConfigurationInstance marks the next start as a recreation.
 */
package com.nornenix.kmp.util.easytracking;

import android.app.Activity;
import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.nornenix.kmp.api.util.Log;

/**
 * Activity tracking over GoogleAnalyticsTracker: a session starts when the context is set with a
 * non-empty account key; each activity start is a page view, and the hits are dispatched when the
 * last tracked activity stops. Without an account key every call does nothing.
 */
public class EasyTracker {
    public static final String KEY_ACCOUNT_ID = "ga_api_key";
    public static final String KEY_DISPATCH_PERIOD = "ga_dispatchPeriod";

    private static EasyTracker sInstance;

    private GoogleAnalyticsTracker mTracker;
    private boolean mEnabled = false;
    private int mActivitiesActive = 0;
    /** Set by a configuration change, so the activity's restart is not a new page view. */
    private boolean mRetainingActivity = false;

    /**
     * Synchronized so that two threads asking at once get the same instance.
     */
    public static synchronized EasyTracker getTracker() {
        if (sInstance == null) {
            sInstance = new EasyTracker();
        }
        return sInstance;
    }

    public void setContext(Context context, ParameterLoader loader) {
        String accountId = loader.getString(KEY_ACCOUNT_ID);
        // A null or empty key turns tracking off, even if an earlier call had turned it on. The
        // old tracker is then kept but no longer used.
        mEnabled = accountId != null && accountId.length() > 0;
        if (mEnabled) {
            Log.d("EasyTracker: start session " + accountId);
            mTracker = GoogleAnalyticsTracker.getInstance();
            // The dispatch period falls back to 60 when the loader has no value for it.
            mTracker.startNewSession(accountId, loader.getInt(KEY_DISPATCH_PERIOD, 60),
                    context.getApplicationContext());
        }
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void trackActivityStart(Activity activity) {
        if (mEnabled) {
            // Every start is counted, a recreated one too, so that its matching stop keeps the
            // count balanced. Example: A starts (1), B starts (2), A stops (1), B stops (0), and
            // only that last stop dispatches.
            mActivitiesActive++;
            if (mRetainingActivity) {
                mRetainingActivity = false;
            } else {
                mTracker.trackPageView("/" + activity.getClass().getSimpleName());
            }
        }
    }

    public void trackActivityStop(Activity activity) {
        // A stop without a matching start is ignored, so the count never goes below zero.
        if (mEnabled && mActivitiesActive > 0) {
            mActivitiesActive--;
            if (mActivitiesActive == 0) {
                mTracker.dispatch();
            }
        }
    }

    public void trackActivityRetainNonConfigurationInstance() {
        // The flag is set only while tracking is enabled, and the next trackActivityStart consumes
        // it.
        mRetainingActivity = mEnabled;
    }

    public void trackEvent(String category, String action, String label, int value) {
        if (mEnabled) {
            mTracker.trackEvent(category, action, label, value);
        }
    }
}

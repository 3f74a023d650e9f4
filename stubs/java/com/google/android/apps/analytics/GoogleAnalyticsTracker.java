// Stand-in for Google Analytics for Mobile's GoogleAnalyticsTracker: keeps the hits in memory; dispatch clears the queue, no network.
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {
    private static GoogleAnalyticsTracker sInstance;

    private String mAccountId;
    // Hits as "event|category|action|label|value" or "page|path".
    private final List<String> mQueue = new ArrayList<String>();

    public static synchronized GoogleAnalyticsTracker getInstance() {
        if (sInstance == null) {
            sInstance = new GoogleAnalyticsTracker();
        }
        return sInstance;
    }

    /**
     * The period and the context are ignored, so hits leave only on dispatch, while the real
     * tracker dispatches by itself when the period is positive.
     */
    public synchronized void startNewSession(String accountId, int dispatchPeriodSeconds, Context context) {
        mAccountId = accountId;
    }

    public synchronized void trackEvent(String category, String action, String label, int value) {
        mQueue.add("event|" + category + "|" + action + "|" + label + "|" + value);
    }

    public synchronized void trackPageView(String path) {
        mQueue.add("page|" + path);
    }

    public synchronized boolean dispatch() {
        if (mAccountId == null || mQueue.isEmpty()) {
            return false;
        }
        mQueue.clear();
        return true;
    }

    /** Hits not dispatched yet. */
    public synchronized List<String> getEvents() {
        return new ArrayList<String>(mQueue);
    }
}

/*
 * Answers EasyTracker's parameter lookups. KEY_ACCOUNT_ID is read from the API's settings. Any
 * other key is looked up by name as an app resource through getIdentifier, where a resource id of
 * 0 means no such resource.
 */
package com.nornenix.kmp.util.easytracking;

import android.content.Context;

import com.nornenix.kmp.api.API;

/**
 * The tracker's parameters: the account key comes from the service's settings, the others from
 * the app's resources of the same name (string or integer).
 */
public class TrackerParameterLoader implements ParameterLoader {
    private final Context mContext;

    public TrackerParameterLoader(Context context) {
        mContext = context;
    }

    public String getString(String key) {
        if (EasyTracker.KEY_ACCOUNT_ID.equals(key)) {
            // This key never looks at resources, so a string resource named ga_api_key has no
            // effect.
            return API.getInstance().getSetting().getGoogleTrackerKey();
        }
        int id = getResourceId(key, "string");
        // getIdentifier returns 0 when no resource has that name and type.
        return (id == 0) ? null : mContext.getString(id);
    }

    public int getInt(String key, int defaultValue) {
        int id = getResourceId(key, "integer");
        // Example: with no integer resource named ga_dispatchPeriod, EasyTracker gets its default
        // of 60.
        return (id == 0) ? defaultValue : mContext.getResources().getInteger(id);
    }

    private int getResourceId(String key, String type) {
        return mContext.getResources().getIdentifier(key, type, mContext.getPackageName());
    }
}

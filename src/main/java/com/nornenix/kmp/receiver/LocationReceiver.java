/*
 * Locates the device through static state, so one poller serves the whole app.
 * startLocationPoller() first publishes the newest cached fix across the enabled providers, then
 * asks one provider for a single new fix delivered on the main looper. setLocation() stores each
 * fix in API's Location object and then notifies the listener.
 */
package com.nornenix.kmp.receiver;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.nornenix.kmp.api.API;
import com.nornenix.kmp.api.util.Log;

import java.util.List;

/**
 * Finds the device's location for the service: the newest last known location at once, then a
 * fresh fix from one enabled provider. Each location goes to API.getLocation(), then the listener
 * hears of it.
 */
public class LocationReceiver
{
    public interface LocationListener
    {
        void onLocationUpdate();
    }

    /**
     * One listener at a time; setListener replaces any previous one, and null stops notifications.
     */
    private static LocationListener mListener;
    /** Set while a fresh fix is requested, so repeated starts do not stack requests. */
    private static boolean mRequesting = false;

    private static final android.location.LocationListener mUpdateListener = new android.location.LocationListener()
    {
        public void onLocationChanged(Location location)
        {
            // Cleared before publishing, so the next startLocationPoller() may request again; it
            // stays set until a fix arrives.
            mRequesting = false;
            setLocation(location);
        }
    };

    public static void setListener(LocationListener listener)
    {
        mListener = listener;
    }

    public static void startLocationPoller(Context context)
    {
        LocationManager manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // Without the location permission the calls throw SecurityException: the location stays unknown.
        try
        {
            List<String> providers = manager.getProviders(true);
            Location last = null;
            for (String provider : providers)
            {
                Location location = manager.getLastKnownLocation(provider);
                // Keeps the fix with the largest getTime(), e.g. a network fix at time 2000 wins
                // over a GPS fix at 1500.
                if (location != null && (last == null || location.getTime() > last.getTime()))
                {
                    last = location;
                }
            }
            if (last != null)
            {
                setLocation(last);
            }

            if (!mRequesting)
            {
                // Prefers the network provider, then GPS; when only other providers such as
                // passive are enabled, no fresh fix is requested.
                String provider = providers.contains(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER
                        : providers.contains(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER : null;
                if (provider != null)
                {
                    mRequesting = true;
                    manager.requestSingleUpdate(provider, mUpdateListener, Looper.getMainLooper());
                }
            }
        }
        catch (SecurityException e)
        {
            Log.d("LocationReceiver: " + e.getMessage());
        }
    }

    private static void setLocation(Location location)
    {
        Log.d("LocationReceiver: " + location.getLatitude() + ", " + location.getLongitude());
        // Runs on the caller's thread for a cached fix or on the main looper for a fresh one, and
        // the listener is called on that same thread.
        API.getInstance().getLocation().set(location.getLatitude(), location.getLongitude());
        if (mListener != null)
        {
            mListener.onLocationUpdate();
        }
    }
}

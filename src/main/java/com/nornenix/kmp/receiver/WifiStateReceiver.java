/*
 * Decides whether network use is allowed and reports changes. getStatus() combines the static
 * checker switch, the app preference and the service Setting. onReceive() recomputes it on each
 * broadcast and calls the listener only when the value differs from the previous one.
 */
package com.nornenix.kmp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nornenix.kmp.FilmOnTV;
import com.nornenix.kmp.Settings;
import com.nornenix.kmp.api.API;
import com.nornenix.kmp.api.model.Setting;
import com.nornenix.kmp.api.util.Log;

/**
 * Tells whether the app may use the network: Wi-Fi is required while the checker is on (the
 * user's preference and the static switch) and the service's settings do not allow 3G. FilmOnTV
 * registers it for the connectivity broadcasts; the listener hears each change of the status.
 */
public class WifiStateReceiver extends BroadcastReceiver
{
    public interface WifiListener
    {
        void onWifiStateChanged(boolean status);
    }

    /** Switched off when the user chooses to go on without Wi-Fi. */
    private static boolean mCheckerEnabled = true;

    private WifiListener mListener;
    /**
     * Null until the first broadcast, so that broadcast can never count as a change.
     */
    private Boolean mLastStatus;

    public static void setCheckerEnabled(boolean enabled)
    {
        mCheckerEnabled = enabled;
    }

    public void setWifiListener(WifiListener listener)
    {
        mListener = listener;
    }

    public void removeWifiListener(WifiListener listener)
    {
        // Clears only the listener it is given, so an older owner cannot remove a newer owner's
        // listener.
        if (mListener == listener)
        {
            mListener = null;
        }
    }

    /**
     * @return true when the network may be used: no Wi-Fi is required, or Wi-Fi is connected
     */
    public boolean getStatus()
    {
        Setting setting = API.getInstance().getSetting();
        // All four must hold: checker on, preference on, a Setting loaded and 3G not enabled. With
        // no Setting yet, the network is allowed; with the checker on, 3G off and Wi-Fi down,
        // getStatus() gives false.
        boolean required = mCheckerEnabled && Settings.getInstance().getApplication().isEnableWifiChecker()
                && setting != null && !setting.isEnable3G();
        return !required || isWifiConnected();
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        boolean status = getStatus();
        // The first broadcast (the sticky one at registration) only records the status.
        boolean changed = mLastStatus != null && mLastStatus.booleanValue() != status;
        mLastStatus = Boolean.valueOf(status);
        Log.d("WifiStateReceiver: " + intent.getAction() + " => " + status);

        if (changed && mListener != null)
        {
            mListener.onWifiStateChanged(status);
        }
    }

    private boolean isWifiConnected()
    {
        ConnectivityManager manager = (ConnectivityManager) FilmOnTV.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // A device with no Wi-Fi network entry counts as not connected.
        return wifi != null && wifi.isConnected();
    }
}

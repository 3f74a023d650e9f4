/*
 * The application object that the rest of the app reaches through static getters. onCreate stores
 * the instance, selects the API bundle and registers two broadcast receivers: one for connectivity
 * and network-state changes, and one for finished system downloads. The download receiver finds
 * the finished download by id in the DownloadScheduler, reads its current status from
 * DownloadHelper and writes it back through the scheduler. getVersion, and ScreenHelper and
 * Settings, rely on onCreate having set the instance before they are called.
 */
package com.nornenix.kmp;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.nornenix.kmp.api.APIBundle;
import com.nornenix.kmp.api.model.Channel;
import com.nornenix.kmp.api.model.Subscription;
import com.nornenix.kmp.api.util.Log;
import com.nornenix.kmp.receiver.WifiStateReceiver;
import com.nornenix.kmp.service.filedownloader.DownloadHelper;
import com.nornenix.kmp.service.filedownloader.DownloadInfo;
import com.nornenix.kmp.service.filedownloader.DownloadScheduler;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The application: selects the KMP bundle, keeps the channel table of the last init and owns the
 * connectivity receiver.
 */
public class FilmOnTV extends Application
{
    /**
     * Null until onCreate runs. A getVersion call before then ends in its catch and returns an
     * empty string.
     */
    private static FilmOnTV mInstance;
    /**
     * Static and starts empty, so getChannel returns null for every id until setChannels hands
     * over a table. Each call replaces the table; it never merges.
     */
    private static Hashtable<Integer, Channel> mChannels = new Hashtable<Integer, Channel>();

    private WifiStateReceiver mWifiStateReceiver;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set first so that anything reached from the rest of onCreate can already use
        // getInstance.
        mInstance = this;

        APIBundle.setBundle(APIBundle.BUNDLE_FILMON_KMP);

        mWifiStateReceiver = new WifiStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(mWifiStateReceiver, filter);

        // the download manager's completions go to the scheduler, whose listeners hear the new status
        DownloadHelper.registerFileDownloadCompleteBroadcastReceiver(this, new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                DownloadScheduler ds = DownloadScheduler.getInstance();
                // The id extra defaults to -1 when it is absent. A missing scheduler or an unknown
                // id leaves di null, and the broadcast is dropped.
                DownloadInfo di = ds == null ? null : ds.getDownloadInfo(intent.getLongExtra(DownloadHelper.EXTRA_DOWNLOAD_ID, -1), true);
                if (di != null && DownloadHelper.getInstance() != null)
                {
                    // The status is asked of DownloadHelper, not taken from the broadcast.
                    // addOrUpdateDownload then stores the updated entry in the scheduler.
                    di.setStatus(DownloadHelper.getInstance().requestDownloadStatus(di.getId()));
                    ds.addOrUpdateDownload(di);
                }
            }
        });
    }

    public static FilmOnTV getInstance()
    {
        return mInstance;
    }

    /**
     * The manifest's version name, or "" when it cannot be read.
     */
    public static String getVersion()
    {
        try
        {
            return mInstance.getPackageManager().getPackageInfo(mInstance.getPackageName(), 0).versionName;
        }
        catch (Exception e)
        {
            Log.d("getVersion: " + e.getMessage());
            return "";
        }
    }

    /**
     * Null for an id the last channel list did not hold.
     */
    public static Channel getChannel(int id)
    {
        return mChannels.get(id);
    }

    public void setChannels(Hashtable<Integer, Channel> channels)
    {
        // Null becomes an empty table, so getChannel always has a map to look in.
        mChannels = channels == null ? new Hashtable<Integer, Channel>() : channels;
    }

    /**
     * Nothing reads the packages back, so nothing is kept.
     */
    public void setSubscriptions(Vector<Subscription> subscriptions)
    {
    }

    public WifiStateReceiver getWifiStateReceiver()
    {
        return mWifiStateReceiver;
    }
}

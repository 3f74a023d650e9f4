/*
 * Sets up and tears down what every app test shares: a TvService on a local address with the app's
 * API base URL pointed at it, a guest account, Wi-Fi reported as connected and media that always
 * prepares. The static helpers drive Robolectric's main looper in small steps with short real
 * sleeps, so answers the service sends on other threads land while simulated time advances. idle,
 * waitFor and waitForTasks build on one another, and most UI helpers end with idle so their
 * effects have run. Teardown drains AsyncTask work before it stops the service.
 */
package com.nornenix.kmp;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.nornenix.kmp.activity.MainActivity;
import com.nornenix.kmp.activity.helper.AccountHelper;
import com.nornenix.kmp.api.API;
import com.nornenix.kmp.api.APILinks;
import com.nornenix.kmp.api.model.ChannelInfo;
import com.nornenix.kmp.api.model.RecordingRequest;
import com.nornenix.kmp.service.filedownloader.DownloadInfo;
import com.nornenix.kmp.service.filedownloader.DownloadScheduler;
import com.nornenix.kmp.util.AsyncTaskManager.AsyncTaskManager;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import tvservice.TvService;

/**
 * Each test gets its own TV service stand-in on 127.0.0.1, the app pointed at it, a device on Wi-Fi and a
 * media player on which every stream plays.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class KmpTestBase
{
    /**
     * Protected and not final, so a test may replace it; teardown stops whichever service the
     * field holds at the end.
     */
    protected TvService mService;

    @Before
    public void startService() throws Exception
    {
        // no login stored by an earlier test: the app starts as a guest
        AccountHelper.setAuthSetting("", "", false);
        mService = TvService.start();
        // A static field, so it must be set after start, once the service's URL is known, and set
        // again whenever the service is replaced.
        APILinks.API_BASEURL_FILMON_KMP = mService.getBaseUrl();
        setWifi(true);
        // Every data source reports a duration of 3,600,000 ms (one hour) and no preparation
        // delay, so players prepare at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
    }

    @After
    public void stopService() throws Exception
    {
        // a task still running hands its result over in this test, not in the next one's setup
        FutureTask<Void> tasksDone = new FutureTask<Void>(() -> null);
        // The serial executor runs tasks one at a time in submit order, so this empty task
        // finishes only after every AsyncTask queued before it. get throws after 15 seconds rather
        // than hanging.
        AsyncTask.SERIAL_EXECUTOR.execute(tasksDone);
        tasksDone.get(15, TimeUnit.SECONDS);
        // Results those tasks posted back to the main looper run here, before the service goes
        // away.
        idle(100);
        mService.stop();
    }

    protected static void setWifi(boolean connected)
    {
        Context context = RuntimeEnvironment.getApplication();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ShadowConnectivityManager connectivity = Shadows.shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // Sets both the Wi-Fi entry and the active network so either query gives the same answer.
        // No broadcast is sent, so a running app is not told of the change.
        connectivity.setActiveNetworkInfo(wifi);
    }

    /** Wi-Fi comes or goes, and the app hears of it. */
    protected static void setWifiAndBroadcast(boolean connected)
    {
        setWifi(connected);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(100);
    }

    /** Runs the main looper, clock included, while the service answers on other threads. */
    protected static void idle(long millis)
    {
        // Advances the looper in 20 ms steps while i < millis. idle(100) takes 5 steps, idle(30)
        // takes 2 steps (40 ms) and idle(0) takes none. Each step first sleeps 5 ms of real time.
        for (long i = 0; i < millis; i += 20)
        {
            sleep(5);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    /** Idles until the condition holds, for 15 seconds at most; returns the condition. */
    protected static boolean waitFor(BooleanSupplier condition)
    {
        // 750 rounds of idle(20) give 15 s of looper time and at least 3.75 s of real sleep. The
        // final check still counts a condition that became true in the last round.
        for (int i = 0; i < 750 && !condition.getAsBoolean(); i++)
        {
            idle(20);
        }
        return condition.getAsBoolean();
    }

    /** MainActivity started as the manifest starts it, with its channel list loaded. */
    protected static MainActivity startMain()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.getChannelHelper().isChannelListLoaded());
        idle(100);
        return activity;
    }

    /** Records channel 1 from start to stop (seconds from now) for the user logged in. */
    protected static void record(String title, long start, long stop) throws Exception
    {
        ChannelInfo info = API.getInstance().getChannelInfo(1);
        // startRecording must come first, because the request edited below is the one it leaves as
        // the last recording.
        info.startRecording();
        RecordingRequest request = info.getLastRecording();
        request.setStartTime(start);
        request.setStopTime(stop);
        request.setTitle(title);
        API.getInstance().record(1, request);
    }

    /** The download database's path is fixed once per class loader: a test that uses it starts with it empty. */
    protected static void clearDownloads()
    {
        for (DownloadInfo info : DownloadScheduler.getInstance().getDownloadInfoList(false))
        {
            DownloadScheduler.getInstance().deleteDownload(info.getId());
        }
    }

    /** Idles until the task manager has no task running. */
    protected static boolean waitForTasks(AsyncTaskManager tasks)
    {
        return waitFor(() -> !tasks.isWorking());
    }

    /** Clicks a button of the alert dialog shown last and lets its click run. */
    protected static void clickDialogButton(int which)
    {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle(100);
    }

    /** The TV service stand-in's data file (channels.json), to change and hand to mService.setData. */
    protected static JSONObject serviceData() throws Exception
    {
        // Read anew on each call from a path relative to the working directory. Edits to one copy
        // never reach the service unless passed to setData.
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/tvservice/channels.json")), StandardCharsets.UTF_8));
    }

    private static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag instead of throwing, so idle keeps going and later
            // blocking calls still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }
}

/*
 * Drives MainActivity through Robolectric the way a viewer would, against the test TV service held
 * in mService, whose base URL starts every expected stream URL. A channel plays when its row in
 * the channels list is tapped. Controller buttons are reached by first touching the video, which
 * shows the controller in a window of its own. No real stream ever loads, so the tests call the
 * VideoView's prepared and error listeners by hand. Across the tests, the VideoHelper state is 3
 * for full screen on a phone, 2 for playing beside the list on an xlarge landscape screen, and 1
 * when only the list is shown.
 */
package com.nornenix.kmp.activity.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.VideoView;

import com.nornenix.kmp.KmpTestBase;
import com.nornenix.kmp.R;
import com.nornenix.kmp.activity.LoginActivity;
import com.nornenix.kmp.activity.MainActivity;
import com.nornenix.kmp.api.API;
import com.nornenix.kmp.api.model.Channel;
import com.nornenix.kmp.api.model.ChannelInfo;
import com.nornenix.kmp.api.model.Dvr;
import com.nornenix.kmp.widget.MediaController.MediaController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.Vector;

/** The player as a user runs it: MainActivity, VideoHelper and the MediaController against the TV service. */
public class PlayerTest extends KmpTestBase
{
    private static final String VIEWER = "viewer@kmp.example";

    @Test
    public void tapPlaysFullScreenInLandscapeOnPhoneAndBackReturnsToTheList()
    {
        MainActivity main = startMain();
        VideoHelper helper = main.getVideoHelper();
        tap(main, 5);
        // The URL is set asynchronously after the tap, so the test polls until it appears instead
        // of asserting at once.
        assertTrue(waitFor(() -> helper.getPlayedUrl() != null));
        // A normal-sized screen starts in high quality; compare lowScreenDeviceStartsLow, where
        // the same channel gets low.mp4.
        assertEquals(mService.getBaseUrl() + "/stream/5/high.mp4?channel=5", helper.getPlayedUrl());
        assertEquals(mService.getBaseUrl() + "/stream/5/high.mp4?channel=5", video(main).getVideoURIString());
        assertEquals(3, helper.getState());
        // On a phone, full-screen playback requests sensor landscape and hides the list.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, main.getRequestedOrientation());
        assertFalse(main.findViewById(R.id.channels_list).isShown());

        // Back while in full screen does not leave the activity: it stops playback and returns to
        // state 1 with the list visible again.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(100);
        assertEquals(1, helper.getState());
        assertTrue(main.findViewById(R.id.channels_list).isShown());
        assertFalse(helper.isPlaying());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void onBigScreenTheChannelPlaysBesideTheListAndASecondReplacesIt()
    {
        MainActivity main = startSubscriber();
        VideoHelper helper = main.getVideoHelper();
        tap(main, 5);
        // The condition requires the URL to name channel 5, so a stale URL from another channel
        // cannot satisfy it.
        assertTrue(waitFor(() -> helper.isPlaying() && helper.getPlayedUrl().contains("/5/")));
        assertEquals(2, helper.getState());
        assertTrue(main.findViewById(R.id.channels_list).isShown());
        assertTrue(main.findViewById(R.id.videoplayer_view).isShown());

        // A second tap swaps the stream in the same VideoView, and the helper stays in state 2
        // beside the list.
        tap(main, 7);
        assertTrue(waitFor(() -> helper.isPlaying() && helper.getPlayedUrl().contains("/7/")));
        assertEquals(mService.getBaseUrl() + "/stream/7/high.mp4?channel=7", video(main).getVideoURIString());
        assertEquals(2, helper.getState());
    }

    @Test
    public void streamTogglerSwitchesQualityAndTheSettingFollows()
    {
        MainActivity main = startMain();
        VideoHelper helper = playPrepared(main, 5);
        // The low button restarts the same channel with low.mp4 and stores the choice in the API
        // setting, so later plays follow it.
        control(main, R.id.widget_mediacontroller_stream_low).performClick();
        idle(100);
        assertEquals(mService.getBaseUrl() + "/stream/5/low.mp4?channel=5", video(main).getVideoURIString());
        assertFalse(API.getInstance().getSetting().isCurrentQualityHigh());

        // The low stream is marked prepared, as playPrepared does, before the controller is
        // brought up again for the switch back.
        prepared(main);
        control(main, R.id.widget_mediacontroller_stream_high).performClick();
        idle(100);
        // After the switch back, both the played URL and the stored setting return to high.
        assertEquals(mService.getBaseUrl() + "/stream/5/high.mp4?channel=5", helper.getPlayedUrl());
        assertTrue(API.getInstance().getSetting().isCurrentQualityHigh());
    }

    @Test
    @Config(qualifiers = "small")
    public void lowScreenDeviceStartsLow()
    {
        MainActivity main = startMain();
        // Under the "small" qualifier, the first play already picks low.mp4 without any toggle.
        tap(main, 5);
        assertTrue(waitFor(() -> main.getVideoHelper().getPlayedUrl() != null));
        assertEquals(mService.getBaseUrl() + "/stream/5/low.mp4?channel=5", main.getVideoHelper().getPlayedUrl());
    }

    @Test
    public void guestWatchTimeoutStopsPlaybackAndAsksToLogInEvenAfterAStreamSwitch()
    {
        // The guest gets 30 s of watching in total. The test plays about 20 s, switches to low and
        // plays 8 s more, which is about 28 s, so playback is still running and no login has
        // started. Three seconds later the total passes 30 s and playback stops. This shows the
        // stream switch does not restart the count.
        mService.setWatchTimeout(30);
        MainActivity main = startMain();
        VideoHelper helper = playPrepared(main, 5);
        idle(20000);
        control(main, R.id.widget_mediacontroller_stream_low).performClick();
        prepared(main);
        idle(8000);
        assertTrue(helper.isPlaying());
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());

        idle(3000);
        assertNull(helper.getPlayedUrl());
        assertEquals(1, helper.getState());
        // The login is started for a result carrying needSubscription and MainActivity's login
        // request code, so its answer comes back to MainActivity.
        ShadowActivity.IntentForResult login = Shadows.shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertTrue(login.intent.getBooleanExtra("needSubscription", false));
        assertEquals(MainActivity.ACTIVITY_REQUEST_LOGIN, login.requestCode);
    }

    @Test
    public void freeSdGuestPlaysLowAndAfterLoginForHighTheChannelPlaysHigh()
    {
        MainActivity main = startMain();
        VideoHelper helper = playPrepared(main, 3);
        // Channel 3 plays low for a guest, even though the default quality is high.
        assertEquals(mService.getBaseUrl() + "/stream/3/low.mp4?channel=3", helper.getPlayedUrl());

        // Asking for high on channel 3 stops playback and opens the login with needFreeSD set to
        // the channel id.
        control(main, R.id.widget_mediacontroller_stream_high).performClick();
        idle(100);
        assertNull(helper.getPlayedUrl());
        ShadowActivity.IntentForResult login = Shadows.shadowOf(main).getNextStartedActivityForResult();
        assertEquals(3, login.intent.getIntExtra("needFreeSD", 0));

        // The login form is built from the same intent MainActivity started, so any extras it
        // reads are the ones asserted above.
        LoginActivity form = Robolectric.buildActivity(LoginActivity.class, login.intent).setup().get();
        ((EditText) form.findViewById(R.id.loginform_email_text)).setText(VIEWER);
        ((EditText) form.findViewById(R.id.loginform_password_text)).setText("secret");
        form.findViewById(R.id.loginform_login_button).performClick();
        assertTrue(waitFor(() -> form.isFinishing()));
        // Handing the form's result back to MainActivity replays channel 3, now in high and in
        // full screen.
        Shadows.shadowOf(main).receiveResult(login.intent, Shadows.shadowOf(form).getResultCode(), Shadows.shadowOf(form).getResultIntent());
        assertTrue(waitFor(() -> helper.getPlayedUrl() != null));
        assertEquals(mService.getBaseUrl() + "/stream/3/high.mp4?channel=3", helper.getPlayedUrl());
        assertEquals(3, helper.getState());

        // the redirect plays once: a later reload of the list plays nothing
        helper.stop();
        // stop() first clears the played URL, so any replay caused by the reload would show up as
        // a non-null URL.
        main.getChannelHelper().sendInitRequest();
        idle(1500);
        assertNull(helper.getPlayedUrl());
    }

    @Test
    public void parentalControlBlocksChannelsAboveTheLevelAndLeavesThePlayingOneRunning()
    {
        // With parental control on and the content filter at "8", channel 7 is refused with a
        // toast and the helper stays in state 1, while channel 12 plays.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pcEnabled", true).putString("pcContentFilter", "8").commit();
        MainActivity main = startMain();
        VideoHelper helper = main.getVideoHelper();
        tap(main, 7);
        idle(500);
        assertNull(helper.getPlayedUrl());
        assertEquals(main.getString(R.string.videoplayer_parental_blocked), ShadowToast.getTextOfLatestToast());
        assertEquals(1, helper.getState());

        tap(main, 12);
        assertTrue(waitFor(() -> helper.getPlayedUrl() != null && helper.getPlayedUrl().contains("/12/")));

        // a blocked channel leaves the one playing running
        ShadowToast.reset();
        // Channel 12 is playing full screen on a phone, where the list is hidden, so the blocked
        // channel is requested through playChannel directly.
        main.playChannel(7);
        idle(500);
        assertEquals(main.getString(R.string.videoplayer_parental_blocked), ShadowToast.getTextOfLatestToast());
        assertTrue(helper.getPlayedUrl().contains("/12/"));
    }

    @Test
    public void recordButtonStartsAndStopsARecordingThatReachesTheUsersRecordings() throws Exception
    {
        MainActivity main = startSubscriber();
        playPrepared(main, 1);
        // A start followed at once by a stop makes a recording too short to keep, and the "too
        // small" toast reports it.
        control(main, R.id.widget_mediacontroller_record_button).performClick();
        control(main, R.id.widget_mediacontroller_record_button).performClick();
        idle(300);
        assertEquals(main.getString(R.string.videoplayer_record_too_small), ShadowToast.getTextOfLatestToast());

        control(main, R.id.widget_mediacontroller_record_button).performClick();
        // While a recording runs, its status view is shown in the controller.
        assertTrue(control(main, R.id.widget_mediacontroller_record_status).isShown());
        // the minimum record time of channel 1 (10 s) runs on the real clock
        long end = System.currentTimeMillis() + 10500;
        // The looper is kept running in 100 ms steps while the real clock passes the 10 s minimum;
        // the extra 500 ms is a margin.
        while (System.currentTimeMillis() < end)
        {
            idle(100);
        }
        control(main, R.id.widget_mediacontroller_record_button).performClick();
        assertTrue(waitFor(() -> main.getString(R.string.videoplayer_record_saved).equals(ShadowToast.getTextOfLatestToast())));
        // Exactly one recording exists, because the too-short attempt saved nothing; its title
        // comes from channel 1's programme on the service.
        Vector<Dvr> recordings = API.getInstance().getRecordings();
        assertEquals(1, recordings.size());
        assertEquals("KMP News", recordings.get(0).getTitle());
    }

    @Test
    public void seekBackWaitsAMinuteThenReplaysFromTheChosenOffset() throws Exception
    {
        MainActivity main = startSubscriber();
        // Before anything plays, seeking is refused with "not played"; just after a play starts,
        // it is refused with "please wait".
        main.mSeekAction.performAction(null);
        assertEquals(main.getString(R.string.seek_not_played), ShadowToast.getTextOfLatestToast());

        VideoHelper helper = playPrepared(main, 1);
        main.mSeekAction.performAction(null);
        assertEquals(main.getString(R.string.seek_please_wait), ShadowToast.getTextOfLatestToast());

        // the channel info's start time runs on the real clock: move it two minutes back instead of waiting
        Field start = ChannelInfo.class.getDeclaredField("_startTime");
        start.setAccessible(true);
        // Subtracting 120 moves the start two minutes back, since the start time is counted in
        // seconds.
        start.setLong(helper.getChannelInfo(), helper.getChannelInfo().getStartTime() - 120);
        main.mSeekAction.performAction(null);
        idle(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        View timebar = dialog.findViewById(R.id.dialog_channel_seek_timebar);
        // The middle of the timebar over the two minutes gives the 60 s offset asserted below. The
        // player position is that offset in milliseconds, with a 2 s tolerance on each.
        touch(timebar, timebar.getWidth() / 2f, MotionEvent.ACTION_DOWN);
        touch(timebar, timebar.getWidth() / 2f, MotionEvent.ACTION_UP);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(60, helper.getChannelInfo().getForwardOffset(), 2);
        assertEquals(60000, ((VideoView) main.findViewById(R.id.videoplayer_view)).getCurrentPosition(), 2000);
        assertTrue(helper.isPlaying());
    }

    @Test
    public void streamErrorReportsTheBrokenChannelAndShowsTheError()
    {
        MainActivity main = startMain();
        VideoHelper helper = main.getVideoHelper();
        tap(main, 5);
        assertTrue(waitFor(() -> helper.getPlayedUrl() != null));
        String url = helper.getPlayedUrl();
        // The error listener is called by hand with what = MEDIA_ERROR_UNKNOWN and extra = -1004.
        // The helper is expected to do four things: report channel 5 with its URL to the service,
        // toast both codes, clear the played URL and show the info view.
        video(main).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004);
        assertTrue(waitFor(() -> !mService.getReports().isEmpty()));
        assertEquals("report-broken 5 " + url, mService.getReports().get(0));
        assertEquals(main.getString(R.string.videoplayer_player_error, MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004), ShadowToast.getTextOfLatestToast());
        assertNull(helper.getPlayedUrl());
        assertTrue(main.findViewById(R.id.videoplayer_info).isShown());
    }

    @Test
    public void playerPausesWithTheActivityAndResumesWhenItComesBack()
    {
        // The activity is built here instead of through startMain, so the test keeps the
        // controller and can step through the lifecycle.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        waitFor(() -> main.getChannelHelper().isChannelListLoaded());
        VideoHelper helper = playPrepared(main, 5);
        // Pausing and stopping the activity suspends the VideoView and stops playback.
        controller.pause().stop();
        assertFalse(helper.isPlaying());
        assertEquals(ShadowVideoView.SUSPEND, video(main).getCurrentVideoState());

        controller.start().resume();
        // The 600 ms idle gives the resumed activity time to restart the same high stream.
        idle(600);
        assertTrue(helper.isPlaying());
        assertEquals(ShadowVideoView.START, video(main).getCurrentVideoState());
        assertEquals(mService.getBaseUrl() + "/stream/5/high.mp4?channel=5", helper.getPlayedUrl());
    }

    @Test
    public void aControllerInflatedFromALayoutTakesTouches()
    {
        // The controller is built with an attribute set, as inflation from a layout would build
        // it; a down event must then be consumed.
        MediaController controller = new MediaController(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
        assertTrue(controller.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void wifiLossLeavesThePlayerRunningAndAChannelTapWithoutWifiWaitsForItToComeBack()
    {
        // The service settings turn 3G off, so playback depends on Wi-Fi; high quality is on.
        mService.setData("settings", "{\"channel_play\": 0, \"enable_3g\": false, \"quality_high\": true}");
        MainActivity main = startMain();
        VideoHelper helper = playPrepared(main, 5);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Losing Wi-Fi during playback opens no new dialog, since the latest dialog is the same
        // object as before, and the player keeps running.
        setWifiAndBroadcast(false);
        assertTrue(helper.isPlaying());
        assertTrue(before == ShadowAlertDialog.getLatestAlertDialog());

        // A tap without Wi-Fi shows the "not connected" dialog and stops the player.
        tap(main, 7);
        idle(100);
        AlertDialog wifi = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(wifi.isShowing());
        assertEquals(main.getString(R.string.wifi_notconnected_title), Shadows.shadowOf(wifi).getTitle().toString());
        assertFalse(helper.isPlaying());

        // When Wi-Fi returns, the dialog closes and playback resumes.
        setWifiAndBroadcast(true);
        assertFalse(wifi.isShowing());
        assertTrue(helper.isPlaying());
        assertEquals(mService.getBaseUrl() + "/stream/5/high.mp4?channel=5", helper.getPlayedUrl());
    }

    /** A logged-in subscriber (no ads, no watch timeout), once the start has settled. */
    private MainActivity startSubscriber()
    {
        // The service is set to treat the viewer as a subscriber, and the stored credentials make
        // the start log in. Idling and waiting for the task manager let the login and its
        // follow-up work settle before a test taps.
        mService.setSubscriber(VIEWER, true);
        AccountHelper.setAuthSetting(VIEWER, "secret", true);
        MainActivity main = startMain();
        idle(300);
        waitForTasks(main.getAsyncTaskManager());
        idle(100);
        return main;
    }

    private static VideoHelper playPrepared(MainActivity main, int channel)
    {
        VideoHelper helper = main.getVideoHelper();
        tap(main, channel);
        // The URL must name this channel, so a URL left from an earlier play does not count; the
        // stream is then marked prepared.
        assertTrue(waitFor(() -> helper.getPlayedUrl() != null && helper.getPlayedUrl().contains("/" + channel + "/")));
        prepared(main);
        return helper;
    }

    /** A tap on the channel's row in the list (its group opened first). */
    private static void tap(MainActivity main, int channel)
    {
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.channels_list);
        // Every group and child is searched for the channel id, and the test fails if none
        // matches.
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++)
        {
            for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++)
            {
                if (((Channel) list.getExpandableListAdapter().getChild(g, c)).getId() == channel)
                {
                    // The group is expanded first because the flat position counts only visible
                    // rows. For example, with group 0 collapsed and group 1 expanded, child 0 of
                    // group 1 sits at flat position 2.
                    list.expandGroup(g);
                    list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
                    return;
                }
            }
        }
        fail("no channel " + channel);
    }

    private static ShadowVideoView video(MainActivity main)
    {
        // The shadow exposes the URI set on the VideoView, its state and its listeners.
        return Shadows.shadowOf((VideoView) main.findViewById(R.id.videoplayer_view));
    }

    /** The stream has loaded. */
    private static void prepared(MainActivity main)
    {
        // The shadow VideoView never prepares by itself, so the prepared listener is called with a
        // new MediaPlayer, followed by a short idle for the helper to react.
        video(main).getOnPreparedListener().onPrepared(new MediaPlayer());
        idle(100);
    }

    /** A view of the player's controller: a touch on the video shows it in its own window. */
    private static View control(MainActivity main, int id)
    {
        // A touch near the video's left edge brings up the controller. Its views live in a
        // separate window, so every root view the window manager holds is searched; an
        // AssertionError is thrown when none has the id.
        touch(main.findViewById(R.id.videoplayer_view), 1, MotionEvent.ACTION_DOWN);
        idle(100);
        ShadowWindowManagerImpl windows = Shadow.extract(main.getSystemService(Context.WINDOW_SERVICE));
        for (View root : windows.getViews())
        {
            if (root.findViewById(id) != null)
            {
                return root.findViewById(id);
            }
        }
        throw new AssertionError("controller not shown");
    }

    private static void touch(View view, float x, int action)
    {
        // The event has both times at 0, the given x, y = 1 and no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 1, 0));
    }
}

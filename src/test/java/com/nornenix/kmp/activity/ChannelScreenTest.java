/*
 * Runs MainActivity under Robolectric against the TvService that KmpTestBase starts as mService,
 * one user story per test: loading, grouping, search, context menu, VOD, Wi-Fi, location reload,
 * exit and the timed refresh. The private helpers at the bottom find a channel's row by title in
 * the ChannelsAdapter, scroll it into view and click or long-press it. Which dialog is up is read
 * from the title of the latest AlertDialog alone. Statics the app reads once per process are
 * written by reflection before the activity is built, since a later write would come after startup
 * had read them.
 */
package com.nornenix.kmp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;

import com.nornenix.kmp.FilmOnTV;
import com.nornenix.kmp.KmpTestBase;
import com.nornenix.kmp.R;
import com.nornenix.kmp.activity.helper.ChannelHelper;
import com.nornenix.kmp.adapter.ChannelsAdapter;
import com.nornenix.kmp.api.API;
import com.nornenix.kmp.api.APILinks;
import com.nornenix.kmp.api.model.Channel;
import com.nornenix.kmp.receiver.LocationReceiver;
import com.nornenix.kmp.receiver.WifiStateReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import tvservice.TvService;

/**
 * The channel screen as a user runs it, against the TV service stand-in. The app keeps some
 * once-per-process flags in static fields; tests that rest on them set them as a fresh process has them.
 */
public class ChannelScreenTest extends KmpTestBase
{
    @Test
    @Config(qualifiers = "xlarge-land")
    public void startOnBigScreenShowsExpandedGroupsAndPlaysTheDefaultChannelOnce() throws Exception
    {
        // Set before the build so this first load plays the default channel. It is not reset
        // before the second start below, which is how that start shows nothing is played again.
        setStatic(ChannelHelper.class, "mPlayDefaultChannelOnLoad", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Right after setup the loading view is up, because the channel list comes in later from
        // the service.
        assertTrue(activity.findViewById(R.id.activity_main_loading).isShown());
        waitFor(() -> activity.getChannelHelper().isChannelListLoaded());
        // A loaded list alone does not mean the views have caught up; this gives them time to hide
        // the loading view and expand the groups.
        idle(200);

        assertFalse(activity.findViewById(R.id.activity_main_loading).isShown());
        ExpandableListView list = listView(activity);
        // On an xlarge landscape screen every group, not just the first, starts expanded.
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++)
        {
            assertTrue("group " + g, list.isGroupExpanded(g));
        }
        // channel_play of the service's settings (a channel with ads: its ad starts first)
        assertEquals(1, activity.getVideoHelper().getAdsHelper().getChannel());
        assertEquals(activity.getString(R.string.activity_main_play_default_channel), ShadowToast.getTextOfLatestToast());
        assertTrue(FilmOnTV.getChannel(1).isSelected());

        // A second activity in the same process finds the flag already used, so its ads helper
        // stays on channel 0.
        activity.finish();
        MainActivity again = startMain();
        idle(200);
        assertEquals(0, again.getVideoHelper().getAdsHelper().getChannel());
    }

    @Test
    public void serviceDownShowsTheErrorDialogCloseFinishesRetryLoadsOnceUp() throws Exception
    {
        // With the service down before the build, the first request fails and the init error
        // dialog appears instead of the list.
        mService.stop();
        MainActivity closed = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(waitFor(() -> isShowing(R.string.api_error_init_title)));
        // The negative button, Close, finishes the activity rather than leaving an empty screen.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(closed.isFinishing());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(waitFor(() -> isShowing(R.string.api_error_init_title)));
        // A retry while the service is still down shows the same dialog again and leaves the list
        // unloaded.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> isShowing(R.string.api_error_init_title)));
        assertFalse(activity.getChannelHelper().isChannelListLoaded());

        // The new service listens on a new base URL, so the static base URL must be pointed at it
        // before the retry. Otherwise the retry would still go to the stopped address.
        mService = TvService.start();
        APILinks.API_BASEURL_FILMON_KMP = mService.getBaseUrl();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> activity.getChannelHelper().isChannelListLoaded()));
        idle(100);
        assertFalse(activity.findViewById(R.id.activity_main_loading).isShown());
        assertTrue(listView(activity).isShown());
        assertFalse(activity.isFinishing());
    }

    /** On a big screen the list stays beside the player, so only the play itself hides the keyboard. */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void searchNarrowsTheGroupsShowsTheEmptyViewRestoresAndHidesTheKeyboardOnPlay() throws Exception
    {
        // Off here so no channel plays on load and the list stays as the service gave it.
        setStatic(ChannelHelper.class, "mPlayDefaultChannelOnLoad", false);
        MainActivity activity = startMain();
        // Snapshot of every row, used to check that an empty query brings all of them back.
        List<String> all = shown(activity);
        ArrayList<View> buttons = new ArrayList<View>();
        // The search button is found by its content description, which equals the search hint
        // text.
        activity.getActionBarHelper().findViewsWithText(buttons, activity.getString(R.string.widget_search_hint), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        buttons.get(0).performClick();
        EditText text = (EditText) activity.findViewById(R.id.widget_actionbar_search_text);
        assertTrue(text.isShown());
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Opening search gives the text field focus and shows the soft keyboard.
        assertTrue(Shadows.shadowOf(keyboard).isSoftInputVisible());

        // part of a group title (News), then part of a channel title; groups keep their places
        search(activity, text, "ews", Arrays.asList("0:KMP News", "1:KMP News", "1:World Report", "1:Business Live"));
        // Matching ignores case: "HITS" finds "Music Hits" both in group 0 and in group 3.
        search(activity, text, "HITS", Arrays.asList("0:Music Hits", "3:Music Hits"));
        // With no match at all, the list is hidden and the empty view takes its place.
        search(activity, text, "no such channel", new ArrayList<String>());
        assertTrue(activity.findViewById(R.id.channels_list_empty).isShown());
        assertFalse(listView(activity).isShown());
        // Clearing the query gives back exactly the rows first shown, in the same order.
        search(activity, text, "", all);
        assertTrue(listView(activity).isShown());
        assertFalse(activity.findViewById(R.id.channels_list_empty).isShown());

        search(activity, text, "motor", Arrays.asList("2:Motor TV"));
        clickChannel(activity, "Motor TV");
        // Playing from the results hides the keyboard, while on this screen size the list stays
        // beside the player.
        assertFalse(Shadows.shadowOf(keyboard).isSoftInputVisible());
        assertTrue(waitFor(() -> activity.getVideoHelper().isPlaying()));
    }

    @Test
    public void contextMenuPlaysAndOpensTheTvGuideOnlyForChannelsWithOne()
    {
        MainActivity activity = startMain();
        // "KMP News" has a TV guide, so its menu holds two items, and item 1 is the guide.
        ListAdapter menu = contextMenu(activity, "KMP News");
        assertEquals(2, menu.getCount());
        assertEquals(activity.getString(R.string.menu_tvguide), menu.getItem(1).toString());
        Shadows.shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        idle(100);
        // The guide opens as TvGuideActivity, with the channel's id passed in the "channel_id"
        // extra.
        Intent guide = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(TvGuideActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals(1, guide.getIntExtra("channel_id", 0));

        // A channel without a guide gets only Play.
        menu = contextMenu(activity, "Motor TV");
        assertEquals(1, menu.getCount());
        assertEquals(activity.getString(R.string.menu_play), menu.getItem(0).toString());
        Shadows.shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        assertTrue(waitFor(() -> activity.getVideoHelper().isPlaying()));
        // The played URL is built from the service's base URL plus "/stream/<channel id>/", so
        // with id 5 it begins ".../stream/5/".
        assertTrue(activity.getVideoHelper().getPlayedUrl().startsWith(mService.getBaseUrl() + "/stream/5/"));
    }

    @Test
    public void vodChannelOpensItsLibraryInTheBrowserOrShowsTheInternalError()
    {
        MainActivity activity = startMain();
        // A VOD channel is not played: its library page opens in the browser as ACTION_VIEW on the
        // service's "/vod/8" address.
        clickChannel(activity, "Movie Classics");
        Intent browser = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(mService.getBaseUrl() + "/vod/8", browser.getDataString());
        assertNull(activity.getVideoHelper().getPlayedUrl());

        // A channel built by hand with id 20, which the service does not hold, opens nothing and
        // shows the internal error toast.
        activity.showVod(new Channel(20, 0, false, false, false, false, "Films", "No library", "", "", "", "vod", "", ""));
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.error_internal), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutWifiPlayingShowsTheWifiDialogWhichWifiDismissesOkGoesOnAndCancelFinishes()
    {
        // Turns on the Wi-Fi check that the rest of the test depends on.
        WifiStateReceiver.setCheckerEnabled(true);
        MainActivity activity = startMain();
        // the service allows no mobile data; the first broadcast (sticky on a device) records Wi-Fi
        API.getInstance().getSetting().setEnable3G(false);
        setWifiAndBroadcast(true);

        // Wi-Fi lost while playing goes unnoticed until the next channel is played
        clickChannel(activity, "Motor TV");
        assertTrue(waitFor(() -> activity.getVideoHelper().isPlaying()));
        // Losing Wi-Fi while a channel plays raises no dialog; the check runs only when the next
        // channel is played.
        setWifiAndBroadcast(false);
        assertFalse(isShowing(R.string.wifi_notconnected_title));
        pressBack(activity);
        clickChannel(activity, "Business Live");
        assertTrue(isShowing(R.string.wifi_notconnected_title));
        // With the dialog up the channel is not started, so no URL has been played.
        assertNull(activity.getVideoHelper().getPlayedUrl());

        // Wi-Fi coming back dismisses the dialog on its own.
        setWifiAndBroadcast(true);
        assertFalse(isShowing(R.string.wifi_notconnected_title));

        setWifiAndBroadcast(false);
        assertTrue(isShowing(R.string.wifi_notconnected_title));
        // OK closes the dialog and lets playback go on without Wi-Fi: the next click plays
        // "Business Live" from "/stream/3/".
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        clickChannel(activity, "Business Live");
        assertTrue(waitFor(() -> activity.getVideoHelper().isPlaying()));
        assertTrue(activity.getVideoHelper().getPlayedUrl().startsWith(mService.getBaseUrl() + "/stream/3/"));

        // a new process without Wi-Fi: the dialog comes before the list
        WifiStateReceiver.setCheckerEnabled(true);
        // The checker is enabled again before this build so the new activity checks at startup,
        // before any list loads.
        MainActivity cancelled = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(waitFor(() -> isShowing(R.string.wifi_notconnected_title)));
        // Cancel on the startup dialog finishes the activity.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(cancelled.isFinishing());
        API.getInstance().getSetting().setEnable3G(true);
    }

    @Test
    public void firstValidLocationAfterTheListLoadedReloadsItOnce() throws Exception
    {
        // Both flags are set as a fresh process has them, so this start asks for a location and
        // will act on the first fix.
        setStatic(MainActivity.class, "mUpdateLocationOnStart", true);
        setStatic(LocationReceiver.class, "mRequesting", false);
        MainActivity activity = startMain();
        // A reload is detected by the adapter being replaced, so the loaded instance is kept to
        // compare by identity.
        ChannelsAdapter loaded = activity.getChannelHelper().getAdapter();
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(51.5);
        location.setLongitude(-0.12);
        Shadows.shadowOf(manager).simulateLocation(location);
        // The first valid fix after loading swaps in a new adapter and shows the location-reload
        // toast.
        assertTrue(waitFor(() -> activity.getChannelHelper().getAdapter() != loaded));
        assertEquals(activity.getString(R.string.main_location_reload), ShadowToast.getTextOfLatestToast());
        idle(100);

        // the next fixes, as the next start asks for them
        ChannelsAdapter reloaded = activity.getChannelHelper().getAdapter();
        // Counting toasts shows that the second fix adds none.
        int toasts = ShadowToast.shownToastCount();
        // Polling is started again as a later start would, yet the new fix below neither replaces
        // the adapter nor shows a toast.
        LocationReceiver.startLocationPoller(activity);
        Shadows.shadowOf(manager).simulateLocation(location);
        idle(2000);
        assertSame(reloaded, activity.getChannelHelper().getAdapter());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void backOnTheListAsksToExitYesFinishesNoKeeps()
    {
        MainActivity activity = startMain();
        // Back on the list asks before exiting rather than finishing at once.
        pressBack(activity);
        assertTrue(isShowing(R.string.dialog_exit_title));
        // No closes the dialog and keeps the activity.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        assertFalse(isShowing(R.string.dialog_exit_title));

        pressBack(activity);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theListRefreshesEveryThirtyMinutesOnlyWhenIdle()
    {
        // With the watch timeout lifted, the channel keeps playing while the clock is moved ahead.
        mService.setWatchTimeout(TvService.UNLIMITED);
        MainActivity activity = startMain();
        ChannelsAdapter loaded = activity.getChannelHelper().getAdapter();
        clickChannel(activity, "Motor TV");
        assertTrue(waitFor(() -> activity.getVideoHelper().isPlaying()));
        // Thirty minutes pass while a channel plays, but no task starts and the adapter stays the
        // same instance, so refresh waits for idle.
        ShadowLooper.idleMainLooper(30, TimeUnit.MINUTES);
        assertFalse(activity.getAsyncTaskManager().isWorking());
        idle(500);
        assertSame(loaded, activity.getChannelHelper().getAdapter());

        pressBack(activity);
        // Back on the idle list, the same thirty minutes replace the adapter.
        ShadowLooper.idleMainLooper(30, TimeUnit.MINUTES);
        assertTrue(waitFor(() -> activity.getChannelHelper().getAdapter() != loaded));
        ChannelsAdapter refreshed = activity.getChannelHelper().getAdapter();
        // The refresh repeats: another thirty minutes replaces the refreshed adapter too.
        ShadowLooper.idleMainLooper(30, TimeUnit.MINUTES);
        assertTrue(waitFor(() -> activity.getChannelHelper().getAdapter() != refreshed));
    }

    @Test
    public void aDestroyedScreenLeavesNoRefreshOrOtherCallbackQueued()
    {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(waitFor(() -> controller.get().getChannelHelper().isChannelListLoaded()));
        // Full teardown after the list has loaded.
        controller.pause().stop().destroy();
        // Only messages with what 0 are checked; none may stay queued on the async handler after
        // destroy.
        assertFalse(controller.get().getAsyncHandler().hasMessages(0));
    }

    private static void setStatic(Class<?> type, String name, boolean value) throws Exception
    {
        // getDeclaredField looks only at the named class, so a field declared in a superclass or
        // renamed throws NoSuchFieldException.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The receiver is null because the field is static.
        field.setBoolean(null, value);
    }

    private static ExpandableListView listView(MainActivity activity)
    {
        return (ExpandableListView) activity.findViewById(R.id.channels_list);
    }

    /** "group:title" of every channel row the adapter holds. */
    private static List<String> shown(MainActivity activity)
    {
        // Rows are listed by group index and then child order, so a title in two groups shows up
        // twice, as "0:KMP News" and "1:KMP News".
        ChannelsAdapter adapter = activity.getChannelHelper().getAdapter();
        List<String> shown = new ArrayList<String>();
        for (int g = 0; g < adapter.getGroupCount(); g++)
        {
            for (int c = 0; c < adapter.getChildrenCount(g); c++)
            {
                shown.add(g + ":" + ((Channel) adapter.getChild(g, c)).getTitle());
            }
        }
        return shown;
    }

    private static void search(MainActivity activity, EditText text, String query, List<String> expected)
    {
        // Setting the text is enough to start filtering; no key event is needed.
        text.setText(query);
        waitFor(() -> expected.equals(shown(activity)));
        // Repeated after the wait so that a timeout fails with the expected and actual lists side
        // by side.
        assertEquals(expected, shown(activity));
    }

    /** The row of the channel in the first group holding it, scrolled into view. */
    private static View row(MainActivity activity, String title)
    {
        // Only the first group holding the title is used, so a channel that is also featured is
        // found in group 0.
        ExpandableListView list = listView(activity);
        ChannelsAdapter adapter = activity.getChannelHelper().getAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++)
        {
            for (int c = 0; c < adapter.getChildrenCount(g); c++)
            {
                if (((Channel) adapter.getChild(g, c)).getTitle().equals(title))
                {
                    // The group is expanded first, since a child of a collapsed group has no flat
                    // list position.
                    list.expandGroup(g);
                    int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    list.setSelection(flat);
                    idle(100);
                    // getChildAt counts only the rows on screen, so the flat position is made
                    // relative to the first visible one after setSelection scrolls.
                    return list.getChildAt(flat - list.getFirstVisiblePosition());
                }
            }
        }
        // An unknown title fails the test here.
        throw new AssertionError("no row " + title);
    }

    private static void clickChannel(MainActivity activity, String title)
    {
        View row = row(activity, title);
        // The position comes from the row view itself, and the id passed is 0.
        listView(activity).performItemClick(row, listView(activity).getPositionForView(row), 0);
        idle(100);
    }

    /** Long press on the channel's row: the items of the context menu shown. */
    private static ListAdapter contextMenu(MainActivity activity, String title)
    {
        // Fails the test unless a menu was actually shown for the row.
        assertTrue(listView(activity).showContextMenuForChild(row(activity, title)));
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
    }

    private static boolean isShowing(int title)
    {
        // Looks only at the latest alert dialog, and is false when there is none or it has been
        // dismissed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing()
                && RuntimeEnvironment.getApplication().getString(title).equals(Shadows.shadowOf(dialog).getTitle().toString());
    }

    private static void pressBack(MainActivity activity)
    {
        // Sends both the down and up events of one key press, as a device does.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(100);
    }
}

/*
 * Robolectric tests that drive the recordings screen against the test service held in mService,
 * from the main screen's action through listing, playback, download and removal. Each test first
 * creates recordings with record(), then calls open(), which builds MainActivity, fires its
 * recordings action and starts RecordingsActivity from the captured intent. The helpers list(),
 * row() and dvr() only work after open() has set mRecordings. Downloads never leave the shadow
 * DownloadManager: complete() creates the file, sets the request's status and sends the completion
 * broadcast the screen listens for. Playback is checked by handing the finished screen's result
 * back to MainActivity in returnToMain().
 */
package com.nornenix.kmp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nornenix.kmp.KmpTestBase;
import com.nornenix.kmp.R;
import com.nornenix.kmp.adapter.RecordingsAdapter;
import com.nornenix.kmp.api.API;
import com.nornenix.kmp.api.model.Dvr;
import com.nornenix.kmp.localrecordings.DvrDatabaseHelper;
import com.nornenix.kmp.service.filedownloader.DownloadInfo;
import com.nornenix.kmp.service.filedownloader.DownloadScheduler;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The recordings of the demo account, from the main screen's Recordings action on.
 */
public class RecordingsTest extends KmpTestBase
{
    /**
     * Set by open(); returnToMain() restarts this controller and reads the URL its video helper
     * played.
     */
    private ActivityController<MainActivity> mMain;
    private ActivityController<RecordingsActivity> mRecordings;
    /**
     * The intent MainActivity started for a result; returnToMain() passes it back so the main
     * screen can match the result to its request.
     */
    private Intent mRecordingsIntent;

    @Before
    public void logIn() throws Exception
    {
        // Reset before every test because the download test switches storage to removed, and
        // download buttons only enqueue while storage is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        API.getInstance().login("viewer@kmp.example", "secret");
        // the databases' paths are fixed once per class loader: each test starts with them empty
        DvrDatabaseHelper local = DvrDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        for (Dvr dvr : local.getDvrList(API.getInstance().getUser(), null))
        {
            local.removeDvr(API.getInstance().getUser(), dvr);
        }
        clearDownloads();
    }

    @Test
    public void listShowsTheRecordingsNewestFirstWithTheirDetails() throws Exception
    {
        // The two numbers are start and end offsets in seconds from now, as the expected row
        // shows: -7200 to -3600 is 3600 s, shown as 01:00:00.
        record("Old news", -7200, -3600);
        // Ends an hour from now, so it is still RECORDING and its duration is 3660 s, shown as
        // 01:01:00.
        record("Late news", -60, 3600);
        // 2940 s, shown as 00:49:00; it started after Old news and before Late news, so it lands
        // in the middle row.
        record("Evening news", -3000, -60);
        open();

        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < list().getCount(); i++)
        {
            View row = row(i);
            Dvr dvr = dvr(i);
            // The start time depends on when the test runs, so it is compared with the Dvr's own
            // formatting rather than a fixed string.
            assertEquals(dvr.getStarttimeString(), text(row, R.id.recordings_list_item_starttime));
            shown.add(text(row, R.id.recordings_list_item_title) + "|" + text(row, R.id.recordings_list_item_program) + "|"
                    + text(row, R.id.recordings_list_item_duration) + "|" + text(row, R.id.recordings_list_item_status));
        }
        // Rows are ordered by start time, newest first: Late (-60), Evening (-3000), Old (-7200).
        assertEquals("[KMP News|Late news|01:01:00|RECORDING, KMP News|Evening news|00:49:00|RECORDED, KMP News|Old news|01:00:00|RECORDED]",
                shown.toString());
        // The channel logo loads asynchronously, so the test waits until a bitmap replaces the
        // placeholder.
        assertTrue(waitFor(() -> ((ImageView) row(0).findViewById(R.id.recordings_list_item_logo)).getDrawable() instanceof BitmapDrawable));
        assertFalse(mRecordings.get().findViewById(R.id.recordings_list_emptyholder).isShown());
    }

    @Test
    public void refreshReloadsTheListAndNoneShowsTheEmptyText() throws Exception
    {
        open();
        // With no recordings on the service the empty holder shows in place of the list.
        assertTrue(mRecordings.get().findViewById(R.id.recordings_list_emptyholder).isShown());

        record("Evening news", -3000, -60);
        // The new recording only appears after a reload, which replaces the adapter.
        refresh();
        assertEquals(1, list().getCount());
        assertEquals("Evening news", text(row(0), R.id.recordings_list_item_program));
        assertFalse(mRecordings.get().findViewById(R.id.recordings_list_emptyholder).isShown());
    }

    @Test
    public void aServiceFailureShowsTheErrorDialogWithRetryAndClose() throws Exception
    {
        open();
        // Stopping the service makes the next load fail, which brings up the error dialog in place
        // of a list.
        mService.stop();
        refresh();
        AlertDialog error = errorDialog();
        assertEquals(text(R.string.api_error_no_recordings_message), Shadows.shadowOf(error).getMessage());

        // The positive button retries. The service is still down, so the retry fails again and a
        // new dialog instance replaces the first; that is why identity is compared.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> errorDialog() != null && errorDialog() != error));
        AlertDialog again = errorDialog();
        assertEquals(text(R.string.buttons_close), again.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // Close on the error dialog finishes the screen.
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(mRecordings.get().isFinishing());
    }

    @Test
    public void playReturnsARecordedItemToTheMainScreenWhichPlaysIt() throws Exception
    {
        record("Late news", -60, 3600);
        record("Evening news", -3000, -60);
        open();

        // Row 0 is Late news, still recording, so tapping it only shows a toast.
        list().performItemClick(row(0), 0, 0);
        assertEquals(text(R.string.recordings_notrecorded), ShadowToast.getTextOfLatestToast());
        // An mms URL is rejected as the wrong stream type, and a missing URL as not found. Each
        // rejection shows a toast and keeps the screen open.
        dvr(1).setStreamUrl("mms://example/evening");
        list().performItemClick(row(1), 1, 1);
        assertEquals(text(R.string.videoplayer_streamerror_wrongsteamtype), ShadowToast.getTextOfLatestToast());
        dvr(1).setStreamUrl("");
        list().performItemClick(row(1), 1, 1);
        assertEquals(text(R.string.videoplayer_streamerror_notfound), ShadowToast.getTextOfLatestToast());
        assertFalse(mRecordings.get().isFinishing());

        // Once the item has a playable URL, the context menu's play item finishes the screen with
        // that URL as its result.
        dvr(1).setStreamUrl(mService.getBaseUrl() + "/recordings/2.mp4");
        contextMenu(R.id.menu_context_recordings_play, 1);
        assertEquals(mService.getBaseUrl() + "/recordings/2.mp4", returnToMain());
    }

    @Test
    public void downloadEnqueuesTheFileAndShowsItsProgressAndCompletion() throws Exception
    {
        record("Old news", -7200, -3600);
        record("Evening news", -3000, -60);
        open();

        // Row 0 is Evening news, the newer of the two.
        ImageButton button = (ImageButton) row(0).findViewById(R.id.recordings_list_item_download);
        button.performClick();
        // The first download shows a notice that local recordings might not be supported. The
        // download is only enqueued after it is confirmed.
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.recordings_alert_local_recording_might_not_be_supported), Shadows.shadowOf(notice).getMessage());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);

        Dvr dvr = dvr(0);
        // Looks up the DownloadManager request that the scheduler made for this recording.
        DownloadManager.Request request = request(dvr);
        assertEquals(new File(Dvr.getDownloadDir(), dvr.getDownloadFileName()).getPath(), Shadows.shadowOf(request).getDestination().getPath());
        assertEquals(dvr.getDownloadUrl(), Shadows.shadowOf(request).getUri().toString());
        // Enqueuing also stores the recording in the local database, so it can outlive its removal
        // from the service.
        List<Dvr> local = DvrDatabaseHelper.getInstance(mRecordings.get()).getDvrList(API.getInstance().getUser(), null);
        assertEquals(1, local.size());
        assertEquals(dvr.getId(), local.get(0).getId());

        Shadows.shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
        // The test relies on a pause and resume for the screen to read the request's new running
        // status before the button shows the processing drawable.
        mRecordings.pause().resume();
        assertTrue(waitFor(() -> drawn(button) == R.drawable.recordings_list_item_download_processing));

        complete(dvr, DownloadManager.STATUS_SUCCESSFUL);
        assertTrue(waitFor(() -> drawn(button) == R.drawable.recordings_list_item_dowload_completed && !button.isEnabled()));
        // Completion only redecorates the button; it never enqueues a second request.
        assertEquals(1, Shadows.shadowOf(downloadManager()).getRequestCount());

        // The adapter's handler is called directly. For a recording already downloaded it refuses
        // with a toast instead of enqueuing again.
        mRecordings.get().getRecordingsHelper().getAdapter().onDownloadClick(dvr, button);
        assertEquals(text(R.string.recordings_download_already_exists), ShadowToast.getTextOfLatestToast());

        // With storage removed the download is refused by a toast, and the request count stays at
        // 1.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        row(1).findViewById(R.id.recordings_list_item_download).performClick();
        assertEquals(text(R.string.recordings_cannot_download_no_external_storage), ShadowToast.getTextOfLatestToast());
        assertEquals(1, Shadows.shadowOf(downloadManager()).getRequestCount());
    }

    @Test
    public void aRowRecycledWhileItsButtonIsDecoratedShowsItsNewRecordingsState() throws Exception
    {
        record("Old news", -7200, -3600);
        record("Evening news", -3000, -60);
        open();
        download(0);

        RecordingsAdapter adapter = mRecordings.get().getRecordingsHelper().getAdapter();
        // A row view is built for position 1 and then recycled for position 0, the downloaded one.
        // Its button must lose the old row's decoration and show the new row's state.
        View view = adapter.getView(1, null, list());
        adapter.getView(0, view, list());
        ImageButton button = (ImageButton) view.findViewById(R.id.recordings_list_item_download);
        // The adapter clears the button's tag once its asynchronous decoration finishes; only
        // after that is the drawable final.
        assertTrue(waitFor(() -> button.getTag() == null));
        assertEquals(R.drawable.recordings_list_item_dowload_completed, drawn(button));
        assertFalse(button.isEnabled());
    }

    @Test
    public void removeDoesWhatTheChosenOptionSays() throws Exception
    {
        // Starts run from -7200 to -6960 in 60 s steps. The service ids follow record order (1 to
        // 5), so the newest, News 4 with id 5, is row 0.
        for (int i = 0; i < 5; i++)
        {
            record("News " + i, -7200 + i * 60, -3600);
        }
        open();
        for (int i = 0; i < 4; i++)
        {
            // Downloads rows 0 to 3, that is ids 5, 4, 3 and 2.
            download(i);
        }
        File[] files = { file(dvr(0)), file(dvr(1)), file(dvr(2)) };

        // Option 0 removes the recording from the service and deletes its file. Id 5 goes, leaving
        // 4 rows.
        remove(0, 0, "[1, 2, 3, 4]");
        assertFalse(files[0].exists());
        assertEquals(4, list().getCount());

        // Option 1 removes only the server copy: id 4 is gone from the service but stays in the
        // list as a local recording with its file.
        remove(0, 1, "[1, 2, 3]");
        assertTrue(files[1].exists());
        assertTrue(dvr(0).isLocal());

        // Option 2 deletes only the file: row 1 (id 3) stays on the service and in the list, but
        // is no longer downloaded.
        remove(1, 2, "[1, 2, 3]");
        assertFalse(files[2].exists());
        assertEquals(4, list().getCount());
        assertFalse(dvr(1).getDownloadInfo().isDownloaded());

        // no local copy (context menu): a plain yes / no
        contextMenu(R.id.menu_context_recordings_remove, 1);
        AlertDialog plain = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.recordings_confirm_recording_removal), Shadows.shadowOf(plain).getMessage());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Id 3 is removed from the service. With no local copy left its row disappears too: 4 rows
        // become 3.
        assertTrue(waitFor(() -> serverIds().equals("[1, 2]")));
        assertEquals(3, list().getCount());

        // a running download: stop it instead
        row(2).findViewById(R.id.recordings_list_item_download).performClick();
        // Row 2 now holds id 2, downloaded earlier. Marking its request running makes remove offer
        // to stop the download.
        Shadows.shadowOf(request(dvr(2))).setStatus(DownloadManager.STATUS_RUNNING);
        int requests = Shadows.shadowOf(downloadManager()).getRequestCount();
        row(2).findViewById(R.id.recordings_list_item_remove).performClick();
        AlertDialog stop = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.file_download_service_stop_download_confirm_message), Shadows.shadowOf(stop).getMessage());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Confirming the stop drops exactly one request from the download manager and leaves the
        // service's recordings as they were.
        assertEquals(requests - 1, Shadows.shadowOf(downloadManager()).getRequestCount());
        assertEquals("[1, 2]", serverIds());
    }

    @Test
    public void aRecordingDownloadedAndRemovedFromTheServerStaysLocalAndPlaysFromItsFile() throws Exception
    {
        record("Evening news", -3000, -60);
        open();
        download(0);
        String path = file(dvr(0)).getPath();

        // Removed through the API directly, so the screen only learns of it on refresh.
        API.getInstance().removeRecording(dvr(0).getId());
        refresh();
        // The downloaded copy keeps the row after the server copy is gone, and tapping it plays
        // the local file's path.
        assertEquals(1, list().getCount());
        assertTrue(dvr(0).isLocal());
        assertEquals("Evening news", text(row(0), R.id.recordings_list_item_program));

        list().performItemClick(row(0), 0, 0);
        assertEquals(path, returnToMain());
    }

    /** The main screen's Recordings action, the recordings screen started with its intent and loaded. */
    private void open()
    {
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        // The recordings action is fired only once the channel list has loaded.
        waitFor(() -> mMain.get().getChannelHelper().isChannelListLoaded());
        mMain.get().mRecordingsAction.performAction(null);
        mRecordingsIntent = Shadows.shadowOf(mMain.get()).getNextStartedActivityForResult().intent;
        // The main screen is paused and stopped as it would be behind the new screen;
        // returnToMain() restarts it.
        mMain.pause().stop();
        mRecordings = Robolectric.buildActivity(RecordingsActivity.class, mRecordingsIntent).setup();
        assertTrue(waitFor(() -> mRecordings.get().getRecordingsHelper().isLoaded()));
        // Lets row views and their asynchronous parts settle before tests read them.
        idle(100);
    }

    /** The action bar's Refresh button, pressed; waits for the new list or the error dialog. */
    private void refresh()
    {
        RecordingsActivity activity = mRecordings.get();
        ArrayList<View> buttons = new ArrayList<View>();
        // The refresh button is found by its content description, which is how the action bar
        // labels its buttons.
        activity.findViewById(R.id.actionbar).findViewsWithText(buttons, text(R.string.recordings_refresh), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Each successful load installs a new adapter, so a change of identity marks the reload as
        // done.
        Object before = activity.getRecordingsHelper().getAdapter();
        buttons.get(0).performClick();
        // Either outcome ends the wait. The result is not asserted here because callers check the
        // list or the dialog themselves.
        waitFor(() -> activity.getRecordingsHelper().getAdapter() != before || errorDialog() != null);
        idle(100);
    }

    /** The recordings screen's result handed back to the main screen, as it returns; the URL it plays. */
    private String returnToMain()
    {
        RecordingsActivity activity = mRecordings.get();
        assertTrue(activity.isFinishing());
        // Delivers the finished screen's result code and intent to MainActivity, as the framework
        // would on return.
        Shadows.shadowOf(mMain.get()).receiveResult(mRecordingsIntent, Shadows.shadowOf(activity).getResultCode(), Shadows.shadowOf(activity).getResultIntent());
        mMain.restart().start().resume();
        // Waits longer than elsewhere so that playback has started before the played URL is read.
        idle(700);
        return mMain.get().getVideoHelper().getPlayedUrl();
    }

    private void contextMenu(int item, int position)
    {
        View row = row(position);
        // onContextItemSelected reads the row from the item's menu info, so the item supplies an
        // AdapterContextMenuInfo with the position as both position and id.
        RoboMenuItem menuItem = new RoboMenuItem(item)
        {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo()
            {
                return new AdapterView.AdapterContextMenuInfo(row, position, position);
            }
        };
        assertTrue(mRecordings.get().onContextItemSelected(menuItem));
    }

    /** Download of the row's recording, the notice confirmed once, completed by the download manager. */
    private void download(int position) throws Exception
    {
        row(position).findViewById(R.id.recordings_list_item_download).performClick();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        // The notice may not appear on every download, so it is confirmed only when it is showing.
        if (notice != null && notice.isShowing())
        {
            clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        }
        complete(dvr(position), DownloadManager.STATUS_SUCCESSFUL);
        idle(100);
    }

    /** The download manager writes the file, marks the request and sends its broadcast, as the system does. */
    private void complete(Dvr dvr, int status) throws Exception
    {
        File file = file(dvr);
        file.getParentFile().mkdirs();
        // Fails if the file already exists, so complete() can run only once per recording.
        assertTrue(file.createNewFile());
        DownloadManager.Request request = request(dvr);
        Shadows.shadowOf(request).setStatus(status);
        // The screen learns of the completion only from this broadcast, which carries the
        // request's id.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, Shadows.shadowOf(request).getId()));
        idle(100);
    }

    /** The row's remove button, the option chosen and confirmed; waits until the service holds the ids. */
    private void remove(int position, int option, String serverIds)
    {
        row(position).findViewById(R.id.recordings_list_item_remove).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The remove dialog's options are a choice list; the option index selects what is removed
        // (see the remove test).
        dialog.getListView().setItemChecked(option, true);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> serverIds().equals(serverIds)));
        idle(100);
    }

    /** The dialog shown last unless it is the loading one. */
    private static AlertDialog errorDialog()
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The loading dialog is a ProgressDialog, which is also an AlertDialog, so it is excluded
        // so that it is not taken for an error.
        return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog) ? dialog : null;
    }

    /**
     * Asks the service directly and formats the ids like "[1, 2, 3]". Checked exceptions are
     * wrapped so the method can be used inside waitFor lambdas.
     */
    private String serverIds()
    {
        List<Integer> ids = new ArrayList<Integer>();
        try
        {
            for (Dvr dvr : API.getInstance().getRecordings())
            {
                ids.add(dvr.getId());
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        return ids.toString();
    }

    private static File file(Dvr dvr)
    {
        return new File(dvr.getDownloadFilePath());
    }

    private static DownloadManager downloadManager()
    {
        return (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    private static DownloadManager.Request request(Dvr dvr)
    {
        // The recording's download info id leads to the scheduler's entry, whose secondary id is
        // the DownloadManager request id.
        DownloadInfo info = DownloadScheduler.getInstance().getDownloadInfo(dvr.getDownloadInfo().getId());
        assertNotNull(info);
        return Shadows.shadowOf(downloadManager()).getRequest(info.getSecondaryId());
    }

    private static int drawn(ImageButton button)
    {
        // The resource id the button's drawable was created from, or 0 when it has none, so tests
        // can compare drawables by resource.
        return button.getDrawable() == null ? 0 : Shadows.shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private ListView list()
    {
        return (ListView) mRecordings.get().findViewById(R.id.recordings_list);
    }

    private View row(int position)
    {
        // getChildAt counts visible children only, so the position is shifted by the first visible
        // one; off-screen positions give null.
        return list().getChildAt(position - list().getFirstVisiblePosition());
    }

    private Dvr dvr(int position)
    {
        return (Dvr) list().getAdapter().getItem(position);
    }

    private static String text(View row, int id)
    {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String text(int id)
    {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}

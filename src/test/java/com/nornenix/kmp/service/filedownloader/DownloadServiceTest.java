/*
 * Tests the download path. A DownloadInfo queued in the DownloadScheduler is fetched when the
 * service's onHandleIntent runs, and the file is written to the info's path. The scheduler then
 * records the new status, and a notification is posted under the id of that download's
 * DownloadTask. State listeners hear status changes, and they are still kept when the scheduler's
 * database is recreated.
 */
package com.nornenix.kmp.service.filedownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.nornenix.kmp.KmpTestBase;
import com.nornenix.kmp.R;
import com.nornenix.kmp.api.API;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class DownloadServiceTest extends KmpTestBase
{
    @Test
    public void aQueuedDownloadIsFetchedIntoItsPathAndAMissingFileFails() throws Exception
    {
        File dir = new File(Environment.getExternalStorageDirectory(), "recordings");
        DownloadService service = createService(dir);
        DownloadScheduler scheduler = DownloadScheduler.getInstance();
        List<Integer> heard = new ArrayList<Integer>();
        // Two statuses are heard in all, in the order asserted at the end.
        scheduler.addDownloadStateListener(di -> heard.add(di.getStatus()));

        DownloadInfo found = queue(scheduler, "/recordings/1.mp4", new File(dir, "rec_1.mp4"));
        handle(service);
        // The service serves /recordings/1.mp4 as 16384 bytes, for the recording made in
        // createService.
        assertEquals(16384, new File(found.getFilePath()).length());
        assertEquals(DownloadHelper.STATUS_SUCCESSFUL, scheduler.getDownloadInfo(found.getId()).getStatus());
        assertEquals(service.getString(R.string.file_download_service_download_complete), notification(found));

        // No /recordings/9.mp4 exists on the service, so the download fails. The failure
        // notification starts with the failed text and may have more after it, and the file has no
        // content.
        DownloadInfo missing = queue(scheduler, "/recordings/9.mp4", new File(dir, "rec_9.mp4"));
        handle(service);
        assertEquals(DownloadHelper.STATUS_FAILED, scheduler.getDownloadInfo(missing.getId()).getStatus());
        assertTrue(notification(missing).startsWith(service.getString(R.string.file_download_service_download_failed)));
        assertFalse(new File(missing.getFilePath()).length() > 0);
        assertEquals("[3, 0]", heard.toString());
    }

    @Test
    public void aDownloadCutOffPartwayLeavesNoFileSoItCanBeQueuedAgain() throws Exception
    {
        File dir = new File(Environment.getExternalStorageDirectory(), "recordings");
        DownloadService service = createService(dir);
        DownloadScheduler scheduler = DownloadScheduler.getInstance();
        File file = new File(dir, "rec_cut.mp4");

        // A loopback server on a free port, with a backlog of 1, answers this one download through
        // cutOff.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            new Thread(() -> cutOff(server)).start();
            DownloadInfo cut = new DownloadInfo("http://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort() + "/rec.mp4",
                    file.getPath(), DownloadHelper.STATUS_PENDING);
            scheduler.addOrUpdateDownload(cut);
            handle(service);
            assertEquals(DownloadHelper.STATUS_FAILED, scheduler.getDownloadInfo(cut.getId()).getStatus());
        }
        // The cut-off download removed its partial file, which lets the same path be queued again
        // and succeed in full below.
        assertFalse(file.exists());

        DownloadInfo again = queue(scheduler, "/recordings/1.mp4", file);
        handle(service);
        assertEquals(DownloadHelper.STATUS_SUCCESSFUL, scheduler.getDownloadInfo(again.getId()).getStatus());
        assertEquals(16384, file.length());
    }

    @Test
    public void everyListenerHearsAChangeWhenOneLeavesInItsCallbackAndAfterTheDatabaseIsMadeAgain() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the database's path was fixed under the storage of the class loader's first test: that storage again
        Field name = DownloadScheduler.class.getDeclaredField("DATABASE_NAME");
        name.setAccessible(true);
        File database = new File((String) name.get(null));
        ShadowEnvironment.setExternalStorageDirectory(database.getParentFile().getParentFile().getParentFile().toPath());
        DownloadScheduler scheduler = DownloadScheduler.getInstance();
        clearDownloads();
        List<String> heard = new ArrayList<String>();
        // This listener removes itself inside its own callback, and the "always" listener must
        // still hear that same change.
        scheduler.addDownloadStateListener(new IDownloadStateListener()
        {
            public void downloadStateChanged(DownloadInfo downloadInfo)
            {
                heard.add("once");
                scheduler.removeDownloadStateListener(this);
            }
        });
        scheduler.addDownloadStateListener(di -> heard.add("always"));
        File file = new File(Environment.getExternalStorageDirectory(), "recordings/rec_1.mp4");
        // Queuing with a final status notifies both listeners at once, giving "once" and then
        // "always".
        queue(scheduler, "/recordings/1.mp4", file, DownloadHelper.STATUS_SUCCESSFUL);

        // Deleting the database makes getInstance build a new scheduler. The "always" listener,
        // added to the old instance, still hears the change made through the new one.
        assertTrue(database.delete());
        DownloadScheduler again = DownloadScheduler.getInstance();
        assertNotSame(scheduler, again);
        queue(again, "/recordings/1.mp4", file, DownloadHelper.STATUS_FAILED);
        assertEquals("[once, always, always]", heard.toString());
    }

    /** The viewer logged in with a recording, no download queued, room on the storage and the service created. */
    private static DownloadService createService(File dir) throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        API.getInstance().login("viewer@kmp.example", "secret");
        // The viewer gets a finished recording on the service, which becomes /recordings/1.mp4.
        record("Evening news", -3000, -60);
        clearDownloads();
        // The storage reports 1000 total, free and available blocks for the directory, so it has
        // room.
        ShadowStatFs.registerStats(dir, 1000, 1000, 1000);
        return Robolectric.buildService(DownloadService.class).create().get();
    }

    private static void handle(DownloadService service)
    {
        // onHandleIntent is called directly, so all pending downloads are handled before it
        // returns.
        service.onHandleIntent(new Intent(RuntimeEnvironment.getApplication(), DownloadService.class));
    }

    private DownloadInfo queue(DownloadScheduler scheduler, String path, File file)
    {
        return queue(scheduler, path, file, DownloadHelper.STATUS_PENDING);
    }

    private DownloadInfo queue(DownloadScheduler scheduler, String path, File file, int status)
    {
        DownloadInfo info = new DownloadInfo(mService.getBaseUrl() + path, file.getPath(), status);
        // addOrUpdateDownload must report success, or the test stops here.
        assertTrue(scheduler.addOrUpdateDownload(info));
        return info;
    }

    /** Answers one request with the first 4096 bytes of a chunked body, then drops the connection. */
    private static void cutOff(ServerSocket server)
    {
        // One connection is accepted, and the request is read up to the empty line that ends its
        // headers. The reply declares a 0x1000-byte (4096) chunk and sends it, then closes without
        // the final zero-size chunk, so the body ends early.
        try (Socket socket = server.accept())
        {
            BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            while (!request.readLine().isEmpty())
            {
            }
            OutputStream out = socket.getOutputStream();
            out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n1000\r\n".getBytes(StandardCharsets.US_ASCII));
            out.write(new byte[4096]);
            out.flush();
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    private static String notification(DownloadInfo info)
    {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // A new DownloadTask for the info gives the notification id under which the service posted
        // its text.
        return Shadows.shadowOf(Shadows.shadowOf(manager).getNotification(new DownloadTask(info).getNotificationId())).getContentText().toString();
    }
}

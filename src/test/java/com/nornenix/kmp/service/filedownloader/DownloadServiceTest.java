package com.nornenix.kmp.service.filedownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadServiceTest extends KmpTestBase
{
    @Test
    public void aQueuedDownloadIsFetchedIntoItsPathAndAMissingFileFails() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        API.getInstance().login("viewer@kmp.example", "secret");
        record("Evening news", -3000, -60);

        DownloadScheduler scheduler = DownloadScheduler.getInstance();
        clearDownloads();
        List<Integer> heard = new ArrayList<Integer>();
        scheduler.addDownloadStateListener(di -> heard.add(di.getStatus()));
        File dir = new File(Environment.getExternalStorageDirectory(), "recordings");
        ShadowStatFs.registerStats(dir, 1000, 1000, 1000);
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();

        DownloadInfo found = queue(scheduler, "/recordings/1.mp4", new File(dir, "rec_1.mp4"));
        service.onHandleIntent(new Intent(RuntimeEnvironment.getApplication(), DownloadService.class));
        assertEquals(16384, new File(found.getFilePath()).length());
        assertEquals(DownloadHelper.STATUS_SUCCESSFUL, scheduler.getDownloadInfo(found.getId()).getStatus());
        assertEquals(service.getString(R.string.file_download_service_download_complete), notification(found));

        DownloadInfo missing = queue(scheduler, "/recordings/9.mp4", new File(dir, "rec_9.mp4"));
        service.onHandleIntent(new Intent(RuntimeEnvironment.getApplication(), DownloadService.class));
        assertEquals(DownloadHelper.STATUS_FAILED, scheduler.getDownloadInfo(missing.getId()).getStatus());
        assertTrue(notification(missing).startsWith(service.getString(R.string.file_download_service_download_failed)));
        assertFalse(new File(missing.getFilePath()).length() > 0);
        assertEquals("[3, 0]", heard.toString());
    }

    private DownloadInfo queue(DownloadScheduler scheduler, String path, File file)
    {
        DownloadInfo info = new DownloadInfo(mService.getBaseUrl() + path, file.getPath(), DownloadHelper.STATUS_PENDING);
        scheduler.addOrUpdateDownload(info);
        return info;
    }

    private static String notification(DownloadInfo info)
    {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return Shadows.shadowOf(Shadows.shadowOf(manager).getNotification(new DownloadTask(info).getNotificationId())).getContentText().toString();
    }
}

/*
 * Models one DVR recording entry and ties it to a local download. The constructor shifts the
 * server start time into device time and then builds a DownloadInfo whose file path is derived
 * from the id, title, start time and download URL. Storage location and the "informed" preference
 * are both keyed by the MD5 of the current user's email, read through API.getInstance().
 * deleteDownload removes the local file first and only then drops the row from DvrDatabaseHelper.
 * A comparator orders entries newest first, and static helpers show a one-time notice per user
 * about local playback support.
 */
package com.nornenix.kmp.api.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;

import com.nornenix.kmp.FilmOnTV;
import com.nornenix.kmp.R;
import com.nornenix.kmp.activity.MainActivity;
import com.nornenix.kmp.api.API;
import com.nornenix.kmp.localrecordings.DvrDatabaseHelper;
import com.nornenix.kmp.service.filedownloader.DownloadHelper;
import com.nornenix.kmp.service.filedownloader.DownloadInfo;
import com.nornenix.kmp.util.FileSystemTools;

import java.io.File;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class Dvr
{
    /**
     * Server-side recording states; the three failure constants share the label "Failed" and
     * differ only by code (4, 5 and 8), so callers must compare codes, not labels, to tell them
     * apart.
     */
    public enum Status
    {
        STATUS_QUEUED("Queued", 0) ,
        STATUS_ACCEPTED("Accepted", 1),
        STATUS_RECORDING("Recording", 2),
        STATUS_RECORDED("Recorded", 3),
        STATUS_FAILED_EXPIRED("Failed", 4),
        STATUS_FAILED_STREAM_NOT_FOUND("Failed", 5),
        STATUS_FAILED_FTP_UPLOAD("Failed", 8);
        
        private String status;
        private int code;
        
        Status(String status, int code)
        {
            this.status = status;
            this.code = code;
        }
        
        public String getValue()
        {
            return status;
        }
        
        public int getCode()
        {
            return code;
        }
        
        @Override
        public String toString() 
        {
            return status;
        }
    }
    
    private int mId;
    private int mChannelId;
    private String mTitle;
    /**
     * Start time in Unix seconds, already converted to the device clock by the constructor.
     */
    private long mStartTime;
    private String mDuration;
    /**
     * Status label and code are stored separately from the Status enum and are not checked against
     * each other.
     */
    private String mStatus;
    private int mStatusCode;
    private String mStreamUrl;
    private String mDownloadUrl;
    
    /**
     * Built by the full constructor; the no-argument constructor leaves it null, which
     * deleteDownload tolerates.
     */
    private DownloadInfo downloadInfo;
    
    /**
     * Marks an entry as a local recording; it is only changed through setLocal.
     */
    private boolean mLocal;
    
    public Dvr() {}
    
    public Dvr(int id, int channelId, String title, long starttime, String duration, String status, int statusCode, String streamUrl)
    {
        this(id, channelId, title, starttime, duration, status, statusCode, streamUrl, null);
    }
    
    public Dvr(int id, int channelId, String title, long starttime, String duration, String status, int statusCode, String streamUrl, String downloadUrl)
    {
        mId = id;
        mChannelId = channelId;
        mTitle = title;
        // Session.getDiffTime() is server time minus device time, so subtracting it maps server
        // seconds onto the device clock: server start 2000 with a diff of 10 gives 1990.
        mStartTime = starttime - Session.getDiffTime();
        mDuration = duration;
        mStatus = status;
        mStatusCode = statusCode;
        mStreamUrl = streamUrl;
        mDownloadUrl = downloadUrl;
        
        // Must run after every field is assigned, because getDownloadFilePath reads the id, title,
        // start time and download URL; a null title at this point would throw in toLowerCase.
        downloadInfo = new DownloadInfo(downloadUrl, getDownloadFilePath());
    }
    
    public int getId() 
    {
        return mId;
    }
    
    public void setId(int id) 
    {
        this.mId = id;
    }
    
    public int getChannelId() 
    {
        return mChannelId;
    }
    
    public void setChannelId(int channelId) 
    {
        this.mChannelId = channelId;
    }
    
    public String getTitle()
    {
        return mTitle;
    }
    
    public void setTitle(String title)
    {
        this.mTitle = title;
    }
    
    public long getStartTime()
    {
        return mStartTime;
    }

    /**
     * Stores the value as given, without the diff-time shift the constructor applies, and does not
     * rebuild downloadInfo's path.
     */
    public void setStarttime(long starttime)
    {
        this.mStartTime = starttime;
    }
    
    public DownloadInfo getDownloadInfo() 
    {
        return downloadInfo;
    }
    
    public void setDownloadInfo(DownloadInfo downloadInfo) 
    {
        this.downloadInfo = downloadInfo;
    }

    public String getStarttimeString() 
    {
        // Seconds are multiplied by 1000 because Date expects milliseconds; the calendar uses the
        // device's default time zone.
        Date date = new Date(mStartTime*1000);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        
        int day = calendar.get(Calendar.DAY_OF_MONTH); 
        int month = calendar.get(Calendar.MONTH) + 1; 
        int year = calendar.get(Calendar.YEAR); 
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);
        
        // Produces "dd.MM.yyyy HH:mm" with zero padding; Locale.US keeps the digits ASCII whatever
        // the device language.
        return String.format(Locale.US, "%02d.%02d.%04d %02d:%02d", day, month, year, hours, minutes);
    }
    
    public String getDuration() 
    {
        return mDuration;
    }

    public void setDuration(String duration)
    {
        this.mDuration = duration;
    }

    public String getStatus()
    {
        return mStatus;
    }

    public void setStatus(String status)
    {
        this.mStatus = status;
    }

    public int getStatusCode() 
    {
        return mStatusCode;
    }

    public void setStatusCode(int statusCode) 
    {
        this.mStatusCode = statusCode;
    }

    public String getStreamUrl() 
    {
        return mStreamUrl;
    }

    public void setStreamUrl(String streamUrl) 
    {
        mStreamUrl = streamUrl;
    }

    public String getDownloadUrl() 
    {
        return mDownloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) 
    {
        mDownloadUrl = downloadUrl;
    }

    public String getDownloadFilePath() 
    {
        String dirName = getDownloadDir();
        String fileName = getDownloadFileName();
        File file = new File(dirName, fileName);
        
        // Joins the per-user download directory with the generated file name into one absolute
        // path.
        return file.getAbsolutePath();
    }
    
    public String getDownloadFileName() 
    {
        StringBuilder sb = new StringBuilder();
        // Pattern is rec_<id>_<lowercased title>_<start string>, so id 7 with title "News Hour"
        // gives "rec_7_news hour_dd.MM.yyyy HH:mm" before spaces are replaced.
        sb.append("rec").append('_')
          .append(getId()).append('_')
          .append(getTitle().toLowerCase()).append('_')
          .append(getStarttimeString());
        
        String fileExtension = DownloadHelper.getFileExtensionByUrl(getDownloadUrl());
        // The extension is appended only when one can be taken from the download URL; a null or
        // empty result leaves the name without a dot.
        if (fileExtension != null && fileExtension.length() > 0)
        {
            sb.append('.').append(fileExtension);
        }
        
        // Every space becomes an underscore, including the one inside the title and the one
        // between date and time in the start string.
        String result = sb.toString().replace(' ', '_');
        
        return FileSystemTools.verifyFileName(result);
    }
    
    /**
     * The path is external storage, then the package name, then "recordings", and then the user's
     * email hash when someone is logged in; with no user, every recording shares the bare
     * recordings directory.
     */
    public static String getDownloadDir() 
    {
        StringBuilder sb = new StringBuilder();
        sb.append(Environment.getExternalStorageDirectory().getAbsolutePath()).append(File.separator)
          .append(FilmOnTV.getInstance().getPackageName()).append(File.separator)
          .append("recordings");

        String userLoginMd5 = getCurrentUserLoginMd5();
        if (userLoginMd5 != null)
        {
            sb.append(File.separator).append(userLoginMd5);
        }
        
        return sb.toString();
    }
    
    /**
     * Returns null when no user is logged in, which getDownloadDir treats as "no per-user
     * subfolder".
     */
    private static String getCurrentUserLoginMd5() 
    {
        String result = null;
        
        User currentUser = API.getInstance().getUser();
        if (currentUser != null)
        {
            result = API.md5(currentUser.getEmail());
        }
        
        return result;
    }
    
    // remove all downloaded files for this entry
    public boolean deleteDownload()
    {
        // Starts as true so an entry with no download info still has its database row removed.
        boolean result = true;
        
        if (downloadInfo != null)
        {
            result = downloadInfo.deleteDownload();
        }
        
        // The database row is removed only when the file deletion succeeded or was not needed; a
        // failed deletion keeps the row and returns false.
        if (result)
        {
            DvrDatabaseHelper dvrDatabaseHelper = DvrDatabaseHelper.getInstance(MainActivity.getInstance());
            if (dvrDatabaseHelper != null)
            {
                dvrDatabaseHelper.removeDvr(API.getInstance().getUser(), this);
            }
        }
        
        return result;
    }
    
    /**
     * Sorts newest first: start times 200 and 100 place the 200 entry before the 100 entry.
     */
    public static class DvrStartTimeComparator implements Comparator<Dvr> 
    {

        @Override
        public int compare(Dvr lhs, Dvr rhs) 
        {
            // UNIX format (date stored in seconds), that is why used "long" type
            Long lhsObj = lhs.getStartTime();
            Long rhsObj = rhs.getStartTime();
            
            // NOTE: compare in reverse order
            return rhsObj.compareTo(lhsObj);
        }
    }
    
    public boolean isLocal() 
    {
        return mLocal;
    }

    public void setLocal(boolean mLocal) 
    {
        this.mLocal = mLocal;
    }
    
    /**
     * Reads a per-user flag whose key is the base key followed by the user's email hash, or the
     * bare key when nobody is logged in; it is false until it has been set.
     */
    public static boolean isUserInformedLocalRecordingMightNotBeSupported()
    {
        boolean result = false;
        
        final String spFileName = "dvr_download";
        final String spKey = "message_downloaded_content_support";
        
        String userLogin = "";
        User currentUser = API.getInstance().getUser();
        if (currentUser != null)
        {
            userLogin = API.md5(currentUser.getEmail());
        }
        
        String spKeyUser = spKey + userLogin;
        SharedPreferences sp = FilmOnTV.getInstance().getSharedPreferences(spFileName, Context.MODE_PRIVATE);
        result = sp.getBoolean(spKeyUser, false);

        return result;
    }
    
    public static void setUserInformedLocalRecordingMightNotBeSupported(boolean isInformed)
    {
        final String spFileName = "dvr_download";
        final String spKey = "message_downloaded_content_support";
        
        String userLogin = "";
        User currentUser = API.getInstance().getUser();
        if (currentUser != null)
        {
            userLogin = API.md5(currentUser.getEmail());
        }
        
        String spKeyUser = spKey + userLogin;
        SharedPreferences sp = FilmOnTV.getInstance().getSharedPreferences(spFileName, Context.MODE_PRIVATE);
        // commit writes synchronously and blocks until the preference is stored.
        SharedPreferences.Editor spEditor = sp.edit();
        // add key only
        spEditor.putBoolean(spKeyUser, isInformed);
        // save changes
        spEditor.commit();
    }

    /**
     * Shows the local-recording notice at most once per user key; later calls do nothing once the
     * flag is set.
     */
    public static void informUserLocalRecordingMightNotBeSupported(Context context, DialogInterface.OnClickListener dialogListener) 
    {
        boolean isUserInformed = isUserInformedLocalRecordingMightNotBeSupported();
        if (!isUserInformed)
        {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context)
            .setTitle(context.getText(R.string.activity_recordings))
            .setMessage(context.getText(R.string.recordings_alert_local_recording_might_not_be_supported))
            .setIcon(android.R.drawable.ic_dialog_info);
            
            DialogInterface.OnClickListener alertDialogListener = null;
            // A null listener is replaced by an empty one so both buttons still have a handler and
            // close the dialog.
            if (dialogListener == null)
            {
                alertDialogListener = new DialogInterface.OnClickListener() 
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) 
                    {
                    }
                };
            }
            else
            {
                alertDialogListener = dialogListener;
            }
            
            AlertDialog dialog = dialogBuilder.create();
            // DialogInterface.BUTTON_POSITIVE
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getText(R.string.buttons_continue), alertDialogListener);
            // DialogInterface.BUTTON_NEGATIVE
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getText(R.string.buttons_cancel), alertDialogListener);
            
            dialog.show();
            
            // The flag is set right after show, not on a button press, so dismissing the dialog in
            // any way still counts as informed.
            setUserInformedLocalRecordingMightNotBeSupported(true);
        }
    }
}

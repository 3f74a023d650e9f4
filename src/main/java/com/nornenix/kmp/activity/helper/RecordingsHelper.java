/*
 * Loads the recordings list through the activity's async task manager and shows it in a ListView,
 * switching to a placeholder text when the list is empty. The constructor wires item clicks and
 * sends the first request. onRecordingsList() then builds a RecordingsAdapter and sets mIsLoaded,
 * or shows a retry/close dialog. A click plays a recording from a downloaded file or from an
 * rtsp/http stream. Download callbacks map a download id back to its Dvr and visible row so the
 * download button can be redrawn.
 */
package com.nornenix.kmp.activity.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nornenix.kmp.R;
import com.nornenix.kmp.activity.RecordingsActivity;
import com.nornenix.kmp.adapter.RecordingsAdapter;
import com.nornenix.kmp.api.model.Dvr;
import com.nornenix.kmp.api.util.Log;
import com.nornenix.kmp.util.AsyncTaskManager.Command.RecordingsListCommand;
import com.nornenix.kmp.util.AsyncTaskManager.Task;

import java.util.Vector;

/**
 * RecordingsActivity helper class.
 */
public class RecordingsHelper {

    /**
     * Tag used for the platform log calls, which are separate from the app's own Log.d.
     */
    private static String LOG_TAG = RecordingsHelper.class.getName();

    private RecordingsActivity mActivity;
    private RecordingsAdapter mListAdapter;
    private ListView mListView;
    private TextView mListEmptyHolder;
    /**
     * False until the first successful show(). Refreshes through update() do not clear it.
     */
    private boolean mIsLoaded;
    private Context mContext;

    /**
     * Item click callback for the recordings list.
     */
    private AdapterView.OnItemClickListener mOnItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The clicked position maps straight to an adapter item. Clicks before the first load
            // are ignored.
            if (mListAdapter != null) {
                Dvr dvr = (Dvr) mListAdapter.getItem(position);
                onDvrClick(dvr);
            }
        }
    };

	/* Public methods. */

    /**
     * Class "constructor".
     */
    public RecordingsHelper() {
        Log.d("Construct: RecordingsHelper()");
        mActivity = RecordingsActivity.getInstance();
        mContext = mActivity.getContext();

        mListView = (ListView) mActivity.findViewById(R.id.recordings_list);
        mListEmptyHolder = (TextView) mActivity.findViewById(R.id.recordings_list_emptyholder);

        if (mListView != null) {
            mListView.setOnItemClickListener(mOnItemClick);
        }

        // Constructing the helper starts loading at once; update() sends the same request again.
        mIsLoaded = false;
        sendRecordingsListRequest();
    }

    /**
     * Refresh data.
     */
    public void update() {
        Log.d("RecordingsHelper: update()");
        sendRecordingsListRequest();
    }

    /**
     * Loading state check.
     */
    public boolean isLoaded() {
        return mIsLoaded;
    }

    /**
     * Called on recordings stream item clicked.
     */
    public void onDvrClick(Dvr dvr) {
        // Only recordings with the recorded status play; any other status shows a toast. A
        // recording counts as downloaded when its download info says so or it is local, but it
        // plays from file only when its path is non-empty and the download info confirms it. So a
        // local recording whose download info says otherwise gets the not-found toast.
        if (dvr != null) {
            // check if recording is available
            if (dvr.getStatusCode() != Dvr.Status.STATUS_RECORDED.getCode()) {
                Toast.makeText(mContext, mContext.getString(R.string.recordings_notrecorded), Toast.LENGTH_SHORT).show();
            } else {
                String streamUrl = null;

                // downloaded file already exists?
                boolean isDownloaded = dvr.getDownloadInfo().isDownloaded() || dvr.isLocal();
                if (isDownloaded) {
                    streamUrl = dvr.getDownloadFilePath();
                    if (streamUrl == null || streamUrl.length() <= 0 || !dvr.getDownloadInfo().isDownloaded()) {
                        Toast.makeText(mContext, mContext.getString(R.string.videoplayer_fileerror_notfound), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    android.util.Log.d(LOG_TAG, "DVR: local copy was found, playing recording from file.");
                } else {
                    // get url of the DVR stream
                    streamUrl = dvr.getStreamUrl();

                    if (streamUrl == null || streamUrl.length() <= 0) {
                        Toast.makeText(mContext, mContext.getString(R.string.videoplayer_streamerror_notfound), Toast.LENGTH_SHORT).show();
                        return;
                    } else if (!streamUrl.contains("rtsp://") && !streamUrl.contains("http://")) {
                        Log.d("streamUrl: " + streamUrl);
                        Toast.makeText(mContext, mContext.getString(R.string.videoplayer_streamerror_wrongsteamtype), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    android.util.Log.d(LOG_TAG, "DVR: local copy wasn't found, playing recording from stream.");
                }

                // start recording playback activity
                mActivity.playDvr(dvr.getId(), streamUrl);
            }
        }
    }

    /**
     * Remove recording from the list by context menu option.
     */
    public void onDvrRemove(Dvr dvr) {
        // The download button is looked up only when the row is on screen. Otherwise null is
        // passed and the adapter's onRemoveClick receives no button.
        if (mListAdapter != null) {
            View dvrView = getDvrView(dvr);
            // TODO: use adapter logic to find view of download button
            ImageButton imgButtonDownload = null;
            if (dvrView != null) {
                imgButtonDownload = (ImageButton) dvrView.findViewById(R.id.recordings_list_item_download);
            }

            mListAdapter.onRemoveClick(dvr, imgButtonDownload);
        }
    }

    /**
     * Get recordings adapter.
     */
    public RecordingsAdapter getAdapter() {
        return mListAdapter;
    }

    /**
     * Show recordings list.
     */
    private void show(Vector<Dvr> dvrList) {
        // A null list is ignored, leaving the previous adapter and mIsLoaded unchanged. The
        // placeholder replaces the list only when the list is empty and the placeholder view
        // exists.
        if (dvrList != null) {
            Log.d("RecordingsHelper: show()");
            mListAdapter = new RecordingsAdapter(mContext, dvrList);
            mListView.setAdapter(mListAdapter);
            mActivity.registerForContextMenu(mListView);
            if (dvrList.size() <= 0 && mListEmptyHolder != null) {
                mListView.setVisibility(View.GONE);
                mListEmptyHolder.setVisibility(View.VISIBLE);
            } else {
                mListEmptyHolder.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
            }

            mIsLoaded = true;
        }
    }

    /**
     * Send recordings list request.
     */
    private void sendRecordingsListRequest() {
        // Each request creates a new task, and each successful result builds a new adapter in
        // show().
        Task task = new Task(new RecordingsListCommand());
        task.setMessage(mContext.getString(R.string.loading_recordings));
        mActivity.getAsyncTaskManager().setupTask(task);
    }

    /**
     * Recordings list request callback.
     */
    public void onRecordingsList(Task task) {
        // A null result, or an exception from get() or the cast, is logged and falls through to
        // the error dialog.
        try {
            Object result = task.get();

            if (result != null) {
                Vector<Dvr> dvrList = (Vector<Dvr>) result;
                show(dvrList);
                return;
            }
        } catch (Exception e) {
            Log.d("onSubscriptions: " + e.getMessage());
        }

        // TODO: use non-blocking UI notification method (info view, toast, etc...)
        showErrorDialog();
    }

    /**
     * When something goes wrong.
     */
    private void showErrorDialog() {
        Log.d("RecordingsHelper: showErrorDialog()");

        try {
            // The dialog is non-cancelable. Retry sends the same request again, and close finishes
            // the activity.
            new AlertDialog.Builder(mContext).setTitle(R.string.api_error_notvguide_title).setMessage(R.string.api_error_no_recordings_message).
                    setPositiveButton(R.string.buttons_retry, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            sendRecordingsListRequest();
                        }
                    }).setNegativeButton(R.string.buttons_close, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    mActivity.finish();
                }
            }).setCancelable(false).show();
        } catch (Exception e) {
            Log.d("showErrorDialog(): " + e.getMessage());
        }
    }
	
	/* Downloads. */

    public void downloadCompleteCallback(long downloadId) {
        // Download ids that match no Dvr are ignored. The button is redrawn only when that row is
        // currently visible.
        Dvr dvr = getDvrByDownloadId(downloadId);
        if (dvr != null) {
            View dvrView = getDvrView(dvr);
            if (dvrView != null) {
                ImageButton btnDownload = (ImageButton) dvrView.findViewById(R.id.recordings_list_item_download);
                mListAdapter.decorateDownloadButton(btnDownload);
            }
        }
    }

    private Dvr getDvrByDownloadId(long id) {
        Dvr result = null;

        // An id of -1 is treated as no download and returns null without asking the adapter.
        if (mListAdapter != null && id != -1) {
            result = mListAdapter.getDvrByDownloadId(id);
        }

        return result;
    }

    /*
     * IDEA: Move this code to adapter
     */
    private View getDvrView(Dvr dvr) {
        View result = null;

        if (dvr != null) {
            // The adapter position is turned into a child index by subtracting the first visible
            // position, because the ListView holds children only for visible rows. For example,
            // position 12 with first visible 10 gives child 2. Rows off screen give an index
            // outside the child range, and getChildAt returns null for that.
            int index = mListAdapter.getItemPosition(dvr);
            if (index != -1) {
                index -= mListView.getFirstVisiblePosition();
                result = mListView.getChildAt(index);
            }
        }

        return result;
    }
}

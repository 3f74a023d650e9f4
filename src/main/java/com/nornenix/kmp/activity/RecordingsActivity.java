/*
 * Hosts the recordings list. It sets up an action bar whose refresh action is tied to a lazily
 * created RecordingsHelper, receives finished async tasks through AsyncTaskManager, and passes
 * context-menu play and remove choices to the helper. The activity stores itself in a static field
 * in init so other code can reach it through getInstance. The task manager is enabled only while
 * the screen is started and resumed, and its running task is retained across configuration
 * changes. While resumed, the activity receives download-state changes from DownloadScheduler and
 * forwards them to the helper on the UI thread.
 */
package com.nornenix.kmp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.nornenix.kmp.R;
import com.nornenix.kmp.activity.action.HomeAction;
import com.nornenix.kmp.activity.action.RecordingsRefreshAction;
import com.nornenix.kmp.activity.helper.RecordingsHelper;
import com.nornenix.kmp.adapter.RecordingsAdapter;
import com.nornenix.kmp.api.model.Dvr;
import com.nornenix.kmp.api.util.Log;
import com.nornenix.kmp.service.filedownloader.DownloadHelper;
import com.nornenix.kmp.service.filedownloader.DownloadInfo;
import com.nornenix.kmp.service.filedownloader.DownloadScheduler;
import com.nornenix.kmp.service.filedownloader.IDownloadStateListener;
import com.nornenix.kmp.util.AsyncTaskManager.AsyncTaskManager;
import com.nornenix.kmp.util.AsyncTaskManager.OnTaskCompleteListener;
import com.nornenix.kmp.util.AsyncTaskManager.Task;
import com.nornenix.kmp.widget.ActionBar;

public class RecordingsActivity extends Activity implements OnTaskCompleteListener, IDownloadStateListener {
	/**
	 * Assigned in init and not cleared anywhere in this class.
	 */
	private static RecordingsActivity mInstance;
	private ActionBar mActionBar;
	private RecordingsRefreshAction mRefreshAction;
	private RecordingsHelper mRecordingsHelper;
	private AsyncTaskManager mAsyncTaskManager;
	
	public static RecordingsActivity getInstance() {
		return mInstance;
	}
	
	public Context getContext() {
		return this;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recordings);
		init();
	}
	
	public AsyncTaskManager getAsyncTaskManager() {
		// On first use the manager also takes over any task handed from a previous instance
		// through onRetainNonConfigurationInstance.
		if (mAsyncTaskManager == null) {
			mAsyncTaskManager = new AsyncTaskManager(this, this);
	        mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());
		}
		return mAsyncTaskManager;
	}
	
	public RecordingsHelper getRecordingsHelper() {
		if (mRecordingsHelper == null) {
			mRecordingsHelper = new RecordingsHelper();
		}
		return mRecordingsHelper;
	}
	
	private void init() {
		mInstance = this;
		initView();
		// initView must run first: initData uses mRefreshAction, which initActionBar creates.
		initData();
		// The returned instance is not kept.
		DownloadHelper.getInstance();
	}
	
	private void initView() {
		mActionBar = (ActionBar) findViewById(R.id.actionbar);
		initActionBar();
	}
	
	private void initActionBar() {
		mActionBar.setEnabledMenu(false);
		mActionBar.setTitle(getString(R.string.activity_recordings));
		mActionBar.setHomeAction(new HomeAction(this));
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mRefreshAction = new RecordingsRefreshAction(getContext().getString(R.string.recordings_refresh));
		mActionBar.addAction(mRefreshAction);
	}
	
	private void initData() {
		mRefreshAction.setHelper(getRecordingsHelper());
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
        // Hands the running task to the next instance, which picks it up in getAsyncTaskManager.
        return getAsyncTaskManager().retainTask();
    }
	
	public void onTaskComplete(Task task) {
        if (task == null) {
        	Log.d("Recordings onTaskComplete: null");
        }
        else if (task.isCancelled()) {
            Log.d("Recordings task canceled!");
            // A cancelled load that leaves no data closes the screen; if recordings are already
            // loaded, the screen stays.
            if (!getRecordingsHelper().isLoaded()) {
            	finish();
            }
        }
        else {
			// Only the "RecordingsList" command is handled; results with other command names are
			// ignored.
			if (task.getCommandName().equals("RecordingsList")) {
	            getRecordingsHelper().onRecordingsList(task);
	        }
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		getAsyncTaskManager().setEnabled(true);
	}

	@Override
	protected void onStop() {
		super.onStop();
		getAsyncTaskManager().setEnabled(false);
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		// Enabled in both onStart and onResume and disabled in both onPause and onStop, so the
		// manager is active only while the screen is visible and resumed.
		getAsyncTaskManager().setEnabled(true);
		DownloadScheduler ds = DownloadScheduler.getInstance();
		if (ds != null) {
			ds.addDownloadStateListener(this);
		}
		// Redraws the list because download states may have changed while the listener was removed
		// in onPause.
		if (mRecordingsHelper != null && mRecordingsHelper.getAdapter() != null) {
			mRecordingsHelper.getAdapter().notifyDataSetChanged();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		getAsyncTaskManager().setEnabled(false);
		DownloadScheduler ds = DownloadScheduler.getInstance();
		if (ds != null) {
			ds.removeDownloadStateListener(this);
		}
	}
	
	public void playDvr(int dvrId, String url) {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("dvrId", dvrId);
		resultIntent.putExtra("playDvr", url);
		// The caller receives RESULT_FIRST_USER with the recording id under "dvrId" and its URL
		// under "playDvr".
		setResult(Activity.RESULT_FIRST_USER, resultIntent);
		finish();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Dvr dvr = getContextMenuRecording(info);
		if (dvr != null) {
			getMenuInflater().inflate(R.menu.recordings_context_menu, menu);
			MenuItem playItem = menu.findItem(R.id.menu_context_recordings_play);
			if (playItem != null) {
				// Play is offered only for recordings whose status code equals STATUS_RECORDED;
				// remove stays visible.
				playItem.setVisible(dvr.getStatusCode() == Dvr.Status.STATUS_RECORDED.getCode());
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int selected = item.getItemId();
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		if (info == null) {
			Log.d("ContextInfo cant get dvr context info");
		}
		else {
			Dvr dvr = getContextMenuRecording(info);
			if (dvr == null) {
				Log.d("ContextInfo cant get dvr object");
			}
			else {
				if (selected == R.id.menu_context_recordings_play) {
					getRecordingsHelper().onDvrClick(dvr);
					handled = true;
				}
				else if (selected == R.id.menu_context_recordings_remove) {
					getRecordingsHelper().onDvrRemove(dvr);
					handled = true;
				}
			}
		}
		// Returns false for unknown items or when no recording can be found, which leaves the
		// selection to other handlers.
		return handled;
	}
	
	private Dvr getContextMenuRecording(AdapterView.AdapterContextMenuInfo info) {
		Dvr dvr = null;
		if (info == null) {
			Log.d("ContextInfo is null");
		}
		else if (info.position < 0) {
			Log.d("ContextInfo cant get position");
		}
		else {
			try {
				RecordingsAdapter adapter = getRecordingsHelper().getAdapter();
				if (adapter == null) {
					Log.d("ContextInfo cant get tvguide adapter");
				}
				else {
					dvr = (Dvr)adapter.getItem(info.position);
				}
			}
			catch (Exception e) {
				Log.d("ContextInfo error: " + e.getMessage());
			}
		}
		return dvr;
	}
	
	@Override
	public void downloadStateChanged(final DownloadInfo di) {
		if (di != null && mRecordingsHelper != null) {
			// Posted through runOnUiThread so the helper and its adapter are updated on the UI
			// thread, whichever thread the scheduler calls from.
			runOnUiThread(new Runnable() {
				public void run() {
					mRecordingsHelper.downloadCompleteCallback(di.getId());
				}
			});
		}
	}
}

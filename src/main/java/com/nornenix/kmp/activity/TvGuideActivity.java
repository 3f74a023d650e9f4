/*
 * Loads one channel's programme guide through a TvGuideCommand run by a lazily created
 * AsyncTaskManager. The result is kept in mProgrammes and shown through the inner
 * ProgrammesAdapter. onTvGuide swaps in the new vector, refreshes the adapter and scrolls to the
 * first programme that has not yet ended. A cancelled task closes the screen. Tapping a row opens
 * a dialog with the times and the description. Both that dialog and the watch button end in
 * watch(), which returns the channel id to the caller. Programme times are in seconds and are
 * formatted with a weekday format and a 12- or 24-hour time format chosen once in onCreate.
 */
package com.nornenix.kmp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.nornenix.kmp.R;
import com.nornenix.kmp.Settings;
import com.nornenix.kmp.activity.action.HomeAction;
import com.nornenix.kmp.api.model.Programme;
import com.nornenix.kmp.api.util.Log;
import com.nornenix.kmp.util.AsyncTaskManager.AsyncTaskManager;
import com.nornenix.kmp.util.AsyncTaskManager.Command.TvGuideCommand;
import com.nornenix.kmp.util.AsyncTaskManager.OnTaskCompleteListener;
import com.nornenix.kmp.util.AsyncTaskManager.Task;
import com.nornenix.kmp.widget.ActionBar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * Programmes of one channel (extras channel_id, channel_title). Watching returns
 * MainActivity.ACTIVITY_RESULT_OK with the channel id in the extra "channel".
 */
public class TvGuideActivity extends Activity implements OnTaskCompleteListener {
	/**
	 * Zero when the intent has no extras or no channel_id. That zero is still sent to the
	 * TvGuideCommand unchanged.
	 */
	private int mChannelId;
	private String mChannelTitle;
	private ActionBar mActionBar;
	private ListView mListView;
	private TextView mListEmptyHolder;
	/**
	 * Read by the adapter, the row click listener and getCurrentPosition. onTvGuide replaces it
	 * rather than editing it, so the adapter must be notified after each swap.
	 */
	private Vector<Programme> mProgrammes = new Vector<Programme>();
	private ProgrammesAdapter mAdapter;
	private AsyncTaskManager mAsyncTaskManager;
	/**
	 * Abbreviated weekday name in the default locale, for example "Mon".
	 */
	private SimpleDateFormat mDayFormat = new SimpleDateFormat("EEE");
	/**
	 * Chosen in onCreate from the appTvguide24format preference, so a changed setting only takes
	 * effect the next time the screen is opened.
	 */
	private SimpleDateFormat mTimeFormat;

	private View.OnClickListener mWatchClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			watch();
		}
	};

	private AdapterView.OnItemClickListener mOnItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Rows map one to one onto mProgrammes, so the clicked position is the index of the
			// programme.
			showProgramme(mProgrammes.get(position));
		}
	};

	public Context getContext() {
		return this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tvguide);
		// "HH:mm" gives, for example, 20:00, while "h:mm a" gives 8:00 PM for the same moment.
		mTimeFormat = new SimpleDateFormat(Settings.getInstance().getApplication().isTvguide24format() ? "HH:mm" : "h:mm a");

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mChannelId = extras.getInt("channel_id", 0);
			mChannelTitle = extras.getString("channel_title");
		}
		// Order matters: initView shows mChannelTitle read just above, and it creates mAdapter
		// before any result can reach onTvGuide.
		initView();
		sendTvGuideRequest();
	}

	private AsyncTaskManager getAsyncTaskManager() {
		if (mAsyncTaskManager == null) {
			mAsyncTaskManager = new AsyncTaskManager(this, this);
			// Reattaches a guide request retained before a configuration change, so it does not
			// have to be sent again.
			mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());
		}
		return mAsyncTaskManager;
	}

	private void initView() {
		mActionBar = (ActionBar) findViewById(R.id.actionbar);
		mActionBar.setEnabledMenu(false);
		mActionBar.setTitle(getString(R.string.tvguide_title));
		mActionBar.setHomeAction(new HomeAction(this));
		mActionBar.setDisplayHomeAsUpEnabled(true);

		TextView title = (TextView) findViewById(R.id.tvguide_channel_title);
		title.setText(mChannelTitle);

		Button watchButton = (Button) findViewById(R.id.tvguide_watch_button);
		watchButton.setOnClickListener(mWatchClickListener);

		mListEmptyHolder = (TextView) findViewById(R.id.tvguide_list_emptyholder);
		mListView = (ListView) findViewById(R.id.tvguide_list);
		mAdapter = new ProgrammesAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(mOnItemClick);
	}

	private void sendTvGuideRequest() {
		Task task = new Task(new TvGuideCommand(mChannelId));
		task.setMessage(getString(R.string.tvguide_loading));
		getAsyncTaskManager().setupTask(task);
	}

	@Override
	public void onTaskComplete(Task task) {
		if (task == null) {
			Log.d("TvGuide onTaskComplete: null");
		} else if (task.isCancelled()) {
			// nothing loaded to show
			finish();
		} else if (task.getCommandName().equals("TvGuide")) {
			onTvGuide(task);
		}
	}

	@SuppressWarnings("unchecked")
	private void onTvGuide(Task task) {
		Vector<Programme> programmes = null;
		try {
			// An exception from get or a result that is not a Vector leaves programmes null, and
			// the next step turns that into an empty vector.
			Object result = task.get();
			if (result instanceof Vector) {
				programmes = (Vector<Programme>) result;
			}
		} catch (Exception e) {
			Log.d("onTvGuide: " + e.getMessage());
		}

		mProgrammes = programmes != null ? programmes : new Vector<Programme>();
		// The vector was replaced rather than edited, so the adapter has to be told to redraw its
		// rows from the new one.
		mAdapter.notifyDataSetChanged();

		// an empty or failed guide shows the error text instead of the list
		if (mProgrammes.isEmpty()) {
			mListView.setVisibility(View.GONE);
			mListEmptyHolder.setVisibility(View.VISIBLE);
		} else {
			mListEmptyHolder.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			// Scrolls so the programme on air now is at the top of the list.
			mListView.setSelection(getCurrentPosition());
		}
	}

	/**
	 * Position of the programme on air now (the first not yet ended), 0 if none.
	 */
	private int getCurrentPosition() {
		// Programme times are seconds since the epoch, as the times-1000 conversion in getTime
		// shows, so the clock is divided to match.
		long now = System.currentTimeMillis() / 1000;
		for (int i = 0; i < mProgrammes.size(); i++) {
			// For example, at 20:15 with programmes ending at 20:00, 21:30 and 23:00, index 1 is
			// returned.
			if (mProgrammes.get(i).getEndTime() > now) return i;
		}
		return 0;
	}

	private void watch() {
		Intent resultIntent = new Intent();
		// The caller reads this extra under the key "channel", not "channel_id" as in the incoming
		// intent.
		resultIntent.putExtra("channel", mChannelId);
		setResult(MainActivity.ACTIVITY_RESULT_OK, resultIntent);
		finish();
	}

	private void showProgramme(Programme programme) {
		String message = getTime(programme);
		// The description is appended only when it is non-null and non-empty, after a blank line.
		// Otherwise the dialog shows just the time.
		if (programme.getDescription() != null && programme.getDescription().length() > 0) {
			message += "\n\n" + programme.getDescription();
		}
		new AlertDialog.Builder(getContext())
			.setTitle(programme.getTitle())
				.setMessage(message)
					.setPositiveButton(R.string.tvguide_watch, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							watch();
						}
					})
						.setNegativeButton(R.string.buttons_close, null)
							.show();
	}

	/**
	 * Day, start and end time, e.g. "Mon 20:00 - 21:30" or "Mon 8:00 PM - 9:30 PM".
	 */
	private String getTime(Programme programme) {
		// Converts seconds to milliseconds. The long literal makes the product long even if the
		// time is an int, so large values do not wrap.
		Date start = new Date(programme.getStartTime() * 1000L);
		Date end = new Date(programme.getEndTime() * 1000L);
		return mDayFormat.format(start) + " " + mTimeFormat.format(start) + " - " + mTimeFormat.format(end);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return getAsyncTaskManager().retainTask();
	}

	@Override
	protected void onResume() {
		super.onResume();
		getAsyncTaskManager().setEnabled(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getAsyncTaskManager().setEnabled(false);
	}

	/**
	 * Reads mProgrammes again in every call, so it always follows whichever vector the activity
	 * currently holds.
	 */
	private class ProgrammesAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mProgrammes.size();
		}

		@Override
		public Object getItem(int position) {
			return mProgrammes.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are simply the positions, and no stable ids are kept.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				// Inflated against the parent but not attached to it. A recycled convertView is
				// reused as is, and all three text fields are overwritten below.
				view = LayoutInflater.from(getContext()).inflate(R.layout.tvguide_list_item, parent, false);
			}
			Programme programme = mProgrammes.get(position);
			((TextView) view.findViewById(R.id.tvguide_list_item_time)).setText(getTime(programme));
			((TextView) view.findViewById(R.id.tvguide_list_item_title)).setText(programme.getTitle());
			((TextView) view.findViewById(R.id.tvguide_list_item_description)).setText(programme.getDescription());
			return view;
		}
	}
}

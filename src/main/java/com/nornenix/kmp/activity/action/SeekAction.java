/*
 * Action-bar entry that, while a channel is playing, opens a dialog with a seek timebar and
 * restarts the channel at the offset picked there. performAction needs the VideoHelper to be
 * playing and needs at least 60 seconds since the channel info's start time before it hands off to
 * showSeekDialog. The dialog is built once and reused. Each show recreates the timebar from the
 * start time, and each dismissal releases it.
 */
package com.nornenix.kmp.activity.action;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import com.nornenix.kmp.R;
import com.nornenix.kmp.activity.MainActivity;
import com.nornenix.kmp.activity.helper.VideoHelper;
import com.nornenix.kmp.api.model.ChannelInfo;
import com.nornenix.kmp.api.util.Log;
import com.nornenix.kmp.widget.ActionBar;
import com.nornenix.kmp.widget.SeekTimebarView;

public class SeekAction extends ActionBar.AbstractAction {
	private MainActivity mActivity;
	private AlertDialog mSeekDialog;
	/**
	 * Inflated once and passed to the single dialog, so getTimebar always searches this same view
	 * tree.
	 */
	private final View mDialogView;

	public SeekAction(MainActivity activity) {
		super(activity.getResources().getString(R.string.action_seek),
				R.drawable.actionbar_seek);

		mActivity = activity;
		mDialogView = mActivity.getLayoutInflater().inflate(
				R.layout.diglog_channel_seek, null);
	}

	@Override
	public void performAction(View view) {
		VideoHelper helper = mActivity.getVideoHelper();
		if (!helper.isPlaying()) {
			Toast.makeText(mActivity, R.string.seek_not_played,
					Toast.LENGTH_LONG).show();
		} else {
			ChannelInfo info = helper.getChannelInfo();
			if (info != null) {
				// Milliseconds become whole seconds before the subtraction. With start 1000 and
				// now 1030 the gap is 30, so the wait message shows and no dialog opens.
				long currentTime = System.currentTimeMillis() / 1000;
				long startTime = info.getStartTime();
				if (currentTime - startTime < 60) {
					Toast.makeText(mActivity, R.string.seek_please_wait,
							Toast.LENGTH_LONG).show();
				} else {
					showSeekDialog(startTime);
				}
			}
		}
	}

	private void showSeekDialog(final long startTime) {
		// The dialog is built only on first use. Later calls reuse it, and its OK listener does
		// not capture startTime.
		if (mSeekDialog == null) {
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle(R.string.action_seek);
				builder.setView(mDialogView);
				builder.setCancelable(true);
				builder.setPositiveButton(R.string.buttons_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// The default of 1 lets a seek go ahead even when no timebar is
								// found. A negative offset from the timebar skips the seek.
								long offset = 1;
								SeekTimebarView timebar = getTimebar();
								if (timebar != null) {
									offset = timebar.getTimeOffset();
								}
								if (offset >= 0) {
									Log.d("Seek with offset: " + offset);
									VideoHelper helper = mActivity
											.getVideoHelper();
									if (helper != null) {
										helper.playChannelOffset(offset);
									}
								}
							}
						});
				builder.setNegativeButton(R.string.buttons_cancel, null);
				mSeekDialog = builder.create();
				mSeekDialog.setCanceledOnTouchOutside(true);
				mSeekDialog
						.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								SeekTimebarView timebar = getTimebar();
								if (timebar != null) {
									timebar.release();
								}
							}
						});
			} catch (Exception e) {
				Log.d("showSeekDialog create: " + e.getMessage());
			}
		}
		try {
			mSeekDialog.show();
			// The timebar is rebuilt from startTime after the dialog is shown, on every show, to
			// pair with the release done on dismiss.
			SeekTimebarView timebar = getTimebar();
			if (timebar != null) {
				timebar.create(startTime);
			}
		} catch (Exception e) {
			Log.d("showSeekDialog show: " + e.getMessage());
		}
	}

	private SeekTimebarView getTimebar() {
		return (SeekTimebarView) mDialogView
				.findViewById(R.id.dialog_channel_seek_timebar);
	}
}

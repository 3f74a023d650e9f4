/*
 * Reuses TimebarView's drawing and dragging with milliseconds since the start time: mDuration is
 * the time from start to now and mPosition the chosen point. After create, a ticker posted every
 * second keeps moving the end, and until the user touches the bar the position follows the end.
 * release stops the ticker and clears the state. create calls release first, so a second create
 * does not post a second ticker.
 */
package com.nornenix.kmp.widget;

import android.content.Context;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.Date;

/**
 * Timebar of the seek dialog: spans from the channel's start time to now (the live edge moves on
 * every second). The user picks a point; getTimeOffset tells how many seconds it lies before now.
 */
public class SeekTimebarView extends TimebarView {
	private Handler mHandler = new Handler();
	private long mStartTime;
	private boolean mChosen;

	private Runnable mTicker = new Runnable() {
		@Override
		public void run() {
			updateNow();
			mHandler.postDelayed(this, 1000);
		}
	};

	public SeekTimebarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Start time in epoch seconds. The selection starts at the live edge.
	 */
	public void create(long startTime) {
		release();
		mStartTime = startTime;
		mTicker.run();
	}

	/**
	 * Seconds between the chosen point and now, -1 when the bar is not created.
	 */
	public long getTimeOffset() {
		if (mStartTime <= 0) {
			return -1;
		}
		updateNow();
		// Example: start 10:00:00, now 10:30:00, thumb at 10:20:00 gives a duration of 1 800 000
		// ms and a position of 1 200 000 ms, so the offset is 600 s. Without a touch the position
		// equals the duration and the offset is 0.
		return (mDuration - mPosition) / 1000;
	}

	public void release() {
		mHandler.removeCallbacks(mTicker);
		// 0 marks the bar as not created for getTimeOffset, getLabel and updateNow.
		mStartTime = 0;
		mChosen = false;
		resetTime();
	}

	private void updateNow() {
		if (mStartTime > 0) {
			// Clamped at 0, so a start time later than the device clock does not give a negative
			// duration.
			mDuration = Math.max(0, System.currentTimeMillis() - mStartTime * 1000);
			if (!mChosen) {
				mPosition = mDuration;
			}
			invalidate();
		}
	}

	@Override
	protected String getLabel() {
		if (mStartTime <= 0) {
			return "";
		}
		Date time = new Date(mStartTime * 1000 + mPosition);
		// Shows the clock time of the chosen point and how far it lies behind now. Example: a
		// point ten minutes back is shown as its time followed by "  -10:00".
		return DateFormat.getTimeFormat(getContext()).format(time) + "  -" + formatTime(mDuration - mPosition);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch fixes the position, even one that TimebarView rejects, so later ticks no
		// longer move it.
		mChosen = true;
		return super.onTouchEvent(event);
	}
}

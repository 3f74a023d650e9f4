/*
 * Turns touches into progress. The press, each move, the release and a cancel all map the y
 * coordinate to a value, and the listener is told only when that value changes. Start and stop
 * tracking calls frame the press and the release or cancel.
 */
package com.nornenix.kmp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Vertical progress bar the user drags (bottom is 0, top is the maximum).
 */
public class VerticalSeekBar extends VerticalProgressBar {
	public interface OnSeekBarChangeListener {
		void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser);
		void onStartTrackingTouch(VerticalSeekBar seekBar);
		void onStopTrackingTouch(VerticalSeekBar seekBar);
	}

	private OnSeekBarChangeListener mListener;

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
		mListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Stops parents such as a scroll view from taking over the drag once it has begun.
			getParent().requestDisallowInterceptTouchEvent(true);
			if (mListener != null) {
				mListener.onStartTrackingTouch(this);
			}
			trackTouch(event);
			break;
		case MotionEvent.ACTION_MOVE:
			trackTouch(event);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			trackTouch(event);
			if (mListener != null) {
				mListener.onStopTrackingTouch(this);
			}
			break;
		default:
			break;
		}
		// The touch is consumed whenever the bar is enabled, so the later moves of the gesture
		// reach this view.
		return true;
	}

	private void trackTouch(MotionEvent event) {
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		if (height > 0) {
			// y is clamped to the padded area, so touches above the top give max and touches below
			// the bottom give 0.
			float y = Math.max(0, Math.min(event.getY() - getPaddingTop(), height));
			// Example: height 200, max 100 and a touch 50 px below the top give round(100 * 150 /
			// 200) = 75.
			int progress = Math.round(getMax() * (height - y) / height);
			if (progress != getProgress()) {
				setProgress(progress);
				if (mListener != null) {
					// Passes getProgress, the value after setProgress clamped it, rather than the
					// computed one.
					mListener.onProgressChanged(this, getProgress(), true);
				}
			}
		}
	}
}

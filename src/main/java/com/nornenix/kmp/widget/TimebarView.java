/*
 * Holds the position, duration and buffered percent the player sets through setTime, and draws
 * them on each invalidate. A touch sets the position from its x coordinate. While a drag runs,
 * setTime is ignored so player updates do not pull the thumb back. The listener hears onThumbStart
 * on the press and onThumbEnd with the final time on release. Subclasses change the text through
 * getLabel and may write mPosition and mDuration directly.
 */
package com.nornenix.kmp.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Horizontal timebar of a seekable stream: the buffered part, the played part and a thumb the
 * user drags to a new position. Times are in milliseconds.
 */
public class TimebarView extends View {
	/**
	 * Thumb events: a drag starts, a drag ends at the given time.
	 */
	public interface ThumbListener {
		void onThumbStart();
		void onThumbEnd(int time);
	}

	/**
	 * Only the listener constructor sets this, so views inflated from XML report no thumb events.
	 */
	private ThumbListener mThumbListener;
	private Paint mPaint;
	protected long mPosition;
	protected long mDuration;
	private int mPercent;
	private boolean mDragging;

	public TimebarView(Context context, ThumbListener listener) {
		super(context);
		mThumbListener = listener;
		init();
	}

	public TimebarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// 14 scaled by the screen density, giving label text of 14 density-independent pixels.
		mPaint.setTextSize(14 * getResources().getDisplayMetrics().density);
	}

	/**
	 * Position and duration in ms, percent of the stream that is buffered. Ignored while the user
	 * drags the thumb.
	 */
	public void setTime(int position, int duration, int percent) {
		if (!mDragging) {
			mPosition = position;
			mDuration = duration;
			mPercent = percent;
			invalidate();
		}
	}

	public void resetTime() {
		mDragging = false;
		mPosition = 0;
		mDuration = 0;
		mPercent = 0;
		// Also ends a drag, so setTime takes effect again right away.
		invalidate();
	}

	/**
	 * Text drawn above the bar: position and duration.
	 */
	protected String getLabel() {
		return formatTime(mPosition) + " / " + formatTime(mDuration);
	}

	protected static String formatTime(long ms) {
		long seconds = ms / 1000;
		long hours = seconds / 3600;
		if (hours > 0) {
			// Example: 3 725 000 ms is 3725 s and gives "1:02:05", while 65 000 ms gives "01:05".
			return String.format("%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
		}
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}

	private float getBarLeft() {
		// A margin of a quarter of the view's height on each side leaves room for the thumb
		// circle, whose radius is 3/16 of the height.
		return getHeight() / 4f;
	}

	private float getBarWidth() {
		return getWidth() - 2 * getBarLeft();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float left = getBarLeft();
		float width = getBarWidth();
		float y = getHeight() * 0.65f;
		float bar = getHeight() / 16f;
		// The position is capped at the duration, so the thumb never passes the end. With no
		// duration nothing is shown as played.
		float played = mDuration > 0 ? width * Math.min(mPosition, mDuration) / mDuration : 0;

		// Layers are drawn in order (full bar, buffered part, played part), so each one covers the
		// one before.
		mPaint.setColor(Color.DKGRAY);
		canvas.drawRect(left, y - bar, left + width, y + bar, mPaint);
		mPaint.setColor(Color.GRAY);
		canvas.drawRect(left, y - bar, left + width * mPercent / 100f, y + bar, mPaint);
		mPaint.setColor(Color.WHITE);
		canvas.drawRect(left, y - bar, left + played, y + bar, mPaint);
		canvas.drawCircle(left + played, y, bar * 3, mPaint);
		canvas.drawText(getLabel(), left, getHeight() * 0.35f, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With no duration or no room for the bar the touch is not taken. This also keeps the
		// division below from using a zero width.
		if (mDuration <= 0 || getBarWidth() <= 0) {
			return false;
		}
		// x is clamped to the bar, so dragging past either end gives 0 or the full duration.
		float x = Math.max(0, Math.min(event.getX() - getBarLeft(), getBarWidth()));
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDragging = true;
			if (mThumbListener != null) {
				mThumbListener.onThumbStart();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
			mDragging = false;
			break;
		default:
			// Other actions, such as cancel, end the drag without moving the thumb or calling
			// onThumbEnd.
			mDragging = false;
			return true;
		}
		// Example: duration 600 000 ms, bar 300 px, touch 75 px into the bar gives 150 000 ms.
		mPosition = (long) (mDuration * x / getBarWidth());
		invalidate();
		if (event.getAction() == MotionEvent.ACTION_UP && mThumbListener != null) {
			mThumbListener.onThumbEnd((int) mPosition);
		}
		return true;
	}
}

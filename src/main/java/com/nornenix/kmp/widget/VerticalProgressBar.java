/*
 * Draws a dark track in the middle third of the padded width and a white fill rising from its
 * bottom in proportion to progress over max. Both setters clamp their value and redraw.
 */
package com.nornenix.kmp.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Progress bar that fills from the bottom up (the player's volume level).
 */
public class VerticalProgressBar extends View {
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mMax = 100;
	private int mProgress;

	public VerticalProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getMax() {
		return mMax;
	}

	public void setMax(int max) {
		// A max below 1 becomes 1, so onDraw never divides by zero. The current progress is then
		// clamped again to the new max.
		mMax = max > 0 ? max : 1;
		setProgress(mProgress);
	}

	public int getProgress() {
		return mProgress;
	}

	public void setProgress(int progress) {
		// Example: with max 100, progress 150 becomes 100 and -5 becomes 0.
		mProgress = Math.max(0, Math.min(progress, mMax));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		float left = getPaddingLeft() + width / 3f;
		float right = getPaddingLeft() + width * 2 / 3f;
		float bottom = getPaddingTop() + height;

		mPaint.setColor(Color.DKGRAY);
		canvas.drawRect(left, getPaddingTop(), right, bottom, mPaint);
		mPaint.setColor(Color.WHITE);
		// Example: a padded height of 200 px and progress 25 of 100 give a fill 50 px tall from
		// the bottom.
		canvas.drawRect(left, bottom - height * (float) mProgress / mMax, right, bottom, mPaint);
	}
}

/*
 * Each change of visibility cancels a running countdown. Becoming VISIBLE reads the tag and
 * restarts the countdown, which reposts itself every second on the button's own handler until it
 * reaches zero and enables the button.
 */
package com.nornenix.kmp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.nornenix.kmp.R;

/**
 * Button that skips an ad. When shown, its tag holds the skip time in seconds: the button counts
 * down and can be pressed once the time is over.
 */
public class SkipButton extends Button {
	private int mSecondsLeft;

	private Runnable mCountdown = new Runnable() {
		@Override
		public void run() {
			// Example: a tag of 3 shows the wait text with 3, 2 and 1 a second apart, then enables
			// the button with the skip text. A tag that is not an Integer enables the button at
			// once.
			if (mSecondsLeft > 0) {
				setEnabled(false);
				setText(getContext().getString(R.string.skipbutton_wait, mSecondsLeft));
				mSecondsLeft--;
				postDelayed(this, 1000);
			} else {
				setEnabled(true);
				setText(R.string.skipbutton_skip);
			}
		}
	};

	public SkipButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// Removing the callback first keeps two countdowns from running when the button is shown
		// twice.
		removeCallbacks(mCountdown);
		if (visibility == VISIBLE) {
			Object tag = getTag();
			mSecondsLeft = (tag instanceof Integer) ? ((Integer) tag).intValue() : 0;
			mCountdown.run();
		}
	}
}

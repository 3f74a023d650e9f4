/*
 * Adapts the platform ScaleGestureDetector. The caller feeds touch events through onTouchEvent,
 * and the inner listener forwards each scale callback to the caller's listener. Each callback is
 * passed this wrapper rather than the platform detector.
 */
package com.nornenix.kmp.util.support;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Pinch detector: wraps android.view.ScaleGestureDetector and reports to a listener that is
 * handed this object.
 */
public class SupportScaleGestureDetector {

	public interface OnScaleGestureListener {
		boolean onScale(SupportScaleGestureDetector detector);

		boolean onScaleBegin(SupportScaleGestureDetector detector);

		void onScaleEnd(SupportScaleGestureDetector detector);
	}

	/**
	 * All gesture state lives in the platform detector; the wrapper adds none of its own.
	 */
	private final ScaleGestureDetector mDetector;

	public SupportScaleGestureDetector(Context context, final OnScaleGestureListener listener) {
		mDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
			public boolean onScale(ScaleGestureDetector detector) {
				// Return values pass straight through. onScaleBegin returning false makes the
				// platform detector ignore the rest of that gesture.
				return listener.onScale(SupportScaleGestureDetector.this);
			}

			public boolean onScaleBegin(ScaleGestureDetector detector) {
				return listener.onScaleBegin(SupportScaleGestureDetector.this);
			}

			public void onScaleEnd(ScaleGestureDetector detector) {
				listener.onScaleEnd(SupportScaleGestureDetector.this);
			}
		});
	}

	public boolean onTouchEvent(MotionEvent event) {
		// Returns whatever the platform detector returns for the event.
		return mDetector.onTouchEvent(event);
	}
}

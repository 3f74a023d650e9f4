/*
 * init takes over VideoView's prepared and error listeners, and the listeners set from outside are
 * forwarded to afterwards, so this class's own steps always run first. On prepare it keeps the
 * MediaPlayer, applies the stored volume and seeks a resumed recording. A non-null mMediaPlayer
 * means a prepared stream, and every path that drops the stream (new URI, suspend, stop, error)
 * clears it. startProgress begins a once-a-second report of position, buffer and duration to the
 * controller. stopProgress ends that report and tells the controller the stream is complete.
 */
package com.nornenix.kmp.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.VideoView;

import com.nornenix.kmp.api.util.Log;
import com.nornenix.kmp.widget.MediaController.MediaController;

/**
 * VideoView driven by the app's MediaController: keeps the MediaPlayer it gets when prepared (for
 * the volume), feeds the controller's timebar with the progress, remembers the position of a
 * suspended recording (DVR) and reports close and size requests to the player's owner.
 */
public class VideoViewExt extends VideoView {
	private static final int PROGRESS_INTERVAL = 1000;

	public interface OnCloseChannelListener {
		void onCloseChannel(boolean fromDialog);
	}

	public interface OnChangeSizeListener {
		void onChangeSize(boolean fromUser);
	}

	private MediaController mController;
	/** The prepared stream's player, null until it is prepared. */
	private MediaPlayer mMediaPlayer;
	private boolean mDvr;
	private int mResumePosition;
	/**
	 * -1 means no volume has been set yet, so a prepared stream keeps the player's default.
	 */
	private float mVolumeLeft = -1;
	private float mVolumeRight = -1;
	private Handler mHandler = new Handler();
	private OnCloseChannelListener mOnCloseChannelListener;
	private OnChangeSizeListener mOnChangeSizeListener;
	private MediaPlayer.OnPreparedListener mOnPreparedListener;
	private MediaPlayer.OnErrorListener mOnErrorListener;

	/**
	 * Installed as the VideoView's own listener in init; listeners from callers go to
	 * mOnPreparedListener instead.
	 */
	private MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			mMediaPlayer = mp;
			if (mVolumeLeft >= 0) {
				setVolume(mVolumeLeft, mVolumeRight);
			}
			// a suspended recording continues where it stopped
			if (mResumePosition > 0) {
				seekTo(mResumePosition);
				// Cleared after seeking, so only the first prepare after a suspend jumps to the
				// stored position.
				mResumePosition = 0;
			}
			if (mOnPreparedListener != null) {
				mOnPreparedListener.onPrepared(mp);
			}
		}
	};

	private MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Log.d("VideoViewExt: error " + what + "/" + extra);
			mMediaPlayer = null;
			stopProgress();
			// With no outside listener this returns false, and the VideoView then goes on with its
			// own error handling.
			return mOnErrorListener != null && mOnErrorListener.onError(mp, what, extra);
		}
	};

	private Runnable mProgress = new Runnable() {
		@Override
		public void run() {
			if (mController != null && mMediaPlayer != null) {
				int duration = getDuration();
				mController.notifyProgress(getCurrentPosition(), getBufferPercentage(), duration);
			}
			// The task reposts itself even before the stream is prepared, so reports begin once it
			// is ready. Only stopProgress ends the loop.
			mHandler.postDelayed(this, PROGRESS_INTERVAL);
		}
	};

	public VideoViewExt(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// super is used here because the overrides below only store the caller's listener.
		super.setOnPreparedListener(mPreparedListener);
		super.setOnErrorListener(mErrorListener);
	}

	@Override
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		mOnPreparedListener = l;
	}

	@Override
	public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
		mOnErrorListener = l;
	}

	/**
	 * The controller whose timebar gets the progress and which shows on a touch.
	 */
	public void setController(MediaController controller) {
		mController = controller;
	}

	public void setOnCloseChannelListener(OnCloseChannelListener l) {
		mOnCloseChannelListener = l;
	}

	public OnCloseChannelListener getOnCloseChannelListener() {
		return mOnCloseChannelListener;
	}

	public void setOnChangeSizeListener(OnChangeSizeListener l) {
		mOnChangeSizeListener = l;
	}

	/**
	 * Asks the player's owner to switch between full screen and the smaller view.
	 */
	public void changeSize(boolean fromUser) {
		if (mOnChangeSizeListener != null) {
			mOnChangeSizeListener.onChangeSize(fromUser);
		}
	}

	public boolean isDvr() {
		return mDvr;
	}

	public void setDvr(boolean dvr) {
		mDvr = dvr;
	}

	/**
	 * Shared preferences of the player (the volume level).
	 */
	public SharedPreferences getVideoSharedPreferences() {
		return getContext().getSharedPreferences("video", Context.MODE_PRIVATE);
	}

	/**
	 * Volume from 0 to 1; kept and applied again whenever a stream is prepared.
	 */
	public void setVolume(float left, float right) {
		mVolumeLeft = left;
		mVolumeRight = right;
		if (mMediaPlayer != null) {
			try {
				// The player may throw when its state does not allow the call. The failure is only
				// logged, and the stored values are applied again at the next prepare.
				mMediaPlayer.setVolume(left, right);
			} catch (Exception e) {
				Log.d("VideoViewExt: setVolume " + e.getMessage());
			}
		}
	}

	/**
	 * True when a prepared stream can be started again without opening it.
	 */
	public boolean canPlay() {
		return mMediaPlayer != null;
	}

	@Override
	public void setVideoURI(android.net.Uri uri) {
		mMediaPlayer = null;
		// A new stream drops any position remembered from a suspended recording.
		mResumePosition = 0;
		super.setVideoURI(uri);
	}

	/**
	 * Releases the stream; a recording remembers its position for baseResume().
	 */
	@Override
	public void suspend() {
		if (mDvr && mMediaPlayer != null) {
			// The position is in milliseconds and is read before baseSuspend drops the player.
			mResumePosition = getCurrentPosition();
		}
		baseSuspend();
	}

	/**
	 * Releases the stream (a live stream opens at its live point again).
	 */
	public void baseSuspend() {
		mMediaPlayer = null;
		stopProgress();
		super.suspend();
	}

	/**
	 * Opens the suspended stream again.
	 */
	public void baseResume() {
		// super.resume reopens the stream, and start asks it to play once prepared.
		// mPreparedListener then seeks to any remembered position.
		super.resume();
		start();
	}

	@Override
	public void stopPlayback() {
		mMediaPlayer = null;
		mResumePosition = 0;
		stopProgress();
		super.stopPlayback();
	}

	public void startProgress() {
		// Removing the task first keeps repeated calls from running two loops.
		mHandler.removeCallbacks(mProgress);
		mHandler.post(mProgress);
	}

	public void stopProgress() {
		mHandler.removeCallbacks(mProgress);
		if (mController != null) {
			mController.notifyComplete();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// A press opens the controller unless it is showing its loading state. The event is always
		// consumed, so no view below this one gets it.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && mController != null && !mController.isShowingLoading()) {
			mController.show();
		}
		return true;
	}
}

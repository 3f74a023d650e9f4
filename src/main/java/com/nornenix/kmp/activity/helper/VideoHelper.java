/*
 * Runs channel and recording playback on the main activity's video view. start(int) hands a
 * channel to the ads helper, the channel info reply arrives in onChannelInfo, and playStream picks
 * a url for play. start(String) sends a recording url straight to play. mPlayedUrl is the flag for
 * "playing now": play sets it, stop clears it, and most callbacks check it first. Two runnables on
 * the activity's async handler bound playback: a delayed first play for local channels, and a
 * watch timeout for non-subscribers that stops the player and opens the login screen. The
 * activity's lifecycle calls suspend the player on pause and resume it on start.
 */
package com.nornenix.kmp.activity.helper;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.nornenix.kmp.FilmOnTV;
import com.nornenix.kmp.R;
import com.nornenix.kmp.ScreenHelper;
import com.nornenix.kmp.activity.LoginActivity;
import com.nornenix.kmp.activity.MainActivity;
import com.nornenix.kmp.api.API;
import com.nornenix.kmp.api.model.Channel;
import com.nornenix.kmp.api.model.ChannelInfo;
import com.nornenix.kmp.api.model.ChannelStream;
import com.nornenix.kmp.api.model.RecordingRequest;
import com.nornenix.kmp.api.util.Log;
import com.nornenix.kmp.util.AsyncTaskManager.Task;
import com.nornenix.kmp.util.AsyncTaskManager.Command.BrokenChannelCommand;
import com.nornenix.kmp.util.AsyncTaskManager.Command.ChannelInfoCommand;
import com.nornenix.kmp.util.AsyncTaskManager.Command.ChannelInfoDebugCommand;
import com.nornenix.kmp.util.AsyncTaskManager.Command.RecordRequestCommand;
import com.nornenix.kmp.widget.MediaController.MediaController;
import com.nornenix.kmp.widget.VideoViewExt;

/**
 * Player helper of MainActivity: fetches a channel's streams, plays the high or low one in the
 * VideoViewExt and drives the MediaController (loading view, stream toggler, recording, timebar).
 * States: 1 player hidden, 2 player beside the channel list, 3 full screen.
 */
public class VideoHelper {
	private MainActivity mActivity;
	private Context mContext;
	private AdsHelper mAdsHelper;
	/**
	 * Starts at 1 and changes only through setState; the controller and the loading view are shown
	 * only when it is not 1.
	 */
	private int mState = 1;

	private View mPlayerView;
	private VideoViewExt mVideoView;
	private TextView mPlayerInfo;
	private MediaController mMediaController;

	/**
	 * Id of the channel being set up or played, and 0 after clearPlayerState; isFreeSdGuest looks
	 * it up, so it must be current before the quality choice in onChannelInfo.
	 */
	private int mChannel;
	/**
	 * Null for recordings and after clearPlayerState; recording, seeking and stream choice all do
	 * nothing without it.
	 */
	private ChannelInfo mChannelInfo;
	// the url playing now (null when stopped) and the last one played (for resume after stop)
	private String mPlayedUrl;
	private String mLastUrl;
	/**
	 * True only between suspend and the next resume, play or stop, while mPlayedUrl is still set.
	 */
	private boolean mSuspended;
	/**
	 * Set by activityOnPause when a stream was running, so that activityOnStart resumes it.
	 */
	private boolean mPlayAfterPause;
	/**
	 * Uptime in ms when the last channel info arrived; the watch timeout fires at this time plus
	 * the stream's timeout.
	 */
	private long mWatchStart;

	private Runnable mWatchTimeout = new Runnable() {
		@Override
		public void run() {
			Log.d("VideoHelper: watch timeout");
			// Captured before stop clears mPlayedUrl, so the login screen opens only if something
			// was actually playing when the timeout fired.
			boolean playing = mPlayedUrl != null;
			stop();
			clearPlayerState();
			if (playing) {
				mActivity.hidePlayer();
				Intent intent = new Intent(mContext, LoginActivity.class);
				// The extra tells the login screen it was opened because the free watch time ran
				// out.
				intent.putExtra("needSubscription", true);
				mActivity.startActivityForResult(intent, MainActivity.ACTIVITY_REQUEST_LOGIN);
			}
		}
	};

	private Runnable mPlayAfterStartTimeout = new Runnable() {
		@Override
		public void run() {
			playStream();
		}
	};

	private MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			Log.d("VideoHelper: prepared " + mPlayedUrl);
			mMediaController.hideLoading();
			showPlayerInfo(false);
			// The controller appears only while the player is visible, in state 2 or 3.
			if (mState != 1) {
				mMediaController.show();
			}
			// Debug builds report every live stream that prepares; recordings are skipped.
			if (API.isAndroidDebug && mChannelInfo != null && !mVideoView.isDvr()) {
				mActivity.getAsyncTaskManager().setupTask(new Task(new ChannelInfoDebugCommand(mChannelInfo.getId(), mPlayedUrl)));
			}
		}
	};

	private MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// Saved before stop nulls mPlayedUrl, so the log and the broken-channel report can
			// still name the failed url.
			String url = mPlayedUrl;
			Log.d("VideoHelper: player error " + what + "/" + extra + " " + url);
			stop();
			Toast.makeText(mContext, mContext.getString(R.string.videoplayer_player_error, what, extra), Toast.LENGTH_LONG).show();
			if (mChannelInfo != null && url != null && !mVideoView.isDvr()) {
				mActivity.getAsyncTaskManager().setupTask(new Task(new BrokenChannelCommand(mChannelInfo.getId(), url)));
			}
			// Returning true reports the error as handled after the player has been stopped and
			// the user told.
			return true;
		}
	};

	private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			stop();
		}
	};

	private VideoViewExt.OnCloseChannelListener mCloseListener = new VideoViewExt.OnCloseChannelListener() {
		@Override
		public void onCloseChannel(boolean fromDialog) {
			// like Back on the main screen: full screen returns to the list, otherwise the channel stops
			if (mState == 3) {
				mActivity.hidePlayer();
				// In full screen, only a close from the dialog also stops playback; a plain close
				// calls hidePlayer and leaves the stream running.
				if (fromDialog) {
					stop();
				}
			} else {
				stop();
			}
		}
	};

	private VideoViewExt.OnChangeSizeListener mChangeSizeListener = new VideoViewExt.OnChangeSizeListener() {
		@Override
		public void onChangeSize(boolean fromUser) {
			// Full screen asks the activity to hide the player and any other state asks it to show
			// it; fromUser is not read.
			if (mState == 3) {
				mActivity.hidePlayer();
			} else {
				mActivity.showPlayer();
			}
		}
	};

	private MediaController.OnStreamChangedListener mStreamListener = new MediaController.OnStreamChangedListener() {
		@Override
		public void onStreamChange(int stream) {
			// For example, a guest on a free SD channel picks high: the controller is put back to
			// low at once, and after the callback returns the player stops and the login screen
			// opens with the channel id in needFreeSD.
			if (stream == MediaController.STREAM_HIGH && isFreeSdGuest()) {
				// guests watch free SD channels in low quality only: log in first (posted, the
				// controller shows itself again once this callback returns)
				final int channel = mChannel;
				mMediaController.setStream(MediaController.STREAM_LOW);
				mMediaController.updateStreamToggler();
				mActivity.getAsyncHandler().post(new Runnable() {
					@Override
					public void run() {
						stop();
						mActivity.hidePlayer();
						Intent intent = new Intent(mContext, LoginActivity.class);
						intent.putExtra("needFreeSD", channel);
						mActivity.startActivityForResult(intent, MainActivity.ACTIVITY_REQUEST_LOGIN);
					}
				});
			} else {
				// The choice becomes the saved quality, which onChannelInfo reads again for the
				// next channel.
				API.getInstance().getSetting().setCurrentQuality(stream == MediaController.STREAM_HIGH);
				playStream();
			}
		}
	};

	private MediaController.OnRecordingListener mRecordingListener = new MediaController.OnRecordingListener() {
		@Override
		public boolean onRecordingStart() {
			// Returns false when there is no channel info or nothing is playing; it returns true
			// once recording has started on the channel info.
			if (mChannelInfo == null || mPlayedUrl == null) {
				return false;
			}
			mChannelInfo.startRecording();
			Toast.makeText(mContext, R.string.videoplayer_record_started, Toast.LENGTH_SHORT).show();
			return true;
		}

		@Override
		public boolean onRecordingStop() {
			// Always returns true; with no channel info there is nothing to stop or send.
			if (mChannelInfo == null) {
				return true;
			}
			mChannelInfo.stopRecording();
			RecordingRequest request = mChannelInfo.getLastRecording();
			if (request != null) {
				// An invalid request shows its error and is never sent. A valid one takes the
				// channel's title when the channel is known and is sent as a task with a progress
				// message.
				if (!request.isValid()) {
					showRecordError(request.getError());
				} else {
					Channel channel = FilmOnTV.getChannel(mChannelInfo.getId());
					if (channel != null) {
						request.setTitle(channel.getTitle());
					}
					Task task = new Task(new RecordRequestCommand(mChannelInfo.getId(), request));
					task.setMessage(mContext.getString(R.string.videoplayer_record_sending));
					mActivity.getAsyncTaskManager().setupTask(task);
				}
			}
			return true;
		}
	};

	public VideoHelper() {
		Log.d("Construct: VideoHelper()");
		// Takes the activity from MainActivity.getInstance, so it must be built after that
		// instance exists and its layout holds the player views.
		mActivity = MainActivity.getInstance();
		mContext = mActivity.getContext();

		mPlayerView = mActivity.findViewById(R.id.videoplayer);
		mPlayerInfo = (TextView) mActivity.findViewById(R.id.videoplayer_info);
		mVideoView = (VideoViewExt) mActivity.findViewById(R.id.videoplayer_view);
		// The video view reports prepare, error, completion, close and size changes back to this
		// helper through these listeners.
		mVideoView.setOnPreparedListener(mPreparedListener);
		mVideoView.setOnErrorListener(mErrorListener);
		mVideoView.setOnCompletionListener(mCompletionListener);
		mVideoView.setOnCloseChannelListener(mCloseListener);
		mVideoView.setOnChangeSizeListener(mChangeSizeListener);

		// the controller floats above the video view; the player is set first for the volume level
		mMediaController = new MediaController(mActivity);
		mMediaController.setMediaPlayer(mVideoView);
		mMediaController.setAnchorView(mVideoView);
		mMediaController.setAnchorLoadingView(mVideoView);
		mMediaController.setOnStreamChangedListener(mStreamListener);
		mMediaController.setOnRecordingListener(mRecordingListener);
		// The view and the controller point at each other, so the view can work the controller it
		// shows.
		mVideoView.setController(mMediaController);
	}

	public AdsHelper getAdsHelper() {
		// Created on first use with this helper, then reused for later channels.
		if (mAdsHelper == null) {
			mAdsHelper = new AdsHelper(this);
		}
		return mAdsHelper;
	}

	public int getState() {
		return mState;
	}

	public void setState(int state) {
		mState = state;
		// State 3 uses the off icon on big screens and the return icon elsewhere; states 1 and 2
		// show the fullscreen-on icon.
		if (state == 3) {
			mMediaController.setFullscreenIcon(ScreenHelper.isBig() ? R.drawable.widget_mediacontroller_fullscreen_off_background
					: R.drawable.widget_mediacontroller_fullscreen_return_background);
		} else {
			mMediaController.setFullscreenIcon(R.drawable.videoplayer_fullscreen_on);
		}
		// floating windows follow the player's new size once it is laid out
		mVideoView.post(new Runnable() {
			@Override
			public void run() {
				// The state is read when the runnable runs, not when setState is called, so a
				// quick switch to 1 before layout keeps the controller hidden.
				if (mState != 1) {
					mMediaController.reshow();
				}
			}
		});
	}

	/**
	 * Play a channel: checks it, then the ads helper shows an ad or asks for the channel's info.
	 */
	public void start(int channel) {
		Channel item = FilmOnTV.getChannel(channel);
		// An unknown or unwatchable channel never reaches stop, so only the toast and hidePlayer
		// happen; the current stream is not stopped here.
		if (item == null || !item.isWatchable()) {
			Toast.makeText(mContext, item == null ? R.string.videoplayer_channel_unknown : R.string.videoplayer_parental_blocked,
					Toast.LENGTH_LONG).show();
			mActivity.hidePlayer();
		} else {
			// Stopping, then clearing, keeps the previous channel's timeout, info and last url
			// from carrying into the new one.
			stop();
			clearPlayerState();
			mChannel = channel;
			getAdsHelper().showOrPlay(channel);
		}
	}

	/**
	 * Play a recording url.
	 */
	public void start(String url) {
		stop();
		clearPlayerState();
		// DVR mode: no stream toggle, no recording, timebar on. mChannelInfo stays null after
		// clearPlayerState, so the seek and recording callbacks do nothing.
		mVideoView.setDvr(true);
		mMediaController.setStreamTogglerEnabled(false);
		mMediaController.setRecordingEnabled(false);
		mMediaController.setTimebarEnabled(true);
		play(url);
	}

	public void sendChannelInfoRequest(int channel) {
		// Set before the request so isFreeSdGuest and the ads helper see the requested channel
		// while the reply is pending.
		mChannel = channel;
		Task task = new Task(new ChannelInfoCommand(channel));
		task.setMessage(mContext.getString(R.string.videoplayer_loading_channel));
		mActivity.getAsyncTaskManager().setupTask(task);
	}

	public void onChannelInfo(Task task) {
		ChannelInfo info = null;
		String error = null;
		// A cancelled task is not read, so info stays null; no toast appears, and the info text
		// shows only if nothing plays.
		if (!task.isCancelled()) {
			try {
				Object result = task.get();
				if (result instanceof ChannelInfo) {
					info = (ChannelInfo) result;
				} else if (result instanceof Exception) {
					// An exception returned as the result, rather than thrown, supplies the
					// toast's message in the same way.
					error = ((Exception) result).getMessage();
				}
			} catch (Exception e) {
				error = e.getMessage();
			}
		}
		if (info == null) {
			Log.d("VideoHelper: no channel info " + error);
			if (!task.isCancelled()) {
				Toast.makeText(mContext, mContext.getString(R.string.videoplayer_channel_error, error != null ? error : ""),
						Toast.LENGTH_LONG).show();
			}
			// The current stream, if any, is left playing when the info fails.
			showPlayerInfo(true);
			return;
		}

		// The old stream and its pending delayed start are cancelled before the new info is
		// stored. The old watch timeout is removed too, because playStream posts a new one.
		stop();
		showPlayerInfo(false);
		mActivity.getAsyncHandler().removeCallbacks(mWatchTimeout);
		// The id from the reply replaces the requested one.
		mChannel = info.getId();
		mChannelInfo = info;
		mVideoView.setDvr(false);

		// free SD channels play low for guests; the toggler needs both streams
		boolean high = API.getInstance().getSetting().isCurrentQualityHigh() && !isFreeSdGuest();
		mMediaController.setStream(high ? MediaController.STREAM_HIGH : MediaController.STREAM_LOW);
		// The toggler is enabled only when both urls are non-empty; otherwise playStream falls
		// back to whichever one exists.
		mMediaController.setStreamTogglerEnabled(getUrl(info.getStreamHigh()) != null && getUrl(info.getStreamLow()) != null);
		mMediaController.setRecordingEnabled(info.isRecordable());

		// the guest's watch timeout counts from here, a stream switch does not reset it
		mWatchStart = SystemClock.uptimeMillis();

		// Example: a local channel with a start timeout of 5 plays after 5000 ms, with the loading
		// view shown meanwhile; stop or play removes the pending start.
		if (info.isLocal()) {
			Toast.makeText(mContext, info.getStartTimeoutMessage(), Toast.LENGTH_LONG).show();
			mMediaController.showLoading();
			mActivity.getAsyncHandler().postDelayed(mPlayAfterStartTimeout, info.getStartTimeout() * 1000L);
		} else {
			playStream();
		}
	}

	public void onRecordRequest(Task task) {
		Object result = null;
		String error = null;
		try {
			result = task.get();
			if (result instanceof Exception) {
				error = ((Exception) result).getMessage();
			}
		} catch (Exception e) {
			error = e.getMessage();
		}
		// A RecordingRequest result goes through showRecordError, which shows the saved message
		// unless its code is too-small or past. Anything else shows the failure toast unless the
		// task was cancelled.
		if (result instanceof RecordingRequest) {
			showRecordError(((RecordingRequest) result).getError());
		} else if (!task.isCancelled()) {
			Toast.makeText(mContext, mContext.getString(R.string.videoplayer_record_failed, error != null ? error : ""),
					Toast.LENGTH_LONG).show();
		}
	}

	public void onChannelInfoDebug(Task task) {
		try {
			Log.d("VideoHelper: channel info debug sent: " + task.get());
		} catch (Exception e) {
			Log.d("VideoHelper: channel info debug " + e.getMessage());
		}
	}

	public void onBrokenChannel(Task task) {
		try {
			Log.d("VideoHelper: broken channel reported: " + task.get());
		} catch (Exception e) {
			Log.d("VideoHelper: broken channel " + e.getMessage());
		}
	}

	public ChannelInfo getChannelInfo() {
		return mChannelInfo;
	}

	/**
	 * Plays the live stream the given seconds before now (seek back from SeekAction).
	 */
	public void playChannelOffset(long offset) {
		if (mChannelInfo != null && mPlayedUrl != null) {
			mChannelInfo.setForwardOffset(offset);
			// Example: at 1,000,000 s now with offset 60 and stream start 999,000 s, the position
			// is 940 s and the seek goes to 940000 ms; negative positions clamp to 0.
			long position = System.currentTimeMillis() / 1000 - offset - mChannelInfo.getStartTime();
			mVideoView.seekTo((int) Math.max(0, position * 1000));
			if (!mVideoView.isPlaying()) {
				mVideoView.start();
			}
			mMediaController.show();
		}
	}

	public boolean isPlaying() {
		// A suspended player counts as not playing even though its url is kept.
		return mPlayedUrl != null && !mSuspended && mVideoView.isPlaying();
	}

	public String getPlayedUrl() {
		return mPlayedUrl;
	}

	/**
	 * Continues a suspended player or plays the last stream again after stop().
	 */
	public void resume() {
		// A suspended player continues in place through baseResume. A stopped one restarts from
		// mLastUrl, which clearPlayerState nulls so that an old channel is not resumed.
		if (mSuspended) {
			mSuspended = false;
			mMediaController.showLoading();
			mVideoView.baseResume();
		} else if (mPlayedUrl == null && mLastUrl != null) {
			play(mLastUrl);
		}
	}

	public void suspend() {
		hideAllControls();
		// Only an active, not yet suspended stream is suspended, so repeated calls do nothing
		// more.
		if (mPlayedUrl != null && !mSuspended) {
			mSuspended = true;
			mVideoView.suspend();
		}
	}

	public void stop() {
		// Cancels a pending delayed start, so a local channel does not begin after it was stopped.
		// The watch timeout stays posted; clearPlayerState removes it.
		mActivity.getAsyncHandler().removeCallbacks(mPlayAfterStartTimeout);
		hideAllControls();
		if (mPlayedUrl != null) {
			Log.d("VideoHelper: stop " + mPlayedUrl);
			mVideoView.stopPlayback();
		}
		// Cleared after stopPlayback so that showPlayerInfo below sees nothing playing and shows
		// the info text; mLastUrl is kept for resume.
		mPlayedUrl = null;
		mSuspended = false;
		// The seek action stays hidden until playStream finds a seekable url.
		mActivity.getActionBarHelper().hideAction(mActivity.mSeekAction);
		showPlayerInfo(true);
	}

	/**
	 * Forgets the last channel (nothing to resume).
	 */
	public void clearPlayerState() {
		mActivity.getAsyncHandler().removeCallbacks(mWatchTimeout);
		mChannel = 0;
		mChannelInfo = null;
		mLastUrl = null;
		// Nothing is resumed on the next start once the channel is forgotten.
		mPlayAfterPause = false;
		// A recording's DVR flag must not carry into the next channel's error and debug reporting.
		mVideoView.setDvr(false);
	}

	public void setPlayAfterPause(boolean play) {
		mPlayAfterPause = play;
	}

	/**
	 * The info text shows only while nothing plays.
	 */
	public void showPlayerInfo(boolean show) {
		mPlayerInfo.setVisibility(show && mPlayedUrl == null ? View.VISIBLE : View.GONE);
	}

	public void hideAllControls() {
		mMediaController.hide();
		mMediaController.hideLoading();
	}

	public void playerHide() {
		hideAllControls();
		mPlayerView.setVisibility(View.GONE);
	}

	public void playerShow() {
		mPlayerView.setVisibility(View.VISIBLE);
	}

	public void activityOnStart() {
		// resume what activityOnPause suspended
		if (mPlayAfterPause && (mState == 2 || mState == 3)) {
			resume();
		}
		// Reset after every start, so a later start without a pause does not resume.
		mPlayAfterPause = false;
	}

	public void activityOnResume() {
		// A channel chosen in the TV guide takes precedence over a pending recording. Each is
		// cleared so it plays only once: the channel before playChannel, the recording after it.
		int channel = mActivity.getPlayAfterTvguide();
		String dvr = mActivity.getPlayDvr();
		if (channel > 0) {
			mActivity.setPlayAfterTvguide(0);
			mActivity.playChannel(channel);
		} else if (dvr != null && dvr.length() > 0) {
			mActivity.playChannel(dvr);
			mActivity.setPlayDvr(0, "");
		}
	}

	public void activityOnPause() {
		// Read before suspend sets mSuspended, which would make it false.
		mPlayAfterPause = mPlayedUrl != null && !mSuspended;
		suspend();
	}

	public void activityOnStop() {
		hideAllControls();
	}

	private boolean isFreeSdGuest() {
		Channel channel = FilmOnTV.getChannel(mChannel);
		// True only for a known free SD channel while nobody is logged in.
		return channel != null && channel.isFreeSdMode() && !API.getInstance().isLoggedIn();
	}

	private static String getUrl(ChannelStream stream) {
		// An empty url counts the same as a missing stream or url.
		return (stream != null && stream.getUrl() != null && stream.getUrl().length() > 0) ? stream.getUrl() : null;
	}

	/**
	 * Plays the stream of the controller's quality (the other one if it is missing).
	 */
	private void playStream() {
		if (mChannelInfo != null) {
			ChannelStream stream = mChannelInfo.getStreamLow();
			// Example: if high is chosen but its url is empty, low plays; if low is chosen but its
			// url is empty, high plays; if neither has a url, the not-found toast shows and
			// playback stops.
			if ((mMediaController.isHighStream() && getUrl(mChannelInfo.getStreamHigh()) != null) || getUrl(stream) == null) {
				stream = mChannelInfo.getStreamHigh();
			}
			String url = getUrl(stream);
			if (url == null) {
				Toast.makeText(mContext, R.string.videoplayer_streamerror_notfound, Toast.LENGTH_LONG).show();
				stop();
			} else {
				// each stream has its own watch timeout (the info's one when it has none)
				long timeout = stream.getWatchTimeout() > 0 ? stream.getWatchTimeout() : mChannelInfo.getWatchTimeout();
				mActivity.getAsyncHandler().removeCallbacks(mWatchTimeout);
				// Subscribers never get a timeout. Example: info at uptime 10,000 ms with a 300 s
				// timeout fires at 310,000 ms, still counted from mWatchStart after a stream
				// switch.
				if (timeout > 0 && !API.getInstance().isSubscriber()) {
					mActivity.getAsyncHandler().postAtTime(mWatchTimeout, mWatchStart + timeout * 1000);
				}
				// The timebar and the seek action both follow whether the chosen url is seekable.
				mMediaController.setTimebarEnabled(mChannelInfo.isSeekable(url));
				if (mChannelInfo.isSeekable(url)) {
					mActivity.getActionBarHelper().showAction(mActivity.mSeekAction);
				} else {
					mActivity.getActionBarHelper().hideAction(mActivity.mSeekAction);
				}
				play(url);
			}
		}
	}

	private void play(String url) {
		Log.d("VideoHelper: play " + url);
		mActivity.getAsyncHandler().removeCallbacks(mPlayAfterStartTimeout);
		hideAllControls();
		// The previous stream is stopped directly rather than through stop, so the watch timeout
		// and the seek action stay as playStream set them.
		if (mPlayedUrl != null) {
			mVideoView.stopPlayback();
		}
		mPlayedUrl = url;
		mLastUrl = url;
		mSuspended = false;
		showPlayerInfo(false);
		mVideoView.setVideoURI(Uri.parse(url));
		mVideoView.start();
		mVideoView.requestFocus();
		// The loading view appears only while the player is visible; onPrepared hides it.
		if (mState != 1) {
			mMediaController.showLoading();
		}
	}

	private void showRecordError(int error) {
		// Any code other than too-small or past, valid ones included, shows the saved message.
		int message = R.string.videoplayer_record_saved;
		if (error == RecordingRequest.ERROR_TOO_SMALL) {
			message = R.string.videoplayer_record_too_small;
		} else if (error == RecordingRequest.ERROR_PAST) {
			message = R.string.videoplayer_record_past;
		}
		Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
	}
}

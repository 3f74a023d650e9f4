package com.nornenix.kmp.widget.MediaController;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.nornenix.kmp.R;
import com.nornenix.kmp.api.util.Log;
import com.nornenix.kmp.util.support.Honeycomb;
import com.nornenix.kmp.util.support.SupportScaleGestureDetector;
import com.nornenix.kmp.widget.Segmented.SegmentedRadioGroup;
import com.nornenix.kmp.widget.TimebarView;
import com.nornenix.kmp.widget.VerticalProgressBar;
import com.nornenix.kmp.widget.VerticalSeekBar;
import com.nornenix.kmp.widget.VideoViewExt;

import java.lang.reflect.Method;

/**
 * A view containing controls for a VideoViewExt player: play/pause,
 * recording, fullscreen, stream toggler, volume level and a timebar.
 * <p>
 * The controls are put in a window floating above the view specified
 * with setAnchorView(). A separate loading view can be floated above the
 * view specified with setAnchorLoadingView(). By default, the window
 * disappears if left idle for ten seconds.
 */
public class MediaController extends FrameLayout {
	/**
	 * Constants.
	 */
	private static final int sDefaultTimeout = 10000;
	private static final int FADE_OUT = 1;

	/** Stream change mode **/
	public static final int STREAM_LOW = 0;
	public static final int STREAM_HIGH = 1;

	/**
	 * Application context and playback stream.
	 */
	private Context mContext;
	private int mStream;
	private boolean mStreamTogglerEnabled; // allow togler to be displayed

	/**
	 * Recording enabled for tapeless dvr.
	 */
	private boolean mRecordingEnabled;
	private boolean mRecordingNow;
	private ImageButton mRecordButton;
	private View mRecordStatusView;
	private OnRecordingListener mOnRecordingListener;
	
	/**
	 * Fullscreen button to expand the video on full screen.
	 */
	private ImageButton mFullscreenButton;
	private int mFullscreenButtonDrawable;

	/**
	 * Timebar for DVR.
	 */
	private TimebarView mTimebar;
	private boolean mTimebarEnabled; // allow timebar to be displayed

	/**
	 * Keep track of the visibility of the media controller.
	 */
	private boolean mShowing;
	
	/**
	 * Layouts of this media controller.
	 */
	private View mRoot;
	private View mAnchor;
	private View mControllerView;

	/**
	 * Layout of media controller loading window.
	 */
	private View mAnchorLoading;
	private View mControllerLoadingView;
	private boolean mShowingLoading;
	private AlertDialog mLoadingDialog;
	
	/**
	 * Controlled player.
	 */
	private VideoViewExt mPlayer;

	/**
	 * Floating window.
	 */
	private Window mWindow;
	private WindowManager mWindowManager;
	private View mDecor;
	private View mDecorLoading;
	
	/**
	 * Gesture and scale detectors.
	 */
	private GestureDetector mGestureDetector;
	private SupportScaleGestureDetector mScaleDetector;

	/**
	 * UI Controls.
	 */
	private ImageButton mPauseButton;
	private VerticalProgressBar mVolumeLevel;
	private RadioButton mHighStreamButton;
	private RadioButton mLowStreamButton;
	private SegmentedRadioGroup mStreamToggler;

	public MediaController(Context context) {
		super(context);
		mContext = context;

		// Create floating window.
		initFloatingWindow();

		// Default stream.
		mStream = STREAM_LOW;

		// Stream togler is enabled by default.
		mStreamTogglerEnabled = true;
	}

	public MediaController(Context context, boolean useFastForward) {
		super(context);
		mContext = context;

		// Create floating window.
		initFloatingWindow();

		// Default stream.
		mStream = STREAM_LOW;

		// Stream togler is enabled by default.
		mStreamTogglerEnabled = true;
	}

	public MediaController(Context context, AttributeSet attrs) {
		super(context, attrs);
		// When inflated from XML, this view is its own root and its controls are looked up in
		// onFinishInflate(). No floating window is created on this path.
		mRoot = this;
		mContext = context;

		// No floating window is created here; the detectors take this view's touches.
		mGestureDetector = new GestureDetector(mContext, mGestureListener);
		mScaleDetector = new SupportScaleGestureDetector(mContext, mScaleListener);

		// Default stream.
		mStream = STREAM_LOW;

		// Stream togler is enabled by default.
		mStreamTogglerEnabled = true;
	}

	/**
	 * Inflate view.
	 */
	@Override
	public void onFinishInflate() {
		if (mRoot != null) {
			initControllerView(mRoot);
		}
	}

	/**
	 * Create new Window using Policy class.
	 * 
	 * @param context
	 * @return
	 */
	private Window getPolicyWindow(Context context) {
		try {
			// The internal window policy is reached through reflection. Any failure (class,
			// constructor, method or invocation) is logged and ends in the fallback below.
			Class<?> policyClass = Class.forName("com.android.internal.policy.impl.Policy");
			Object policy = policyClass.newInstance();

			if (policy == null) {
				return null;
			}
			Method policyMakeWindowMethod = policyClass.getMethod("makeNewWindow", 
					Context.class);
			return (Window) policyMakeWindowMethod.invoke(policy, context);
		} catch (Exception ex) {
			// Wrong method.
			Log.d("getPolicyWindow: " + ex.getMessage());
		}

		// Platforms after API 22 have no Policy class; a dialog's window is a new phone window too.
		return new android.app.Dialog(context, android.R.style.Theme_Translucent_NoTitleBar).getWindow();
	}

	/**
	 * Create floting window.
	 */
	private void initFloatingWindow() {
		// Create detectors.
		mGestureDetector = new GestureDetector(mContext, mGestureListener);
		mScaleDetector = new SupportScaleGestureDetector(mContext, mScaleListener);

		// Create window, get decor view and set view into window.
		mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		mWindow = getPolicyWindow(mContext);

		// Attach window manager.
		mWindow.setWindowManager(mWindowManager, null, null);
		mWindow.requestFeature(Window.FEATURE_NO_TITLE);

		// Create same decor for loading.
		mDecor = mWindow.getDecorView();
		// Both fields hold the same decor view of the single floating window, so the controller
		// and the loading view share one window. Only one of them may be added to the window
		// manager at a time; showLoading() hides the controller first and show() returns early
		// while loading is shown.
		mDecorLoading = mWindow.getDecorView();
		mWindow.setContentView(this);

		// Set window background and volume control.
		mWindow.setBackgroundDrawableResource(android.R.color.transparent);
		mWindow.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set focus for the window.
		setFocusable(true);
		setFocusableInTouchMode(true);
		setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		requestFocus();
	}

	/**
	 * Set MediaPlayer.
	 */
	public void setMediaPlayer(VideoViewExt player) {
		mPlayer = player;
		// The player must be assigned before these calls, because initVolumeLevel() dereferences
		// it without a check.
		updatePausePlay();
		initVolumeLevel();
	}

	/**
	 * Set stream for current MediaPlayer.
	 */
	public void setStream(int stream) {
		mStream = stream;
	}

	/**
	 * Return current stream.
	 */
	public int getStream() {
		return mStream;
	}
	
	/**
	 * Return true if high stream is used.
	 * 
	 * @return
	 */
	public boolean isHighStream() {
		return mStream == STREAM_HIGH;
	}

	/**
	 * Return true if low stream is used.
	 * 
	 * @return
	 */
	public boolean isLowStream() {
		return mStream == STREAM_LOW;
	}

	/**
	 * Allow stream toggler enable and disable.
	 * @param enabled
	 */
	public void setStreamTogglerEnabled(boolean enabled) {
		mStreamTogglerEnabled = enabled;
	}

	/**
	 * Allow recording for tapeless DVR.
	 * 
	 * @param enabled
	 */
	public void setRecordingEnabled(boolean enabled) {
		mRecordingEnabled = enabled;
		// Changing the recording permission always resets the state to not recording, so the
		// button shows the record icon again.
		mRecordingNow = false;
		updateRecordButton();
	}

	/**
	 * Allow timebar to be displayed (if disabled now).
	 * 
	 * @param enabled
	 */
	public void setTimebarEnabled(boolean enabled) {
		mTimebarEnabled = enabled;
		if (mTimebar != null) {
			if (enabled) {
				mTimebar.setVisibility(View.VISIBLE);
			} else {
				mTimebar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Notify that progress was calculated in media player.
	 */
	public void notifyProgress(int position, int percent, int duration) {
		Log.d("NotifyProgress: " + position + "/" + duration + " (" + percent + ")");

		// Update timebar (if visible).
		if (mTimebar != null && mTimebar.getVisibility() == View.VISIBLE) {
			mTimebar.setTime(position, duration, percent);
		}
	}

	/**
	 * Notify that counting was ended in media player.
	 */
	public void notifyComplete() {
		// Reset timebar (if visible).
		if (mTimebar != null && mTimebar.getVisibility() == View.VISIBLE) {
			mTimebar.resetTime();
		}
	}

	/**
	 * Re-attach the controller view.
	 */
	private void setAnchorView() {
		// Update anchor view.
		if (mAnchor != null && mControllerView != null) {
			FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			// The controller and loading views take turns as the only child of this FrameLayout.
			// Each one is detached from any previous parent before being added, because adding a
			// view that already has a parent throws.
			removeAllViews();
			try {
				ViewGroup parentView = (ViewGroup) mControllerView.getParent();
				if (parentView != null) {
					parentView.removeAllViews();
				}
				addView(mControllerView, frameParams);
			} catch (Exception e) {
				Log.d("setAnchorView", e.getMessage());
			}
		}
	}

	/**
	 * Set the view that acts as the anchor for the control view.
	 * 
	 * This can for example be a VideoView, or your Activity's main view.
	 * @param view The view to which to anchor the controller when it is visible.
	 */
	public void setAnchorView(View view) {
		mAnchor = view;
		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		removeAllViews();
		View v = makeControllerView();
		mControllerView = v;
		try {
			ViewGroup parentView = (ViewGroup) mControllerView.getParent();
			if (parentView != null) {
				parentView.removeAllViews();
			}
			addView(v, frameParams);
		} catch (Exception e) {
			Log.d("setAnchorView", e.getMessage());
		}
	}

	/**
	 * Re-attach the controller loading view.
	 */
	private void setAnchorLoadingView() {
		// Update anchor loading view.
		if (mAnchorLoading != null && mControllerLoadingView != null) {
			FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			removeAllViews();
			try {
				ViewGroup parentView = (ViewGroup) mControllerLoadingView.getParent();
				if (parentView != null) {
					parentView.removeAllViews();
				}
				addView(mControllerLoadingView, frameParams);
			} catch (Exception e) {
				Log.d("setAnchorLoadingView", e.getMessage());
			}
		}
	}

	/**
	 * Set the view that acts as the anchor for the controller loading view.
	 * 
	 * This can for example be a VideoView, or your Activity's main view.
	 * @param view The view to which to anchor the loading controller 
	 *        when it is visible.
	 */
	public void setAnchorLoadingView(View view) {
		mAnchorLoading = view;
		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		removeAllViews();
		View v = makeControllerLoadingView();
		mControllerLoadingView = v;
		try {
			ViewGroup parentView = (ViewGroup) mControllerLoadingView.getParent();
			if (parentView != null) {
				parentView.removeAllViews();
			}
			addView(v, frameParams);
		} catch (Exception e) {
			Log.d("setAnchorLoadingView", e.getMessage());
		}
	}

	/**
	 * Create the view that holds the widgets that control playback.
	 * Derived classes can override this to create their own.
	 * @return The controller view.
	 */
	protected View makeControllerView() {
		mRoot = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
			.inflate(R.layout.widget_media_controller, null);
		initControllerView(mRoot);

		return mRoot;
	}

	/**
	 * Create the view shown while the player is loading.
	 * Derived classes can override this to create their own.
	 * @return The controller loading view.
	 */
	protected View makeControllerLoadingView() {
		mRoot = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
			.inflate(R.layout.widget_media_controller_loading, null);
		// This replaces mRoot with the loading layout. The next makeControllerView() call sets it
		// back.
		return mRoot;
	}

	/**
	 * Init controller interface elements.
	 * 
	 * @param v
	 */
	private void initControllerView(View v) {
		// Pause button.
		mPauseButton = (ImageButton) v.findViewById(R.id.widget_mediacontroller_pause);
		if (mPauseButton != null) {
			mPauseButton.requestFocus();
			mPauseButton.setOnClickListener(mPauseListener);
		}

		// Full screen.
		mFullscreenButton = (ImageButton) v.findViewById(R.id.widget_mediacontroller_fullscreen_button);
		if (mFullscreenButton != null) {
			mFullscreenButton.setOnClickListener(mFullscreenListener);
		}

		// Recording.
		mRecordStatusView = v.findViewById(R.id.widget_mediacontroller_record_status);
		mRecordButton = (ImageButton) v.findViewById(R.id.widget_mediacontroller_record_button);
		if (mRecordButton != null) {
			mRecordButton.setOnClickListener(mRecordListener);
			updateRecordButton();
		}

		// Stream toggler.
		mStreamToggler = (SegmentedRadioGroup) v.findViewById(R.id.widget_mediacontroller_stream);
		if (mStreamToggler != null) {
			mHighStreamButton = (RadioButton) v.findViewById(R.id.widget_mediacontroller_stream_high);
			mLowStreamButton = (RadioButton) v.findViewById(R.id.widget_mediacontroller_stream_low);
			mStreamToggler.setOnCheckedChangeListener(mStreamChangedListener);
		}

		// Volume level.
		mVolumeLevel = (VerticalProgressBar) v.findViewById(R.id.widget_mediacontroller_volumebar);
		if (mVolumeLevel != null) {
			if (mVolumeLevel instanceof VerticalSeekBar) {
				VerticalSeekBar volume = (VerticalSeekBar) mVolumeLevel;
				volume.setOnSeekBarChangeListener(mVolumeLevelListener);
			}

			// Setup range.
			mVolumeLevel.setMax(100);

			// Shared value for volume level.
			int currentVolume = 50;
			if (mPlayer != null) {
				SharedPreferences settings = mPlayer.getVideoSharedPreferences();
				currentVolume = settings.getInt("volume", currentVolume);
			}
			mVolumeLevel.setProgress(currentVolume);
		}

		// Timebar.
		setupTimebar((ViewGroup)v);
	}

	/**
	 * Setup timebar view.
	 * 
	 * @param view
	 */
	private void setupTimebar(ViewGroup view) {
		// Timebar.
		mTimebar = new TimebarView(mContext, mTimebarListener);
		if (mTimebarEnabled) {
			mTimebar.setVisibility(View.VISIBLE);
		} else {
			mTimebar.setVisibility(View.GONE);
		}

		// Create and add layout parameters.
		RelativeLayout.LayoutParams timebarParams = new 
			RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 
				getTimebarHeight());
		timebarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		timebarParams.addRule(RelativeLayout.RIGHT_OF, R.id.widget_mediacontroller_record_button);
		timebarParams.addRule(RelativeLayout.LEFT_OF, R.id.widget_mediacontroller_volumebar);
		view.addView(mTimebar, timebarParams);
	}

	/**
	 * Return proper height for timebar view.
	 * 
	 * @return
	 */
	private int getTimebarHeight() {
		// 80 dp converted to pixels and truncated. At density 1.5 this is 120 px.
		return (int) (80 * mContext.getResources().getDisplayMetrics().density);
	}

	/**
	 * Show the controller on screen. It will go away
	 * automatically after 10 seconds of inactivity.
	 */
	public void show() {
		show(sDefaultTimeout);
	}

	/**
	 * Show the controller on screen. It will go away
	 * automatically after 'timeout' milliseconds of inactivity.
	 * @param timeout The timeout in milliseconds. Use 0 to schedule
	 * no new automatic hide.
	 */
	public void show(int timeout) {
		// While the loading view is shown the controller never appears, and no hide is scheduled
		// either.
		if (mShowingLoading) {
			return;
		}
		if (!mShowing && mAnchor != null) {
			setAnchorView();

			// Request focus for pause button.
			if (mPauseButton != null) {
				mPauseButton.requestFocus();
			}

			// Position in hardware screen space.
			int [] anchorpos = new int[2];
			mAnchor.getLocationOnScreen(anchorpos);

			WindowManager.LayoutParams p = new WindowManager.LayoutParams();
			p.gravity = Gravity.TOP | Gravity.LEFT;
			p.width = mAnchor.getWidth();
			p.height = mAnchor.getHeight();
			// The anchor's size is added and then taken away again, so the window sits exactly on
			// the anchor. For an anchor at screen (0, 120) sized 800x480: x = 0 + 800 - 800 = 0, y
			// = 120 + 480 - 480 = 120.
			p.x = anchorpos[0] + mAnchor.getWidth() - p.width;
			p.y = anchorpos[1] + mAnchor.getHeight() - p.height;
			p.format = PixelFormat.TRANSLUCENT;
			p.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
			// NOT_TOUCH_MODAL lets touches outside the panel reach the windows behind it.
			p.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
			        | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;

			p.token = null;
			p.windowAnimations = 0;

			// Scale buttons for small screen size.
			if (mAnchor.getWidth() < 768) {
				scaleDrawables(true);
			} else {
				scaleDrawables(false);
			}

			// Try to add view into manager.
			try {
				// Adding the decor a second time throws. That case is logged and the view is still
				// marked as shown.
				mWindowManager.addView(mDecor, p);
			} catch (Exception e) {
				Log.w("MediaController", "already added");
			}

			Log.d("MediaController: show");
			mShowing = true;
		}

		// Update buttons icons.
		updatePausePlay();
		updateStreamToggler();

		// Update fullscreen button.
		updateFullscreenButton();

		// Start timebar for tapeless dvr window.
		startTimebar();

		// Schedule hiding the controller.
		if (timeout != 0) {
			// obtainMessage() does not enqueue anything, so removing pending FADE_OUT messages
			// afterwards still leaves exactly one hide scheduled. A timeout of 0 keeps any hide
			// that is already pending.
			Message msg = mHandler.obtainMessage(FADE_OUT);
			mHandler.removeMessages(FADE_OUT);
			mHandler.sendMessageDelayed(msg, timeout);
		}
	}

	/**
	 * Start timebar to display read channel position.
	 */
	private void startTimebar() {
		// Progress notifications are started only when a visible timebar and a player both exist.
		// stopTimebar() uses the same condition.
		if (mTimebar != null && mTimebar.getVisibility() == View.VISIBLE 
				&& mPlayer != null) {
			// Start timebar.
			Log.d("Start notifing progress for dvr.");
			mPlayer.startProgress();
		}
	}

	/**
	 * Stop timebar for tapless dvr.
	 */
	private void stopTimebar() {
		if (mTimebar != null && mTimebar.getVisibility() == View.VISIBLE 
				&& mPlayer != null) {
			// Stop timebar.
			Log.d("Stop notifing progress for dvr.");
			mPlayer.stopProgress();
		}
	}

	/**
	 * Update fullscreen toggle icon.
	 */
	private void updateFullscreenButton() {
		// Update fullscreen button.
		if (mFullscreenButtonDrawable > 0 && mFullscreenButton != null) {
			mFullscreenButton.setImageResource(mFullscreenButtonDrawable);
		}
	}

	/**
	 * Update stream toggler widget (if available).
	 */
	public void updateStreamToggler() {
		// Stream toggler.
		if (mHighStreamButton != null && mLowStreamButton != null) {
			// Enable.
			mLowStreamButton.setEnabled(mStreamTogglerEnabled);
			mHighStreamButton.setEnabled(mStreamTogglerEnabled);
			// Visible.
			if (mStreamTogglerEnabled) {
				mStreamToggler.setVisibility(View.VISIBLE);
			} else {
				mStreamToggler.setVisibility(View.GONE);
			}

			// Update icon.
			if (isHighStream()) {
				mHighStreamButton.setChecked(true);
			} else {
				mLowStreamButton.setChecked(true);
			}
		}
	}

	/**
	 * Scale buttons background for little screen sizes.
	 * 
	 * @param small
	 */
	private void scaleDrawables(boolean small) {
		scaleDrawable(mPauseButton, small);
		scaleDrawable(mRecordButton, small);
		scaleDrawable(mFullscreenButton, small);
	}

	/**
	 * Scale single view.
	 * 
	 * @param view
	 * @param small
	 */
	private void scaleDrawable(ImageView view, boolean small) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (small) {
			// Integer arithmetic multiplies first, then divides. A 96 px minimum width gives 96 *
			// 2 / 3 = 64 px. The view and its drawable must be non-null.
			lp.width = view.getDrawable().getMinimumWidth() * 2/3;
			lp.height = view.getDrawable().getMinimumHeight() * 2/3;
		} else {
			lp.width = LayoutParams.WRAP_CONTENT;
			lp.height = LayoutParams.WRAP_CONTENT;
		}
		view.setLayoutParams(lp);
	}

	/**
	 * Returns this media controller state.
	 * 
	 * @return
	 */
	public boolean isShowing() {
		return mShowing;
	}
	
	/**
	 * Returns this media controller loading state.
	 * 
	 * @return
	 */
	public boolean isShowingLoading() {
		return mShowingLoading;
	}

	/**
	 * Hide controller from the screen (if possible).
	 */
	public void hide() {
		if (mAnchor == null) {
			return;
		}

		// Remove view from window.
		if (mShowing) {
			try {
				// Removing a decor that is not attached throws. That case is logged and the state
				// is still cleared.
				mWindowManager.removeView(mDecor);
			} catch (Exception e) {
				Log.w("MediaController", "already removed");
			}

			// Set new state.
			Log.d("MediaController: hide");
			mShowing = false;

			// Update hide state for activity.
			if (isFullscreen()) {
				Honeycomb.hideStatusBar(mAnchor);
			}

			// Stop asynchronous progress timebar.
			stopTimebar();
		}
	}

	/**
	 * Re-show floating window.
	 */
	public void reshow() {
		// Hiding and then showing again rebuilds the window parameters from the anchor's current
		// position and size.
		if (mShowing) {
			hide();
			show();
		}
		if (mShowingLoading) {
			hideLoading();
			showLoading();
		}
	}

	/**
	 * Show controller loading on the screen.
	 */
	public void showLoading() {
		// Showing the loading view always removes the controller window first, so the shared decor
		// is never added twice.
		if (mShowing) {
			hide();
		}

		// Add view to window.
		if (!mShowingLoading && mAnchorLoading != null) {
			setAnchorLoadingView();

			// Position in hardware screen space.
			int [] anchorpos = new int[2];
			mAnchorLoading.getLocationOnScreen(anchorpos);

			WindowManager.LayoutParams p = new WindowManager.LayoutParams();
			p.gravity = Gravity.TOP | Gravity.LEFT;
			p.width = mAnchorLoading.getWidth();
			p.height = mAnchorLoading.getHeight();
			// The same arithmetic as in show(): the loading window covers the anchor exactly, at
			// the anchor's top-left corner on screen.
			p.x = anchorpos[0] + mAnchorLoading.getWidth() - p.width;
			p.y = anchorpos[1] + mAnchorLoading.getHeight() - p.height;
			p.format = PixelFormat.TRANSLUCENT;
			p.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;

			p.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
			        | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
			p.token = null;
			p.windowAnimations = 0;

			// The pause button is always restored to wrap_content in the loading state, whatever
			// the anchor width.
			scaleDrawable(mPauseButton, false);

			// Add view to manager.
			try {
				mWindowManager.addView(mDecorLoading, p);
			} catch (Exception e) {
				Log.w("MediaController", "already added loading");
			}
			Log.d("MediaController: show loading");
			mShowingLoading = true;
		}
	}

	/**
	 * Hide controller loading from the screen (if possible).
	 */
	public void hideLoading() {
		if (mAnchorLoading == null) {
			return;
		}

		// Remove view from window.
		if (mShowingLoading) {
			try {
				mWindowManager.removeView(mDecorLoading);
			} catch (Exception e) {
				Log.w("MediaController", "already removed loading");
			}
			Log.d("MediaController: hide loading");
			mShowingLoading = false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			// Exceptions from the scale detector are logged and swallowed so the gesture detector
			// still gets the event. Every touch is consumed.
			mScaleDetector.onTouchEvent(event);
		} catch (Exception e) {
			Log.d("MediaController", "Error: " + e.getMessage());
		}
		mGestureDetector.onTouchEvent(event);

		return true;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent ev) {
		show();
		// Returning false leaves the trackball event unconsumed after the controller is shown.
		return false;
	}

	/**
	 * Handle player hierarchy for key events on this media controller.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Event information.
		int keyCode = event.getKeyCode();

		// Pause/resume playing.
		if (event.getRepeatCount() == 0 
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& (keyCode == KeyEvent.KEYCODE_HEADSETHOOK 
						|| keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
						|| keyCode == KeyEvent.KEYCODE_SPACE)) {

			// Do pause or resume playing.
			Log.d("MediaController: pressed space/pause");
			if (mPlayer != null && mPlayer.isDvr()) {
				doDvrPauseResume();
			} else {
				doPauseResume();
			}

			// Show controller.
			show();

			// Update pause button.
			if (mPauseButton != null) {
				mPauseButton.requestFocus();
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
			// Pause the player.
			Log.d("MediaController: stop");
			if (mPlayer.isPlaying()) {
				mPlayer.pause();
				updatePausePlay();
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN 
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// Change volume.
			return super.dispatchKeyEvent(event);
		} else if (keyCode == KeyEvent.KEYCODE_BACK 
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// User pressed hardware key to go back from player.
			if (mShowingLoading) {
				try {
					mLoadingDialog = new AlertDialog.Builder(mContext)
					.setTitle(R.string.widget_videoview_loadingcancel_title)
					.setMessage(R.string.widget_videoview_loadingcancel_message)
					.setPositiveButton(R.string.buttons_close, new DialogInterface.OnClickListener() {
				    	public void onClick(DialogInterface dialog, int whichButton) {
				    		Log.d("MediaController: pressed exit player from loading");
				    		hideLoading();

					    	// Send close event.
					    	sendClose(true);
					    	
					    	// Stop player.
					    	Handler h = new Handler();
					    	// Playback is stopped 100 ms later on this thread's looper, after the
					    	// close listener has already been notified with fromDialog set to
					    	// true.
					    	Runnable r = new Runnable() {
								@Override
								public void run() {
									if (mPlayer != null) {
										mPlayer.stopPlayback();
									}
								}
							};
							h.postDelayed(r, 100);
				    	}
				    })
				    .setNegativeButton(R.string.buttons_wait, null).setCancelable(false).show();
				} catch (Exception e) {
					Log.d("MediaController", "dispatchKeyEvent() loading: " 
							+ e.getMessage());
				}
			} else {
				// Hide current controller.
				Log.d("MediaController: pressed exit from player");
				hide();

				// Send close event.
				sendClose();
			}
			return true;
		}

		// Show controller.
		Log.d("MediaController: unknown button pressed");
		show();
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Return AlertDialog for dvr loading view.
	 * 
	 * @return
	 */
	public AlertDialog getLoadingDialog() {
		return mLoadingDialog;
	}

	/**
	 * Set fullscreen enable/disable icon.
	 * 
	 * @param res
	 */
	public void setFullscreenIcon(int res) {
		mFullscreenButtonDrawable = res;
	}

	/**
	 * Notify the close listener of the current player.
	 */
	private void sendClose() {
		sendClose(false);
	}

	/**
	 * Notify the close listener of the current player.
	 */
	private void sendClose(boolean fromDialog) {
		if (mPlayer != null) {
			VideoViewExt.OnCloseChannelListener closeListener = mPlayer.getOnCloseChannelListener();
	    	if (closeListener != null) {
	    		closeListener.onCloseChannel(fromDialog);
	    	}
		}
	}

	/**
	 * Update icon for pause.
	 */
	private void updatePausePlay() {
		// When a pause button is present, mPlayer must already be set, because isPlaying() is
		// called without a null check.
		if (mRoot == null || mPauseButton == null) {
			return;
		}

		// Update pause button.
		if (mPlayer.isPlaying()) {
			mPauseButton.setImageResource(R.drawable.widget_mediacontroller_pause);
		} else {
			mPauseButton.setImageResource(R.drawable.widget_mediacontroller_play);
		}
	}

	/**
	 * Update icon for record.
	 */
	private void updateRecordButton() {
		if (mRoot == null || mRecordButton == null || mRecordStatusView == null) {
			return;
		}

		// Update record button.
		if (mRecordingNow) {
			mRecordButton.setImageResource(R.drawable.widget_mediacontroller_saverec);
			mRecordButton.setBackgroundResource(R.drawable.widget_mediacontroller_button_saverec_background);
		} else {
			mRecordButton.setImageResource(R.drawable.widget_mediacontroller_rec);
			mRecordButton.setBackgroundResource(R.drawable.widget_mediacontroller_button_background);
		}

		// Show/hide status.
		mRecordStatusView.setVisibility(mRecordingEnabled && mRecordingNow ? View.VISIBLE : View.GONE);

		// Hide button.
		mRecordButton.setVisibility(!mRecordingEnabled ? View.GONE : View.VISIBLE);
	}

	/**
	 * Init media controller volume level.
	 */
	private void initVolumeLevel() {
		// Shared element.
		SharedPreferences settings = mPlayer.getVideoSharedPreferences();
		// The volume is stored as a percentage from 0 to 100, with 50 as the default, so a stored
		// 50 becomes 0.5f for both channels. Negative stored values leave the player volume
		// unchanged.
		int currentVolume = settings.getInt("volume", 50);

		// Volume range.
		float volume = currentVolume/100.0f;
		if (volume >= 0.0f) {
			mPlayer.setVolume(volume, volume);
		}
	}

	/**
	 * Handler hiding the controller on timeout.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// FADE_OUT is the only message this handler acts on.
			switch (msg.what) {
			case FADE_OUT:
				hide();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Do pause or resume for general stream change/interaction.
	 */
	private void doPauseResume() {
		// Pause
		if (mPlayer.isPlaying()) {
			mPlayer.baseSuspend();
		} else {
			// Resume
			if (mPlayer.canPlay()) {
				mPlayer.start();
			} else {
				mPlayer.baseResume();
			}
		}
		updatePausePlay();
	}

	/**
	 * Do pause or resume button handler (suspend for dvr).
	 */
	private void doDvrPauseResume() {
		// Pause
		if (mPlayer.isPlaying()) {
			mPlayer.suspend();
		} else {
			// Resume
			if (mPlayer.canPlay()) {
				mPlayer.start();
			} else {
				mPlayer.baseResume();
			}
		}
		updatePausePlay();
	}

	/**
	 * Do recording for general stream change/interaction.
	 */
	private void doRecordOrStop() {
		// Handle user action.
		boolean canChangeRecordStatus = true;
    	// Without a listener the state always toggles. A listener can veto the change by returning
    	// false.
    	if (mOnRecordingListener != null) {
    		if (!mRecordingNow) {
    			canChangeRecordStatus = mOnRecordingListener.onRecordingStart();
    		} else {
    			canChangeRecordStatus = mOnRecordingListener.onRecordingStop();
    		}
    	}

    	// Update button status.
    	if (canChangeRecordStatus) {
			mRecordingNow = !mRecordingNow;
			updateRecordButton();
    	}
	}

	/**
	 * Do fullscreen.
	 */
	private void doFullscreen() {
		Log.d("MediaController: doFullscreen");
		if (mPlayer != null) {
			// The player is always asked to change size with true. Whether that enters or leaves
			// fullscreen is decided by the player.
			mPlayer.changeSize(true);
		}
	}

	/**
	 * Return current state.
	 * 
	 * @return
	 */
	public boolean isFullscreen() {
		// Fullscreen state is derived only from which icon was last passed to setFullscreenIcon().
		// Any other resource counts as not fullscreen.
		return (mFullscreenButtonDrawable == R.drawable.widget_mediacontroller_fullscreen_off_background 
				|| mFullscreenButtonDrawable == R.drawable.widget_mediacontroller_fullscreen_return_background);
	}
	
	/**
	 * Volume level changed listener.
	 */
	private VerticalSeekBar.OnSeekBarChangeListener mVolumeLevelListener 
			= new VerticalSeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(VerticalSeekBar seekBar) {
			// Show buttons.
			show();
		}

		@Override
		public void onStartTrackingTouch(VerticalSeekBar seekBar) {
			// Keep buttons visible while dragging.
			show(3600000);
		}

		@Override
		public void onProgressChanged(VerticalSeekBar seekBar, 
				int progress, boolean fromUser) {
			if (fromUser) {
				// New volume.
				float volume = progress/100.0f;

				// Update media player.
				if (mPlayer != null) {
					SharedPreferences.Editor editor = mPlayer.getVideoSharedPreferences().edit();
					editor.putInt("volume", progress);
					editor.commit();

					// Source stream volume.
					mPlayer.setVolume(volume, volume);
				}
			}
		}
	};

	/**
	 * Button listener.
	 */
	private View.OnClickListener mPauseListener = new View.OnClickListener() {
		public void onClick(View v) {
			show();
			if (mPlayer != null && mPlayer.isDvr()) {
				doDvrPauseResume(); // suspend for dvr
			} else {
				doPauseResume();
			}
		}
	};

	private View.OnClickListener mRecordListener = new View.OnClickListener() {
	    public void onClick(View v) {
	    	show();
	    	doRecordOrStop();
	    }
	};

	private View.OnClickListener mFullscreenListener = new View.OnClickListener() {
	    public void onClick(View v) {
	    	show();
	    	doFullscreen();
	    }
	};

	/**
	 * Process gesture event to change fullscreen/normal view.
	 */
	private GestureDetector.SimpleOnGestureListener mGestureListener 
			= new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
        	// Double taps are consumed but ignored while loading, so fullscreen cannot change
        	// then.
        	if (isShowingLoading()) {
        		return true;
        	}
        	doFullscreen();
        	return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
        	// A single confirmed tap hides the controller. It does not toggle it.
        	hide();
            return true;
        }
    };

    /**
	 * Process scale event to change fullscreen/normal view.
	 */
	private SupportScaleGestureDetector.OnScaleGestureListener mScaleListener 
			= new SupportScaleGestureDetector.OnScaleGestureListener() {
        public boolean onScale(SupportScaleGestureDetector detector) {
        	return true;
        }
        
        public boolean onScaleBegin(SupportScaleGestureDetector detector) {
            return true;
        }
        
        public void onScaleEnd(SupportScaleGestureDetector detector) {
        	// A pinch that ends while loading is shown does not change the view size.
        	if (isShowingLoading()) {
        		return;
        	}
        	doFullscreen();
        }
    };

    private RadioGroup.OnCheckedChangeListener mStreamChangedListener 
    		= new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Only the segmented stream group of this controller is handled.
			if (group == mStreamToggler) {
				int oldStream = getStream();
				// Any checked id other than the low button selects the high stream.
				if (checkedId == R.id.widget_mediacontroller_stream_low) {
					setStream(STREAM_LOW);
				} else {
					setStream(STREAM_HIGH);
				}
				// Processing only for actual changes.
				if (oldStream != getStream()) {
					// Invoke callback.
					if (mOnStreamChangedListener != null) {
						mOnStreamChangedListener.onStreamChange(getStream());
					}

					// Show buttons if anchored.
					if (mAnchor != null) {
						show();
					}
				}
			}
		}
    };

    private TimebarView.ThumbListener mTimebarListener = new TimebarView.ThumbListener() {
    	@Override
		public void onThumbStart() {
    		// Keep buttons visible while dragging.
			show(3600000);
    	}

    	@Override
    	public void onThumbEnd(int time) {
    		// Show buttons.
    		show();

    		// Do seek.
    		if (mPlayer != null) {
    			Log.d("Seek to time: " + time);
    			mPlayer.seekTo(time);
    		}
    	}
    };

    /**
     * Stream change event.
     */
	private OnStreamChangedListener mOnStreamChangedListener;
	public interface OnStreamChangedListener {
		void onStreamChange(int stream);
	}
	public void setOnStreamChangedListener(OnStreamChangedListener l) {
		mOnStreamChangedListener = l;
	}

    /**
     * Recording listener for tapeless dvr.
     */
	public interface OnRecordingListener {
		boolean onRecordingStart();
		boolean onRecordingStop();
	}
	public void setOnRecordingListener(OnRecordingListener listener) {
		mOnRecordingListener = listener;
	}
}

/*
 * Plays an ad before a channel starts. init picks one provider by id, show starts the ad when the
 * provider is enabled and the channel allows ads, and hideAds stops it and asks the VideoHelper
 * for channel info so the channel plays. mState, STARTED or STOPPED, keeps a second show from
 * restarting a running ad. Provider completion and the skip button both end in hideAds(true); the
 * subscribe button uses hideAds(false) and opens subscriptions. A global layout listener on the
 * root view resizes the ad whenever the width changes.
 */
package com.nornenix.kmp.activity.helper;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.nornenix.kmp.FilmOnTV;
import com.nornenix.kmp.R;
import com.nornenix.kmp.activity.MainActivity;
import com.nornenix.kmp.activity.SubscriptionsActivity;
import com.nornenix.kmp.api.API;
import com.nornenix.kmp.api.model.Channel;
import com.nornenix.kmp.api.util.Log;
import com.nornenix.kmp.util.ads.Ads;
import com.nornenix.kmp.util.ads.AdsGarvevoImpl;
import com.nornenix.kmp.util.ads.AdsBrightrollImpl;
import com.nornenix.kmp.util.ads.AdsGoogleImaImpl;
import com.nornenix.kmp.util.ads.AdsListener;
import com.nornenix.kmp.util.ads.AdsMopubImpl;
import com.nornenix.kmp.util.ads.AdsSmartclipImpl;
import com.nornenix.kmp.util.ads.AdsYumeImpl;
import com.nornenix.kmp.widget.ActionBar;
import com.nornenix.kmp.widget.SkipButton;

public class AdsHelper {
	private static final int STATE_STARTED = 1;
	private static final int STATE_STOPPED = 2;

	private MainActivity mActivity;
	private VideoHelper mVideoHelper;
	/**
	 * Channel id from the last show call, read by hideAds to start playback and by
	 * getCustomVariableValue.
	 */
	private int mChannel;
	private int mState;
	private Ads mAdsProvider;
	private SkipButton mSkipButton;
	private Button mSubscribeButton;
	private View mRootView;
	private ExpandableListView mChannelsList;
	private ActionBar mActionBar;
	/**
	 * Width last passed to resize. Setting it to 0 forces the next layout pass to resize again.
	 */
	private int mCurrentScreenWidth;

	private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			if (isEnabled()) {
				if (mRootView != null) {
					int displayWidth = mRootView.getWidth();
					int displayHeight = mRootView.getHeight();
					int actionBarHeight = 0;
					if (mActionBar != null) {
						actionBarHeight = mActionBar.getHeight();
					}
					int channelWidth = 0;
					if (mChannelsList != null) {
						channelWidth = mChannelsList.getWidth();
					}
					// Resizes only for a non-zero, changed width. Going from 1280 to 720 wide
					// resizes; a change in height alone does not.
					if (displayWidth != 0
							&& displayWidth != mCurrentScreenWidth) {
						mCurrentScreenWidth = displayWidth;
						int adsWidth = displayWidth;
						int adsHeight = displayHeight;
						// In VideoHelper state 2 the ad excludes the channel list width and the
						// action bar height: a 1280x720 root with a 400-wide list and a 60-high
						// bar gives 880x660. In any other state it gets the full root size.
						if (mVideoHelper.getState() == 2) {
							adsWidth = displayWidth - channelWidth;
							adsHeight = displayHeight - actionBarHeight;
						}
						mAdsProvider.resize(adsWidth, adsHeight);
					}
				}
			}
		}
	};

	private AdsListener mAdsListener = new AdsListener() {
		@Override
		public void onComplete() {
			hideAds();
		}
	};

	private View.OnClickListener mSkipButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			hideAds();
		}
	};

	private View.OnClickListener mSubscribeButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Passing false stops the ad without requesting channel info, so playback does not
			// start behind the subscriptions screen.
			hideAds(false);

			mActivity.startActivity(new Intent(mActivity,
					SubscriptionsActivity.class));
		}
	};

	/**
	 * Needs MainActivity.getInstance() to have its layout set, since every view is looked up
	 * there. The provider stays null until init, so every ads check fails until then.
	 */
	public AdsHelper(VideoHelper helper) {
		mActivity = MainActivity.getInstance();
		mVideoHelper = helper;
		mAdsProvider = null;
		mRootView = mActivity.findViewById(android.R.id.content).getRootView();
		if (mRootView != null) {
			ViewTreeObserver observer = mRootView.getViewTreeObserver();
			observer.addOnGlobalLayoutListener(mLayoutListener);
		}
		mSkipButton = (SkipButton) mActivity
				.findViewById(R.id.videoplayer_ads_skip_button);
		if (mSkipButton != null) {
			mSkipButton.setOnClickListener(mSkipButtonClickListener);
		}
		mSubscribeButton = (Button) mActivity
				.findViewById(R.id.videoplayer_ads_subscription_button);
		if (mSubscribeButton != null) {
			mSubscribeButton.setOnClickListener(mSubscribeButtonClickListener);
		}

		mChannelsList = (ExpandableListView) mActivity
				.findViewById(R.id.channels_list);
		mActionBar = (ActionBar) mActivity.findViewById(R.id.actionbar);

		mState = STATE_STOPPED;
	}

	/**
	 * Each id is checked separately, and an unmatched id leaves any earlier provider and listener
	 * in place.
	 */
	public void init(int provider) {
		Ads adsProvider = null;
		if (provider == Ads.PROVIDER_YUME) {
			adsProvider = new AdsYumeImpl();
		}
		if (provider == Ads.PROVIDER_GARVEVO) {
			adsProvider = new AdsGarvevoImpl(this);
		}
		if (provider == Ads.PROVIDER_SMARTCLIP) {
			adsProvider = new AdsSmartclipImpl();
		}
		if (provider == Ads.PROVIDER_BRIGHTROLL) {
			adsProvider = new AdsBrightrollImpl();
		}
		if (provider == Ads.PROVIDER_MOPUB) {
			adsProvider = new AdsMopubImpl();
		}
		if (provider == Ads.PROVIDER_GOOGLE_IMA) {
			adsProvider = new AdsGoogleImaImpl(this);
		}

		if (adsProvider != null) {
			mAdsProvider = adsProvider;
			mAdsProvider.setListener(mAdsListener);
		}
	}

	public int getChannel() {
		return mChannel;
	}

	public void showOrPlay(int channel) {
		if (!isEnabled()) {
			Log.d("Ads not enabled!");
			mVideoHelper.sendChannelInfoRequest(channel);
		} else {
			show(channel);
		}
	}

	public void show(int channel) {
		if (!isEnabled()) {
			Log.d("Ads not enabled!");
			mVideoHelper.sendChannelInfoRequest(channel);
		} else {
			mChannel = channel;

			if (mAdsProvider == null) {
				Log.d("Ads provider not found!");
				mVideoHelper.sendChannelInfoRequest(mChannel);
			} else {
				if (getState() == STATE_STARTED) {
					Log.d("Ads already started!");
				} else {
					// When the channel does not allow ads, hideAds still runs, which sends the
					// channel info request so the channel plays without an ad.
					if (!canShowAds()) {
						Log.d("Ads is not set for current channel ("
								+ mChannel + "), play channel!");
						hideAds();
					} else {
						Log.d("Show Ads!");
						showAds();
					}
				}
			}
		}
	}

	public void hide() {
		if (isEnabled()) {
			if (getState() == STATE_STARTED) {
				hideAds(false);
			}
		}
	}

	public void hideAdsControls() {
		if (isEnabled()) {
			mAdsProvider.setVisibleAdsControl(View.GONE);
		}
	}

	/**
	 * Fills placeholders from the current channel. For example, "{channelId}-{quality}" for
	 * channel 42 at high quality gives "42-high". "{groupId}" becomes empty and "{}" also becomes
	 * the id. Null, empty or unknown-channel values are returned unchanged.
	 */
	public String getCustomVariableValue(String value) {
		if (value != null && value.length() > 0) {
			int channelId = getChannel();
			Channel channel = FilmOnTV.getChannel(channelId);
			if (channel != null) {
				value = value.replace("{groupId}", "");
				value = value.replace("{groupName}", channel.getGroup());
				value = value.replace("{channelId}",
						Integer.toString(channelId));
				value = value.replace("{}", Integer.toString(channelId));
				value = value.replace("{channelTitle}", channel.getTitle());
				value = value.replace("{channelAlias}", channel.getAlias());
				value = value.replace("{channelType}", channel.getType());
				value = value.replace(
						"{quality}",
						API.getInstance().getSetting().isCurrentQualityHigh() ? "high"
								: "low");
				value = value.replace("{appname}", mActivity.getResources()
						.getString(R.string.app_name));
				value = value.replace("{guest}", Boolean.toString(!API
						.getInstance().isLoggedIn()));
			}
		}
		return value;
	}

	private boolean isEnabled() {
		return mAdsProvider != null && mAdsProvider.isEnabled();
	}

	private int getState() {
		return mState;
	}

	private void setState(int state) {
		mState = state;
	}

	private int getSkipTime() {
		return API.getInstance().getAdsSkipTime();
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void showAds() {
		mVideoHelper.showPlayerInfo(false);
		mVideoHelper.playerHide();
		mAdsProvider.setVisibleAdsControl(View.VISIBLE);
		// A negative skip time keeps the skip button hidden. Otherwise the time is stored on the
		// button as its tag before it is shown.
		if ((mSkipButton != null) && (getSkipTime() >= 0)) {
			mSkipButton.setTag(getSkipTime());
			mSkipButton.setVisibility(View.VISIBLE);
		}
		// STARTED is set before play, so a failed play can still reset it through hideAds below.
		setState(STATE_STARTED);
		// Zeroing the stored width makes the layout listener resize the ad right away, before it
		// plays.
		updateLayoutSize();
		int orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		// SENSOR_LANDSCAPE needs API 9. Older devices get fixed landscape. hideAds resets the
		// orientation to UNSPECIFIED, but leaves the full screen player's landscape.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
		}
		MainActivity.getInstance().setRequestedOrientation(orientation);
		// A false result from play stops the ad at once and falls through to normal channel
		// playback.
		if (!mAdsProvider.play()) {
			Log.d("Cannot play current ads preload, skip...");
			hideAds();
		}
	}

	private void hideAds() {
		hideAds(true);
	}

	private void hideAds(boolean startPlayback) {
		setState(STATE_STOPPED);
		if (mVideoHelper.getState() != 3) {
			MainActivity.getInstance().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		// Stopping and hiding the ad controls happen whether or not playback follows. Only the
		// final step depends on startPlayback.
		mAdsProvider.stop();
		mAdsProvider.setVisibleAdsControl(View.GONE);
		if ((mSkipButton != null) && (getSkipTime() >= 0)) {
			mSkipButton.setVisibility(View.GONE);
		}
		mVideoHelper.playerShow();
		if (startPlayback) {
			mVideoHelper.sendChannelInfoRequest(mChannel);
		} else {
			mVideoHelper.showPlayerInfo(true);
		}
	}

	private boolean canShowAds() {
		return API.getInstance().isChannelAdsEnabled(
				FilmOnTV.getChannel(mChannel));
	}

	/**
	 * The listener resizes only when the width differs from mCurrentScreenWidth, so clearing it
	 * first forces a resize on this direct call.
	 */
	private void updateLayoutSize() {
		mCurrentScreenWidth = 0;
		if (mLayoutListener != null) {
			mLayoutListener.onGlobalLayout();
		}
	}
}

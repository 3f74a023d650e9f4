/*
 * Runs the main screen: a channel list, an action bar, a video area that sits beside the list or
 * fills the screen, and MoPub banner slots, all coordinated through helper objects and a static
 * instance reference. Lifecycle callbacks register and drop the wifi and location listeners,
 * switch the background task manager on and off, and forward start, resume, pause and stop to the
 * video helper. Finished background tasks come back through onTaskComplete and are dispatched by
 * command name, on the main handler, to the channel or video helper. The player layout follows an
 * integer state on the video helper (3 fullscreen, 2 beside the list, 1 hidden), which showPlayer,
 * hidePlayer and loadConfigurationState switch. Results from the guide, login, subscriptions,
 * recordings and ad screens are stored in fields that getters expose before playback.
 */
package com.nornenix.kmp.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.comscore.analytics.Census;
import com.nornenix.kmp.FilmOnTV;
import com.nornenix.kmp.R;
import com.nornenix.kmp.ScreenHelper;
import com.nornenix.kmp.activity.action.AboutAction;
import com.nornenix.kmp.activity.action.LoginAction;
import com.nornenix.kmp.activity.action.LogoutAction;
import com.nornenix.kmp.activity.action.PreferencesAction;
import com.nornenix.kmp.activity.action.RecordingsAction;
import com.nornenix.kmp.activity.action.SearchAction;
import com.nornenix.kmp.activity.action.SeekAction;
import com.nornenix.kmp.activity.action.ShareAction;
import com.nornenix.kmp.activity.action.SubscriptionsAction;
import com.nornenix.kmp.activity.helper.ChannelHelper;
import com.nornenix.kmp.activity.helper.VideoHelper;
import com.nornenix.kmp.adapter.ChannelsAdapter;
import com.nornenix.kmp.api.API;
import com.nornenix.kmp.api.model.Garvevo;
import com.nornenix.kmp.api.model.Banner;
import com.nornenix.kmp.api.model.Brightroll;
import com.nornenix.kmp.api.model.Channel;
import com.nornenix.kmp.api.model.Comscore;
import com.nornenix.kmp.api.model.GoogleIma;
import com.nornenix.kmp.api.model.Mopub;
import com.nornenix.kmp.api.model.Share;
import com.nornenix.kmp.api.model.Smartclip;
import com.nornenix.kmp.api.model.Yume;
import com.nornenix.kmp.api.util.Log;
import com.nornenix.kmp.receiver.LocationReceiver;
import com.nornenix.kmp.receiver.WifiStateReceiver;
import com.nornenix.kmp.util.AsyncTaskManager.AsyncTaskManager;
import com.nornenix.kmp.util.AsyncTaskManager.OnTaskCompleteListener;
import com.nornenix.kmp.util.AsyncTaskManager.Task;
import com.nornenix.kmp.util.ads.Ads;
import com.nornenix.kmp.util.ads.YumeInterface;
import com.nornenix.kmp.util.ads.brightrollsdk.Ad;
import com.nornenix.kmp.util.easytracking.EasyTracker;
import com.nornenix.kmp.util.easytracking.TrackerParameterLoader;
import com.nornenix.kmp.util.support.Honeycomb;
import com.nornenix.kmp.widget.ActionBar;
import com.mopub.mobileads.MoPubView;
import com.yume.android.sdk.YuMeAdParams;

import java.util.Map;

/**
 * Only suppresses lint's API-level warnings for this class; the SENSOR_LANDSCAPE use in showPlayer
 * still has its own runtime SDK check.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class MainActivity extends Activity implements OnTaskCompleteListener
{

  /**
   * Result code that onActivityResult compares against. It differs from Activity.RESULT_OK (-1),
   * so a launched screen must set exactly 1 for its data to be used.
   */
  public static final int ACTIVITY_RESULT_OK = 1;
  /**
   * Request codes passed to startActivityForResult and matched in onActivityResult; they must stay
   * distinct so that each result reaches one branch.
   */
  public static final int ACTIVITY_REQUEST_TVGUIDE = 1;
  public static final int ACTIVITY_REQUEST_LOGIN = 2;
  public static final int ACTIVITY_REQUEST_SUBSCRIPTIONS = 3;
  public static final int ACTIVITY_REQUEST_RECORDINGS = 4;

  /**
   * Assigned in init to the most recently created activity; getInstance returns null before the
   * first onCreate has run.
   */
  private static MainActivity mInstance = null;
  /**
   * Static, so it outlives a recreated activity; it starts true, so the first screen shows the
   * loading layout until setShowLoadingScreen(false) is followed by updateLoadingState.
   */
  private static boolean mShowLoadingScreen = true;

  private LinearLayout mActivityHolder;
  private RelativeLayout mLoadingHolder;
  private RelativeLayout mActionBarHolder;
  private LinearLayout mVideoHolder;
  private View mVideoHolderSeparator;

  private AsyncTaskManager mAsyncTaskManager;
  private ChannelHelper mChannelHelper;
  private VideoHelper mVideoHelper;
  private ActionBar mActionBar;

  public SubscriptionsAction mSubscriptionsAction;
  public RecordingsAction mRecordingsAction;
  public AboutAction mAboutAction;
  public SearchAction mSearchAction;
  public LoginAction mLoginAction;
  public LogoutAction mLogoutAction;
  public SeekAction mSeekAction;
  public ShareAction mShareAction;
  public PreferencesAction mPreferencesAction;

  private Handler mAsyncHandler;
  private View mRootView;
  private WifiStateReceiver mWifiReceiver;
  /**
   * Channel id chosen in the TV guide, where 0 means none pending; reset on every activity result.
   */
  private int mPlayAfterTvguide;
  /**
   * Recording id and URL are set together by setPlayDvr; 0 with an empty URL means no recording is
   * pending.
   */
  private int mPlayDvrId;
  private String mPlayDvr;
  /**
   * True when playback was running as the wifi dialog appeared, so that it resumes once wifi is
   * back.
   */
  private boolean mPlayAfterWifi;
  /**
   * Static one-shot flag: the location listener reloads the channel list at most once per process,
   * not once per activity instance.
   */
  private static boolean mUpdateLocationOnStart = true;

  /**
   * Set only after a successful login result; subscription takes precedence over the free-channel
   * id.
   */
  public boolean mRedirectToSubscription = false;
  public int mRedirectToFreeChannel = 0;

  /**
   * Held so that a new wifi dialog first dismisses the old one and at most one is on screen.
   */
  private AlertDialog mWifiDialog;

  /**
   * Non-null only after a YuMe configuration was valid; onDestroy tears the SDK down only in that
   * case.
   */
  private YumeInterface mYumeInterface;

  /**
   * @return MainActivity instance
   */
  public static MainActivity getInstance()
  {
    return mInstance;
  }

  public Context getContext()
  {
    return this;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    Log.d("MainActivity: onCreate()");

    // read layout from resource
    setContentView(R.layout.activity_main);

    // Each creation starts with no user, so state that depends on login begins logged out; a
    // failure is only logged so startup still reaches init.
    try
    {
      API.getInstance().setUser(null);
    }
    catch (Exception e)
    {
      Log.d("Logout user on close: " + e.getMessage());
    }

    // call our init method
    init();
  }

  /**
   * @return AsyncTaskManager instance
   */
  public AsyncTaskManager getAsyncTaskManager()
  {
    // Created lazily; handleRetainedTask receives whatever onRetainNonConfigurationInstance
    // returned from the previous instance, which is null on a fresh start, so a task that was
    // running across recreation reattaches here.
    if (mAsyncTaskManager == null)
    {
      mAsyncTaskManager = new AsyncTaskManager(this, this);
      mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());
    }
    return mAsyncTaskManager;
  }

  /**
   * @return Handler instance
   */
  public Handler getAsyncHandler()
  {
    if (mAsyncHandler == null)
    {
      // The Handler binds to the looper of the thread that first calls this; the lifecycle
      // callbacks call it on the main thread, so its runnables run there.
      mAsyncHandler = new Handler();
    }
    return mAsyncHandler;
  }

  /**
   * Set screen wake lock (can override device timeout)
   * 
   * @param lock value
   */
  public void setScreenWakeLock(boolean lock)
  {
    if (lock)
      getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    else
      getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  public void setAsyncDialogCancelable(boolean cancelable)
  {
    if (getAsyncTaskManager() != null)
    {
      // Reaching the dialog through the manager means nothing changes while no progress dialog
      // exists.
      ProgressDialog dialog = getAsyncTaskManager().getDialog();
      if (dialog != null)
      {
        dialog.setCancelable(cancelable);
      }
    }
  }

  public void setAsyncDialogOnCancelListener(DialogInterface.OnCancelListener listener)
  {
    if (getAsyncTaskManager() != null)
    {
      ProgressDialog dialog = getAsyncTaskManager().getDialog();
      if (dialog != null)
      {
        dialog.setOnCancelListener(listener);
      }
    }
  }

  public boolean isShowLoadingScreen()
  {
    return mShowLoadingScreen;
  }

  public void setShowLoadingScreen(boolean show)
  {
    mShowLoadingScreen = show;
  }

  private void init()
  {
    // Order matters: mInstance is set before initView because initActionBar passes getInstance()
    // to LogoutAction, and views exist before loadConfigurationState because updateViewState
    // touches them.
    Log.d("MainActivity: init");

    // init instance
    mInstance = this;

    // init after tvguide var
    setPlayAfterTvguide(0);

    // init after recordings var
    setPlayDvr(0, "");
    mPlayAfterWifi = false;

    // init all views
    initView();

    // set wifi receiver
    mWifiReceiver = FilmOnTV.getInstance().getWifiStateReceiver();

    // construct helpers
    getVideoHelper();

    // construct channel helper
    getChannelHelper();

    // load last active configuration state
    loadConfigurationState();

    Log.d("MainActivity: after init");

  }

  /**
   * Configures the tracker only while isGoogleTrackerActive is false; once it reports true,
   * onStart and onStop handle start and stop tracking instead.
   */
  public void initGoogleTracker()
  {
    if (!isGoogleTrackerActive())
    {
      Log.d("GoogleTracker: init");

      // init google tracker
      EasyTracker.getTracker().setContext(this, new TrackerParameterLoader(this));
      EasyTracker.getTracker().trackActivityStart(this);
    }
  }

  /**
   * The share action is only hidden here, never shown again, so a share config that is missing or
   * disabled keeps it hidden for this activity. comScore is notified with the C2 value and secret
   * code from the API config, and any exception is logged instead of stopping startup.
   */
  public void initComscore()
  {
    // hide share action when sharing is disabled
    Share share = API.getInstance().getShare();
    if (share == null || !share.isEnabled())
    {
      mActionBar.hideAction(mShareAction);
    }

    // notify comscore tool
    Comscore comScore = API.getInstance().getComscore();
    if (comScore == null)
    {
      Log.d("ComScore configuration not found!");
    }
    else
    {
      Log.d("ComScore init: " + comScore.toString());
      try
      {
        Census.getInstance().notifyStart(this.getApplicationContext(), comScore.getC2(), comScore.getSecretCode());
      }
      catch (Exception e)
      {
        Log.d("ComScore init error: " + e.getMessage());
      }

    }
  }

  /**
   * Subscribers get their banners destroyed and non-subscribers get them inflated; after that,
   * video ad providers are tried in order and the first one that is valid is handed to the ads
   * helper.
   */
  public void initAds()
  {
    Log.d("ADS: init");

    // try to init banners
    if (!API.getInstance().isSubscriber())
    {
      Log.d("MOPUB banner setup...");
      initBanners();
    }
    else
    {
      Log.d("MOPUB disabled for common subscriber...");
      destroyBanners();
    }

    // Exactly one video ad provider is initialised, in fixed priority: GoogleIma (6), Yume (1),
    // Garvevo (2), Smartclip (3), Brightroll (4), Mopub fullscreen (5). If none is valid, the ads
    // helper is not initialised at all.
    boolean bGoogleIma = false;
    boolean bFound = false;

    GoogleIma googleImaConfig = API.getInstance().getGoogleIma();
    if (googleImaConfig.isValidConfiguration())
    {
      getVideoHelper().getAdsHelper().init(Ads.PROVIDER_GOOGLE_IMA);
      bGoogleIma = true;

      Log.d("GoogleIma: initialized!");
    }

    if (!bGoogleIma)
    {
      // try to init yume ads
      boolean yumeOK = false;
      Yume yumeConfig = API.getInstance().getYume();

      if (yumeConfig.isValidConfiguration())
      {
        // The YuMe singleton gets this activity as its home view before SDK init. If initYuMeSDK
        // reports failure, the chain goes on to Garvevo, but mYumeInterface stays set, so
        // onDestroy still deinitialises it.
        mYumeInterface = YumeInterface.getInstance();
        mYumeInterface.setHomeView(this);

        YuMeAdParams yumeParams = new YuMeAdParams();
        yumeParams.adServerUrl = yumeConfig.getServer();
        yumeParams.domainId = yumeConfig.getDomain();
        yumeParams.qsParams = yumeConfig.getParams();

        yumeOK = mYumeInterface.initYuMeSDK(yumeParams);
      }

      if (yumeOK)
      {
        getVideoHelper().getAdsHelper().init(Ads.PROVIDER_YUME);
        bFound = true;
        // Prefetching starts only after the provider is registered, so the first ad may already be
        // loaded when playback begins.
        mYumeInterface.prefetchAd();

        Log.d("Yume: initialized!");
      }
      if (!bFound)
      {
        // try to init garvevo ads
        Garvevo garvevoConfig = API.getInstance().getGarvevo();
        if (garvevoConfig.isValidConfiguration())
        {
          getVideoHelper().getAdsHelper().init(Ads.PROVIDER_GARVEVO);
          bFound = true;

          Log.d("Garvevo: initialized!");
        }
      }
      if (!bFound)
      {
        // try to init smartclip ads
        Smartclip smartclipConfig = API.getInstance().getSmartclip();

        // Smartclip ads are only supported on Froyo or newer
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO)
        {
          if (smartclipConfig.isValidConfiguration())
          {
            getVideoHelper().getAdsHelper().init(Ads.PROVIDER_SMARTCLIP);
            bFound = true;

            Log.d("Smartclip: initialized!");
          }
        }
      }

      if (!bFound)
      {
        // try to init brightroll ads
        Brightroll brightrollConfig = API.getInstance().getBrightroll();
        if (brightrollConfig.isValidConfiguration())
        {
          getVideoHelper().getAdsHelper().init(Ads.PROVIDER_BRIGHTROLL);
          bFound = true;

          Log.d("Brightroll: initialized!");
        }
      }

      if (!bFound)
      {
        // try to init mopub ads
        Mopub mopubConfig = API.getInstance().getMopub();
        // Last fallback, so bFound is not set; with no fullscreen MoPub unit, no video ad provider
        // is initialised.
        if (mopubConfig.isFullscreenExists())
        {
          getVideoHelper().getAdsHelper().init(Ads.PROVIDER_MOPUB);

          Log.d("Mopub: initialized!");
        }
      }
    }
  }

  /**
   * Each configured banner type inflates its own stub; an empty map leaves every slot as an
   * uninflated stub.
   */
  private void initBanners()
  {
    Mopub mopubConfig = API.getInstance().getMopub();
    Map<Banner.BannerType, Banner> banners = mopubConfig.getBanners();
    if (!banners.isEmpty())
    {
      Log.d("Init mopub banners");
      for (Banner banner : banners.values())
      {
        initBanner(banner);
      }
    }
  }

  private void initBanner(Banner banner)
  {
    Log.d("Try to init banner: " + banner);
    // 0 means the type has no slot in this layout, and the banner is skipped.
    int res = getStubResViewByBannerType(banner.getType());
    if (res == 0)
    {
      Log.d("No view id for this banner type!");
    }
    else
    {
      // Inflating removes the stub from the hierarchy, so a second initAds call finds null here
      // and does not add a second view.
      ViewStub stub = (ViewStub) findViewById(res);
      if (stub != null)
      {
        MoPubView mopubView = (MoPubView) stub.inflate();

        if (mopubView != null)
        {
          DisplayMetrics display = getResources().getDisplayMetrics();
          int width = banner.getWidth();
          int height = banner.getHeight();

          // Positive sizes are converted from dp to pixels: 320 dp at density 1.5 gives 480 px.
          // Zero or negative values pass through unchanged, so -1 and -2 act as the MATCH_PARENT
          // and WRAP_CONTENT constants.
          if (width > 0)
          {
            width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, display);
          }
          if (height > 0)
          {
            height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, display);
          }

          // The params class must match the parent's layout type; a parent of any other type keeps
          // the params from the inflated layout.
          if (mopubView.getParent() instanceof LinearLayout)
          {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
            mopubView.setLayoutParams(lp);
          }

          if (mopubView.getParent() instanceof RelativeLayout)
          {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
            mopubView.setLayoutParams(lp);
          }

          mopubView.setAdUnitId(banner.getId());
          // The view is shown and tagged TRUE only once an ad has loaded; setBannerVisible reads
          // that tag.
          mopubView.setOnAdLoadedListener(mMopubAdLoadedListener);
          mopubView.loadAd();

          Log.d("Banner installed!");
        }
      }
    }
  }

  /**
   * Hides every configured banner, or shows only those whose loaded tag is set, which keeps empty
   * slots collapsed when the player leaves fullscreen.
   */
  public void setBannersVisible(boolean visible)
  {
    Mopub mopubConfig = API.getInstance().getMopub();
    Map<Banner.BannerType, Banner> banners = mopubConfig.getBanners();

    if (!banners.isEmpty())
    {
      Log.d("Destroy mopub banners");

      for (Banner banner : banners.values())
      {
        setBannerVisible(banner, visible);
      }
    }
  }

  private void setBannerVisible(Banner banner, boolean visible)
  {
    int res = getResViewByBannerType(banner.getType());
    if (res != 0)
    {
      MoPubView view = (MoPubView) findViewById(res);
      if (view != null)
      {
        boolean bannerEnabled = false;
        Object tag = view.getTag();
        if (tag != null)
        {
          // The tag is only ever null or a Boolean in this class, so the cast holds.
          bannerEnabled = ((Boolean) view.getTag()).booleanValue();
        }

        if (visible && bannerEnabled)
        {
          view.setVisibility(View.VISIBLE);
        }
        else
        {
          view.setVisibility(View.GONE);
        }
      }
    }
  }

  /**
   * Used for subscribers and in onDestroy; each configured type with an inflated view is hidden
   * and destroyed.
   */
  private void destroyBanners()
  {
    Mopub mopubConfig = API.getInstance().getMopub();
    Map<Banner.BannerType, Banner> banners = mopubConfig.getBanners();

    if (!banners.isEmpty())
    {
      Log.d("Destroy mopub banners");

      for (Banner banner : banners.values())
      {
        destroyBanner(banner);
      }
    }
  }

  private void destroyBanner(Banner banner)
  {
    Log.d("Try to destroy banner: " + banner);
    int res = getResViewByBannerType(banner.getType());
    if (res == 0)
    {
      Log.d("No view id for this banner type!");
    }
    else
    {
      MoPubView view = (MoPubView) findViewById(res);
      if (view != null)
      {
        view.setVisibility(View.GONE);
        // The inflated view stays in the layout, hidden; because the stub is gone, initBanner
        // cannot inflate this slot again.
        view.destroy();
        // no longer loaded, so setBannerVisible() keeps it hidden
        view.setTag(null);
        Log.d("Banner destroyed!");
      }
    }
  }

  private int getResViewByBannerType(Banner.BannerType bannerType)
  {
    // Maps each banner type to the id of its inflated view, with 0 for any other type, so callers
    // skip unknown types.
    return (bannerType == Banner.BannerType.HEADER) ? R.id.banner_header : (bannerType == Banner.BannerType.FOOTER) ? R.id.banner_footer
        : (bannerType == Banner.BannerType.CHANNELS_TOP) ? R.id.banner_channels_top : 0;
  }

  private int getStubResViewByBannerType(Banner.BannerType bannerType)
  {
    // Same mapping as getResViewByBannerType, but to the ViewStub ids that exist before inflation.
    return (bannerType == Banner.BannerType.HEADER) ? R.id.banner_header_stub : (bannerType == Banner.BannerType.FOOTER) ? R.id.banner_footer_stub
        : (bannerType == Banner.BannerType.CHANNELS_TOP) ? R.id.banner_channels_top_stub : 0;
  }

  /**
   * @return ChannelHelper object
   */
  public ChannelHelper getChannelHelper()
  {
    if (mChannelHelper == null)
    {
      mChannelHelper = new ChannelHelper();
    }
    return mChannelHelper;
  }

  /**
   * @return VideoHelper object
   */
  public VideoHelper getVideoHelper()
  {
    if (mVideoHelper == null)
    {
      mVideoHelper = new VideoHelper();
    }
    return mVideoHelper;
  }

  private void initView()
  {
    // The root view is what the status bar helpers act on when entering and leaving fullscreen.
    mRootView = findViewById(android.R.id.content).getRootView();
    mActivityHolder = (LinearLayout) findViewById(R.id.activity_main_holder);
    mLoadingHolder = (RelativeLayout) findViewById(R.id.activity_main_loading);
    TextView loadingVersionText = (TextView) findViewById(R.id.activity_main_loading_version);
    if (loadingVersionText != null)
    {
      String version = FilmOnTV.getVersion();
      // Debug builds append " (DEV)" to the version shown on the loading screen.
      if (API.isAndroidDebug)
      {
        version += " (DEV)";
      }
      loadingVersionText.setText(getString(R.string.about_version) + " " + version);
    }

    // update loading state
    updateLoadingState();

    mActionBarHolder = (RelativeLayout) findViewById(R.id.actionbar_holder);
    mActionBar = (ActionBar) findViewById(R.id.actionbar);
    mVideoHolder = (LinearLayout) findViewById(R.id.video_holder);
    mVideoHolderSeparator = findViewById(R.id.video_holder_separator);

    initActionBar();
  }

  private void initActionBar()
  {
    // Set logo
    mActionBar.setHomeLogo(R.drawable.logo);

    // Set max buttons
    mActionBar.setMaxActionButtons(3);

    // Add login and logout actions
    mLoginAction = new LoginAction(getContext(), new Intent(getContext(), LoginActivity.class));
    // getInstance() already returns this activity, because init assigned mInstance before calling
    // initView.
    mLogoutAction = new LogoutAction(getContext().getString(R.string.activity_logout), MainActivity.getInstance());

    // Add about action
    mAboutAction = new AboutAction(getContext(), new Intent(getContext(), AboutActivity.class));

    // Add subscriptions action
    mSubscriptionsAction = new SubscriptionsAction(getContext());

    // Add recordings action
    mRecordingsAction = new RecordingsAction(getContext(), new Intent(getContext(), RecordingsActivity.class));

    // Add share
    mShareAction = new ShareAction(getContext());

    // Add search action
    mSearchAction = new SearchAction(mActionBar, getContext().getString(R.string.widget_search_hint));

    // Add seek action
    mSeekAction = new SeekAction(this);

    // Add actions
    mActionBar.addAction(mSearchAction);
    mActionBar.addAction(mShareAction);
    mActionBar.addAction(mAboutAction);
    mActionBar.addAction(mSubscriptionsAction);
    mActionBar.addAction(mRecordingsAction);
    mPreferencesAction = new PreferencesAction(getContext(), new Intent(getContext(), PreferencesActivity.class));
    mActionBar.addAction(mPreferencesAction);
    mActionBar.addAction(mLoginAction);
    mActionBar.addAction(mLogoutAction);
    mActionBar.hideAction(mLogoutAction);
    mActionBar.addAction(mSeekAction);
    mActionBar.hideAction(mSeekAction);

    // set listener for the title click
    mActionBar.setOnTitleClickListener(mTitleClickListener);
  }

  /**
   * @return ActionBar object
   */
  public ActionBar getActionBarHelper()
  {
    return mActionBar;
  }

  /**
   * Run video player view
   */
  public void showPlayer()
  {
    // if fullscreen player is not visible
    if (getVideoHelper().getState() != 3)
    {
      Log.d("MainActivity: showPlayer()");

      // for v9+
      int orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
      // SENSOR_LANDSCAPE (API 9) lets the device flip between both landscape sides; older devices
      // get the fixed landscape orientation.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
      {
        orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
      }

      // lock screen in landscape mode (auto rotate prevention)
      setRequestedOrientation(orientation);

      // hidden status bar v11+
      Honeycomb.hideStatusBar(mRootView);

      // set player state
      getVideoHelper().setState(3);

      // hide keyboard
      mSearchAction.hideKeyboard();

      // hide actionbarholder
      mActionBarHolder.setVisibility(View.GONE);

      // hide channel list
      getChannelHelper().setChannelListVisibility(View.GONE);

      // always call at least
      getVideoHelper().showPlayerInfo(false);

      // hide separator
      mVideoHolderSeparator.setVisibility(View.GONE);

      // show video player container
      mVideoHolder.setVisibility(View.VISIBLE);
      // Fill-parent params replace the zero-width, 0.7-weight params that updateViewState sets for
      // state 2.
      mVideoHolder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

      // Banners are hidden while in fullscreen and shown again by hidePlayer, but only where an ad
      // has loaded.
      setBannersVisible(false);
    }
  }

  /**
   * Hide player (restore all state to default portrait mode)
   */
  public void hidePlayer()
  {
    // if fullscreen player is visible
    if (getVideoHelper().getState() == 3)
    {
      Log.d("MainActivity: hidePlayer()");

      // hide player controls
      getVideoHelper().hideAllControls();

      // reset screen orientation
      if (!ScreenHelper.isLargeScreen())
      {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
      }

      // restore from fullscreen
      Honeycomb.showStatusBar(mRootView);

      // pause player
      if (!ScreenHelper.isLargeScreen())
      {
        getVideoHelper().suspend();
      }

      // set player state
      if (ScreenHelper.isBig())
      {
        getVideoHelper().setState(2);
      }
      else
      {
        getVideoHelper().setState(1);
      }

      // show actionbarholder
      mActionBarHolder.setVisibility(View.VISIBLE);

      // show channel list
      getChannelHelper().setChannelListVisibility(View.VISIBLE);

      // update state
      updateViewState();
      setBannersVisible(true);
    }
  }

  public int getPlayAfterTvguide()
  {
    return mPlayAfterTvguide;
  }

  /**
   * A positive id is kept until the next activity result resets it to 0.
   */
  public void setPlayAfterTvguide(int channel)
  {
    mPlayAfterTvguide = channel;
  }

  public String getPlayDvr()
  {
    return mPlayDvr;
  }

  public int getPlayDvrId()
  {
    return mPlayDvrId;
  }

  /**
   * The id and URL must be set together; playChannel(String) reads the id back for tracking.
   */
  public void setPlayDvr(int dvrId, String url)
  {
    mPlayDvrId = dvrId;
    mPlayDvr = url;
  }

  /**
   * Load last active video state (for screen rotation simulation)
   */
  private void loadConfigurationState()
  {
    // if player is not in fullscreen
    if (getVideoHelper().getState() != 3)
    {
      // assign small state
      if (ScreenHelper.isBig())
      {
        getVideoHelper().setState(2);
      }
      else
      {
        getVideoHelper().setState(1);
      }

      // update view state
      updateViewState();
    }
  }

  /**
   * Each branch runs only when the target holder is hidden, so repeated calls change nothing, and
   * the static flag means at most one branch applies.
   */
  public void updateLoadingState()
  {
    if (isShowLoadingScreen() && mLoadingHolder.getVisibility() == View.GONE)
    {
      mActivityHolder.setVisibility(View.GONE);
      mLoadingHolder.setVisibility(View.VISIBLE);
    }

    if (!isShowLoadingScreen() && mActivityHolder.getVisibility() == View.GONE)
    {
      mLoadingHolder.setVisibility(View.GONE);
      mActivityHolder.setVisibility(View.VISIBLE);
    }
  }

  public boolean isLoadingScreen()
  {
    // The null check covers calls made before initView has found the views.
    return mLoadingHolder != null && mLoadingHolder.getVisibility() == View.VISIBLE;
  }

  /**
   * Update visual elements state
   */
  private void updateViewState()
  {
    // show app icon and text title
    if (ScreenHelper.isLargeScreen() || ScreenHelper.isLandScape())
    {
      mActionBar.setTitle(getString(R.string.app_title));
    }
    else
    {
      mActionBar.setTitle("");

    }

    final int state = getVideoHelper().getState();

    // always hide player controls
    getVideoHelper().hideAllControls();

    // The separator is hidden first so that only state 2 shows it again.
    mVideoHolderSeparator.setVisibility(View.GONE);

    // show player next to channel list
    if (state == 2)
    {
      // Zero width with weight 0.7 lets the LinearLayout parent size the player by weight.
      mVideoHolder.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, 0.7f));

      mVideoHolder.setVisibility(View.VISIBLE);
      mVideoHolderSeparator.setVisibility(View.VISIBLE);
    }

    // hide player (reset screen)
    if (state == 1)
    {
      // State 3 needs no case here, because loadConfigurationState skips fullscreen and showPlayer
      // sets its own layout.
      mVideoHolder.setVisibility(View.GONE);
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    boolean result = false;

    // active when playing, on key back event
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
    {
      // when player is visible hide player
      if (getVideoHelper().getState() == 3)
      {
        hidePlayer();

        // The ads view is hidden only where hidePlayer has also suspended playback; large screens
        // keep both.
        if (!ScreenHelper.isLargeScreen())
        {
          // hide ads view
          getVideoHelper().getAdsHelper().hide();
        }
      }
      else
      {
        // call exit dialog
        getChannelHelper().showExitDialog();
      }
    }
    else
    {
      // disable action bar events for global loading screen
      if (mActionBar != null && !isLoadingScreen())
      {
        if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN)
        {
          Log.d("MainActivity: keydown showMenu()");
          mActionBar.showMenu();
        }

        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getAction() == KeyEvent.ACTION_DOWN)
        {
          if (mSearchAction != null)
          {
            Log.d("MainActivity: keydown search");

            // The search key toggles: a second press closes an open search dialog.
            if (mSearchAction.isOpened())
            {
              mSearchAction.hideSearchDialog();
            }
            else
            {
              mActionBar.startAction(mSearchAction);
            }
          }
        }
      }

      result = super.onKeyDown(keyCode, event);
    }
    return result;
  }

  @Override
  public Object onRetainNonConfigurationInstance()
  {
    // add tracking tag
    EasyTracker.getTracker().trackActivityRetainNonConfigurationInstance();

    // when the activity is destroyed during a config change, re-
    // parent the task
    return getAsyncTaskManager().retainTask();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    // Called only for changes the manifest declares as handled; the activity stays alive and only
    // the player layout is recomputed.
    super.onConfigurationChanged(newConfig);
    loadConfigurationState();
  }

  @Override
  protected void onStart()
  {
    super.onStart();

    Log.d("MainActivity: onStart()");

    // register listener again
    if (mWifiReceiver != null)
    {
      // Listeners are set again here and in onResume, and removed in both onPause and onStop, so
      // either pair of callbacks leaves them balanced.
      mWifiReceiver.setWifiListener(mWifiListener);
    }

    Log.d("Start location checker...");

    LocationReceiver.setListener(mLocationListener);
    // The location poller starts on every onStart; location results reach mLocationListener.
    LocationReceiver.startLocationPoller(this.getContext());

    // checks wifi connection status
    checkWifi();

    // google analytics track
    if (isGoogleTrackerActive())
    {
      Log.d("GoogleTracker track start");
      EasyTracker.getTracker().trackActivityStart(this);
    }

    // Re-enables task delivery, which was turned off in onPause and onStop.
    getAsyncTaskManager().setEnabled(true);

    // The 500 ms delay lets the rest of the start and resume sequence finish before the player
    // restarts.
    getAsyncHandler().postDelayed(new Runnable()
    {
      public void run()
      {
        // call player resume method
        getVideoHelper().activityOnStart();
      }
    }, 500);

  }

  @Override
  protected void onResume()
  {
    super.onResume();

    Log.d("MainActivity: onResume()");

    // The video helper is resumed before the task manager is enabled again.
    getVideoHelper().activityOnResume();

    // register listener again
    if (mWifiReceiver != null)
    {
      mWifiReceiver.setWifiListener(mWifiListener);
    }

    LocationReceiver.setListener(mLocationListener);

    getAsyncTaskManager().setEnabled(true);
  }

  @Override
  protected void onPause()
  {
    super.onPause();

    Log.d("MainActivity: onPause()");

    getVideoHelper().activityOnPause();

    // remove listener
    if (mWifiReceiver != null)
    {
      mWifiReceiver.removeWifiListener(mWifiListener);
    }

    LocationReceiver.setListener(null);

    // With the manager disabled, tryRefreshChannelList and similar checks see isEnabled() as false
    // until onResume.
    getAsyncTaskManager().setEnabled(false);
  }

  @Override
  protected void onStop()
  {
    Log.d("MainActivity: onStop()");

    // remove listener
    if (mWifiReceiver != null)
    {
      mWifiReceiver.removeWifiListener(mWifiListener);
    }

    LocationReceiver.setListener(null);

    getVideoHelper().activityOnStop();

    if (mSearchAction != null)
    {
      mSearchAction.hideKeyboard();
    }

    // super.onStop runs after cleanup but before analytics stop tracking, the reverse of onStart's
    // order.
    super.onStop();

    // google analytics track
    if (isGoogleTrackerActive())
    {
      Log.d("GoogleTracker track stop");

      EasyTracker.getTracker().trackActivityStop(this);
    }

    getAsyncTaskManager().setEnabled(false);
  }

  @Override
  protected void onDestroy()
  {
    Log.d("MainActivity: onDestroy()");

    // drop the 30-minute refresh and every other runnable still queued for this screen
    getAsyncHandler().removeCallbacksAndMessages(null);

    // YuMe and banner teardown share one try, so an exception in either is logged and
    // super.onDestroy still runs.
    try
    {
      if (mYumeInterface != null)
      {
        mYumeInterface.deInitYuMeSDK();
        mYumeInterface.cleanUp();
        Log.d("Yume destroyed!");
      }
      destroyBanners();
    }
    catch (Exception e)
    {
      Log.d("YumeDeInit: " + e.getMessage());
    }

    super.onDestroy();
  }

  @Override
  public void onTaskComplete(Task task)
  {
    // allow dialog cancel
    setAsyncDialogCancelable(true);

    if (task == null)
    {
      Log.d("Main onTaskComplete: null");
    }
    else
    {
      Log.d("MainActivity: onTaskComplete => " + task.getCommandName());
      // The result is handled 10 ms later on the handler, not inside the manager's callback.
      getAsyncHandler().postDelayed(new TaskReader(task), 10);
    }
  }

  /**
   * Posts a one-shot refresh after 30 minutes; tryRefreshChannelList posts it again whenever its
   * conditions fail.
   */
  public void setRefreshChannelListInterval()
  {
    // run runnable in 30 minutes
    getAsyncHandler().postDelayed(new Runnable()
    {
      public void run()
      {
        tryRefreshChannelList();
      }
    }, DateUtils.MINUTE_IN_MILLIS * 30);
  }

  public void tryRefreshChannelList()
  {
    // The silent refresh needs a loaded list, an idle player, and an enabled, idle task manager;
    // once it is sent, this method schedules nothing further.
    if (getChannelHelper().isChannelListLoaded() && !getVideoHelper().isPlaying() && getAsyncTaskManager().isEnabled() && !getAsyncTaskManager().isWorking())
    {
      // refresh channel list silently
      getChannelHelper().sendInitRequest();
    }
    else
    {
      setRefreshChannelListInterval();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);

    // reset redirect vars
    mRedirectToSubscription = false;
    mRedirectToFreeChannel = 0;

    // reset tvguide play channel
    setPlayAfterTvguide(0);

    // reset dvr channel
    setPlayDvr(0, "");

    // back from tvguide
    if (requestCode == ACTIVITY_REQUEST_TVGUIDE && resultCode == ACTIVITY_RESULT_OK && data != null)
    {
      int channel = data.getIntExtra("channel", 0);
      // A missing extra gives 0, which is ignored.
      if (channel > 0)
      {
        // save last selected channel
        setPlayAfterTvguide(channel);
      }
    }

    if (requestCode == ACTIVITY_REQUEST_LOGIN && resultCode == ACTIVITY_RESULT_OK && data != null)
    {
      boolean isLogged = data.getBooleanExtra("logged", false);
      if (isLogged)
      {
        // change state of login button
        getChannelHelper().updateLoginButton();

        // reset state
        getVideoHelper().setPlayAfterPause(false);

        // The subscription redirect is checked first; a free-channel id is used only without it,
        // for example redirectToFreeChannel=12 sets mRedirectToFreeChannel to 12.
        if (data.getBooleanExtra("redirectToSubscription", false))
        {
          // redirect to subscription
          mRedirectToSubscription = true;
        }
        else
          if (data.getIntExtra("redirectToFreeChannel", 0) > 0)
          {
            // redirect to free channel
            mRedirectToFreeChannel = data.getIntExtra("redirectToFreeChannel", 0);
          }

        // if user logged - reload channel list
        getAsyncHandler().postDelayed(new Runnable()
        {
          public void run()
          {
            getChannelHelper().sendInitRequest();
          }
        }, 1000);
      }
    }

    // back from subscriptions
    if (requestCode == ACTIVITY_REQUEST_SUBSCRIPTIONS && resultCode == ACTIVITY_RESULT_OK)
    {
      // redirect to login screen
      Intent loginIntent = new Intent(getContext(), LoginActivity.class);
      loginIntent.putExtra("beforeSubscription", true);
      startActivityForResult(loginIntent, ACTIVITY_REQUEST_LOGIN);
    }

    // back from recordings
    if (requestCode == ACTIVITY_REQUEST_RECORDINGS && resultCode == ACTIVITY_RESULT_OK && data != null)
    {
      // recordings Id
      int dvrId = data.getIntExtra("dvrId", 0);
      String dvrUrl = data.getStringExtra("playDvr");
      // A missing or empty URL leaves the recording cleared; the id is stored as given, 0
      // included.
      if (dvrUrl != null && dvrUrl.length() > 0)
      {
        setPlayDvr(dvrId, dvrUrl);
      }
    }

    // on Ad completed
    if (requestCode == Ad.REQUEST_CODE_ACTIVITY_COMPLETED)
    {
      int channel = getVideoHelper().getAdsHelper().getChannel();
      // the ad is over: the ads helper restores the player and fetches the next ad
      getVideoHelper().getAdsHelper().hide();
      if (channel > 0)
      {
        // start channel after a delay
        mAsyncHandler.postDelayed(new ChannelInfoRunnable(channel), 1500);
      }
    }

  }

  public void playChannel(int id)
  {
    Log.d("MainActivity: playChannel => " + id);

    // If wifi is down, the dialog is shown and nothing starts.
    if (checkWifi())
    {
      if (mSearchAction != null)
      {
        mSearchAction.hideKeyboard();
      }

      // Small screens switch to fullscreen before playback starts; big screens play beside the
      // list.
      if (!ScreenHelper.isBig())
      {
        // run video player in fullscreen mode for small screens
        showPlayer();
      }

      // set delay on select action
      getChannelHelper().setChannelSelectionDelay(id);

      // send tracking tag
      MainActivity.googleSendShowChannel(id);

      getVideoHelper().start(id);
    }
  }

  public void playChannel(String url)
  {
    Log.d("MainActivity: playChannel => " + url);

    if (checkWifi())
    {
      if (mSearchAction != null)
      {
        mSearchAction.hideKeyboard();
      }

      if (!ScreenHelper.isBig())
      {
        // run video player in fullscreen mode for small screens
        showPlayer();
      }

      // The id comes from setPlayDvr, so a URL played without it is tracked with id 0.
      int dvrId = getPlayDvrId();

      // send tracking tag
      MainActivity.googleSendShowDvr(dvrId);

      getVideoHelper().start(url);
    }
  }

  /**
   * The guide returns its choice as the "channel" extra, which onActivityResult reads.
   */
  public void showTvGuide(int id, String title)
  {
    // call tvguide activity
    Intent tvguideIntent = new Intent(getContext(), TvGuideActivity.class);
    Bundle extras = new Bundle();
    extras.putInt("channel_id", id);
    extras.putString("channel_title", title);
    tvguideIntent.putExtras(extras);
    startActivityForResult(tvguideIntent, ACTIVITY_REQUEST_TVGUIDE);
  }

  /**
   * Opens the VOD URL with any app that handles ACTION_VIEW; a missing or empty URL shows an error
   * toast.
   */
  public void showVod(Channel channel)
  {
    String url = channel.getVodUrl();
    if (url != null && url.length() > 0)
    {
      Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      startActivity(browserIntent);
    }
    else
    {
      Toast.makeText(getContext(), R.string.error_internal, Toast.LENGTH_SHORT).show();
    }
  }

  private boolean checkWifi()
  {
    // Defaults to true: before the list loads, or without a receiver, playback is never blocked by
    // wifi.
    boolean result = true;
    if (getChannelHelper().isChannelListLoaded() && mWifiReceiver != null)
    {
      result = mWifiReceiver.getStatus();

      if (!result)
      {
        // user disabled wifi in settings
        showWifiDialog();
      }
    }
    return result;
  }

  /**
   * The channel list is always reloaded; playback resumes only if it was playing before and the
   * player is in fullscreen or beside the list.
   */
  private void resumeAfterWifiError()
  {
    // reload channel list
    getChannelHelper().loadChannelsData();

    // try to start player after wifi error
    if (mPlayAfterWifi && (getVideoHelper().getState() == 3 || getVideoHelper().getState() == 2))
    {
      getVideoHelper().resume();
    }
  }

  public void showWifiDialog()
  {
    Log.d("MainActivity: showWifiDialog()");

    // come back after wifi error
    mPlayAfterWifi = false;

    // if player is playing
    if (getVideoHelper().isPlaying())
    {
      mPlayAfterWifi = true;
    }

    // force player release
    getVideoHelper().stop();

    // do not reset last active channel
    if (!mPlayAfterWifi)
    {
      // clear player state
      getVideoHelper().clearPlayerState();
    }

    // remove previous dialog
    if (mWifiDialog != null)
    {
      mWifiDialog.dismiss();
      mWifiDialog = null;
    }

    try
    {
      // The dialog cannot be dismissed by back or touch: OK turns off the wifi checker and
      // resumes, Cancel closes the activity. Any exception from building or showing it is logged.
      mWifiDialog = new AlertDialog.Builder(this).setTitle(R.string.wifi_notconnected_title).setMessage(R.string.wifi_notconnected_message)
          .setPositiveButton(R.string.buttons_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton)
            {
              // disable checker for allow user go back
              WifiStateReceiver.setCheckerEnabled(false);

              // try to resume again after wifi error
              resumeAfterWifiError();
            }
          }).setNegativeButton(R.string.buttons_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton)
            {
              finish();
            }
          }).setCancelable(false).show();
    }
    catch (Exception e)
    {
      Log.d("showWifiDialog(): " + e.getMessage());
    }
  }

  public static boolean isGoogleTrackerActive()
  {
    // Both the API flag and the tracker's own switch must be on.
    return API.getInstance().isGoogleTrackerEnabled() && EasyTracker.getTracker().isEnabled();
  }

  public static void googleSendShowChannel(int id)
  {
    // Only known channels with a positive id and a non-empty title are tracked; for example id 42
    // titled "News" gives the label "News (42)" and the value 42.
    Channel channel = FilmOnTV.getChannel(id);
    if (channel != null && channel.getId() > 0)
    {
      String channelTitle = channel.getTitle();
      if (channelTitle != null && channelTitle.length() > 0)
      {
        try
        {
          EasyTracker.getTracker().trackEvent("Channels", "Clicked", channelTitle + " (" + id + ")", id);
        }
        catch (Exception e)
        {
          Log.d("googleSendShowChannel: " + e.getMessage());
        }
      }
    }
  }

  public static void googleSendShowDvr(int id)
  {
    try
    {
      // For id 7 this sends action "7", label "Dvr: 7" and value 7.
      EasyTracker.getTracker().trackEvent("Show dvr", Integer.toString(id), "Dvr: " + id, id);
    }
    catch (Exception e)
    {
      Log.d("googleSendShowDvr: " + e.getMessage());
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, v, menuInfo);

    // create channels context menu
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.channels_context_menu, menu);

    // hide tvguide action if not available
    MenuItem tvguide = menu.findItem(R.id.menu_context_channels_tvguide);
    // The guide item is hidden for channels without a guide; when no channel resolves, it stays
    // visible.
    if (tvguide != null)
    {
      Channel channel = getContextMenuChannel((ExpandableListView.ExpandableListContextMenuInfo) tvguide.getMenuInfo());
      if (channel != null)
      {
        tvguide.setVisible(channel.isHasTvGuide());
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    boolean result = false;
    int selected = item.getItemId();

    // Group rows and unresolved positions give null, so the method returns false and the selection
    // goes unhandled.
    Channel channel = getContextMenuChannel((ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo());

    if (channel == null)
    {
      Log.d("ContextInfo cant get channel object");
    }
    else
      if (selected == R.id.menu_context_channels_play)
      {
        // start channel
        playChannel(channel.getId());
        result = true;
      }
      else
        if (selected == R.id.menu_context_channels_tvguide)
        {
          // start tvguide
          showTvGuide(channel.getId(), channel.getTitle());
          result = true;
        }

    return result;
  }

  private Channel getContextMenuChannel(ExpandableListView.ExpandableListContextMenuInfo info)
  {
    Channel result = null;
    if (info == null)
    {
      Log.d("ContextInfo is null");
    }
    else
    {
      // Only child rows map to channels; a packed position that points at a group is rejected.
      if (ExpandableListView.getPackedPositionType(info.packedPosition) != ExpandableListView.PACKED_POSITION_TYPE_CHILD)
      {
        Log.d("ContextInfo position type is not child");
      }
      else
      {
        int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        int childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);

        if (groupPosition < 0 || childPosition < 0)
        {
          Log.d("ContextInfo cant get group or child position");
        }
        else
        {
          // An exception from the adapter, such as a position that no longer exists, is logged and
          // the method returns null.
          try
          {
            ChannelsAdapter adapter = getChannelHelper().getAdapter();
            if (adapter == null)
            {
              Log.d("ContextInfo cant get channels adapter");
            }
            else
            {
              result = (Channel) adapter.getChild(groupPosition, childPosition);
            }

          }
          catch (Exception e)
          {
            Log.d("ContextInfo error: " + e.getMessage());
          }
        }
      }
    }
    return result;
  }

  /**
   * Tapping the action bar title opens the About screen, the same target as the About action.
   */
  private View.OnClickListener mTitleClickListener = new View.OnClickListener() {

    public void onClick(View v)
    {
      // show about info screen
      Intent aboutIntent = new Intent(getContext(), AboutActivity.class);
      startActivity(aboutIntent);
    }

  };

  private WifiStateReceiver.WifiListener mWifiListener = new WifiStateReceiver.WifiListener() {

    public void onWifiStateChanged(boolean status)
    {
      Log.d("WifiStateChanged => " + status);

      try
      {
        // On reconnect, work is done only if the wifi dialog is still showing; it is closed, the
        // list reloads, and playback resumes under the same rule as resumeAfterWifiError.
        if (status)
        {
          if (mWifiDialog != null && mWifiDialog.isShowing())
          {
            // remove wifi dialog
            mWifiDialog.dismiss();
            mWifiDialog = null;

            // reload channel list
            getChannelHelper().loadChannelsData();

            // call resume from pause
            if (mPlayAfterWifi && (getVideoHelper().getState() == 3 || getVideoHelper().getState() == 2))
            {
              getVideoHelper().resume();
            }
          }
        }
        else
          // if current playing player is not stopped
          if (getVideoHelper().isPlaying())
          {
            Log.d("Player is active, skip wifi dialog...");
          }
          else
          {
            // show wifi dialog
            showWifiDialog();
          }
      }
      catch (Exception e)
      {
        Log.d("onWifiStateChanged: " + e.getMessage());
      }
    }

  };

  private LocationReceiver.LocationListener mLocationListener = new LocationReceiver.LocationListener() {

    public void onLocationUpdate()
    {
      // reload channel list once when a valid location arrives
      if (mUpdateLocationOnStart && API.getInstance().getLocation().isValid() && getChannelHelper().isChannelListLoaded() && !getVideoHelper().isPlaying() && !getAsyncTaskManager().isWorking())
      {
        Log.d("Update channel list by new location");
        mUpdateLocationOnStart = false;

        getAsyncHandler().postDelayed(new Runnable()
        {
          public void run()
          {
            // update channel list
            Toast.makeText(getContext(), getContext().getString(R.string.main_location_reload), Toast.LENGTH_LONG).show();
            getChannelHelper().sendInitRequest();
          }
        }, 1000);
      }

    }
  };

  private MoPubView.OnAdLoadedListener mMopubAdLoadedListener = new MoPubView.OnAdLoadedListener() {

    public void OnAdLoaded(MoPubView moPubView)
    {
      // Marks the banner as loaded so that setBannerVisible may show it again after fullscreen.
      if (moPubView != null)
      {
        moPubView.setVisibility(View.VISIBLE);
        moPubView.setTag(Boolean.valueOf(true));
      }
    }
  };

  /**
   * Restarts a channel after an ad by requesting its channel info instead of calling playChannel,
   * so no wifi check or selection delay runs.
   */
  private class ChannelInfoRunnable implements Runnable
  {
    private int mChannel;

    public ChannelInfoRunnable(int channel)
    {
      mChannel = channel;
    }

    public void run()
    {
      // A channel id of 0 or less does nothing.
      if (mChannel > 0)
      {
        // hide keyboard
        if (mSearchAction != null)
        {
          mSearchAction.hideKeyboard();
        }

        // run video player in fullscreen mode
        if (!ScreenHelper.isBig())
        {
          showPlayer();
        }

        // send tracking tag
        MainActivity.googleSendShowChannel(mChannel);

        // start channel info request
        getVideoHelper().sendChannelInfoRequest(mChannel);
      }
    }
  }

  /**
   * Routes a finished task by exact command name; a name that matches no branch is ignored.
   */
  private class TaskReader implements Runnable
  {
    private Task mTask;

    public TaskReader(Task task)
    {
      mTask = task;
    }

    public void run()
    {
      if (mTask != null)
      {
        if (mTask.getCommandName().equals("Init"))
        {
          // run channel helper receiver
          getChannelHelper().onInit(mTask);
        }

        if (mTask.getCommandName().equals("ChannelInfo"))
        {
          // run video helper receiver
          getVideoHelper().onChannelInfo(mTask);
        }

        if (mTask.getCommandName().equals("RecordRequest"))
        {
          // run video helper receiver
          getVideoHelper().onRecordRequest(mTask);
        }

        if (mTask.getCommandName().equals("ChannelInfoDebug"))
        {
          // run video helper receiver (for tracking)
          getVideoHelper().onChannelInfoDebug(mTask);
        }

        if (mTask.getCommandName().equals("BrokenChannel"))
        {
          // run video helper receiver (for tracking)
          getVideoHelper().onBrokenChannel(mTask);
        }

        // A logout task that was cancelled does not reach the channel helper.
        if (mTask.getCommandName().equals("Logout") && !mTask.isCancelled())
        {
          getChannelHelper().onLogout();
        }
      }
    }
  };

}

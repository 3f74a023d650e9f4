/*
 * Drives the main screen's channel list. It sends an init request through the activity's async
 * task manager, then onInit() turns the resulting map of groups and channels into a
 * ChannelsAdapter. setChannelList() binds that adapter to the expandable list and the search
 * action, and afterLoadInit() runs the follow-up steps: tracking and ads setup, one-time
 * default-channel playback, pending redirects and wake lock release. The constructor starts the
 * flow by posting init() to the list view. mChannelListLoaded separates the first load from later
 * refreshes. Failures end in a dialog whose retry button re-sends the init request without login.
 */
package com.nornenix.kmp.activity.helper;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nornenix.kmp.FilmOnTV;
import com.nornenix.kmp.R;
import com.nornenix.kmp.ScreenHelper;
import com.nornenix.kmp.activity.LoginActivity;
import com.nornenix.kmp.activity.MainActivity;
import com.nornenix.kmp.activity.SubscriptionsActivity;
import com.nornenix.kmp.adapter.ChannelsAdapter;
import com.nornenix.kmp.api.API;
import com.nornenix.kmp.api.model.Channel;
import com.nornenix.kmp.api.model.Group;
import com.nornenix.kmp.api.util.Log;
import com.nornenix.kmp.receiver.WifiStateReceiver;
import com.nornenix.kmp.util.AsyncTaskManager.AsyncTaskManager;
import com.nornenix.kmp.util.AsyncTaskManager.Command.InitCommand;
import com.nornenix.kmp.util.AsyncTaskManager.Command.LogoutCommand;
import com.nornenix.kmp.util.AsyncTaskManager.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Channel list helper class.
 */
public class ChannelHelper {
    /**
     * Counts consecutive times the task manager refused to start an init task before the list ever
     * loaded. It is static, so it carries across helper instances. It is reset to 0 whenever a
     * task is set up, and also when retries give up.
     */
    private static int mInitRunErrorCount;

    /**
     * Set only by setChannelList() once an adapter is bound, and never cleared in this class.
     * After that, loadChannelsData() does nothing and sendInitRequest() no longer shows the splash
     * screen or schedules retries.
     */
    private boolean mChannelListLoaded = false;

    private ExpandableListView mListView;

    private WifiStateReceiver mWifiReceiver;

    /**
     * Static, so default-channel autoplay is attempted at most once across helper instances.
     * afterLoadInit() clears it after the first successful bind, whether or not playback was
     * scheduled.
     */
    private static boolean mPlayDefaultChannelOnLoad = true;
    private RelativeLayout mListLayout;

    /**
     * Plays the channel id the activity stored for a redirect, then sets that field to 0 so a
     * later load does not play it again. afterLoadInit() posts this with a 100 ms delay.
     */
    private Runnable mPlayFreeChannel = new Runnable() {
        public void run() {
            mActivity.playChannel(mActivity.mRedirectToFreeChannel);
            mActivity.mRedirectToFreeChannel = 0;
        }
    };

    /**
     * Attached to the async progress dialog in sendInitRequest(). Cancelling the loading dialog
     * asks the user whether to exit rather than just dropping the request.
     */
    private DialogInterface.OnCancelListener mLoadingDialogCancelListener = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
            showExitDialog();
        }
    };

    private ChannelsAdapter mListAdapter;
    private MainActivity mActivity;
    private Context mContext;

    /**
     * Class "constructor".
     */
    public ChannelHelper() {
        Log.d("Construct: ChannelHelper()");
        mActivity = MainActivity.getInstance();
        mContext = mActivity.getContext();

        // Both views are looked up in the activity's current layout. Either may be null, so later
        // code checks them before use.
        mListLayout = (RelativeLayout) mActivity
                .findViewById(R.id.channels_list_layout);
        mListView = (ExpandableListView) mActivity
                .findViewById(R.id.channels_list);

        // initialize once the list view has been posted to the UI queue
        if (mListView != null) {
            // Posting defers init() until the view's message queue runs it. Without the list view,
            // init() is never called and nothing loads.
            mListView.post(new Runnable() {
                public void run() {
                    init();
                }
            });
        }
    }

    public ChannelsAdapter getAdapter() {
        return mListAdapter;
    }

    /**
     * Init UI elements and call load channel list.
     */
    private void init() {
        // With no Wi-Fi receiver, loading starts unconditionally. With a receiver, loading starts
        // only when getStatus() is true; otherwise the Wi-Fi dialog is shown and loading waits for
        // a later call to the public loadChannelsData().
        mWifiReceiver = FilmOnTV.getInstance().getWifiStateReceiver();
        if (mWifiReceiver != null) {
            if (mWifiReceiver.getStatus()) {
                loadChannelsData();
            } else {
                mActivity.showWifiDialog();
            }
        } else {
            loadChannelsData();
        }

        // Runs on every branch, so the login and logout actions match the API login state even
        // when loading is deferred.
        updateLoginButton();
        Log.d("ChannelHelper(): after init");
    }

    /**
     * Load channel list data.
     */
    public void loadChannelsData() {
        // On the first call mListAdapter is still null, so that call always goes to
        // sendInitRequest(). An existing adapter is rebound only while the API is available.
        if (!mChannelListLoaded) {
            if (API.isAvailable() && mListAdapter != null) {
                setChannelList();
            } else {
                sendInitRequest();
            }
        }
    }

    private void setChannelList() {
        setChannelList(false);
    }

    /**
     * checkExpand is true only for a freshly built adapter from loadChannelList(), which then
     * expands groups according to the setting. A rebind passes false and instead clears the filter
     * with an empty string, so earlier search text cannot hide channels. A null adapter shows the
     * error dialog and leaves the loaded flag false.
     */
    private void setChannelList(boolean checkExpand) {
        if (mListAdapter == null) {
            showErrorDialog();
        } else {
            mListAdapter.setListView(mListView);

            mListView.setAdapter(mListAdapter);
            // The search action shares this adapter, so its filtering acts on the visible list.
            mActivity.mSearchAction.setAdapter(mListAdapter);

            mActivity.registerForContextMenu(mListView);

            if (checkExpand) {
                // expand all groups if enabled
                if (API.isAvailable()
                        && API.getInstance().getSetting().isExpandGroups()) {
                    mListAdapter.expandAll();
                }
            } else {
                // reset the list filter
                mListAdapter.getFilter().filter("");
            }

            if (mActivity.getVideoHelper() != null
                    && mActivity.getVideoHelper().getPlayedUrl() == null) {
                mActivity.getVideoHelper().showPlayerInfo(true);
            }
            if (mActivity.getVideoHelper() != null) {
                mActivity.getVideoHelper().showPlayerInfo(true);
            }

            // afterLoadInit() runs after every successful bind, refreshes included. Its autoplay
            // part is limited by the static flag, and its redirect parts by the activity's fields.
            mChannelListLoaded = true;

            afterLoadInit();
        }
    }

    /**
     * Each optional step is wrapped in its own try block, so a failure there is only logged and
     * the later steps still run. The final step releases the wake lock that
     * sendInitRequest(boolean) acquired.
     */
    private void afterLoadInit() {
        Log.d("ChannelHelper: afterLoadInit");

        mActivity.initGoogleTracker();
        mActivity.initAds();
        try {
            mActivity.initComscore();
        } catch (Exception e) {
            Log.d("Comscore init error: " + e.getMessage());
        }

        try {
            Log.d("Detect screen size...");
            // On devices that ScreenHelper reports as low-screen, setCurrentQuality is called with
            // false. Any exception is logged and does not block the playback and redirect steps
            // below.
            if (ScreenHelper.isLowScreenDevice()) {
                Log.d("Screen size detected as low!");
                API.getInstance().getSetting().setCurrentQuality(false);
            }
        } catch (Exception e) {
            Log.d("SetLowQuality: " + e.getMessage());
        }

        // Autoplay needs every condition below to hold: the one-time flag, a big screen, not the
        // debug build, a player state other than 3, no URL already playing, a stored default
        // channel id greater than 0, and both the list view and the adapter present.
        VideoHelper videoHelper = mActivity.getVideoHelper();

        // play user's default channel
        if (mPlayDefaultChannelOnLoad
                && ScreenHelper.isBig()
                && videoHelper != null
                && !API.isAndroidDebug
                && videoHelper.getState() != 3
                && videoHelper.getPlayedUrl() == null
                && API.getInstance().getSetting().getChannelPlay() > 0
                && mListView != null
                && mListAdapter != null) {
            mListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d("ChannelHelper: show default channel");
                    // The channel id is read again when the runnable runs, 100 ms later, instead
                    // of being captured when it is scheduled.
                    int channel = API.getInstance().getSetting().getChannelPlay();
                    // display message about default channel
                    Toast.makeText(mContext, mContext.getString(R.string.activity_main_play_default_channel), Toast.LENGTH_SHORT).show();
                    // highlight channel
                    mListAdapter.setSelected(channel);
                    // setSelection scrolls to the adapter position looked up for that channel id,
                    // so the highlighted row comes into view.
                    mListView.setSelection(mListAdapter.getChannelPosition(channel));
                    // play channel
                    mActivity.playChannel(channel);
                }
            }, 100);
        }
        // Cleared even when the conditions above failed, so no later refresh ever autoplays.
        mPlayDefaultChannelOnLoad = false;

        // redirect to the subscriptions activity
        if (mActivity.mRedirectToSubscription) {
            // A subscription redirect takes precedence, and a free-channel redirect is considered
            // only when there is none. The flag is cleared before the activity starts, so the next
            // load does not redirect again.
            Log.d("ChannelHelper: redirect to subscriptions");
            mActivity.mRedirectToSubscription = false;
            mContext.startActivity(new Intent(mContext, SubscriptionsActivity.class));
        }
        // play the free channel requested for redirect
        else if (mActivity.mRedirectToFreeChannel > 0 && mListView != null) {
            // Runs only for a stored id greater than 0 and an existing list view. mPlayFreeChannel
            // clears the id after playing it.
            mListView.postDelayed(mPlayFreeChannel, 100);
        }

        try {
            // release CPU wake lock
            mActivity.setScreenWakeLock(false);
        } catch (Exception e) {
            Log.d("WakeLock release: " + e.getMessage());
        }
    }

    /**
     * Channel list loaded check.
     */
    public boolean isChannelListLoaded() {
        return mChannelListLoaded;
    }

    /**
     * Load data from server.
     */
    public void sendInitRequest() {
        // The default path builds the init command with a context, the login variant. The retry
        // dialog and logout call the overload with false instead.
        sendInitRequest(true);
    }

    /**
     * Load data from server.
     */
    public void sendInitRequest(boolean useLogin) {
        // useLogin picks InitCommand(mContext) or the no-argument InitCommand(). Automatic retries
        // always pass true.
        Log.d("ChannelHelper: sendInitRequest " + useLogin);

        try {
            // enable CPU wake lock
            mActivity.setScreenWakeLock(true);
        } catch (Exception e) {
            Log.d("WakeLock acquire: " + e.getMessage());
        }

        Task task;
        if (useLogin) {
            task = new Task(new InitCommand(mContext));
        } else {
            task = new Task(new InitCommand());
        }

        // show splash screen on first start
        if (!mChannelListLoaded) {
            // The splash screen appears only before the first successful load; later refreshes
            // show just the progress message.
            showLoadingScreen();
        }
        task.setMessage(mContext.getString(R.string.loading_channel_list));

        mActivity.setAsyncDialogCancelable(true);
        mActivity.setAsyncDialogOnCancelListener(mLoadingDialogCancelListener);
        // setupTask returns false when it does not start the task. That counts toward retries only
        // before the list has loaded; after that, a refused refresh is simply dropped.
        boolean run = mActivity.getAsyncTaskManager().setupTask(task);

        if (run) {
            mInitRunErrorCount = 0;
        }

        if (!mChannelListLoaded && !run) {
            // Trace: the first three refusals raise the counter to 1, 2 and 3, and each schedules
            // a retry 5000 ms later. The fourth refusal finds the counter at 3, resets it and
            // finishes the activity, so there are at most three retries, about 15 s apart in
            // total.
            if (mInitRunErrorCount < 3) {
                mInitRunErrorCount++;
                mActivity.getAsyncHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("Retry init request: " + ChannelHelper.mInitRunErrorCount);
                        ChannelHelper.this.sendInitRequest(true);
                    }
                }, 5000);
            } else {
                Log.d("Finish activity after retry init requests!");
                mInitRunErrorCount = 0;
                mActivity.finish();

                // The toast uses the application context because the activity is already
                // finishing. It is posted 2500 ms later on the async handler.
                mActivity.getAsyncHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("Show finish report!");

                        try {
                            // get application context
                            Context context = FilmOnTV.getInstance().getApplicationContext();
                            if (context != null) {
                                // show message about finish...
                                Toast.makeText(context, context.getString(R.string.api_error_init_message_closed), Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Log.d("Show finish report: " + e.getMessage());
                        }
                    }
                }, 2500);
            }
        }
    }

    /**
     * Hiding the list with GONE also calls setEmptyView(false) on the adapter; any other
     * visibility leaves the adapter untouched.
     */
    public void setChannelListVisibility(int visibility) {
        if (visibility == View.GONE && mListAdapter != null) {
            mListAdapter.setEmptyView(false);
        }
        if (mListLayout != null) {
            mListLayout.setVisibility(visibility);
        }
    }

    /**
     * Returns the first visible position rather than a selected item, and 0 without a list view.
     * It pairs with setChannelSelection() to restore the scroll position.
     */
    public int getChannelSelection() {
        return mListView != null ? mListView.getFirstVisiblePosition() : 0;
    }

    public void setChannelSelection(int position) {
        if (mListView != null) {
            mListView.setSelection(position);
        }
    }

    /**
     * Takes a channel id, not a list position. Posting runs the selection after pending list work,
     * and DelaySelect ignores ids of 0 or less.
     */
    public void setChannelSelectionDelay(int channel) {
        if (mListView != null) {
            mListView.post(new DelaySelect(channel));
        }
    }

    private class DelaySelect implements Runnable {
        private int mSelectChannel = 0;

        public DelaySelect(int channel) {
            mSelectChannel = channel;
        }

        @Override
        public void run() {
            if (mSelectChannel > 0) {
                setSelectedChannel(mSelectChannel);
            }
        }
    }

    /**
     * Does nothing until loadChannelList() has built an adapter.
     */
    private void setSelectedChannel(int channel) {
        ChannelsAdapter adapter = getAdapter();
        if (adapter != null) {
            adapter.setSelected(channel);
        }
    }

    /**
     * Hide progress dialog, update UI screen.
     */
    public void showLoadingScreen() {
        // The flag is raised only for the duration of this one updateLoadingState() call and
        // lowered right after. Hiding the task manager's dialog leaves the splash screen as the
        // only loading indicator.
        mActivity.setShowLoadingScreen(true);
        mActivity.updateLoadingState();
        mActivity.setShowLoadingScreen(false);
        mActivity.getAsyncTaskManager().setDialogHidden(true);
    }

    /**
     * Init data from async command result.
     */
    public void initData(Object result) {
        // onInit() passes only non-null results that are a Map.
        HashMap<String, Object> data = (HashMap<String, Object>) result;

        loadChannelList(data);
    }

    /**
     * Build the channel list adapter from groups and channels data.
     */
    public void loadChannelList(Map<String, Object> data) {
        // Expects a Vector<Group> under "groups" and a Hashtable<Integer, Channel> under
        // "channels". If either is missing, the error dialog is shown and the current adapter
        // stays unchanged.
        Vector<Group> groups = (Vector<Group>) data.get("groups");
        Hashtable<Integer, Channel> channels = (Hashtable<Integer, Channel>) data
                .get("channels");

        if (groups != null && channels != null) {
            // The full channel table is stored on the application instance, including channels
            // that belong to no group.
            FilmOnTV.getInstance().setChannels(channels);

            List<Group> groupData = new ArrayList<Group>();
            List<List<Channel>> childData = new ArrayList<List<Channel>>();

            // move "Featured channels" group at first element
            Group featuredChannelsGroup = API.getInstance().getFeaturedGroup();
            if (featuredChannelsGroup != null) {
                // Inserted at index 0 of the received vector itself, so that vector is changed as
                // well as used.
                groups.add(0, featuredChannelsGroup);
            }

            Iterator<Group> groupIterator = groups.iterator();
            while (groupIterator.hasNext()) {
                Group group = groupIterator.next();
                groupData.add(group);

                // Group channel ids are strings and are parsed to match the table's Integer keys.
                // Ids missing from the table are skipped, so a group can end up with an empty
                // child list; for example, ids "5" and "9" with only 5 in the table give children
                // [channel 5]. childData keeps the same index order as groupData.
                Vector<String> groupChannels = group.getChannels();
                Iterator<String> groupChannelsIterator = groupChannels
                        .iterator();
                List<Channel> children = new ArrayList<Channel>();
                while (groupChannelsIterator.hasNext()) {
                    int channel_id = Integer.parseInt(groupChannelsIterator
                            .next());
                    if (channels.containsKey(channel_id)) {
                        children.add(channels.get(channel_id));
                    }
                }
                childData.add(children);
            }

            // Each load replaces the previous adapter. Passing true expands groups according to
            // the setting instead of resetting the filter.
            mListAdapter = new ChannelsAdapter(mContext, groupData, childData);
            setChannelList(true);
        } else {
            showErrorDialog();
        }
    }

    /**
     * A cancelled task shows the cancel message. Otherwise the cached subscriptions are cleared
     * and the login buttons refreshed before reading the result. An exception from get() or a
     * result that is not a Map shows the generic error; a Map builds the list and starts the
     * refresh interval.
     */
    public void onInit(Task task) {
        if (task.isCancelled()) {
            Log.d("Init canceled!");
            showErrorDialog(mContext.getString(R.string.api_error_init_message_cancelled));
        } else {
            // reset subscriptions data to fetch it with next request
            FilmOnTV.getInstance().setSubscriptions(null);
            updateLoginButton();

            Object result;

            try {
                result = task.get();
            } catch (Exception e) {
                Log.d("onInit: " + e.getMessage());
                showErrorDialog();
                return;
            }

            if (result != null && result instanceof Map) {
                mActivity.updateLoadingState();
                initData(result);
                mActivity.setRefreshChannelListInterval();
            } else {
                showErrorDialog();
            }
        }
    }

    /**
     * Update login/logout buttons.
     */
    public void updateLoginButton() {
        // Exactly one of the two actions is visible at any time.
        if (API.getInstance().isLoggedIn()) {
            mActivity.getActionBarHelper().hideAction(mActivity.mLoginAction);
            mActivity.getActionBarHelper().showAction(mActivity.mLogoutAction);
        } else {
            mActivity.getActionBarHelper().hideAction(mActivity.mLogoutAction);
            mActivity.getActionBarHelper().showAction(mActivity.mLoginAction);
        }
    }

    /**
     * Send logout request.
     */
    public void logout() {
        // Playback stops before the logout task starts. The progress dialog is made non-cancelable
        // so logout cannot be abandoned halfway.
        mActivity.getVideoHelper().stop();

        // close the Facebook session if enabled
        if (LoginActivity.isFacebookEnabled()) {
            LoginActivity.closeFacebookSession();
        }

        Task task = new Task(new LogoutCommand(mActivity));
        task.setMessage(mContext.getString(R.string.loading_logout));
        mActivity.setAsyncDialogCancelable(false);
        mActivity.getAsyncTaskManager().setupTask(task);
    }

    /**
     * Logout callback method.
     */
    public void onLogout() {
        // User and subscription state are cleared before the buttons update, so the login action
        // reappears. new Handler() binds to the calling thread's Looper, so this must run on such
        // a thread.
        API.getInstance().setUser(null);

        API.getInstance().subscriptionReset();

        updateLoginButton();

        // send init request to refresh channel list
        Handler h = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                sendInitRequest(false);
            }
        };
        // After 1000 ms the channel list reloads without login, which shows the list as seen while
        // logged out.
        h.postDelayed(r, 1000);
    }

    public void showErrorDialog() {
        showErrorDialog(null);
    }

    public void showErrorDialog(String message) {
        Log.d("ChannelHelper: showErrorDialog()");

        // A null or empty message falls back to the generic init error text. The dialog is
        // non-cancelable, so the user must either retry, which re-sends the init request without
        // login, or close the activity.
        if (message == null || message.length() <= 0) {
            message = mContext.getString(R.string.api_error_init_message);
        }

        try {
            new AlertDialog.Builder(mContext)
                    .setTitle(R.string.api_error_init_title)
                    .setMessage(message)
                    .setPositiveButton(R.string.buttons_retry,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    sendInitRequest(false);
                                }
                            })
                    .setNegativeButton(R.string.buttons_close,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    mActivity.finish();
                                }
                            }).setCancelable(false).show();
        } catch (Exception e) {
            // Any exception while building or showing the dialog is only logged, so no choice is
            // offered.
            Log.d("showErrorDialog(): " + e.getMessage());
        }
    }

    /**
     * Shown when the loading dialog is cancelled. "Yes" cancels the current task with interruption
     * and finishes the activity. "No" puts the progress dialog back if a task is still running,
     * that dialog is not showing and the loading screen is not up.
     */
    public void showExitDialog() {
        Log.d("ChannelHelper: showExitDialog()");

        try {
            new AlertDialog.Builder(mContext)
                    .setTitle(R.string.dialog_exit_title)
                    .setMessage(R.string.dialog_exit_message)
                    .setPositiveButton(R.string.buttons_yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    // cancel current task
                                    Task task = mActivity.getAsyncTaskManager().getTask();
                                    if (task != null) {
                                        task.cancel(true);
                                    }
                                    mActivity.finish();
                                }
                            })
                    .setNegativeButton(R.string.buttons_no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    AsyncTaskManager taskManager = mActivity.getAsyncTaskManager();
                                    if (taskManager != null && taskManager.isWorking()) {
                                        ProgressDialog prgDialog = taskManager.getDialog();
                                        // The loading-screen check keeps the progress dialog
                                        // hidden while the splash screen is the indicator,
                                        // matching showLoadingScreen().
                                        if (prgDialog != null && !prgDialog.isShowing() && !mActivity.isLoadingScreen()) {
                                            prgDialog.show();
                                        }
                                    }
                                }
                            }).setCancelable(false).show();
        } catch (Exception e) {
            Log.d("showExitDialog(): " + e.getMessage());
        }
    }
}

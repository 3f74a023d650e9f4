/*
 * Robolectric tests of the subscriptions cart and checkout, the TV guide, the about screen and the
 * share chooser, each run against the data served by mService. Tests change that data with
 * serviceData() and mService.setData() before opening a screen or reloading. clickAction() reaches
 * an action either as an action-bar button or through the overflow menu dialog. rows() and
 * chooserTargets() flatten a list or a chooser intent into one string so that one assertion covers
 * all of it. Login state lives in the API singleton, so logging in partway through a test affects
 * every screen opened afterwards.
 */
package com.nornenix.kmp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.nornenix.kmp.FilmOnTV;
import com.nornenix.kmp.KmpTestBase;
import com.nornenix.kmp.R;
import com.nornenix.kmp.api.API;
import com.nornenix.kmp.widget.ActionBar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionsGuideAboutShareTest extends KmpTestBase
{
    @Test
    public void subscriptionsSumTheCartRefreshAndCheckOutUsersInTheBrowser() throws Exception
    {
        // packages priced in pounds: the empty cart shows pounds too
        JSONArray packages = serviceData().getJSONArray("packages");
        // Every package gets the same currency. The expected total for an empty cart then shows
        // that currency too.
        for (int i = 0; i < packages.length(); i++)
        {
            packages.getJSONObject(i).put("currency", "GBP");
        }
        mService.setData("packages", packages.toString());
        MainActivity main = startMain();
        clickAction(main.getActionBarHelper(), main.getString(R.string.subscriptions_title));
        ShadowActivity.IntentForResult started = Shadows.shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MainActivity.ACTIVITY_REQUEST_SUBSCRIPTIONS, started.requestCode);
        SubscriptionsActivity subscriptions = openSubscriptions(started.intent);
        ListView list = (ListView) subscriptions.findViewById(R.id.subscriptions_list);
        assertEquals("[Basic GBP 4.99, Sport GBP 7.99, Premium GBP 12.99]", rows(list, R.id.subscriptions_list_item_title, R.id.subscriptions_list_item_price));
        assertEquals("Total: GBP 0.00", text(subscriptions, R.id.subscriptions_total));
        // Taps positions 0 and 2 (4.99 and 12.99): 4.99 + 12.99 = 17.98. Tapping position 0 again
        // takes it out, leaving 12.99.
        list.performItemClick(null, 0, 1);
        list.performItemClick(null, 2, 3);
        assertEquals("Total: GBP 17.98", text(subscriptions, R.id.subscriptions_total));
        list.performItemClick(null, 0, 1);
        assertEquals("Total: GBP 12.99", text(subscriptions, R.id.subscriptions_total));

        // a logged-in user's packages open the checkout page; nobody becomes a subscriber
        API.getInstance().login("viewer@kmp.example", "secret");
        // A new screen from the same intent, opened after login, so checkout goes to the browser
        // rather than needing a login.
        SubscriptionsActivity shown = openSubscriptions(started.intent);
        ListView packagesList = (ListView) shown.findViewById(R.id.subscriptions_list);
        // Ids 3 and then 2 are chosen; the checkout URL lists them as 2,3.
        packagesList.performItemClick(null, 2, 3);
        packagesList.performItemClick(null, 1, 2);
        shown.findViewById(R.id.subscriptions_checkout_button).performClick();
        Intent browser = Shadows.shadowOf(shown).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(mService.getBaseUrl() + "/checkout?packages=2,3", browser.getDataString());
        assertFalse(API.getInstance().isSubscriber());
        // A fresh login still reports no subscription, so opening checkout changes nothing on the
        // service.
        assertFalse(API.getInstance().login("viewer@kmp.example", "secret").isSubscriber());

        // refresh reloads the packages; the cart keeps those still on sale
        packages.remove(1);
        mService.setData("packages", packages.toString());
        clickAction((ActionBar) shown.findViewById(R.id.actionbar), shown.getString(R.string.subscriptions_refresh));
        // The reload is done only when no task is running and the list shows two packages.
        assertTrue(waitFor(() -> !shown.getAsyncTaskManager().isWorking() && packagesList.getCount() == 2));
        assertEquals("[Basic GBP 4.99, Premium GBP 12.99]", rows(packagesList, R.id.subscriptions_list_item_title, R.id.subscriptions_list_item_price));
        // The cart held Premium and Sport (20.98). After the reload only Premium is still on sale,
        // so the total is 12.99.
        assertEquals("Total: GBP 12.99", text(shown, R.id.subscriptions_total));

        // a failed reload offers a retry
        mService.stop();
        clickAction((ActionBar) shown.findViewById(R.id.actionbar), shown.getString(R.string.subscriptions_refresh));
        // With the service stopped the reload fails, and the latest dialog must offer Retry as its
        // positive button.
        waitForTasks(shown.getAsyncTaskManager());
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals(shown.getString(R.string.buttons_retry), error.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void tvGuideListsProgrammesAndWatchPlaysTheChannel()
    {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // showTvGuide is used only after the channel list has loaded.
        waitFor(() -> main.getChannelHelper().isChannelListLoaded());
        idle(100);

        // "World Report" has no guide: its guide shows the error
        main.showTvGuide(2, "World Report");
        // Builds the guide screen from the intent MainActivity started, since Robolectric does not
        // launch it.
        TvGuideActivity empty = Robolectric.buildActivity(TvGuideActivity.class,
                Shadows.shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        assertTrue(waitFor(() -> empty.findViewById(R.id.tvguide_list_emptyholder).getVisibility() == View.VISIBLE));
        assertEquals(main.getString(R.string.api_error_notvguide_title), text(empty, R.id.tvguide_list_emptyholder));

        // "KMP News" has one (its context menu item opens it the same way, see ChannelScreenTest)
        main.showTvGuide(1, "KMP News");
        ShadowActivity.IntentForResult started = Shadows.shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MainActivity.ACTIVITY_REQUEST_TVGUIDE, started.requestCode);
        // The main screen goes into the background before the guide starts; it is restarted before
        // the result arrives.
        controller.pause().stop();

        TvGuideActivity guide = Robolectric.buildActivity(TvGuideActivity.class, started.intent).setup().get();
        ListView list = (ListView) guide.findViewById(R.id.tvguide_list);
        // The guide loads asynchronously; more than four rows means the programmes have arrived.
        assertTrue(waitFor(() -> list.getCount() > 4));
        assertEquals("KMP News", text(guide, R.id.tvguide_channel_title));
        // Only the first titles are fixed; the check stops at a prefix after them.
        assertTrue(rows(list, R.id.tvguide_list_item_title).startsWith("[Morning Headlines, Business Brief, World Today, Weather Watch, Morning"));

        guide.findViewById(R.id.tvguide_watch_button).performClick();
        // Watch finishes the guide, and its result is then delivered to the main screen by hand.
        assertTrue(guide.isFinishing());
        controller.restart();
        Shadows.shadowOf(main).receiveResult(started.intent, Shadows.shadowOf(guide).getResultCode(), Shadows.shadowOf(guide).getResultIntent());
        controller.resume();
        // the channel starts (after its pre-roll ad, for a guest)
        assertEquals(1, main.getVideoHelper().getAdsHelper().getChannel());
    }

    @Test
    public void aboutActionAndTitleTapOpenTheVersionScreen()
    {
        MainActivity main = startMain();
        clickAction(main.getActionBarHelper(), main.getString(R.string.action_about));
        // The action's intent is kept for building the about screen. The title tap is checked on
        // its own, by the class it starts.
        Intent fromAction = Shadows.shadowOf(main).getNextStartedActivity();
        main.findViewById(R.id.widget_actionbar_title).performClick();
        assertEquals(AboutActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, fromAction).setup().get();
        assertEquals("Version 1.0", text(about, R.id.about_version));
        assertEquals(main.getString(R.string.app_name), text(about, R.id.about_name));
    }

    @Test
    public void shareOffersTheLinkToFacebookAndPrintHandLeavesSugarSyncOutAndDisabledSharingShowsItsToast() throws Exception
    {
        // Four packages answer plain-text ACTION_SEND. The expected chooser keeps only the first
        // three: the first gets the message text and the other two get the link.
        for (String packageName : new String[] {"com.example.mail", "com.facebook.katana", "com.dynamixsoftware.printhand", "com.sharpcast.sugarsync"})
        {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = packageName;
            info.activityInfo.name = packageName + ".Share";
            Shadows.shadowOf(FilmOnTV.getInstance().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
        }
        MainActivity main = startMain();
        String link = mService.getBaseUrl() + "/";
        clickAction(main.getActionBarHelper(), main.getString(R.string.share_title));
        assertEquals("[com.example.mail: Watch live TV with KMP, com.facebook.katana: " + link + ", com.dynamixsoftware.printhand: " + link + "]",
                chooserTargets(main));

        // the service's share configuration changes: first without a link, then disabled
        JSONObject share = serviceData().getJSONObject("share");
        // Without a link, the second package falls back to the message text and the third is no
        // longer offered.
        share.put("link", "");
        reloadShare(main, share);
        clickAction(main.getActionBarHelper(), main.getString(R.string.share_title));
        assertEquals("[com.example.mail: Watch live TV with KMP, com.facebook.katana: Watch live TV with KMP]", chooserTargets(main));

        // disabled: the bar no longer offers the action, which shows only a toast
        share.put("enabled", false);
        reloadShare(main, share);
        // False means the action is in neither the bar nor its overflow menu.
        assertFalse(clickAction(main.getActionBarHelper(), main.getString(R.string.share_title)));
        // Called directly, the disabled action only shows a toast and starts no activity.
        main.mShareAction.performAction(null);
        assertEquals(main.getString(R.string.feature_disabeld), ShadowToast.getTextOfLatestToast());
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());
    }

    private static SubscriptionsActivity openSubscriptions(Intent intent)
    {
        SubscriptionsActivity activity = Robolectric.buildActivity(SubscriptionsActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.subscriptions_list);
        // Waits for exactly three packages, so it only suits service data with three.
        assertTrue(waitFor(() -> list.getCount() == 3 && !activity.getAsyncTaskManager().isWorking()));
        return activity;
    }

    private static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Texts of the given views of every row. */
    private static String rows(ListView list, int... ids)
    {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++)
        {
            // Builds every row afresh through the adapter, not just the visible children, so rows
            // off screen are read too.
            View row = list.getAdapter().getView(i, null, list);
            String text = "";
            for (int id : ids)
            {
                // Joins each row's texts with a single space, as in "Basic GBP 4.99".
                text += (text.isEmpty() ? "" : " ") + ((TextView) row.findViewById(id)).getText();
            }
            rows.add(text);
        }
        return rows.toString();
    }

    /** Package and text of each intent the chooser offers; checks the chooser's title and the subject. */
    private static String chooserTargets(MainActivity main)
    {
        Intent chooser = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(main.getString(R.string.share_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
        List<Parcelable> intents = new ArrayList<Parcelable>();
        // The chooser's main intent comes first, followed by its initial intents, matching the
        // order of the expected strings.
        intents.add(chooser.getParcelableExtra(Intent.EXTRA_INTENT));
        intents.addAll(java.util.Arrays.asList(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)));
        List<String> targets = new ArrayList<String>();
        for (Parcelable p : intents)
        {
            Intent intent = (Intent) p;
            // Every offered intent must carry the same subject.
            assertEquals("KMP", intent.getStringExtra(Intent.EXTRA_SUBJECT));
            targets.add(intent.getPackage() + ": " + intent.getStringExtra(Intent.EXTRA_TEXT));
        }
        return targets.toString();
    }

    private void reloadShare(MainActivity main, JSONObject share)
    {
        mService.setData("share", share.toString());
        // Resends the init request so the main screen picks up the changed share configuration,
        // then waits for its tasks.
        main.getChannelHelper().sendInitRequest();
        waitForTasks(main.getAsyncTaskManager());
    }

    /** Taps the action's button, or picks it from the overflow menu; false if the bar lacks it. */
    private static boolean clickAction(ActionBar bar, String title)
    {
        ViewGroup buttons = (ViewGroup) bar.findViewById(R.id.widget_actionbar_actions);
        for (int i = 0; i < buttons.getChildCount(); i++)
        {
            if (title.equals(buttons.getChildAt(i).getContentDescription()))
            {
                buttons.getChildAt(i).performClick();
                return true;
            }
        }
        // Not among the visible buttons, so the overflow menu is opened and its dialog list
        // searched by item text. If that also fails, the dialog is left open.
        bar.findViewById(R.id.widget_actionbar_menu).performClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++)
        {
            if (title.equals(items.getItemAtPosition(i).toString()))
            {
                items.performItemClick(null, i, i);
                return true;
            }
        }
        return false;
    }
}

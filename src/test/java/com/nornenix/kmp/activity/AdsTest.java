/*
 * Checks which ad provider the player uses and how pre-roll ads, banners and analytics behave.
 * Each test edits sections of the service data read from channels.json and hands them to
 * mService.setData before MainActivity starts. playChannel begins each attempt. An ad appears
 * either as a view inside the videoplayer_ads holder or as a started activity, and a channel
 * counts as playing once the video helper's URL names its stream. mService also logs the ad
 * requests it receives, and several tests count them.
 */
package com.nornenix.kmp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.comscore.analytics.Census;
import com.garvevo.mobilesdk.vast.GarvevoVideoConfiguration;
import com.garvevo.mobilesdk.vast.GarvevoVideoView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.nornenix.kmp.KmpTestBase;
import com.nornenix.kmp.R;
import com.nornenix.kmp.api.API;
import com.nornenix.kmp.util.ads.brightrollsdk.Ad;
import com.nornenix.kmp.util.ads.brightrollsdk.AdActivity;
import com.nornenix.kmp.util.easytracking.EasyTracker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The ads and analytics against the TV service stand-in; a provider is left out through the service's data.
 */
public class AdsTest extends KmpTestBase
{
    @Test
    public void exactlyOneProviderIsChosenInPriorityOrderAndWithoutAnyChannelsPlayAtOnce() throws Exception
    {
        JSONObject ads = serviceData().getJSONObject("ads");
        List<String> shown = new ArrayList<String>();
        // Removals build up on the same object, so each round drops one more provider. The
        // expected entry at each position is what the highest remaining provider shows: with
        // google_ima gone, a FrameLayout; with all six named ones gone, the channel plays without
        // an ad.
        for (String leftOut : new String[] {"", "google_ima", "yume", "garvevo", "smartclip", "brightroll", "mopub"})
        {
            ads.remove(leftOut);
            mService.setData("ads", ads.toString());
            MainActivity main = startMain();
            // While brightroll is still in the data, waits until the service has logged an ad
            // request before playing; otherwise it passes at once.
            waitFor(() -> !ads.has("brightroll") || !mService.getAdRequests().isEmpty());
            idle(300);
            main.playChannel(1);
            ViewGroup holder = (ViewGroup) main.findViewById(R.id.videoplayer_ads);
            ShadowActivity shadow = Shadows.shadowOf(main);
            assertTrue(waitFor(() -> holder.getChildCount() > 0 || shadow.peekNextStartedActivityForResult() != null
                    || main.getVideoHelper().getPlayedUrl() != null));
            ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
            // The expected list never contains "?", so any state outside the three known outcomes
            // fails the assertion.
            shown.add(holder.getChildCount() > 0 ? holder.getChildAt(0).getClass().getSimpleName()
                    : started != null ? started.intent.getComponent().getShortClassName() + " " + started.requestCode
                    : main.findViewById(R.id.videoplayer_ads_holder).getVisibility() == View.GONE ? "played" : "?");
        }
        assertEquals(Arrays.asList("GoogleImaPlayer", "FrameLayout", "GarvevoVideoView", "VideoView",
                ".util.ads.brightrollsdk.AdActivity " + Ad.REQUEST_CODE_ACTIVITY_COMPLETED, "MoPubView", "played"), shown);
    }

    @Test
    public void preRollShowsTheAdLandscapeThenPlaysTheChannelWhenItCompletesOrFails() throws Exception
    {
        MainActivity main = startMain();
        main.playChannel(1);
        VideoView ad = imaVideo(main);
        assertTrue(main.findViewById(R.id.videoplayer_ads_holder).isShown());
        assertEquals(View.GONE, main.findViewById(R.id.videoplayer).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, main.getRequestedOrientation());
        // The message argument prints the request on failure. The URL must end with the
        // URL-encoded form of channel=1&quality=high.
        assertTrue(mService.getAdRequests().get(0), mService.getAdRequests().get(0).endsWith("cust_params=channel%3D1%26quality%3Dhigh"));
        // Ending the ad by hand must hide the holder, show the player and play channel 1.
        Shadows.shadowOf(ad).getOnCompletionListener().onCompletion(null);
        assertTrue(waitFor(() -> playing(main, 1)));
        assertEquals(View.GONE, main.findViewById(R.id.videoplayer_ads_holder).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.videoplayer).getVisibility());

        main.playChannel(3);
        assertTrue(waitFor(() -> playing(main, 3)));
        // Still one request, so channel 3 played without fetching an ad.
        assertEquals(1, mService.getAdRequests().size());

        main.playChannel(2);
        // A failed ad, reported with MEDIA_ERROR_UNKNOWN (1), must also lead on to the channel.
        Shadows.shadowOf(imaVideo(main)).getOnErrorListener().onError(null, 1, 0);
        assertTrue(waitFor(() -> playing(main, 2)));
    }

    @Test
    public void garvevoAdCarriesTheChannelsAliasAndCustomVariables() throws Exception
    {
        JSONObject ads = serviceData().getJSONObject("ads");
        // With the two higher providers gone, garvevo's video view is the one added to the holder.
        ads.remove("google_ima");
        ads.remove("yume");
        // The placeholders are filled for each channel. For channel 4 they become "Sport One" and
        // "Sport", and the alias is kmp_4.
        ads.getJSONObject("garvevo").put("custom_vars", new JSONObject("{\"title\": \"{channelTitle}\", \"group\": \"{groupName}\"}"));
        mService.setData("ads", ads.toString());
        MainActivity main = startMain();
        main.playChannel(4);
        ViewGroup holder = (ViewGroup) main.findViewById(R.id.videoplayer_ads);
        GarvevoVideoConfiguration config = (GarvevoVideoConfiguration) ((GarvevoVideoView) holder.getChildAt(0)).getConfiguration();
        assertEquals("kmp_4", config.getAlias());
        assertEquals("Sport One", config.getExtraKeyValueParams().get("title"));
        assertEquals("Sport", config.getExtraKeyValueParams().get("group"));
        assertTrue(waitFor(() -> playing(main, 4)));
    }

    @Test
    public void skipWaitsTheServicesTimeSubscribeOpensSubscriptionsAndBackHidesTheAd() throws Exception
    {
        MainActivity main = startMain();
        View skip = main.findViewById(R.id.videoplayer_ads_skip_button);
        main.playChannel(1);
        imaVideo(main);
        assertTrue(skip.isShown());
        assertFalse(skip.isEnabled());
        // The skip stays disabled through 4500 ms of looper time and is enabled after 700 more
        // (5200 in all), so it unlocks somewhere between the two.
        idle(4500);
        assertFalse(skip.isEnabled());
        idle(700);
        assertTrue(skip.isEnabled());
        skip.performClick();
        assertTrue(waitFor(() -> playing(main, 1)));
        assertFalse(skip.isShown());

        main.playChannel(2);
        imaVideo(main);
        main.findViewById(R.id.videoplayer_ads_subscription_button).performClick();
        assertEquals(SubscriptionsActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Opening subscriptions also hides the ad holder.
        assertFalse(main.findViewById(R.id.videoplayer_ads_holder).isShown());

        main.playChannel(4);
        imaVideo(main);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(main.findViewById(R.id.videoplayer_ads_holder).isShown());
        // Back hides the ad and releases the landscape orientation that was requested for it.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, main.getRequestedOrientation());
        idle(2000);
        // No channel has started even 2 s later, so back cancelled the channel along with its ad.
        assertNull(main.getVideoHelper().getPlayedUrl());
        // One request per ad shown, for channels 1, 2 and 4.
        assertEquals(3, mService.getAdRequests().size());
    }

    @Test
    public void brightrollAdPlaysInItsActivityAndItsResultStartsTheChannel() throws Exception
    {
        JSONObject ads = serviceData().getJSONObject("ads");
        // These four come before brightroll in the priority order checked above.
        for (String name : new String[] {"google_ima", "yume", "garvevo", "smartclip"})
        {
            ads.remove(name);
        }
        mService.setData("ads", ads.toString());
        MainActivity main = startMain();
        // Android hands the caller the ad's result before the ad activity is destroyed
        int[] channels = {1, 2, 4};
        for (int i = 0; i < channels.length; i++)
        {
            int fetches = i + 1, channel = channels[i];
            // Each round expects exactly one more request (i + 1) before it plays: 1, 2 and 3 for
            // channels 1, 2 and 4.
            assertTrue(waitFor(() -> mService.getAdRequests().size() == fetches));
            idle(300);
            main.playChannel(channel);
            ShadowActivity.IntentForResult request = Shadows.shadowOf(main).getNextStartedActivityForResult();
            assertEquals(Ad.REQUEST_CODE_ACTIVITY_COMPLETED, request.requestCode);
            ActivityController<AdActivity> controller = Robolectric.buildActivity(AdActivity.class, request.intent).setup();
            AdActivity ad = controller.get();
            // The ad's VideoView sits two levels below the content frame.
            VideoView video = (VideoView) ((ViewGroup) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
            Shadows.shadowOf(video).getOnCompletionListener().onCompletion(null);
            // Completion finishes AdActivity with a result code, which is then passed back to main
            // with no data.
            assertTrue(ad.isFinishing());
            Shadows.shadowOf(main).receiveResult(request.intent, Shadows.shadowOf(ad).getResultCode(), null);
            controller.pause().stop().destroy();
            assertTrue(waitFor(() -> playing(main, channel)));
            assertEquals(View.VISIBLE, main.findViewById(R.id.videoplayer).getVisibility());
            assertFalse(main.findViewById(R.id.videoplayer_ads_skip_button).isShown());
        }
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void aGuestGetsTheServicesBannersOutsideFullScreenASubscriberNone() throws Exception
    {
        JSONObject ads = serviceData().getJSONObject("ads");
        // The added slot is 200x40; at hdpi's 1.5 density it is laid out as 300x60.
        ads.getJSONArray("mopub").put(new JSONObject("{\"type\": \"channels-top\", \"id\": \"kmp-top\", \"width\": 200, \"height\": 40}"));
        mService.setData("ads", ads.toString());
        MainActivity main = startMain();
        int[] banners = {R.id.banner_header, R.id.banner_footer, R.id.banner_channels_top};
        assertEquals("480x75 480x75 300x60", banners(main, banners));

        main.playChannel(3);
        // Full-screen playback hides all three banners, and back restores them.
        assertEquals("GONE GONE GONE", banners(main, banners));
        assertTrue(waitFor(() -> playing(main, 3)));
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("480x75 480x75 300x60", banners(main, banners));

        mService.setSubscriber("viewer@kmp.example", true);
        // Logs in through API directly, then sends the init request, which reloads with the
        // subscriber state.
        API.getInstance().login("viewer@kmp.example", "secret");
        main.getChannelHelper().sendInitRequest();
        assertTrue(waitFor(() -> API.getInstance().isSubscriber() && !main.getAsyncTaskManager().isWorking()));
        idle(200);
        // A subscriber sees no banners, neither in the list nor after playback.
        assertEquals("GONE GONE GONE", banners(main, banners));
        main.playChannel(3);
        assertTrue(waitFor(() -> playing(main, 3)));
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("GONE GONE GONE", banners(main, banners));
    }

    @Test
    public void trackerAndComscoreStartWithTheServicesSettingsAndStayOffWithout() throws Exception
    {
        MainActivity main = startMain();
        main.playChannel(3);
        main.setPlayDvr(7, mService.getBaseUrl() + "/recordings/7.mp4");
        main.playChannel(main.getPlayDvr());
        List<String> events = events();
        // Only the last two events are compared: the channel click and the DVR show of recording
        // 7.
        assertEquals(Arrays.asList("event|Channels|Clicked|Business Live (3)|3", "event|Show dvr|7|Dvr: 7|7"),
                events.subList(events.size() - 2, events.size()));
        assertEquals("1000001 kmp-comscore-secret", Census.getInstance().getC2() + " " + Census.getInstance().getSecret());

        Field census = Census.class.getDeclaredField("sInstance");
        census.setAccessible(true);
        // Clears the singleton the first screen started, so isStarted below reflects only the
        // second screen.
        census.set(null, null);
        JSONObject settings = serviceData().getJSONObject("settings");
        settings.remove("tracker_key");
        mService.setData("settings", settings.toString());
        // The comscore section is set to the text null.
        mService.setData("comscore", "null");
        MainActivity without = startMain();
        without.playChannel(5);
        assertFalse(EasyTracker.getTracker().isEnabled());
        // An unchanged list means playing channel 5 added no event.
        assertEquals(events, events());
        assertFalse(Census.getInstance().isStarted());
    }

    private static List<String> events()
    {
        List<String> events = new ArrayList<String>();
        for (String hit : GoogleAnalyticsTracker.getInstance().getEvents())
        {
            if (hit.startsWith("event|"))
            {
                events.add(hit);
            }
        }
        return events;
    }

    private static boolean playing(MainActivity main, int channel)
    {
        String url = main.getVideoHelper().getPlayedUrl();
        // The trailing slash keeps channel 1 from matching "/stream/12/".
        return url != null && url.contains("/stream/" + channel + "/");
    }

    /** The video view of the Google IMA ad once the ad plays. */
    private static VideoView imaVideo(MainActivity main)
    {
        ViewGroup holder = (ViewGroup) main.findViewById(R.id.videoplayer_ads);
        // Waits until the holder's first child holds a VideoView with a video URI set, which marks
        // the ad as playing.
        assertTrue(waitFor(() -> holder.getChildCount() > 0
                && Shadows.shadowOf((VideoView) ((ViewGroup) holder.getChildAt(0)).getChildAt(0)).getVideoURIString() != null));
        return (VideoView) ((ViewGroup) holder.getChildAt(0)).getChildAt(0);
    }

    private static String banners(MainActivity main, int[] ids)
    {
        String text = "";
        for (int id : ids)
        {
            View banner = main.findViewById(id);
            // Any visibility other than VISIBLE, INVISIBLE included, reads as GONE; otherwise the
            // entry is the layout params' width x height, space-separated in id order.
            text += (text.isEmpty() ? "" : " ") + (banner.getVisibility() != View.VISIBLE ? "GONE"
                    : banner.getLayoutParams().width + "x" + banner.getLayoutParams().height);
        }
        return text;
    }
}

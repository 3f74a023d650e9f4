/*
 * Holds the app's single client state for the TV service: the logged-in user, settings, sharing
 * and analytics data, ad provider setups, the ids of channels that carry ads, and the featured
 * group. init must run first; it fills all of these from one answer and sets the flag behind
 * isAvailable. Every request goes through call, which builds the URL from Session, sends a GET or
 * a form POST, parses the JSON body, passes any renewed session key to Session and throws when the
 * body has an error field. Account calls replace the stored user from the answer; other calls
 * return parsed model objects.
 */
package com.nornenix.kmp.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings.Secure;

import com.nornenix.kmp.FilmOnTV;
import com.nornenix.kmp.api.model.AdsCustomVars;
import com.nornenix.kmp.api.model.Banner;
import com.nornenix.kmp.api.model.Brightroll;
import com.nornenix.kmp.api.model.Channel;
import com.nornenix.kmp.api.model.ChannelInfo;
import com.nornenix.kmp.api.model.ChannelStream;
import com.nornenix.kmp.api.model.Comscore;
import com.nornenix.kmp.api.model.Dvr;
import com.nornenix.kmp.api.model.Garvevo;
import com.nornenix.kmp.api.model.GoogleIma;
import com.nornenix.kmp.api.model.Group;
import com.nornenix.kmp.api.model.Location;
import com.nornenix.kmp.api.model.Mopub;
import com.nornenix.kmp.api.model.Programme;
import com.nornenix.kmp.api.model.RecordingRequest;
import com.nornenix.kmp.api.model.Session;
import com.nornenix.kmp.api.model.Setting;
import com.nornenix.kmp.api.model.Share;
import com.nornenix.kmp.api.model.Smartclip;
import com.nornenix.kmp.api.model.Subscription;
import com.nornenix.kmp.api.model.User;
import com.nornenix.kmp.api.model.Yume;
import com.nornenix.kmp.api.util.Log;

import org.joda.money.CurrencyUnit;
import org.joda.money.Money;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

/**
 * The TV service client. Service calls are synchronous (run them from background tasks) and throw
 * an Exception carrying the service's error text. Every answer may renew the session key.
 */
public class API
{
    public static boolean isAndroidDebug = false;

    /**
     * Created lazily by getInstance, which is synchronized so that threads calling it at the same
     * time share one instance.
     */
    private static API mInstance;

    private User mUser;
    /**
     * Settings, share and ad setups start as empty objects so their getters do not return null
     * before init; each init replaces them.
     */
    private Setting mSetting = new Setting();
    private Share mShare = new Share();
    /**
     * Unlike the others this stays null until an init answer carries its section, and becomes null
     * again when one does not.
     */
    private Comscore mComscore;
    private GoogleIma mGoogleIma = new GoogleIma();
    private Yume mYume = new Yume();
    private Smartclip mSmartclip = new Smartclip();
    private Brightroll mBrightroll = new Brightroll();
    private Garvevo mGarvevo = new Garvevo();
    private Mopub mMopub = new Mopub();
    /**
     * -1 until an ads section gives a skip time.
     */
    private int mAdsSkipTime = -1;
    private Set<Integer> mAdsChannels = new HashSet<Integer>();
    private Group mFeaturedGroup;
    private Location mLocation = new Location();
    private boolean mInitialized = false;

    private API() {}

    public static synchronized API getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new API();
        }
        return mInstance;
    }

    /**
     * True once an init answer has been read.
     */
    public static boolean isAvailable()
    {
        return mInstance != null && mInstance.mInitialized;
    }

    public static String md5(String text)
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Each digest byte is masked to 0..255 and printed as two lowercase hex digits, so a
            // successful result is always 32 characters; a byte of 10 gives "0a". Any failure is
            // logged and yields an empty string instead of an exception.
            byte[] digest = md.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest)
            {
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        }
        catch (Exception e)
        {
            Log.d("md5: " + e.getMessage());
            return "";
        }
    }

    public User getUser()
    {
        return mUser;
    }

    public void setUser(User user)
    {
        mUser = user;
    }

    public boolean isLoggedIn()
    {
        return mUser != null;
    }

    public boolean isSubscriber()
    {
        return mUser != null && mUser.isSubscriber();
    }

    public void subscriptionReset()
    {
        if (mUser != null)
        {
            // Only the local user object changes; the service is not called.
            mUser.setSubscriber(false);
        }
    }

    public Setting getSetting()
    {
        return mSetting;
    }

    public Share getShare()
    {
        return mShare;
    }

    public Comscore getComscore()
    {
        return mComscore;
    }

    public GoogleIma getGoogleIma()
    {
        return mGoogleIma;
    }

    public Yume getYume()
    {
        return mYume;
    }

    public Smartclip getSmartclip()
    {
        return mSmartclip;
    }

    public Brightroll getBrightroll()
    {
        return mBrightroll;
    }

    public Garvevo getGarvevo()
    {
        return mGarvevo;
    }

    public Mopub getMopub()
    {
        return mMopub;
    }

    /**
     * Seconds before an ad can be skipped; negative means no skip button.
     */
    public int getAdsSkipTime()
    {
        return mAdsSkipTime;
    }

    public boolean isGoogleTrackerEnabled()
    {
        String key = mSetting.getGoogleTrackerKey();
        // A missing or empty tracker key both count as disabled.
        return key != null && key.length() > 0;
    }

    /**
     * The service lists the channels that carry ads for this session (none for subscribers).
     */
    public boolean isChannelAdsEnabled(Channel channel)
    {
        // A null channel counts as having no ads.
        return channel != null && mAdsChannels.contains(channel.getId());
    }

    public Group getFeaturedGroup()
    {
        return mFeaturedGroup;
    }

    public Location getLocation()
    {
        return mLocation;
    }

    /**
     * Session, settings, ad configurations, groups and channels. The map holds "groups"
     * (Vector<Group>, channels as numeric-string ids) and "channels" (Hashtable<Integer, Channel>);
     * the featured group is kept apart (getFeaturedGroup).
     */
    public HashMap<String, Object> init() throws Exception
    {
        Hashtable<String, String> params = new Hashtable<String, String>();
        // Coordinates are sent only when the stored location is valid; otherwise the request has
        // no parameters.
        if (mLocation.isValid())
        {
            params.put("lat", Double.toString(mLocation.getLatitude()));
            params.put("lon", Double.toString(mLocation.getLongitude()));
        }
        JSONObject json = call("init", params, false);

        // An answer without a user clears the stored one, so isLoggedIn then returns false.
        mUser = json.has("user") ? parseUser(json.getJSONObject("user")) : null;

        // The settings section is required: getJSONObject throws if it is missing, before channels
        // and groups are read.
        JSONObject s = json.getJSONObject("settings");
        Hashtable<String, String> billing = new Hashtable<String, String>();
        JSONObject b = s.optJSONObject("billing_methods");
        if (b != null)
        {
            for (Iterator<String> keys = b.keys(); keys.hasNext();)
            {
                String key = keys.next();
                billing.put(key, b.getString(key));
            }
        }
        // The opt lookups give 0, false or an empty string for missing keys, so absent settings
        // turn off rather than fail.
        mSetting = new Setting(s.optInt("channel_play"), s.optBoolean("expand_groups"), s.optBoolean("enable_3g"),
                billing, s.optString("tracker_key"), s.optBoolean("quality_high"), s.optBoolean("facebook_login"));

        JSONObject share = json.optJSONObject("share");
        mShare = share == null ? new Share() : new Share(share.optBoolean("enabled"), share.optString("title"),
                share.optString("description"), share.optString("link"));

        JSONObject comscore = json.optJSONObject("comscore");
        mComscore = comscore == null ? null : new Comscore(comscore.optString("c2"), comscore.optString("secret_code"));

        // The answer's ip value is handed to the ad setups that carry it.
        parseAds(json.optJSONObject("ads"), json.optString("ip"));

        Hashtable<Integer, Channel> channels = new Hashtable<Integer, Channel>();
        JSONArray list = json.getJSONArray("channels");
        for (int i = 0; i < list.length(); i++)
        {
            Channel channel = parseChannel(list.getJSONObject(i));
            // Keyed by channel id; if two entries share an id, the later one replaces the earlier.
            channels.put(channel.getId(), channel);
        }

        Vector<Group> groups = new Vector<Group>();
        list = json.getJSONArray("groups");
        for (int i = 0; i < list.length(); i++)
        {
            // Groups list their channels as id strings; callers resolve them through the channels
            // map.
            groups.add(parseGroup(list.getJSONObject(i)));
        }
        JSONObject featured = json.optJSONObject("featured");
        mFeaturedGroup = featured == null ? null : parseGroup(featured);

        // Set only after every section has parsed, so a throw above leaves isAvailable as it was,
        // though fields assigned before the throw are already replaced.
        mInitialized = true;

        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("groups", groups);
        result.put("channels", channels);
        return result;
    }

    public User login(String email, String password) throws Exception
    {
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("login", email);
        params.put("password", password);
        // Sent as POST so the password travels in the request body, not in the logged URL.
        mUser = parseUser(call("login", params, true).getJSONObject("user"));
        return mUser;
    }

    public User loginFacebook(String token) throws Exception
    {
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("token", token);
        mUser = parseUser(call("login-facebook", params, true).getJSONObject("user"));
        return mUser;
    }

    public void logout() throws Exception
    {
        // The user is cleared only once the call succeeds; if it throws, the stored user is kept.
        call("logout", new Hashtable<String, String>(), false);
        mUser = null;
    }

    public User register(String email, String password) throws Exception
    {
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("login", email);
        params.put("password", password);
        mUser = parseUser(call("register", params, true).getJSONObject("user"));
        return mUser;
    }

    public String remind(String email) throws Exception
    {
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("login", email);
        // Returns the service's message text for display.
        return call("remind", params, true).getString("message");
    }

    public Vector<String> getCountries() throws Exception
    {
        JSONArray list = call("countries", new Hashtable<String, String>(), false).getJSONArray("countries");
        Vector<String> result = new Vector<String>();
        for (int i = 0; i < list.length(); i++)
        {
            result.add(list.getString(i));
        }
        return result;
    }

    public User setLocation(String country) throws Exception
    {
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("country", country);
        mUser = parseUser(call("location", params, true).getJSONObject("user"));
        return mUser;
    }

    public ChannelInfo getChannelInfo(int channelId) throws Exception
    {
        JSONObject json = call("channel", idParams("channel_id", channelId), false);
        ChannelStream high = null;
        ChannelStream low = null;
        // Each stream needs id, quality and url; a missing one makes getX throw and fails the
        // whole call.
        JSONArray streams = json.getJSONArray("streams");
        for (int i = 0; i < streams.length(); i++)
        {
            JSONObject s = streams.getJSONObject(i);
            ChannelStream stream = new ChannelStream(s.getInt("id"), s.getString("quality"), s.getString("url"),
                    s.optString("name"), s.optBoolean("adaptive"), s.optLong("watch_timeout"));
            // Any quality other than "high" goes to the low slot, and a later stream replaces an
            // earlier one in the same slot; with no streams both slots stay null.
            if ("high".equals(stream.getQuality()))
            {
                high = stream;
            }
            else
            {
                low = stream;
            }
        }
        return new ChannelInfo(json.getInt("id"), high, low, json.optLong("watch_timeout"), json.optBoolean("tvguide"),
                json.optBoolean("interactive"), json.optInt("start_timeout"), json.optString("start_timeout_message"),
                json.optBoolean("recordable"), json.optString("record_slot"), json.optLong("min_record_time"));
    }

    public RecordingRequest record(int channelId, RecordingRequest request) throws Exception
    {
        Hashtable<String, String> params = idParams("channel_id", channelId);
        params.put("slot", request.getSlot());
        params.put("start", Long.toString(request.getStartTime()));
        params.put("stop", Long.toString(request.getStopTime()));
        params.put("title", request.getTitle());
        params.put("description", request.getDescription());
        // Only the error check matters here; the answer is otherwise ignored and the same request
        // object is returned.
        call("record", params, true);
        return request;
    }

    public Vector<Dvr> getRecordings() throws Exception
    {
        JSONArray list = call("recordings", new Hashtable<String, String>(), false).getJSONArray("recordings");
        Vector<Dvr> result = new Vector<Dvr>();
        for (int i = 0; i < list.length(); i++)
        {
            JSONObject r = list.getJSONObject(i);
            // Fields read with getX are required, so one incomplete recording fails the whole
            // list.
            result.add(new Dvr(r.getInt("id"), r.getInt("channel_id"), r.getString("title"), r.getLong("start_time"),
                    r.optString("duration"), r.optString("status"), r.getInt("status_code"), r.optString("stream_url"),
                    r.optString("download_url")));
        }
        return result;
    }

    public boolean removeRecording(int dvrId) throws Exception
    {
        // An answer without a success field gives false.
        return call("remove-recording", idParams("id", dvrId), false).optBoolean("success");
    }

    public Vector<Subscription> getSubscriptions() throws Exception
    {
        JSONArray list = call("subscriptions", new Hashtable<String, String>(), false).getJSONArray("packages");
        Vector<Subscription> result = new Vector<Subscription>();
        for (int i = 0; i < list.length(); i++)
        {
            JSONObject p = list.getJSONObject(i);
            // The price is parsed from its string into a BigDecimal, avoiding double rounding;
            // joda-money throws for an unknown currency code or for more decimal places than the
            // currency allows, e.g. "9.999" in USD.
            Money price = Money.of(CurrencyUnit.of(p.getString("currency")), new BigDecimal(p.getString("price")));
            result.add(new Subscription(p.getInt("id"), p.getString("title"), p.optString("description"), price));
        }
        return result;
    }

    public Vector<Programme> getTvGuide(int channelId) throws Exception
    {
        JSONArray list = call("tvguide", idParams("channel_id", channelId), false).getJSONArray("programmes");
        Vector<Programme> result = new Vector<Programme>();
        for (int i = 0; i < list.length(); i++)
        {
            JSONObject p = list.getJSONObject(i);
            result.add(new Programme(p.getString("title"), p.optString("description"), p.getLong("start"), p.getLong("end")));
        }
        return result;
    }

    public boolean reportBrokenChannel(int channelId, String streamUrl) throws Exception
    {
        Hashtable<String, String> params = idParams("channel_id", channelId);
        // A null stream URL is sent as an empty value so the parameter is always present.
        params.put("stream_url", streamUrl == null ? "" : streamUrl);
        return call("report-broken", params, true).optBoolean("success");
    }

    public boolean sendChannelInfoDebug(int channelId, String streamUrl) throws Exception
    {
        Hashtable<String, String> params = idParams("channel_id", channelId);
        params.put("stream_url", streamUrl == null ? "" : streamUrl);
        return call("channel-info-debug", params, true).optBoolean("success");
    }

    private Hashtable<String, String> idParams(String key, int id)
    {
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put(key, Integer.toString(id));
        return params;
    }

    // one request: GET with the params in the query, or POST with them as a form body
    private JSONObject call(String path, Hashtable<String, String> params, boolean post) throws Exception
    {
        new Session().setBaseUrl(APILinks.API_BASEURL_FILMON_KMP);
        // GET puts the parameters in the query string; POST builds the bare path URL and writes
        // the parameters as the form body below.
        String url = post ? Session.url(path) : Session.url(path, params);
        Log.d("API: " + (post ? "POST " : "GET ") + url);

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connect waits up to 15 seconds and each read up to 30; a timeout surfaces as an
        // exception from call.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try
        {
            if (post)
            {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(Session.getParams(params).getBytes("UTF-8"));
                out.close();
            }
            int code = connection.getResponseCode();
            // For codes of 400 and above the body comes from the error stream, so the service's
            // JSON error text still reaches the caller; a null stream is handled below.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null)
            {
                byte[] buffer = new byte[4096];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0;)
                {
                    body.write(buffer, 0, n);
                }
                in.close();
            }
            // A body that is not a JSON object makes this constructor throw, so non-JSON answers
            // surface as exceptions.
            JSONObject json = new JSONObject(body.toString("UTF-8"));
            if (json.has("session_key"))
            {
                // Handled before the error check, so even an answer carrying an error renews the
                // session key and server time.
                new Session(json.getString("session_key"), json.getLong("server_time"));
            }
            if (json.has("error"))
            {
                // The service's error text becomes the exception message, which callers can show.
                throw new Exception(json.getString("error"));
            }
            return json;
        }
        finally
        {
            // Runs whether the call returns or throws, so the connection is always released.
            connection.disconnect();
        }
    }

    private User parseUser(JSONObject u) throws Exception
    {
        return new User(u.getInt("id"), u.getString("email"), u.optString("country"), u.optBoolean("located"),
                u.optBoolean("subscriber"));
    }

    private Channel parseChannel(JSONObject c) throws Exception
    {
        return new Channel(c.getInt("id"), c.optInt("content_rating"), c.optBoolean("adult"), c.optBoolean("tvguide"),
                c.optBoolean("free"), c.optBoolean("free_sd"), c.optString("group"), c.getString("title"),
                c.optString("alias"), c.optString("logo"), c.optString("logo_big"), c.optString("type"),
                c.optString("url"), c.optString("vod_library_url"));
    }

    private Group parseGroup(JSONObject g) throws Exception
    {
        Vector<String> channels = new Vector<String>();
        JSONArray list = g.getJSONArray("channels");
        for (int i = 0; i < list.length(); i++)
        {
            channels.add(list.getString(i));
        }
        // The group's channel count is the length of its id list.
        return new Group(g.optInt("id"), g.optInt("weight"), channels.size(), g.getString("title"), g.optString("logo"),
                g.optString("description"), channels);
    }

    // ad providers: each configuration is replaced, so a provider the answer leaves out is off
    private void parseAds(JSONObject ads, String ipAddress) throws Exception
    {
        // Every provider setup and the ad channel set are reset first, so anything the new answer
        // omits is off rather than kept from an earlier init.
        mGoogleIma = new GoogleIma();
        mYume = new Yume();
        mSmartclip = new Smartclip();
        mBrightroll = new Brightroll();
        mGarvevo = new Garvevo();
        mMopub = new Mopub();
        mAdsSkipTime = -1;
        mAdsChannels = new HashSet<Integer>();
        if (ads == null)
        {
            return;
        }

        // Falls back to -1, meaning no skip button, when the key is missing.
        mAdsSkipTime = ads.optInt("skip_time", -1);
        JSONArray list = ads.optJSONArray("channels");
        // The null check in the loop condition makes a missing channel list add nothing.
        for (int i = 0; list != null && i < list.length(); i++)
        {
            mAdsChannels.add(list.getInt(i));
        }

        JSONObject o = ads.optJSONObject("google_ima");
        if (o != null)
        {
            mGoogleIma.setAdsUrl(o.optString("url"));
            addCustomVars(mGoogleIma, o.optJSONObject("custom_vars"));
        }
        o = ads.optJSONObject("yume");
        if (o != null)
        {
            mYume = new Yume(o.optString("server"), o.optString("domain"), o.optString("params"));
        }
        o = ads.optJSONObject("smartclip");
        if (o != null)
        {
            mSmartclip = new Smartclip(o.optString("url"));
        }
        o = ads.optJSONObject("garvevo");
        if (o != null)
        {
            mGarvevo = new Garvevo(o.optString("domain"), o.optInt("network"), o.optInt("subnetwork"), o.optString("alias"));
            mGarvevo.setBrightrollEnabled(o.optBoolean("brightroll"));
            mGarvevo.setIpAddress(ipAddress);
            addCustomVars(mGarvevo, o.optJSONObject("custom_vars"));
        }
        o = ads.optJSONObject("brightroll");
        if (o != null)
        {
            // Fills the fresh object made at the top of this method, so values never carry over
            // between inits.
            mBrightroll.setSiteId(o.optInt("site_id"));
            mBrightroll.setAppUrl(o.optString("app_url"));
            mBrightroll.setIpAddress(ipAddress);
            setDevice(mBrightroll);
        }
        list = ads.optJSONArray("mopub");
        for (int i = 0; list != null && i < list.length(); i++)
        {
            JSONObject banner = list.getJSONObject(i);
            // Each banner entry is turned into a Banner by type, id and size and added to the
            // fresh setup.
            mMopub.addBanner(Banner.makeBanner(banner.optString("type"), banner.optString("id"), banner.optInt("width"),
                    banner.optInt("height")));
        }
    }

    private void addCustomVars(AdsCustomVars config, JSONObject o) throws Exception
    {
        if (o != null)
        {
            for (Iterator<String> keys = o.keys(); keys.hasNext();)
            {
                String key = keys.next();
                config.addCustomVar(key, o.getString(key));
            }
        }
    }

    // the device facts Brightroll's ad requests carry
    private void setDevice(Brightroll brightroll)
    {
        // Device facts are read through the application context returned by getInstance.
        Context context = FilmOnTV.getInstance();
        brightroll.setOsVersion(Build.VERSION.RELEASE);
        brightroll.setUserAgent(System.getProperty("http.agent"));
        brightroll.setAndroidDeviceId(Secure.getString(context.getContentResolver(), Secure.ANDROID_ID));
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service or no active network, the network type is left null.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        String type = info == null ? null : info.getTypeName();
        // Lowercased with Locale.US so a type such as "WIFI" becomes "wifi" whatever the device
        // language.
        brightroll.setNetworkType(type == null ? null : type.toLowerCase(Locale.US));
    }
}

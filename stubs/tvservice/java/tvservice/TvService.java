// Stand-in for the TV service the app talks to (the real service cannot be reached here). A small HTTP
// server on 127.0.0.1 and a free port, with channel data from stubs/tvservice/channels.json and real state in
// memory: accounts, sessions, recordings. Subscriber status is set only by a test's setSubscriber call.
// Answers are JSON objects; a failure carries {"error": text} with an HTTP error status. Every /api/ answer
// carries "session_key" and "server_time"; an unknown or missing session_key query opens a new session.
package tvservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TvService
{
    /** Watch timeout handed out when no timeout applies: a year. */
    public static final long UNLIMITED = 365L * 24 * 3600;

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final String mBaseUrl;
    private final Map<String, Object> mData;
    private final Map<Integer, Map<String, Object>> mChannels = new LinkedHashMap<>();
    private final List<Account> mAccounts = new ArrayList<>();
    private final Map<String, Account> mSessions = new HashMap<>();
    private final Map<Integer, Recording> mRecordings = new LinkedHashMap<>();
    private final List<String> mReports = new ArrayList<>();
    private final List<String> mAdRequests = new ArrayList<>();
    private long mWatchTimeout = 300;
    private int mNextAccountId = 1;
    private int mNextRecordingId = 1;

    private static class Account
    {
        int id;
        String email;
        String password;
        String country = "";
        String facebookToken;
        boolean subscriber;
    }

    private static class Recording
    {
        int id;
        int accountId;
        int channelId;
        String title;
        long startTime;
        long duration;
    }

    private static class Failure extends Exception
    {
        final int status;

        Failure(int status, String message)
        {
            super(message);
            this.status = status;
        }
    }

    /** Starts on 127.0.0.1 and a free port, with the data file relative to the working dir. */
    public static TvService start() throws IOException
    {
        return new TvService(new File("stubs/tvservice/channels.json"));
    }

    @SuppressWarnings("unchecked")
    private TvService(File dataFile) throws IOException
    {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
        String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        mData = (Map<String, Object>) parse(text);

        for (Object o : list(mData, "channels"))
        {
            Map<String, Object> channel = (Map<String, Object>) o;
            mChannels.put(integer(channel, "id"), channel);
        }
        for (Object o : list(mData, "accounts"))
        {
            Map<String, Object> a = (Map<String, Object>) o;
            addAccount((String) a.get("email"), (String) a.get("password")).country = string(a, "country");
        }

        createContexts();
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "tvservice");
            thread.setDaemon(true);
            return thread;
        });
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    /** Every HTTP context of the service. */
    private void createContexts()
    {
        mServer.createContext("/api/", this::api);
        mServer.createContext("/logo/", this::logo);
        mServer.createContext("/stream/", this::stream);
        mServer.createContext("/recordings/", this::recordingFile);
        mServer.createContext("/vod/", this::vod);
        mServer.createContext("/checkout", this::checkout);
        AdServerHandler ads = new AdServerHandler(mBaseUrl);
        mServer.createContext("/ads/", exchange -> {
            synchronized (this)
            {
                mAdRequests.add(exchange.getRequestURI().toString());
            }
            ads.handle(exchange);
        });
    }

    public String getBaseUrl()
    {
        return mBaseUrl;
    }

    public void stop()
    {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /** Billing stand-in: only tests call it. */
    public synchronized void setSubscriber(String email, boolean subscriber)
    {
        Account account = findAccount(email);
        if (account != null)
        {
            account.subscriber = subscriber;
        }
    }

    /** The guest watch timeout in seconds (300 by default). */
    public synchronized void setWatchTimeout(long seconds)
    {
        mWatchTimeout = seconds;
    }

    /** Tests only: replaces one top-level entry of the data file (JSON text, {base} as there) from now on. */
    public synchronized void setData(String key, String json)
    {
        mData.put(key, parse(json));
    }

    /** JSON text ({base} replaced) as plain maps, lists and values, read by org.json. */
    private Object parse(String json)
    {
        try
        {
            return plain(new JSONTokener(json.replace("{base}", mBaseUrl)).nextValue());
        }
        catch (JSONException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    private static Object plain(Object json) throws JSONException
    {
        if (json instanceof JSONObject)
        {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext();)
            {
                String key = keys.next();
                map.put(key, plain(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray)
        {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++)
            {
                list.add(plain(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    /** The paths and queries the ad server was asked, in order. */
    public synchronized List<String> getAdRequests()
    {
        return new ArrayList<>(mAdRequests);
    }

    /** The broken-channel and channel-info-debug reports received, as "kind channel url". */
    public synchronized List<String> getReports()
    {
        return new ArrayList<>(mReports);
    }

    // ---- /api/<method>

    private void api(HttpExchange exchange) throws IOException
    {
        Map<String, String> params = params(exchange);
        String method = exchange.getRequestURI().getPath().substring("/api/".length());
        int status = 200;
        Map<String, Object> answer;
        synchronized (this)
        {
            String key = params.get("session_key");
            if (key == null || !mSessions.containsKey(key))
            {
                key = UUID.randomUUID().toString().replace("-", "");
                mSessions.put(key, null);
            }
            try
            {
                answer = call(method, params, key, exchange);
            }
            catch (Failure e)
            {
                status = e.status;
                answer = new LinkedHashMap<>();
                answer.put("error", e.getMessage());
            }
            answer.put("session_key", key);
            answer.put("server_time", now());
        }
        send(exchange, status, "application/json; charset=utf-8", new JSONObject(answer).toString().getBytes(StandardCharsets.UTF_8));
    }

    private Map<String, Object> call(String method, Map<String, String> p, String key, HttpExchange exchange) throws Failure
    {
        Account user = mSessions.get(key);
        Map<String, Object> answer = new LinkedHashMap<>();
        switch (method)
        {
            case "init":
                return init(user, exchange);
            case "login":
            {
                Account account = findAccount(p.get("login"));
                if (account == null || account.password == null || !account.password.equals(p.get("password")))
                {
                    throw new Failure(403, "Wrong email or password");
                }
                mSessions.put(key, account);
                answer.put("user", user(account));
                return answer;
            }
            case "login-facebook":
            {
                String token = required(p, "token");
                Account account = null;
                for (Account a : mAccounts)
                {
                    if (token.equals(a.facebookToken))
                    {
                        account = a;
                    }
                }
                if (account == null)
                {
                    account = addAccount("fb" + Integer.toHexString(token.hashCode()) + "@facebook.example", null);
                    account.facebookToken = token;
                }
                mSessions.put(key, account);
                answer.put("user", user(account));
                return answer;
            }
            case "logout":
                mSessions.put(key, null);
                answer.put("success", true);
                return answer;
            case "register":
            {
                String email = required(p, "login");
                String password = required(p, "password");
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                {
                    throw new Failure(400, "Please enter a valid email address");
                }
                if (findAccount(email) != null)
                {
                    throw new Failure(409, "This email is already registered");
                }
                Account account = addAccount(email, password);
                mSessions.put(key, account);
                answer.put("user", user(account));
                return answer;
            }
            case "remind":
            {
                Account account = findAccount(required(p, "login"));
                if (account == null || account.password == null)
                {
                    throw new Failure(404, "No account with this email");
                }
                answer.put("message", "A password reminder has been sent to " + account.email);
                return answer;
            }
            case "countries":
                answer.put("countries", list(mData, "countries"));
                return answer;
            case "location":
            {
                Account account = loggedIn(user);
                String country = required(p, "country");
                if (!list(mData, "countries").contains(country))
                {
                    throw new Failure(400, "Unknown country");
                }
                account.country = country;
                answer.put("user", user(account));
                return answer;
            }
            case "channel":
                return channelInfo(channel(p), user);
            case "record":
            {
                Account account = loggedIn(user);
                Map<String, Object> channel = channel(p);
                int channelId = integer(channel, "id");
                String[] slot = required(p, "slot").split("-");
                if (!bool(channel, "recordable") || slot.length != 2 || !slot[0].equals(Integer.toString(channelId)))
                {
                    throw new Failure(400, "This channel cannot be recorded");
                }
                long start = Long.parseLong(required(p, "start"));
                long stop = Long.parseLong(required(p, "stop"));
                if (stop - start < integer(channel, "min_record_time") || stop <= start)
                {
                    throw new Failure(400, "The recording is too short");
                }
                Recording recording = new Recording();
                recording.id = mNextRecordingId++;
                recording.accountId = account.id;
                recording.channelId = channelId;
                String title = p.get("title");
                recording.title = title == null || title.isEmpty() ? (String) channel.get("title") : title;
                recording.startTime = Long.parseLong(slot[1]) + start;
                recording.duration = stop - start;
                mRecordings.put(recording.id, recording);
                answer.put("recording", recording(recording));
                return answer;
            }
            case "recordings":
            {
                Account account = loggedIn(user);
                List<Object> list = new ArrayList<>();
                for (Recording recording : mRecordings.values())
                {
                    if (recording.accountId == account.id)
                    {
                        list.add(recording(recording));
                    }
                }
                answer.put("recordings", list);
                return answer;
            }
            case "remove-recording":
            {
                Account account = loggedIn(user);
                Recording recording = mRecordings.get(number(p, "id"));
                if (recording == null || recording.accountId != account.id)
                {
                    throw new Failure(404, "Recording not found");
                }
                mRecordings.remove(recording.id);
                answer.put("success", true);
                return answer;
            }
            case "subscriptions":
                answer.put("packages", list(mData, "packages"));
                return answer;
            case "tvguide":
                answer.put("programmes", tvGuide(channel(p)));
                return answer;
            case "report-broken":
            case "channel-info-debug":
                mReports.add(method + " " + integer(channel(p), "id") + " " + p.get("stream_url"));
                answer.put("success", true);
                return answer;
            default:
                throw new Failure(404, "Unknown method: " + method);
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> init(Account user, HttpExchange exchange)
    {
        Map<String, Object> answer = new LinkedHashMap<>();
        if (user != null)
        {
            answer.put("user", user(user));
        }
        answer.put("ip", exchange.getRemoteAddress().getAddress().getHostAddress());
        answer.put("settings", mData.get("settings"));
        answer.put("share", mData.get("share"));
        answer.put("comscore", mData.get("comscore"));

        List<Object> groups = new ArrayList<>();
        Map<Integer, String> channelGroups = new HashMap<>();
        for (Object o : list(mData, "groups"))
        {
            Map<String, Object> g = (Map<String, Object>) o;
            groups.add(group(g));
            for (Object id : list(g, "channels"))
            {
                channelGroups.put(((Number) id).intValue(), (String) g.get("title"));
            }
        }
        answer.put("groups", groups);
        answer.put("featured", group((Map<String, Object>) mData.get("featured")));

        List<Object> channels = new ArrayList<>();
        List<Object> adChannels = new ArrayList<>();
        for (Map<String, Object> c : mChannels.values())
        {
            int id = integer(c, "id");
            Map<String, Object> channel = new LinkedHashMap<>();
            channel.put("id", id);
            channel.put("title", c.get("title"));
            channel.put("alias", string(c, "alias"));
            channel.put("group", channelGroups.getOrDefault(id, ""));
            channel.put("type", string(c, "type"));
            channel.put("logo", mBaseUrl + "/logo/" + id + ".png");
            channel.put("logo_big", mBaseUrl + "/logo/" + id + "_big.png");
            channel.put("url", string(c, "url"));
            channel.put("vod_library_url", string(c, "vod_library_url"));
            channel.put("content_rating", integer(c, "content_rating"));
            channel.put("adult", bool(c, "adult"));
            channel.put("tvguide", c.get("tvguide") != null);
            channel.put("free", bool(c, "free"));
            channel.put("free_sd", bool(c, "free_sd"));
            channels.add(channel);
            if (bool(c, "ads"))
            {
                adChannels.add(id);
            }
        }
        answer.put("channels", channels);

        // guests and plain users see ads on the ad channels; subscribers on none
        Map<String, Object> ads = new LinkedHashMap<>((Map<String, Object>) mData.get("ads"));
        ads.put("channels", user != null && user.subscriber ? new ArrayList<>() : adChannels);
        answer.put("ads", ads);
        return answer;
    }

    // Watch timeouts: a logged-in subscriber has none; on a free-SD channel a logged-in user watches the
    // low stream without one; everybody else gets the guest timeout. The info's own timeout is the high one.
    private Map<String, Object> channelInfo(Map<String, Object> c, Account user)
    {
        int id = integer(c, "id");
        boolean subscriber = user != null && user.subscriber;
        long high = subscriber ? UNLIMITED : mWatchTimeout;
        long low = subscriber || (user != null && bool(c, "free_sd")) ? UNLIMITED : mWatchTimeout;
        String seek = bool(c, "seekable") ? "&sm=t" : "";

        List<Object> streams = new ArrayList<>();
        streams.add(stream(1, "high", mBaseUrl + "/stream/" + id + "/high.mp4?channel=" + id + seek, c, high));
        streams.add(stream(2, "low", mBaseUrl + "/stream/" + id + "/low.mp4?channel=" + id + seek, c, low));

        Map<String, Object> info = new LinkedHashMap<>();
        info.put("id", id);
        info.put("streams", streams);
        info.put("watch_timeout", high);
        info.put("tvguide", c.get("tvguide") != null);
        info.put("interactive", false);
        info.put("start_timeout", integer(c, "start_timeout"));
        info.put("start_timeout_message", string(c, "start_timeout_message"));
        info.put("recordable", bool(c, "recordable"));
        info.put("record_slot", bool(c, "recordable") ? id + "-" + now() : "");
        info.put("min_record_time", integer(c, "min_record_time"));
        return info;
    }

    private Map<String, Object> stream(int id, String quality, String url, Map<String, Object> c, long watchTimeout)
    {
        Map<String, Object> stream = new LinkedHashMap<>();
        stream.put("id", id);
        stream.put("quality", quality);
        stream.put("url", url);
        stream.put("name", c.get("alias") + "-" + quality);
        stream.put("adaptive", false);
        stream.put("watch_timeout", watchTimeout);
        return stream;
    }

    // the channel's programme list repeated from the last full hour on, for a day
    @SuppressWarnings("unchecked")
    private List<Object> tvGuide(Map<String, Object> c)
    {
        List<Object> result = new ArrayList<>();
        List<Object> guide = list(c, "tvguide");
        long time = now() / 3600 * 3600;
        long end = time + 24 * 3600;
        for (int i = 0; !guide.isEmpty() && time < end; i++)
        {
            Map<String, Object> entry = (Map<String, Object>) guide.get(i % guide.size());
            long stop = time + integer(entry, "minutes") * 60L;
            Map<String, Object> programme = new LinkedHashMap<>();
            programme.put("title", entry.get("title"));
            programme.put("description", string(entry, "description"));
            programme.put("start", time);
            programme.put("end", stop);
            result.add(programme);
            time = stop;
        }
        return result;
    }

    private Map<String, Object> group(Map<String, Object> g)
    {
        List<Object> ids = new ArrayList<>();
        for (Object id : list(g, "channels"))
        {
            ids.add(id.toString());
        }
        Map<String, Object> group = new LinkedHashMap<>();
        group.put("id", integer(g, "id"));
        group.put("title", g.get("title"));
        group.put("description", string(g, "description"));
        group.put("weight", integer(g, "weight"));
        group.put("channels", ids);
        return group;
    }

    private Map<String, Object> user(Account account)
    {
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", account.id);
        user.put("email", account.email);
        user.put("country", account.country);
        user.put("located", !account.country.isEmpty());
        user.put("subscriber", account.subscriber);
        return user;
    }

    private Map<String, Object> recording(Recording r)
    {
        Map<String, Object> recording = new LinkedHashMap<>();
        recording.put("id", r.id);
        recording.put("channel_id", r.channelId);
        recording.put("title", r.title);
        recording.put("start_time", r.startTime);
        recording.put("duration", String.format("%02d:%02d:%02d", r.duration / 3600, r.duration / 60 % 60, r.duration % 60));
        // recording until its stop time has passed
        boolean recorded = recorded(r);
        recording.put("status", recorded ? "Recorded" : "Recording");
        recording.put("status_code", recorded ? 3 : 2);
        recording.put("stream_url", mBaseUrl + "/recordings/" + r.id + ".mp4");
        recording.put("download_url", mBaseUrl + "/recordings/" + r.id + ".mp4");
        return recording;
    }

    private static boolean recorded(Recording r)
    {
        return r.startTime + r.duration <= now();
    }

    private Account addAccount(String email, String password)
    {
        Account account = new Account();
        account.id = mNextAccountId++;
        account.email = email;
        account.password = password;
        mAccounts.add(account);
        return account;
    }

    private Account findAccount(String email)
    {
        for (Account account : mAccounts)
        {
            if (account.email.equalsIgnoreCase(email == null ? "" : email.trim()))
            {
                return account;
            }
        }
        return null;
    }

    private Account loggedIn(Account user) throws Failure
    {
        if (user == null)
        {
            throw new Failure(401, "Please log in first");
        }
        return user;
    }

    private Map<String, Object> channel(Map<String, String> p) throws Failure
    {
        Map<String, Object> channel = mChannels.get(number(p, "channel_id"));
        if (channel == null)
        {
            throw new Failure(404, "Channel not found");
        }
        return channel;
    }

    private static String required(Map<String, String> p, String name) throws Failure
    {
        String value = p.get(name);
        if (value == null || value.trim().isEmpty())
        {
            throw new Failure(400, "Missing " + name);
        }
        return value.trim();
    }

    private static int number(Map<String, String> p, String name) throws Failure
    {
        try
        {
            return Integer.parseInt(required(p, name));
        }
        catch (NumberFormatException e)
        {
            throw new Failure(400, "Bad " + name);
        }
    }

    private static long now()
    {
        return System.currentTimeMillis() / 1000;
    }

    // ---- files: logos, streams, recordings, VOD library and checkout pages

    private void logo(HttpExchange exchange) throws IOException
    {
        String name = exchange.getRequestURI().getPath().substring("/logo/".length()).replace(".png", "");
        boolean big = name.endsWith("_big");
        Map<String, Object> channel = null;
        try
        {
            channel = mChannels.get(Integer.parseInt(name.replace("_big", "")));
        }
        catch (NumberFormatException ignored)
        {
        }
        if (channel == null)
        {
            send(exchange, 404, "text/plain", "No such logo".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int size = big ? 128 : 64;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.decode((String) channel.get("color")).getRGB();
        for (int x = 0; x < size; x++)
        {
            for (int y = 0; y < size; y++)
            {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private void stream(HttpExchange exchange) throws IOException
    {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        boolean known = parts.length == 4 && parts[2].matches("\\d+") && mChannels.containsKey(Integer.parseInt(parts[2]));
        send(exchange, known ? 200 : 404, known ? "video/mp4" : "text/plain", known ? new byte[4096] : "No such stream".getBytes(StandardCharsets.UTF_8));
    }

    private void recordingFile(HttpExchange exchange) throws IOException
    {
        String name = exchange.getRequestURI().getPath().substring("/recordings/".length()).replace(".mp4", "");
        boolean known;
        synchronized (this)
        {
            Recording recording = name.matches("\\d+") ? mRecordings.get(Integer.parseInt(name)) : null;
            known = recording != null && recorded(recording);
        }
        send(exchange, known ? 200 : 404, known ? "video/mp4" : "text/plain", known ? new byte[16384] : "No such recording".getBytes(StandardCharsets.UTF_8));
    }

    private void vod(HttpExchange exchange) throws IOException
    {
        String id = exchange.getRequestURI().getPath().substring("/vod/".length());
        Map<String, Object> channel = id.matches("\\d+") ? mChannels.get(Integer.parseInt(id)) : null;
        if (channel == null)
        {
            send(exchange, 404, "text/plain", "No such library".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String html = "<html><body><h1>" + channel.get("title") + "</h1><p>Video library</p></body></html>";
        send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // the checkout page the app opens with ?packages=1,2; payment itself is not part of the stand-in
    @SuppressWarnings("unchecked")
    private void checkout(HttpExchange exchange) throws IOException
    {
        String packages = "," + params(exchange).getOrDefault("packages", "") + ",";
        StringBuilder html = new StringBuilder("<html><body><h1>Checkout</h1><ul>");
        for (Object o : list(mData, "packages"))
        {
            Map<String, Object> p = (Map<String, Object>) o;
            if (packages.contains("," + p.get("id") + ","))
            {
                html.append("<li>").append(p.get("title")).append(": ").append(p.get("price")).append(' ').append(p.get("currency")).append("</li>");
            }
        }
        html.append("</ul></body></html>");
        send(exchange, 200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- HTTP and data helpers

    static Map<String, String> params(HttpExchange exchange) throws IOException
    {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String text : new String[] {query, body})
        {
            if (text == null || text.isEmpty())
            {
                continue;
            }
            for (String pair : text.split("&"))
            {
                int i = pair.indexOf('=');
                if (i > 0)
                {
                    params.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Map<String, Object> map, String key)
    {
        Object value = map.get(key);
        return value instanceof List ? (List<Object>) value : new ArrayList<>();
    }

    private static int integer(Map<String, Object> map, String key)
    {
        Object value = map.get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    private static boolean bool(Map<String, Object> map, String key)
    {
        return Boolean.TRUE.equals(map.get(key));
    }

    private static String string(Map<String, Object> map, String key)
    {
        Object value = map.get(key);
        return value == null ? "" : value.toString();
    }
}

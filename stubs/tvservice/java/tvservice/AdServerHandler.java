// Stand-in for the ad servers the app's own ad code asks over HTTP (the real ones cannot be reached
// here). Wired into TvService on the context "/ads/":
//   /ads/brightroll?site_id=N&...  Brightroll ad: {"id": "brightroll-N", "video": URL}, 404 without a site id
//   /ads/<name>[?...|&...]         VAST document with one linear ad whose MediaFile is /ads/video/<name>.mp4
//   /ads/video/<name>.mp4          a few bytes of video/mp4
// Every URL it hands out points back at the TV service.
package tvservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class AdServerHandler implements HttpHandler
{
    private static final String PREFIX = "/ads/";
    /** An mp4 file type box: enough for a client to take the answer as video. */
    private static final byte[] VIDEO = {0, 0, 0, 20, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 0, 0, 'i', 's', 'o', 'm'};

    private final String mBaseUrl;

    AdServerHandler(String baseUrl)
    {
        mBaseUrl = baseUrl;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String path = exchange.getRequestURI().getPath();
            String rest = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : "";
            if (rest.startsWith("video/") && rest.endsWith(".mp4") && rest.length() > "video/.mp4".length())
            {
                TvService.send(exchange, 200, "video/mp4", VIDEO);
                return;
            }

            String name = adName(rest);
            if (name.isEmpty())
            {
                send(exchange, 404, "application/json", "{\"error\": \"no ad\"}");
            }
            else if (name.equals("brightroll"))
            {
                int siteId = siteId(TvService.params(exchange).get("site_id"));
                if (siteId > 0)
                {
                    send(exchange, 200, "application/json", "{\"id\": \"brightroll-" + siteId + "\", \"video\": \""
                            + videoUrl(name) + "\"}");
                }
                else
                {
                    send(exchange, 404, "application/json", "{\"error\": \"no ad for this site\"}");
                }
            }
            else
            {
                send(exchange, 200, "application/xml", vast(name, videoUrl(name)));
            }
        }
        finally
        {
            exchange.close();
        }
    }

    // the leading letters, digits, '-' and '_' of the path after /ads/; an ad tag without a query of its own
    // gets "&cust_params=..." glued to its path, which this leaves out
    private static String adName(String rest)
    {
        int end = 0;
        while (end < rest.length())
        {
            char c = rest.charAt(end);
            if (!(Character.isLetterOrDigit(c) || c == '-' || c == '_'))
            {
                break;
            }
            end++;
        }
        return rest.substring(0, end);
    }

    private static int siteId(String value)
    {
        try
        {
            return value == null ? 0 : Integer.parseInt(value);
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    private String videoUrl(String name)
    {
        return mBaseUrl + PREFIX + "video/" + name + ".mp4";
    }

    private static String vast(String name, String videoUrl)
    {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<VAST version=\"2.0\">\n"
                + " <Ad id=\"" + name + "\">\n"
                + "  <InLine>\n"
                + "   <AdSystem>TV service ad server</AdSystem>\n"
                + "   <AdTitle>" + name + "</AdTitle>\n"
                + "   <Creatives>\n"
                + "    <Creative>\n"
                + "     <Linear>\n"
                + "      <Duration>00:00:05</Duration>\n"
                + "      <MediaFiles>\n"
                + "       <MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\">" + videoUrl
                + "</MediaFile>\n"
                + "      </MediaFiles>\n"
                + "     </Linear>\n"
                + "    </Creative>\n"
                + "   </Creatives>\n"
                + "  </InLine>\n"
                + " </Ad>\n"
                + "</VAST>\n";
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException
    {
        TvService.send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }
}

/*
 * Keeps the API session key, affiliate id, server clock offset and base URLs in static fields, and
 * builds request URLs from them. Every field is static, so the instance setters and constructors
 * change state shared by all Session objects, and creating a Session with a key replaces the
 * global key. setBaseUrl must be called before url or ajaxUrl, or they build from empty prefixes.
 * Dvr reads getDiffTime to convert server times to device times.
 */
package com.nornenix.kmp.api.model;

import android.text.TextUtils;

import com.nornenix.kmp.api.util.Log;
import com.nornenix.kmp.api.util.Url;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class Session
{
    // Session parameters
    private static long _diffTime = 0;
    private static long _serverTime = 0;
    private static String _baseUrl = "";
    private static String _url = "";
    private static String _ajaxUrl = "";
    private static String _checkoutUrl = "";
    private static String _affiliateId = "";
    private static String _session = "";
    
    public Session() {}
    
    /**
     * Overwrites the shared session key even though it is a constructor.
     */
    public Session(String session)
    {
        _session = session;
    }
    
    public Session(String session, long serverTime)
    {
        this(session);
        setServerTime(serverTime);
        // The offset is computed from the same server time just stored, against the device clock
        // at construction.
        setDiffTime(serverTime);
    }
    
    public static String getSession()
    {
        return _session;
    }
    
    public void setSession(String session)
    {
        _session = session;
    }
    
    public void setAffiliateId(String affId)
    {
        _affiliateId = affId;
    }
    
    public String getAffiliateId()
    {
        return _affiliateId;
    }
    
    public static long getServerTime()
    {
        return _serverTime;
    }
    
    public static long getDiffTime()
    {
        return _diffTime;
    }
    
    public static long getUserTime()
    {
        // getTime()/1000 is long division, so the result is already whole seconds before the
        // conversion to double and the round.
        double time = (new Date().getTime())/1000;
        return Math.round(time);
    }
    
    public void setServerTime(long time)
    {
        _serverTime = time;
    }
    
    private void setDiffTime(long time)
    {
        // Example: server 1000 and device 990 give a diff of 10.
        _diffTime = time - getUserTime();
    }
    
    public void setBaseUrl(String baseUrl)
    {
        _baseUrl = baseUrl;
        
        // All three derived URLs come from baseUrl, so base B gives B/api/, B/ajax/ and
        // B/checkout.
        _url = baseUrl + "/api/";
        _ajaxUrl = baseUrl + "/ajax/";
        _checkoutUrl = baseUrl + "/checkout";
    }
    
    public static String url(String path)
    {
        String session = getSession();
        String result = "";

        if((session == null) || (session.length() <= 0))
        {
            // Without a session key the URL has no query string and no affiliate id.
            result = _url + _checkUrlPath(path);
        }
        else
        {
            result = _url + _checkUrlPath(path) + "?session_key=" + Url.encode(session);
            // The affiliate id is added only when a session key is present.
            if(!TextUtils.isEmpty(_affiliateId))
                result += "&affid="+ Url.encode(_affiliateId);
        }
        
        return result;
    }
    
    public static String url(String path,
                             Hashtable params)
    {
        String session = getSession();
        String url = _url + _checkUrlPath(path);
        String div = "?";
        
        if((session != null) && (session.length() > 0))
        {
            url += div + "session_key=" + Url.encode(session);
            div = "&";
        }

        if(params.size() != 0)
        {
            // Removes these keys from the caller's table itself, so the caller sees the change and
            // cannot override the values appended here.
            params.remove("session_key");
            params.remove("affid");
            // Parameters follow Hashtable enumeration order, which is not insertion order; every
            // key and value must be a String or the cast throws.
            for(Enumeration e = params.keys(); e.hasMoreElements();)
            {
                Object index = e.nextElement();
                String key = (String)index;
                String value = (String)params.get(index);
                url += div + key + "=" + Url.encode(value);
                div = "&";
            }
            // The affiliate id is added only when params is non-empty; a null params table throws
            // at size().
            if(!TextUtils.isEmpty(_affiliateId))
                url+= div + "affid=" + Url.encode(_affiliateId);
        }
        
        return url;
    }

    /**
     * Returns key=value pairs joined by "&" without a leading "?"; a null or empty table gives "".
     */
    public static String getParams(Hashtable params)
    {
        String url = "";
        String div = "";
        if((params != null) && (params.size() > 0))
        {
            for(Enumeration e = params.keys(); e.hasMoreElements();)
            {
                Object index = e.nextElement();
                String key = (String)index;
                String value = (String)params.get(index);
                url += div + key + "=" + Url.encode(value);
                div = "&";
            }
        }

        return url;
    }
    
    public static String ajaxUrl(String path)
    {
        // Ajax URLs never include a session key or affiliate id.
        return _ajaxUrl + _checkUrlPath(path);
    }
    
    public static String ajaxUrl(String path,
                                 Hashtable params)
    {
        String url = _ajaxUrl + _checkUrlPath(path);
        String div = "?";
        
        if(params.size() != 0)
        {
            for(Enumeration e = params.keys(); e.hasMoreElements();)
            {
                Object index = e.nextElement();
                String key = (String)index;
                String value = (String)params.get(index);
                url += div + key + "=" + Url.encode(value);
                div = "&";
            }
        }
        
        return url;
    }
    
    public String getCheckoutUrl()
    {
        return _checkoutUrl;
    }
    
    public String getHomeUrl()
    {
        return _baseUrl;
    }
    
    // strips a leading slash and any query part from the path
    private static String _checkUrlPath(String path)
    {
        // Trims first and removes only one leading slash; a null path throws. "/channels?x=1"
        // becomes "channels".
        String s_path = path.trim();
        
        if((s_path.length() > 0) && (s_path.charAt(0) == '/'))
        {
            s_path = s_path.substring(1);
        }
        
        int iQ = s_path.indexOf('?');
        if(iQ != -1)
        {
            Log.d("URL Builder: Path have parameters! Removing...");
            s_path = s_path.substring(0, iQ);
        }
        
        if(s_path.length() == 0)
        {
            // An empty path is only logged and still returned, so the URL ends at the prefix.
            Log.d("URL Builder: Path is empty!");
        }
        return s_path;
    }
}

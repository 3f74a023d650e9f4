/*
 * Holds the ad server, domain and extra parameters; the empty constructor leaves all three null,
 * which isValidConfiguration() reports as unusable.
 */
package com.nornenix.kmp.api.model;

/**
 * YuMe ad server configuration. Usable only when server and domain are set.
 */
public class Yume
{
    private String _server;
    private String _domain;
    private String _params;

    public Yume() {}

    public Yume(String server, String domain, String params)
    {
        _server = server;
        _domain = domain;
        _params = params;
    }

    public String getServer()
    {
        return _server;
    }

    public String getDomain()
    {
        return _domain;
    }

    public String getParams()
    {
        return _params;
    }

    public boolean isValidConfiguration()
    {
        // Params are not checked: server "s" and domain "d" with null params still give true,
        // while an empty server gives false.
        return _server != null && _server.length() > 0 && _domain != null && _domain.length() > 0;
    }

    @Override
    public String toString()
    {
        return "YUME: " + getServer() + " | " + getDomain() + " | " + getParams();
    }
}

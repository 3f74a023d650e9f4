/*
 * Wraps one ad tag URL; the no-argument form leaves it null, which isValidConfiguration() reports
 * as unusable.
 */
package com.nornenix.kmp.api.model;

/**
 * Smartclip ad configuration: the ad tag URL. Usable only when the URL is set.
 */
public class Smartclip
{
    private String _url;

    public Smartclip() {}

    public Smartclip(String url)
    {
        _url = url;
    }

    public String getUrl()
    {
        return _url;
    }

    public boolean isValidConfiguration()
    {
        // A null or zero-length URL gives false.
        return _url != null && _url.length() > 0;
    }

    @Override
    public String toString()
    {
        return "SMARTCLIP: " + getUrl();
    }
}

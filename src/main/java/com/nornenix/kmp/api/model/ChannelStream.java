/*
 * Holds one playable stream variant of a channel: its id, quality label, URL, display name,
 * whether it is adaptive, and a watch timeout. It is a plain data holder with a getter and setter
 * per field; the only rule it enforces is in the timeout setter.
 */
package com.nornenix.kmp.api.model;

public class ChannelStream
{
    /**
     * Numeric stream id as given by the caller; nothing here checks that it is unique.
     */
    private int _id;
    private String _quality;
    private String _url;
    private String _name;
    private boolean _isAdaptive;
    /**
     * Watch timeout in whatever unit the caller uses; the constructor stores it as passed, while
     * the setter clamps it.
     */
    private long _watchTimeout;
    
    public ChannelStream() {}
    
    public ChannelStream(int id, String quality, String streamUrl, String name, boolean isAdaptive, long watchTimeout)
    {
        _id = id;
        _quality = quality;
        _url = streamUrl;
        _name = name;
        _isAdaptive = isAdaptive;
        _watchTimeout = watchTimeout;
    }

    public int getId()
    {
        return _id;
    }

    public void setId(int _id)
    {
        this._id = _id;
    }

    public String getQuality()
    {
        return _quality;
    }

    public void setQuality(String _quality)
    {
        this._quality = _quality;
    }

    public String getUrl()
    {
        return _url;
    }

    public void setUrl(String _url)
    {
        this._url = _url;
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String _name)
    {
        this._name = _name;
    }

    public boolean isAdaptive()
    {
        return _isAdaptive;
    }

    public void setAdaptive(boolean _isAdaptive)
    {
        this._isAdaptive = _isAdaptive;
    }
    
    public long getWatchTimeout()
    {
        return _watchTimeout;
    }
    
    public void setWatchTimeout(long watchTimeout)
    {
        // Negative values are clamped to zero, so setWatchTimeout(-5) stores 0 and
        // setWatchTimeout(30) stores 30.
        _watchTimeout = (watchTimeout < 0) ? 0 : watchTimeout;
    }
}

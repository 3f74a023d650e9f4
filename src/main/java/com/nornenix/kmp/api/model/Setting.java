/*
 * Holds user or app settings: channel play mode, group expansion, 3G use, billing methods, a
 * Google tracker key, a quality choice and whether Facebook login is on. It is a plain holder with
 * getters and setters; high and low quality are the two states of one flag.
 */
package com.nornenix.kmp.api.model;

import java.util.Hashtable;

public class Setting
{    
    /**
     * Stored as an int whose values are interpreted by callers.
     */
    private int _channelPlay;
    private boolean _expandGroups;
    private boolean _enable3G;
    /**
     * Raw Hashtable stored by reference; the entry types are not checked here.
     */
    private Hashtable _billingMethods;
    private String _googleTrackerKey;
    private boolean _currentQualityHigh;
    private boolean _facebookLoginEnabled;
        
    public Setting() {}
    
    /**
     * The no-argument constructor leaves every field at 0, false or null.
     */
    public Setting(int channelPlay, boolean expandGroups, boolean enable3G, 
             Hashtable billingMethods, String googleTrackerKey, Boolean currentQualityHigh,
             boolean facebookLoginEnabled)
    {
        _channelPlay = channelPlay;  
        _expandGroups = expandGroups;
        _enable3G = enable3G;             
        _billingMethods = billingMethods;
        _googleTrackerKey = googleTrackerKey;
        // currentQualityHigh is a Boolean unboxed here, so passing null throws
        // NullPointerException.
        _currentQualityHigh = currentQualityHigh;
        _facebookLoginEnabled = facebookLoginEnabled;        
    }
    
    public boolean isFacebookLoginEnabled() {
        return _facebookLoginEnabled;
    }
    
    public void setFacebookLoginEnabled(boolean enabled) {
        _facebookLoginEnabled = enabled;
    }
    
    public int getChannelPlay()
    {
        return _channelPlay;
    }
    
    public boolean isExpandGroups()
    {
        return _expandGroups;
    }
    
    public boolean isEnable3G()
    {
        return _enable3G;
    }
    
    public Hashtable getBillingMethods()
    {
        return _billingMethods;
    }
    
    public void setChannelPlay(int channelPlay)
    {
        _channelPlay = channelPlay;
    }
    
    public void setExpandGroups(boolean expandGroups)
    {
        _expandGroups = expandGroups;
    }
    
    public void setEnable3G(boolean enable)
    {
        _enable3G = enable;
    }
    
    public void setBillingMethods(Hashtable billingMethods)
    {
        _billingMethods = billingMethods;
    }

    public String getGoogleTrackerKey() 
    {
        return _googleTrackerKey;
    }

    public void setGoogleTrackerKey(String googleTrackerKey) 
    {
        _googleTrackerKey = googleTrackerKey;
    }
    
    public boolean isCurrentQualityHigh()
    {
        return _currentQualityHigh;
    }
    
    public boolean isCurrentQualityLow()
    {
        // Always the opposite of isCurrentQualityHigh, because a single flag backs both.
        return (!_currentQualityHigh);
    }
    
    /**
     * true selects high quality, false selects low.
     */
    public void setCurrentQuality(boolean currentQualityHigh)
    {
        _currentQualityHigh = currentQualityHigh;
    }
}

/*
 * Holds the Google IMA ad tag URL together with a map of custom variables, implementing
 * AdsCustomVars. isValidConfiguration reports whether an ad URL is present, and the
 * custom-variable methods guard against null keys and values.
 */
package com.nornenix.kmp.api.model;

import java.util.HashMap;
import java.util.Map;

public class GoogleIma implements AdsCustomVars
{
    private String mAdsUrl;
    /**
     * Created eagerly, so the null checks below only matter if a subclass or reflection clears the
     * field.
     */
    private Map<String, String> mCustomVars = new HashMap<String, String>();
    
    public GoogleIma() {}
    
    public GoogleIma(String adsUrl)
    {
        mAdsUrl = adsUrl;
    }
    
    public String getAdsUrl()
    {
        return mAdsUrl;
    }

    public void setAdsUrl(String adsUrl)
    {
        mAdsUrl = adsUrl;
    }
    
    public boolean isValidConfiguration()
    {
        String adsUrl = getAdsUrl();
        // Valid only when the URL is non-null and non-empty; an all-whitespace URL still counts as
        // valid.
        return (null != adsUrl) && (adsUrl.length() > 0);
    }
    
    @Override
    public void clearCustomVars()
    {
        if (null != mCustomVars)
        {
            mCustomVars.clear();
        }
    }
    
    @Override
    public void addCustomVar(String key, String value)
    {
        // A null key or value is dropped without notice; a repeated key overwrites the earlier
        // value.
        if ( (null != key) && (null != value) && (null != mCustomVars) )
        {            
            mCustomVars.put(key, value);
        }
    }
    
    @Override
    public Map<String, String> getCustomVars()
    {        
        // Returns the live map, so changes made by callers change this object's variables.
        return mCustomVars;
    }
    
    @Override
    public String toString()
    {
        String result = "GOOGLE-IMA: " + getAdsUrl();
        
        return result;
    }
}

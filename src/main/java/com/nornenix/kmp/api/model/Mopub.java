/*
 * Collects MoPub banners keyed by banner type, one banner per type. Callers add banners, look them
 * up by type, or clear them with reset; isFullscreenExists checks for the FULLSCREEN type.
 */
package com.nornenix.kmp.api.model;

import java.util.HashMap;
import java.util.Map;

public class Mopub
{   
    private Map<Banner.BannerType, Banner> mBanners = new HashMap<Banner.BannerType, Banner>();
    
    public Mopub() {}
    
    public void reset()
    {
        mBanners.clear();
    }
    
    public void addBanner(Banner banner)
    {
        if (null != banner)
        {
            // A second banner of the same type replaces the first; a null banner is ignored.
            mBanners.put(banner.getType(), banner);
        }        
    }
    
    public Banner getBanner(Banner.BannerType bannerType)
    {
        return mBanners.get(bannerType);
    }
    
    public Map<Banner.BannerType, Banner> getBanners()
    {
        // Returns the internal map, so callers can change the stored banners directly.
        return mBanners;
    }
    
    public boolean isFullscreenExists()
    {
        Banner banner = mBanners.get(Banner.BannerType.FULLSCREEN);
        // True only when a FULLSCREEN banner has been added since the last reset.
        return (null != banner);        
    }
    
    @Override
    public String toString()
    {
        String result = "MOPUB: " + mBanners.toString();
        
        return result;
    }
}

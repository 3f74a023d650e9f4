// Stand-in for the Google IMA SDK's AdsRequest.
package com.google.ads.interactivemedia.v3.api;

/**
 * In the IMA SDK, AdsRequest is an interface.
 */
public class AdsRequest {
    private String mAdTagUrl;
    private AdDisplayContainer mContainer;

    public void setAdTagUrl(String url) {
        mAdTagUrl = url;
    }

    public String getAdTagUrl() {
        return mAdTagUrl;
    }

    public void setAdDisplayContainer(AdDisplayContainer container) {
        mContainer = container;
    }

    public AdDisplayContainer getAdDisplayContainer() {
        return mContainer;
    }
}

package com.nornenix.kmp.util.ads;

import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nornenix.kmp.R;
import com.nornenix.kmp.activity.MainActivity;
import com.nornenix.kmp.activity.helper.AdsHelper;
import com.nornenix.kmp.api.API;
import com.nornenix.kmp.api.model.GoogleIma;
import com.nornenix.kmp.api.util.Log;
import com.nornenix.kmp.util.ads.googleima.GoogleImaPlayer;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.CompanionAdSlot;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

/**
 * Description: Base implementation class to provide functionality for process ads provider by Google Ima integration
 */
public class AdsGoogleImaImpl implements Ads, AdsLoader.AdsLoadedListener, AdErrorEvent.AdErrorListener, AdEvent.AdEventListener {

    // Current activity instance
    private MainActivity mActivity;

    // Configuration for current ad provider
    private GoogleIma mConfig;

    // Ads layout control
    private AdsHelper mAdsHelper;
    /**
     * Stay null when the configuration is invalid, because the constructor returns early.
     */
    private LinearLayout mAdsLayoutHolder;
    private RelativeLayout mAdsHolder;
    private GoogleImaPlayer mVideoPlayer;

    // Ads player state control
    private boolean mEnabled;
    private AdsListener mListener;


    // Google Ima objects
    private ImaSdkFactory mSdkFactory;
    private AdDisplayContainer mContainer;
    /**
     * Created only with a valid configuration. play and stop use them without null checks, so
     * callers must check isEnabled first.
     */
    private AdsLoader mAdsLoader;
    private AdsManager mAdsManager;


    public AdsGoogleImaImpl(AdsHelper helper) {
        // Activate current ads funtion
        mActivity = MainActivity.getInstance();
        mAdsHelper = helper;
        mEnabled = false;

        // Disable all imas if no configuration
        mConfig = API.getInstance().getGoogleIma();
        if(!mConfig.isValidConfiguration()) {
            Log.d("Google Ima is not initialized, configuration not found!");
            return ;
        }

        // Init main ads layout
        mAdsLayoutHolder = (LinearLayout)mActivity.findViewById(R.id.videoplayer_ads_holder);
        mAdsHolder = (RelativeLayout)mActivity.findViewById(R.id.videoplayer_ads);

        // Create default ads objects
        mSdkFactory = ImaSdkFactory.getInstance();
        mContainer = mSdkFactory.createAdDisplayContainer();

        // Create ads loader
        mAdsLoader = mSdkFactory.createAdsLoader(mActivity);

        // Final check, ads can be played
        mEnabled = true;
    }

    /**
     * Get ads status available for this MEDIA ITEM
     * @return TRUE if ads can be initialized and enabled for played item, in this case you can use this provider and skip some media content if onComplete was called
     */
    public boolean isEnabled(){
        return mEnabled;
    }

    /**
     * Start playback current loaded advertisement
     * @return true if we can play ads by current provider
     */
    public boolean play() {
        // Always returns true, because the request is asynchronous. Success or failure is reported
        // only through the listener.
        requestAd();
        return true;
    }

    /**
     * Try to stop and full clear current ads provider data
     */
    public void stop() {
        // Stop current ads manger
        if(mAdsManager != null){
            // Listeners are removed before destroy, so no further events reach this object after
            // stop.
            mAdsManager.removeAdEventListener(this);
            mAdsManager.removeAdErrorListener(this);
            mAdsManager.destroy();
        }
        mAdsManager = null;

        // Release loader listeners and remove player views
        resetAdsPlayer();
    }

    /**
     * Update the visibility of the ads layout, can be called more than 1 time
     * @param visible Current visibility of Ads layout
     */
    public void setVisibleAdsControl(int visible) {
        // Change current layout state
        if(mAdsLayoutHolder != null) mAdsLayoutHolder.setVisibility(visible);
        if(mAdsHolder != null) mAdsHolder.setVisibility(visible);
    }

    /**
     * Set player ads listener
     * @param listener Ads listener implementation
     */
    public void setListener(AdsListener listener) {
        mListener = listener;
    }

    /**
     * Resize current media player
     * @param width New width
     * @param height New height
     */
    public void resize(int width, int height) {
        // Set new size
        if(mVideoPlayer != null){
            ViewGroup.LayoutParams vLayoutParams = mVideoPlayer.getLayoutParams();
            vLayoutParams.width = width;
            vLayoutParams.height = height;
            mVideoPlayer.setLayoutParams(vLayoutParams);
        }
    }


    /**
     * initAdsPlayer must run first, because the companion slot and the display container both
     * point at the new mVideoPlayer.
     */
    private void requestAd(){
        // Get ads url with replaced custom vars
        String adTagUrl = getRequestUrl();
        Log.d("Requesting ads by url: " + adTagUrl);

        // Reset current player and add widget
        initAdsPlayer();

        // Create the ads request.
        AdsRequest request = mSdkFactory.createAdsRequest();
        request.setAdTagUrl(adTagUrl);
        request.setAdDisplayContainer(mContainer);

        // Setup companion slots
        ArrayList<CompanionAdSlot> companionAdSlots = new ArrayList<CompanionAdSlot>();
        // The single companion slot has a fixed size of 300 by 50 and sits inside the ad player
        // view.
        CompanionAdSlot companionAdSlot = mSdkFactory.createCompanionAdSlot();
        companionAdSlot.setContainer(mVideoPlayer);

        // Fixed companion slot size
        companionAdSlot.setSize(300, 50);
        companionAdSlots.add(companionAdSlot);
        mContainer.setCompanionSlots(companionAdSlots);

        // Listeners
        mAdsLoader.addAdsLoadedListener(this);
        // Added on every request. stop removes them again through resetAdsPlayer.
        mAdsLoader.addAdErrorListener(this);

        // Request ads
        mAdsLoader.requestAds(request);
    }

    private void initAdsPlayer() {
        // If we have ads holder
        if (mAdsHolder != null) {
            // Remove all current ads from any content
            mAdsHolder.removeAllViews();

            // Create video player
            mVideoPlayer = new GoogleImaPlayer(mActivity);

            // Set view measure
            mVideoPlayer.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Add create player to layout and initialize ads provider
            mAdsHolder.addView(mVideoPlayer);
            // The display container is re-bound to each newly created player and its UI container.
            mContainer.setPlayer(mVideoPlayer);
            mContainer.setAdContainer(mVideoPlayer.getUiContainer());
        }
    }

    /**
     * Tells the loader that content is complete, detaches its listeners and empties the holder.
     */
    private void resetAdsPlayer(){
        // Full remove player from parent
        mAdsLoader.contentComplete();
        mAdsLoader.removeAdsLoadedListener(this);
        mAdsLoader.removeAdErrorListener(this);
        if(mAdsHolder != null) mAdsHolder.removeAllViews();
    }

    // LISTENERS
    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent event) {
        // Get the Ads manager (!!!ATTENTION NO ADS CAN BE PLAYED WITHOUT THIS MANAGER INITIALIZATION!!!)
        mAdsManager = event.getAdsManager();

        // Attach event and error event listeners to the Ads manager
        mAdsManager.addAdEventListener(this);
        mAdsManager.addAdErrorListener(this);

        // Init current manager
        Log.d("Initialize ads manager and play!");
        // init leads to a LOADED event, and onAdEvent starts the ad at that point.
        mAdsManager.init();
    }

    @Override
    public void onAdError(AdErrorEvent event) {
        // Notify about error
        Log.d("onAdError: " + event.getError());
        if(mListener != null) mListener.onComplete();
    }

    @Override
    public void onAdEvent(AdEvent event) {
        // Called when an event is raised while playing or initializing video. For a list of all ad events, see AdEvent.AdEventType.
        Log.d("onAdEvent: " + event);
        // Without a manager nothing can play, so completion is reported to keep content from
        // stalling.
        if (event.getType() == AdEvent.AdEventType.LOADED){
            if(mAdsManager != null) mAdsManager.start();
            else if(mListener != null){
                Log.d("Ads manager is not initialized!");
                mListener.onComplete();
            }
        }

        // Exit from pre-roll after ended
        if (event.getType() == AdEvent.AdEventType.CONTENT_RESUME_REQUESTED) {
            // The pre-roll is over and content may resume.
            if(mListener != null) mListener.onComplete();
        }
    }

    /**
     * An empty base URL is returned unchanged. Otherwise each name=value is joined with "&", and
     * the whole string is URL-encoded once into cust_params. For example, a=1 and b=2 give
     * "&cust_params=a%3D1%26b%3D2". The base URL must therefore already contain a query.
     */
    private String getRequestUrl(){
        // Get google Ima settings
        String adTagUrl = mConfig.getAdsUrl();
        if(TextUtils.isEmpty(adTagUrl)){
            Log.d("Warning: GoogleIma request URL is empty!");
        }else{
            Map<String,String> customVars = mConfig.getCustomVars();
            if(customVars != null && !customVars.isEmpty()){
                StringBuilder params = new StringBuilder();

                // Send to global settings
                for (Map.Entry<String, String> entry : customVars.entrySet()) {
                    if(entry == null) continue; // Skip inner null objects

                    String name = entry.getKey();
                    String value = entry.getValue();

                    // Replace all custom values
                    try{
                        // If the lookup throws, only this entry is left out.
                        value = mAdsHelper.getCustomVariableValue(value);

                        // Add parameter
                        name = getUrlParam(name, value);
                        if(name != null){
                            if(params.length() > 0) params.append("&");
                            params.append(name);
                        }

                    }catch(Exception ex){
                        Log.d("Cant replace value: " + ex.getMessage());
                    }
                }

                // If we have custom params, attach they to root parameter
                try{
                    // Appended even when every entry was skipped, which leaves cust_params empty.
                    adTagUrl += "&cust_params=" + URLEncoder.encode(params.toString(), "UTF-8");
                }catch (Exception e){
                    Log.d("Cant encode custom params " + e.getMessage());
                }
            }
        }
        return adTagUrl;
    }

    /**
     * Returns null for an empty name or value so the caller skips it. Values are not encoded here,
     * only the joined string is.
     */
    private String getUrlParam(String name, String value){
        // Check current params
        if(TextUtils.isEmpty(name) || TextUtils.isEmpty(value)){
            Log.d("Param or value is empty, skip adding...");
            return null;
        }

        // Build param
        StringBuilder param = new StringBuilder();
        try
        {
            param.append(name);
            param.append("=");
            param.append(value);
        }catch(Exception e){
            Log.d("addParam" + e.getMessage());
        }

        return param.toString();
    }

}

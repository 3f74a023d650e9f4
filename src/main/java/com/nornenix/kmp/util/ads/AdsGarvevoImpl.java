package com.nornenix.kmp.util.ads;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garvevo.mobilesdk.vast.AdType;
import com.garvevo.mobilesdk.vast.GarvevoVideoConfiguration;
import com.garvevo.mobilesdk.vast.GarvevoVideoView;
import com.garvevo.mobilesdk.vast.VideoViewListener;
import com.nornenix.kmp.R;
import com.nornenix.kmp.activity.MainActivity;
import com.nornenix.kmp.activity.helper.AdsHelper;
import com.nornenix.kmp.api.API;
import com.nornenix.kmp.api.model.Garvevo;
import com.nornenix.kmp.api.model.Brightroll;
import com.nornenix.kmp.api.util.Log;

import java.util.Map;

/**
 * Description: Base implementation class to provide functionality for process ads provider by Garvevo integration
 */
public class AdsGarvevoImpl implements Ads{

    // Current activity instance
    private MainActivity mActivity;

    // Ads layout control
    private AdsHelper mAdsHelper;
    /**
     * Looked up once in the constructor and may be null if the layout lacks these views, so every
     * use is null-checked.
     */
    private LinearLayout mAdsLayoutHolder;
    private RelativeLayout mAdsHolder;
    /**
     * Exists only between a VISIBLE and a GONE call to setVisibleAdsControl. While it is null,
     * play returns false and stop and resize do nothing.
     */
    private GarvevoVideoView mAdsHolderPlayer;

    // Ads player state control
    private boolean mEnabled;

    // Ads video callback handler
    private VideoViewListener mVideoViewListener =new VideoViewListener()
    {
        @Override
        public void onPrepared() { }

        // Errors are reported as completion, so the listener cannot tell a failed ad from a
        // finished one; either way content resumes.
        @Override
        public void onError() {
            if(mListener != null) mListener.onComplete();
        }

        @Override
        public void onCompletion() {
            if(mListener != null) mListener.onComplete();
        }
    };
    private AdsListener mListener;


    /**
     * Expects the activity layout to be already inflated. mEnabled depends only on the Garvevo
     * configuration at construction and is never rechecked.
     */
    public AdsGarvevoImpl(AdsHelper helper) {
        // Activate current ads funtion
        mActivity = MainActivity.getInstance();
        mAdsHelper = helper;


        // Init main ads layout
        mEnabled = false;
        mAdsLayoutHolder = (LinearLayout)mActivity.findViewById(R.id.videoplayer_ads_holder);
        mAdsHolder = (RelativeLayout)mActivity.findViewById(R.id.videoplayer_ads);

        // Enable current provider
        Garvevo config = API.getInstance().getGarvevo();
        if(config.isValidConfiguration()) mEnabled = true;
    }

    /**
     * Builds a fresh ad view on every call; the previous ad view is destroyed and the holder
     * emptied first. Returns without changes when the Garvevo configuration is invalid.
     */
    private void initAdsPlayer() {
        // Init ads player system and restore default state
        Garvevo config = API.getInstance().getGarvevo();
        if(!config.isValidConfiguration()) return ;

        // If we have ads holder
        if (mAdsHolder != null) {
            // Release the current ad player and remove all current ads from any content
            resetAdsPlayer();

            // And create new clear garvevo video view
            try {
                mAdsHolderPlayer = new GarvevoVideoView(mActivity.getContext());
            } catch (Exception e) {//Catch exception if any
                Log.d("GarvevoVideoView: " + e.getMessage());
                return ;
            }

            // Add view to holder
            if (mAdsHolderPlayer != null) {
                mAdsHolderPlayer.setLayoutParams(new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                mAdsHolder.addView(mAdsHolderPlayer);
            }
        }

        // Set default parameters
        if (mAdsHolderPlayer != null) {
            try {

                // Only pre-roll linear ads are requested, tagged with the app name.
                GarvevoVideoConfiguration videoConfig = new GarvevoVideoConfiguration(mActivity.getResources().getString(R.string.app_name));
                videoConfig.setLinearAdTypes(AdType.PRE_ROLL);
                videoConfig.setDomain(config.getDomain());
                videoConfig.setNetworkId(config.getNetwork());
                videoConfig.setSubnetworkId(config.getSubNetwork());

                // Setup configuration and callbacks
                mAdsHolderPlayer.setVideoConfiguration(videoConfig);
                mAdsHolderPlayer.setVideoURI("http://localhost");
                mAdsHolderPlayer.setVideoViewListener(mVideoViewListener);

            } catch (Exception e) {//Catch exception if any
                Log.d("GarvevoVideoView setup: " + e.getMessage());
            }
        }
    }

    /**
     * The SDK view is destroyed before the reference is dropped and the holder is emptied.
     */
    private void resetAdsPlayer(){
        // Reset ads player
        if (mAdsHolderPlayer != null) {
            mAdsHolderPlayer.destroy();
        }
        mAdsHolderPlayer = null;
        if(mAdsHolder != null) mAdsHolder.removeAllViews();
    }

    /**
     * Must run after the key-value parameters are cleared in prepareGarvevoConfiguration, or the
     * cleared list would drop these entries.
     */
    private void addBrightRollConfiguration(){
        // Check if we can add additional config to Garvevo Ads
        if(mAdsHolderPlayer == null || mActivity == null) return ;
        Garvevo config = API.getInstance().getGarvevo();
        Brightroll brConfig = API.getInstance().getBrightroll();

        // Init brigtroll configuration
        GarvevoVideoConfiguration videoConfig = (GarvevoVideoConfiguration)mAdsHolderPlayer.getConfiguration();
        if(videoConfig == null) return ;

        // If configuration is valid, add parameters
        videoConfig.addKeyValueParameter("siteId", Integer.toString(brConfig.getSiteId()));
        videoConfig.addKeyValueParameter("n", brConfig.getCacheRandom());
        videoConfig.addKeyValueParameter("br_dpids", brConfig.getDeviceId());
        videoConfig.addKeyValueParameter("br_dpidstype", brConfig.getDeviceIdType());
        videoConfig.addKeyValueParameter("br_ip", config.getIpAddress());
        videoConfig.addKeyValueParameter("br_appurl", brConfig.getAppUrl());
        videoConfig.addKeyValueParameter("br_osvers", brConfig.getOsVersion());
        videoConfig.addKeyValueParameter("br_ua", brConfig.getUserAgent());
        videoConfig.addKeyValueParameter("br_network", brConfig.getNetworkType());
        videoConfig.addKeyValueParameter("br_appname", mActivity.getResources().getString(R.string.app_name));

        // Logs every extra key-value pair, device and address fields included.
        Log.d("BRIGTHROLL SETTINGS: " + videoConfig.getExtraKeyValueParams().toString());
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
        // Returns true once play was issued without an exception, not once an ad is known to
        // exist. The outcome arrives later through the listener.
        if(mAdsHolderPlayer == null) return false;

        boolean status = false;
        try {

            // Update video view configuration
            prepareGarvevoConfiguration();

            // Check configuration
            GarvevoVideoConfiguration config = (GarvevoVideoConfiguration)mAdsHolderPlayer.getConfiguration();
            if(config != null){
                Log.d("GARVEVO CONFIG: " + config + " | Alias: " + config.getAlias());
            }else{
                Log.d("!!! GARVEVO CONFIG IS NOT INSTALLED !!! ");
            }

            // Play ads
            mAdsHolderPlayer.play();
            status = true;
        } catch (Exception e) {//Catch exception if any
            Log.d("GarvevoVideoView play: " + e.getMessage());
        }

        return status;
    }

    /**
     * Update exists configuration parameters
     */
    private void prepareGarvevoConfiguration() {
        // Check if we use this provider type
        Garvevo config = API.getInstance().getGarvevo();
        // Runs on every play. Keys are cleared and rebuilt in this order: Brightroll keys, then
        // alias, then custom vars, so repeated plays do not pile up stale keys.
        if(!config.isValidConfiguration()) return ;

        // Get current player and configuration
        GarvevoVideoConfiguration videoConfig = (GarvevoVideoConfiguration)mAdsHolderPlayer.getConfiguration();
        if(videoConfig == null) return ;

        // Reset all current key values
        videoConfig.clearKeyValueParameters();

        // Add brigrolls configuration
        if(config.isBrightrollEnabled())
            addBrightRollConfiguration();

        // Use default alias or generate new
        if(config.isValidAlias()){
            String alias = config.getAlias();
            if(mAdsHelper != null){
                // Replace end of alias to real channel id
                int channel = mAdsHelper.getChannel();
                // "{}" in the alias becomes the channel id only for a positive channel. For
                // example, "live_{}" with channel 12 gives "live_12"; with channel 0 the "{}"
                // stays as is.
                if(channel > 0) alias = alias.replace("{}", Integer.toString(channel));
            }

            // Set ads alias
            videoConfig.setAlias(alias);
        }

        // Get all custom vars and resolve their values
        Map<String,String> customVars = config.getCustomVars();
        if(customVars != null && !customVars.isEmpty()){

            // Send to global settings
            for (Map.Entry<String, String> entry : customVars.entrySet()) {
                if(entry == null) continue; // Skip inner null objects

                String name = entry.getKey();
                String value = entry.getValue();

                // Replace all custom values
                try{
                    // If the lookup throws, this entry is skipped and the rest still get added.
                    value = mAdsHelper.getCustomVariableValue(value);
                }catch(Exception ex){
                    Log.d("Cant replace value: " + ex.getMessage());
                    continue;
                }

                // Add parameters to configuration
                if( !(name != null && name.length() >= 0) ) continue;
                // These checks only filter out null; a length is never below zero, so empty names
                // and values are still added.
                if( !(value != null && value.length() >= 0) ) continue;

                Log.d("Add custom var: " + name + " => " + value);
                videoConfig.addKeyValueParameter(name,value);
            }
        }
    }

    /**
     * Try to stop and full clear current ads provider data
     */
    public void stop() {
        // Stop current ads
        if (mAdsHolderPlayer != null) {
            try
            {
                mAdsHolderPlayer.stop();
            }//try
            catch (Exception e)
            {//Catch exception if any
                Log.d("GarvevoVideoView stop: " + e.getMessage());
            }//catch
        }
    }

    /**
     * Update the visibility of the ads layout, can be called more than 1 time
     * @param visible Current visibility of Ads layout; VISIBLE initializes a new ads player, GONE releases it
     */
    public void setVisibleAdsControl(int visible) {
        // Change current layout state
        if(mAdsHolderPlayer != null) mAdsHolderPlayer.setVisibility(visible);
        if(mAdsLayoutHolder != null) mAdsLayoutHolder.setVisibility(visible);
        if(mAdsHolder != null) mAdsHolder.setVisibility(visible);

        // Reset state by visible status
        if(visible == View.VISIBLE) initAdsPlayer(); // Init player
        // Visibility is applied before init or reset. VISIBLE replaces the player with a new one,
        // GONE destroys it, and INVISIBLE keeps the current player.
        if(visible == View.GONE) resetAdsPlayer(); // Release player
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
        if(isLayoutLoaded()){
            // The layout params were set in initAdsPlayer, so they exist whenever the player does.
            ViewGroup.LayoutParams vLayoutParams = mAdsHolderPlayer.getLayoutParams();
            vLayoutParams.width = width;
            vLayoutParams.height = height;
            mAdsHolderPlayer.setLayoutParams(vLayoutParams);
        }
    }

    /******************************************************************************************************
     * PRIVATE METHODS
     ******************************************************************************************************/
    private boolean isLayoutLoaded(){
        return mAdsHolderPlayer != null;
    }
}

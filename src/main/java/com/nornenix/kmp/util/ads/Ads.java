package com.nornenix.kmp.util.ads;

/**
 * Description: Implement this interface to add new Ads provider
 */
public interface Ads {

    /**
     * Provider id constants
     */
    final int PROVIDER_YUME = 1;
    /**
     * Interface fields are implicitly public static final, so these ids are compile-time
     * constants. Each provider has its own value, from 1 to 6.
     */
    final int PROVIDER_GARVEVO = 2;
    final int PROVIDER_SMARTCLIP = 3;
    final int PROVIDER_BRIGHTROLL = 4;
    final int PROVIDER_MOPUB = 5;
    final int PROVIDER_GOOGLE_IMA = 6;


    /**
     * Is ads provider Ads enabled for current video from another ads provider
     * @return Return false in case if ads was not found for current played video, in this case you can try to take Ads from another ads provider
     */
    public boolean isEnabled();

    /**
     * Start playback current loaded advertisement
     * @return Return false if can't start play ads, in this case you can try to play ads from another ads provider
     */
    public boolean play();

    /**
     * Try to stop and full clear current ads provider data
     */
    public void stop();

    /**
     * Update the visibility of the ads layout, can be called more than 1 time
     * @param visible Current visibility of Ads layout
     */
    public void setVisibleAdsControl(int visible);

    /**
     * Set player ads listener
     * @param listener Ads listener implementation
     */
    public void setListener(AdsListener listener);

    /**
     * Resize current media player
     * @param width New width
     * @param height New height
     */
    public void resize(int width, int height);

}

// Stand-in for the Google IMA SDK's AdDisplayContainer: the player an ad is shown in.
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import java.util.Collection;

public class AdDisplayContainer {
    private VideoAdPlayer mPlayer;

    public void setPlayer(VideoAdPlayer player) {
        mPlayer = player;
    }

    public VideoAdPlayer getPlayer() {
        return mPlayer;
    }

    /**
     * Both setters ignore their argument in this stub, while IMA keeps the container and the
     * slots.
     */
    public void setAdContainer(ViewGroup container) {
    }

    public void setCompanionSlots(Collection<CompanionAdSlot> slots) {
    }
}

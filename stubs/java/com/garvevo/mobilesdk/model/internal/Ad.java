// Stand-in for the Garvevo mobile SDK's com.garvevo.mobilesdk.model.internal.Ad (one delivered mediation ad's settings).
package com.garvevo.mobilesdk.model.internal;

import com.garvevo.mobilesdk.model.AdAnimation;

public class Ad {
    private final AdAnimation animation;
    private final Integer refreshInterval;
    private final String deliveryID;

    public Ad(final AdAnimation animation, final Integer refreshInterval, final String deliveryID) {
        this.animation = animation;
        this.refreshInterval = refreshInterval;
        this.deliveryID = deliveryID;
    }

    public AdAnimation getAnimation() {
        return this.animation;
    }

    public Integer getRefreshInterval() {
        return this.refreshInterval;
    }

    public String getDeliveryID() {
        return this.deliveryID;
    }
}

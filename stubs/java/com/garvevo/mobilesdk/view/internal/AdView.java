// Stand-in for the Garvevo mobile SDK's com.garvevo.mobilesdk.view.internal.AdView, the interface its host drives.
package com.garvevo.mobilesdk.view.internal;

import android.view.ViewGroup;

import com.garvevo.mobilesdk.model.AdAnimation;
import com.garvevo.mobilesdk.model.internal.Ad;
import com.garvevo.mobilesdk.model.internal.AdStatus;
import com.garvevo.mobilesdk.model.internal.AdType;

public interface AdView {
    AdType getAdType();

    AdAnimation getAdAnimation();

    AdStatus getAdStatus();

    AdViewCallback getAdViewCallback();

    Integer getRefreshInterval();

    boolean isViewable();

    void loadContent(int hashcode);

    void onAddedToParent(ViewGroup layout);

    void refresh(Ad mediationConfig);

    void setAdViewCallback(AdViewCallback callback);

    void setClickingEnabled(boolean enableClicking);

    void setExpandingEnabled(boolean enable);

    void setViewable(boolean viewable);

    void onRemovedFromAdContainer();

    Ad getMediationConfig();

    boolean canStop();

    void onContainerPositionChanged(int x, int y, int width, int height);
}

/*
 * Holds three in-memory display and connection flags with their defaults: the Wi-Fi checker on,
 * channels-list-only mode off and the 24-hour TV guide format off. Nothing here loads or saves
 * them; callers read and write them through the accessors.
 */
package com.nornenix.kmp.model;

public class AppSettings {

    private boolean mEnableWifiChecker = true;
    private boolean mShowOnlyChannelsList = false;
    private boolean mTvguide24format = false;

    public boolean isEnableWifiChecker() {
        return this.mEnableWifiChecker;
    }

    public void setEnableWifiChecker(boolean enableWifiChecker) {
        this.mEnableWifiChecker = enableWifiChecker;
    }

    public boolean isShowOnlyChannelsList() {
        return this.mShowOnlyChannelsList;
    }

    public void setShowOnlyChannelsList(boolean showOnlyChannelsList) {
        this.mShowOnlyChannelsList = showOnlyChannelsList;
    }


    public boolean isTvguide24format() {
        return this.mTvguide24format;
    }

    public void setTvguide24format(boolean tvguide24format) {
        this.mTvguide24format = tvguide24format;
    }
}

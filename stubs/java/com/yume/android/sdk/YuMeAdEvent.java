// Stand-in for the YuMe SDK's ad events, reported to the app's YuMeAppInterface.
package com.yume.android.sdk;

public enum YuMeAdEvent {
    AD_READY, AD_PLAYING, AD_COMPLETED
}

// Stand-in for the Google IMA SDK's AdEvent, its listener and its event types.
package com.google.ads.interactivemedia.v3.api;

public class AdEvent {
    private final AdEventType mType;

    AdEvent(AdEventType type) {
        mType = type;
    }

    public AdEventType getType() {
        return mType;
    }

    @Override
    public String toString() {
        return "AdEvent[type=" + mType + "]";
    }

    public enum AdEventType {
        /**
         * Has only three types, while IMA's AdEventType has many more, such as PAUSED and
         * COMPLETED.
         */
        LOADED, STARTED, CONTENT_RESUME_REQUESTED
    }

    public interface AdEventListener {
        void onAdEvent(AdEvent event);
    }
}

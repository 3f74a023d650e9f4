// Stand-in for the Google IMA SDK's CompanionAdSlot (the stand-in serves no companion ads).
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

public class CompanionAdSlot {
    /**
     * Both setters ignore their arguments here, while IMA keeps them for companion ads.
     */
    public void setContainer(ViewGroup container) {
    }

    public void setSize(int width, int height) {
    }
}

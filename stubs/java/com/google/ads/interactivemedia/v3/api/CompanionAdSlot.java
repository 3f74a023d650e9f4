// Stand-in for the Google IMA SDK's CompanionAdSlot (the stand-in serves no companion ads).
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

public class CompanionAdSlot {
    private ViewGroup mContainer;
    private int mWidth;
    private int mHeight;

    public void setContainer(ViewGroup container) {
        mContainer = container;
    }

    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }
}

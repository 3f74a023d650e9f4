/*
 * Callback that some ad providers fire when an ad ends, errors or cannot start.
 */
package com.nornenix.kmp.util.ads;

public interface AdsListener {
    void onComplete();
}

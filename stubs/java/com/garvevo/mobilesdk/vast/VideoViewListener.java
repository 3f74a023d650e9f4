// Stand-in for the Garvevo VAST SDK's video view listener.
package com.garvevo.mobilesdk.vast;

public interface VideoViewListener {
    void onPrepared();

    void onError();

    void onCompletion();
}

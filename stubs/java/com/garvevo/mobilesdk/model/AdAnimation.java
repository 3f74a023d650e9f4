// Stand-in for the Garvevo mobile SDK's com.garvevo.mobilesdk.model.AdAnimation.
package com.garvevo.mobilesdk.model;

public enum AdAnimation {
    NONE
}

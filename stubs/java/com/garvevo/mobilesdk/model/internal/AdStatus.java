// Stand-in for the Garvevo mobile SDK's com.garvevo.mobilesdk.model.internal.AdStatus.
package com.garvevo.mobilesdk.model.internal;

public enum AdStatus {
    SUCCESS
}

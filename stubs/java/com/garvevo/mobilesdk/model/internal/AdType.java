// Stand-in for the Garvevo mobile SDK's com.garvevo.mobilesdk.model.internal.AdType.
package com.garvevo.mobilesdk.model.internal;

public enum AdType {
    MEDIATION
}

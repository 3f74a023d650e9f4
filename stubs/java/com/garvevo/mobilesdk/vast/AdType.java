// Stand-in for the Garvevo VAST SDK's linear ad types.
package com.garvevo.mobilesdk.vast;

public enum AdType {
    PRE_ROLL
}

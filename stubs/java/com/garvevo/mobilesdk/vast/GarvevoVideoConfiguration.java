// Stand-in for the Garvevo VAST SDK's video ad configuration.
package com.garvevo.mobilesdk.vast;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class GarvevoVideoConfiguration {
    private final String mAppName;
    private AdType[] mLinearAdTypes = new AdType[0];
    private String mDomain;
    private int mNetworkId;
    private int mSubnetworkId;
    private String mAlias;
    private final Map<String, String> mKeyValueParams = new LinkedHashMap<String, String>();

    public GarvevoVideoConfiguration(String appName) {
        mAppName = appName;
    }

    public void setLinearAdTypes(AdType... types) {
        mLinearAdTypes = types;
    }

    public void setDomain(String domain) {
        mDomain = domain;
    }

    public void setNetworkId(int networkId) {
        mNetworkId = networkId;
    }

    public void setSubnetworkId(int subnetworkId) {
        mSubnetworkId = subnetworkId;
    }

    public void setAlias(String alias) {
        mAlias = alias;
    }

    public String getAlias() {
        return mAlias;
    }

    public void addKeyValueParameter(String key, String value) {
        mKeyValueParams.put(key, value);
    }

    public void clearKeyValueParameters() {
        mKeyValueParams.clear();
    }

    public Map<String, String> getExtraKeyValueParams() {
        return mKeyValueParams;
    }

    @Override
    public String toString() {
        return mAppName + " " + mDomain + " " + mNetworkId + ":" + mSubnetworkId + " " + Arrays.toString(mLinearAdTypes);
    }
}

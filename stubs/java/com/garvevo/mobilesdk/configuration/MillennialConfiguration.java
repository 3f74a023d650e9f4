// Stand-in for the Garvevo mobile SDK's Millennial settings, as BaseAdConfiguration.getMillennialConfiguration() returns them.
package com.garvevo.mobilesdk.configuration;

import java.util.Hashtable;

public class MillennialConfiguration {
    private final String apid;
    private final String adType;
    private final Hashtable<String, String> metaValues;
    private final boolean failLoad;

    public MillennialConfiguration(final String apid, final String adType, final Hashtable<String, String> metaValues, final boolean failLoad) {
        this.apid = apid;
        this.adType = adType;
        this.metaValues = metaValues;
        this.failLoad = failLoad;
    }

    public String getApid() {
        return this.apid;
    }

    public String getAdType() {
        return this.adType;
    }

    public Hashtable<String, String> getMetaValues() {
        return this.metaValues;
    }

    public boolean isFailLoad() {
        return this.failLoad;
    }
}

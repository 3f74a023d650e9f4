// Stand-in for the Garvevo mobile SDK's com.garvevo.mobilesdk.configuration.BaseAdConfiguration.
package com.garvevo.mobilesdk.configuration;

public class BaseAdConfiguration {
    private final MillennialConfiguration millennialConfiguration;

    public BaseAdConfiguration(final MillennialConfiguration millennialConfiguration) {
        this.millennialConfiguration = millennialConfiguration;
    }

    public MillennialConfiguration getMillennialConfiguration() {
        return this.millennialConfiguration;
    }
}

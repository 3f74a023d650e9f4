// Stand-in for the Garvevo mobile SDK's com.garvevo.mobilesdk.mediation.MediationReporter: records the reports
// ("impression|view|error <partner> <deliveryId>") instead of sending them.
package com.garvevo.mobilesdk.mediation;

import android.content.Context;

import com.garvevo.mobilesdk.configuration.BaseAdConfiguration;
import com.garvevo.mobilesdk.monitor.NetworkMonitor;

import java.util.ArrayList;
import java.util.List;

public class MediationReporter {
    private static final List<String> reports = new ArrayList<String>();

    private final String partnerName;

    public MediationReporter(final NetworkMonitor networkMonitor, final String partnerName) {
        this.partnerName = partnerName;
    }

    public void reportImpression(final Context context, final BaseAdConfiguration adConfiguration, final String deliveryId) {
        report("impression", deliveryId);
    }

    public void reportView(final Context context, final BaseAdConfiguration adConfiguration, final String deliveryId) {
        report("view", deliveryId);
    }

    public void reportError(final Context context, final BaseAdConfiguration adConfiguration, final String deliveryId) {
        report("error", deliveryId);
    }

    private void report(final String kind, final String deliveryId) {
        synchronized (reports) {
            reports.add(kind + " " + this.partnerName + " " + deliveryId);
        }
    }

    public static List<String> getReports() {
        synchronized (reports) {
            return new ArrayList<String>(reports);
        }
    }

    public static void clearReports() {
        synchronized (reports) {
            reports.clear();
        }
    }
}

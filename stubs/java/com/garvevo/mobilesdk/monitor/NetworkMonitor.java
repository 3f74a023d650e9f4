// Stand-in for the Garvevo mobile SDK's com.garvevo.mobilesdk.monitor.NetworkMonitor (only passed along here).
package com.garvevo.mobilesdk.monitor;

public class NetworkMonitor {
}

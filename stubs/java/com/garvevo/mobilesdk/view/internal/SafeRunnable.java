// Stand-in for the Garvevo mobile SDK's com.garvevo.mobilesdk.view.internal.SafeRunnable: a Runnable whose failure is
// logged instead of ending the thread.
package com.garvevo.mobilesdk.view.internal;

import com.garvevo.mobilesdk.log.GarvevoLogger;

public abstract class SafeRunnable implements Runnable {
    private static final GarvevoLogger LOGGER = GarvevoLogger.getInstance(SafeRunnable.class);

    public abstract void safeRun();

    @Override
    public final void run() {
        try {
            safeRun();
        } catch (Exception e) {
            LOGGER.e("Failed to run.", e);
        }
    }
}

// Stand-in for the Garvevo mobile SDK's com.garvevo.mobilesdk.mediation.ActivityFinishReporter: tells a listener once
// the named (partner SDK) activity has finished; activityFinished is the notification of that finish.
package com.garvevo.mobilesdk.mediation;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ActivityFinishReporter {

    public interface OnActivityFinishedListener {
        void finished();
    }

    private static final List<Object[]> waiting = new ArrayList<Object[]>();

    public ActivityFinishReporter(final Activity activity) {
    }

    public void listenForFinish(final String activityClassName, final OnActivityFinishedListener listener) {
        synchronized (waiting) {
            waiting.add(new Object[] {activityClassName, listener});
        }
    }

    /** Called when an activity of the given class finishes; each listener waiting for it is told once. */
    public static void activityFinished(final String activityClassName) {
        List<OnActivityFinishedListener> listeners = new ArrayList<OnActivityFinishedListener>();
        synchronized (waiting) {
            for (int i = waiting.size() - 1; i >= 0; i--) {
                if (waiting.get(i)[0].equals(activityClassName)) {
                    listeners.add(0, (OnActivityFinishedListener) waiting.remove(i)[1]);
                }
            }
        }
        for (OnActivityFinishedListener listener : listeners) {
            listener.finished();
        }
    }
}

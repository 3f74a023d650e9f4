// Stand-in for the Garvevo mobile SDK's com.garvevo.mobilesdk.mediation.ActivityFinishReporter. The partner SDKs'
// activities it watches for do not exist here, so no finish is ever reported.
package com.garvevo.mobilesdk.mediation;

import android.app.Activity;

public class ActivityFinishReporter {

    public interface OnActivityFinishedListener {
        void finished();
    }

    public ActivityFinishReporter(final Activity activity) {
    }

    public void listenForFinish(final String activityClassName, final OnActivityFinishedListener listener) {
    }
}

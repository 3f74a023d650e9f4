// Stand-in for the YuMe SDK's callback interface that the app implements.
package com.yume.android.sdk;

import android.content.Context;

public interface YuMeAppInterface {
    Context getActivityContext();

    void onYuMeAdEvent(YuMeAdEvent event);
}

/*
 * Reports whether a service class is running by asking the system ActivityManager for its running
 * services and matching their class names against the given class's name.
 */
package com.nornenix.kmp.service;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ServiceHelper {
    @SuppressWarnings("unused")
	private static String LOG_TAG = ServiceHelper.class.getName();
	
    public static boolean isServiceRunning(Context context, Class<?> service) {
    	boolean result = false;
    	
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE removes the cap on how many running services are returned.
        List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);
        
        String serviceClassName = service.getName();
        for (ActivityManager.RunningServiceInfo runningService : runningServices) {
            // Only the class name is compared, not the package part of the ComponentName. A
            // same-named class in another app would also match.
            if (runningService.service.getClassName().equals(serviceClassName)) {
                result = true;
                break;
            }
        }
        
        return result;
    }
}

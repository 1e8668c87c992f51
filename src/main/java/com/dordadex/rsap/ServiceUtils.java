/*
 * Looks up running services by class name and stops a service by its component.
 */
package com.dordadex.rsap;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;

public class ServiceUtils {

    public static ComponentName findRunningService(
            Context context, String[] serviceClasses) {
        List<String> searched = Arrays.asList(serviceClasses);

        ActivityManager am = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        // Scans at most 1024 running services and returns the component of the first whose class
        // name is in the list, or null when none is.
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(1024);
        for (ActivityManager.RunningServiceInfo info : services) {
            if (searched.contains(info.service.getClassName())) {
                return info.service;
            }
        }
        return null;
    }

    public static boolean stopService(Context context, ComponentName cname) {
        // A null component, as findRunningService returns when nothing matches, gives false
        // without calling stopService.
        if (cname == null)
            return false;
        final Intent intent = new Intent();
        intent.setComponent(cname);
        return context.stopService(intent);
    }
}

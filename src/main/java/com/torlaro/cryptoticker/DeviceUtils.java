/*
 * Wraps device checks: API-level tests, a vibration of a given length, whether the app may draw
 * over other apps, and whether a given service class is among the running services.
 */
package com.torlaro.cryptoticker;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;

public class DeviceUtils {

    public static void vibrate(Context context, long ms) {
        // When there is no vibrator service, the call does nothing.
        Object vibrator = context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            ((Vibrator) vibrator).vibrate(ms);
        }
    }

    public static boolean isOreoOrNewer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * On API 23 and up, Settings answers. On API 21–22 on MIUI, the app-ops check in
     * MiuiPermissions answers. Every other case counts as allowed, so on API 19, for example, this
     * returns true.
     */
    public static boolean canDrawOverlay(Context context) {
        if (isMarshmallowOrNewer()) {
            return Settings.canDrawOverlays(context);
        } else if (isLollipopOrNewer() && MiuiPermissions.isMiui()) {
            return MiuiPermissions.isOverlayAllowed(context);
        } else {
            return true;
        }
    }

    /**
     * Compares the class's canonical name with each running service's class name and stops at the
     * first match. With no ActivityManager it returns false.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean isRunning = false;
        if (activityManager != null) {
            for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getCanonicalName().equals(service.service.getClassName())) {
                    isRunning = true;
                    break;
                }
            }
        }
        return isRunning;
    }

    public static boolean isLollipopOrNewer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isMarshmallowOrNewer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }


}

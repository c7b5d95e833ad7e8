/*
 * Detects MIUI from build.prop keys and checks an app-ops permission through
 * AppOpsManager.checkOp, which it finds by reflection. After the first successful read, the parsed
 * build.prop is cached in a static field.
 */
package com.torlaro.cryptoticker;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Binder;

import java.io.IOException;
import java.lang.reflect.Method;

public class MiuiPermissions {
    private static BuildProp buildProp;

    public static boolean isMiui() {
        boolean bResult = true;
        try {
            if (buildProp == null) {
                buildProp = BuildProp.open();
            }
            // Any one of the three keys being present counts as MIUI. Only when all three are
            // absent is the result false.
            if (buildProp.getProperty("ro.miui.ui.version.code") == null &&
                    buildProp.getProperty("ro.miui.ui.version.name") == null &&
                    buildProp.getProperty("ro.miui.version.code_time") == null) {
                bResult = false;
            }
            return bResult;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean isOverlayAllowed(Context context) {
        AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        Class clazz = manager.getClass();

        Class[] argClasses = {
                Integer.TYPE, Integer.TYPE, String.class
        };
        try {
            Method checkOp = clazz.getMethod("checkOp", argClasses);
            if (checkOp == null) {
                return false;
            }
            // The op code 24 is passed as is, along with the calling uid and this package's name.
            // Only MODE_ALLOWED gives true, and any reflection or invocation failure gives false.
            int op = 24;
            int result = (int) checkOp.invoke(manager, op, Binder.getCallingUid(),
                    context.getPackageName());
            return (result == AppOpsManager.MODE_ALLOWED);
        } catch (Exception e) {
            return false;
        }
    }
}

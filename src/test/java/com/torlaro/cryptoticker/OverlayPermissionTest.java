/*
 * Checks the overlay permission helpers against Robolectric's settings and app-ops shadows.
 * DeviceUtils.canDrawOverlay must follow the system overlay setting. The MIUI checks must report a
 * non-MIUI device and read the app-op mode set for this app's uid and package.
 */
package com.torlaro.cryptoticker;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.os.Binder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class OverlayPermissionTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void canDrawOverlayFollowsTheSystemSetting() {
        // The setting goes false and then true, which shows the result is read on each call and
        // not kept from the first.
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(DeviceUtils.canDrawOverlay(app));
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(DeviceUtils.canDrawOverlay(app));
    }

    @Test
    public void miuiChecks() {
        assertFalse(MiuiPermissions.isMiui()); // no build.prop to read here
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // The mode is set for Binder.getCallingUid() and this package, so the check must ask for
        // that same uid and package.
        shadowOf(appOps).setMode(24, Binder.getCallingUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        assertTrue(MiuiPermissions.isOverlayAllowed(app)); // Robolectric's checkOp(int, ...) follows no other mode
    }
}

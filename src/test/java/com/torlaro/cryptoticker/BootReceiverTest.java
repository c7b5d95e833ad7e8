/*
 * Checks that a boot broadcast, and install or update broadcasts about this app, reach a receiver
 * that starts TickerService. Any other action, or a null intent, must start nothing. Receivers are
 * looked up through the manifest's filters, so a missing or mismatched declaration fails here as
 * well as a wrong onReceive.
 */
package com.torlaro.cryptoticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bootAndInstallBroadcastsStartTheTicker() throws Exception {
        Uri self = Uri.parse("package:" + app.getPackageName());
        // Each package broadcast carries this app's package URI as its data, as the system sends
        // it.
        for (Intent broadcast : new Intent[] {new Intent(Intent.ACTION_BOOT_COMPLETED),
                new Intent(Intent.ACTION_PACKAGE_ADDED, self), new Intent(Intent.ACTION_PACKAGE_REPLACED, self)}) {
            // Delivered as the system does, to the receiver whose manifest filter matches.
            List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(broadcast, 0);
            assertEquals(1, receivers.size());
            // The test builds the receiver from the resolved class name, so whatever class the
            // manifest names is what runs.
            BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance();
            receiver.onReceive(app, broadcast);
            // getNextStartedService removes the start it returns, so each broadcast is checked
            // against its own start.
            assertEquals(TickerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        }
    }

    @Test
    public void anotherActionStartsNothing() {
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED));
        // A null intent must be ignored without throwing.
        new BootReceiver().onReceive(app, null);
        assertNull(shadowOf(app).getNextStartedService());
    }
}

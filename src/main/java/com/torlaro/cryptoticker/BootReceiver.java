/*
 * Starts TickerService when the system reports that boot has completed or that a package was added
 * or replaced. Any other action, a null intent or a null context does nothing.
 */
package com.torlaro.cryptoticker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        // equalsIgnoreCase returns false for a null argument, so an intent with no action never
        // matches.
        boolean isStartAction = Intent.ACTION_BOOT_COMPLETED.equalsIgnoreCase(action)
        || Intent.ACTION_PACKAGE_ADDED.equalsIgnoreCase(action)
          || Intent.ACTION_PACKAGE_REPLACED.equalsIgnoreCase(action);
        if (isStartAction && context != null) {
            Intent i = new Intent(context, TickerService.class);
            context.startService(i);
        }
    }
}

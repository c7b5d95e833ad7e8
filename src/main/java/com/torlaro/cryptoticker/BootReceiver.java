package com.torlaro.cryptoticker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.text.StringsKt;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        // Matching ignores case. A null intent or action matches nothing, so the service starts
        // only for these three broadcasts and only with a context.
        boolean condition = (StringsKt.equals(action, "android.intent.action.BOOT_COMPLETED", true))
        || (StringsKt.equals(action, "android.intent.action.PACKAGE_ADDED", true))
          || (StringsKt.equals(action, "android.intent.action.PACKAGE_REPLACED", true));
        if (condition && context != null) {
            Intent i = new Intent(context, TickerService.class);
            context.startService(i);
        }
    }
}

/*
 * Walks the app from the launcher to a running ticker, with Robolectric as the device. Through the
 * settings screen it picks a refresh interval, switches the ticker on and grants overlay
 * permission when asked. It then creates the service from the intent the activity started. Next it
 * polls the window manager until three distinct ticker texts appear or a minute passes. It prints
 * each text and sets a new price at the server named by exchange.url. The run ends by destroying
 * the service and finishing the activity.
 */
package com.torlaro.cryptoticker.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.WindowManager;

import android.widget.TextView;

import com.torlaro.cryptoticker.R;
import com.torlaro.cryptoticker.TickerService;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/**
 * Not a test: the host's part of starting the app here (README), as Android would with a user at
 * the screen. Robolectric is the device; the exchange stand-in of stubs/ serves the prices.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        // Read before anything starts; both the service's fetches and setPrice use this URL.
        String exchangeUrl = System.getProperty("exchange.url");
        PreferenceFragment settings = SettingsActivityTest.openSettings();
        Activity activity = settings.getActivity();
        // The user picks a 5 second refresh, then turns the floating ticker on.
        SettingsActivityTest.tap(settings, activity.getString(R.string.key_refresh_interval));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // The list dialog is dismissed by hand, since ListPreference's own posted dismiss does not
        // run under Robolectric.
        ShadowDialog.getLatestDialog().dismiss();
        SettingsActivityTest.tap(settings, activity.getString(R.string.key_show_floating_ticker));
        // The system's overlay permission screen: the user grants it and comes back.
        Intent permissionScreen = shadowOf(activity).getNextStartedActivity();
        System.out.println("Asked for: " + permissionScreen.getAction() + " " + permissionScreen.getData());
        ShadowSettings.setCanDrawOverlays(true);
        // Overlays are allowed first and RESULT_OK then returned, the same order in which
        // SettingsActivityTest sees the service start.
        shadowOf(activity).receiveResult(permissionScreen, Activity.RESULT_OK, null);
        // The system creates the service that the activity started.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        // Built from the started intent, so the service receives exactly what the activity sent.
        ServiceController<TickerService> service = Robolectric.buildService(TickerService.class, started).create().startCommand(0, 1);

        WindowManager windowManager = (WindowManager) activity.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<String> shown = new ArrayList<>();
        // Runs at most one minute; the loop stops as soon as three distinct texts are seen.
        long end = System.currentTimeMillis() + 60_000;
        while (shown.size() < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
                TextView ticker = view.findViewById(R.id.textView);
                // Windows without the ticker's text view are skipped.
                String text = ticker == null ? null : ticker.getText().toString();
                // Each text counts once, so shown holds distinct texts in the order they appeared.
                if (text != null && !text.isEmpty() && !shown.contains(text)) {
                    shown.add(text);
                    System.out.println("Ticker: " + text);
                    // The price moves at the exchange: up after the first update, then down.
                    setPrice(exchangeUrl, shown.size() == 1 ? "BTC-USD=120" : "BTC-USD=90");
                }
            }
            // Leaves time for the next fetch over the real socket.
            Thread.sleep(100);
        }
        service.destroy();
        activity.finish();
    }

    private static void setPrice(String exchangeUrl, String pairAndPrice) throws Exception {
        // The response is closed at once; only the request's effect on the server matters.
        new OkHttpClient().newCall(new Request.Builder().url(exchangeUrl + "/set?" + pairAndPrice).build()).execute().close();
    }
}

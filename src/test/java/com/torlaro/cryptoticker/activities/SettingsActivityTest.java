package com.torlaro.cryptoticker.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;


import com.torlaro.cryptoticker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** Opens the launcher activity as the launcher does, from the manifest. */
    static PreferenceFragment openSettings() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(SettingsActivity.class.getName(), launch.getComponent().getClassName());
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings_fragment);
    }

    /** Taps the preference's row in the settings list. */
    static void tap(PreferenceFragment fragment, String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row for " + key);
    }

    @Test
    public void settingsScreenShowsEveryPreferenceWithItsStoredValue() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("ticker_text_size", "12").commit();
        PreferenceFragment fragment = openSettings();

        assertEquals(18, count(fragment.getPreferenceScreen()));
        assertEquals("Bitfinex", fragment.findPreference("exchange").getSummary());
        assertEquals("Bitcoin", fragment.findPreference("coin").getSummary());
        assertEquals("15 seconds", fragment.findPreference("refresh_interval").getSummary());
        assertEquals("/", fragment.findPreference("separator").getSummary());
        assertEquals("12", fragment.findPreference("ticker_text_size").getSummary());
    }

    @Test
    public void choosingAListValueStoresItAndShowsItsLabel() {
        PreferenceFragment fragment = openSettings();
        tap(fragment, "exchange");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.dismiss(); // ListPreference posts this dismiss to the dialog view, which Robolectric does not run

        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("COINBASE", PreferenceManager.getDefaultSharedPreferences(fragment.getActivity()).getString("exchange", null));
        assertEquals("Coinbase", fragment.findPreference("exchange").getSummary());
    }

    private static int count(android.preference.PreferenceGroup group) {
        int n = 0;
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            n += p instanceof android.preference.PreferenceGroup ? count((android.preference.PreferenceGroup) p) : 1;
        }
        return n;
    }
}

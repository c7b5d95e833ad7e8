/*
 * Drives SettingsActivity the way a user does: it opens the activity from the launcher intent,
 * taps rows in its preference list, answers the dialogs and moves the text size slider. It then
 * checks stored preferences, summaries and what was started. openSettings and tap are
 * package-visible so that StartApp can reuse them. Robolectric does not run some posted dialog
 * work, so the tests dismiss dialogs themselves and idle the main looper before checking. The
 * ticker switch tests use the shadowed overlay setting to cover both the permission request and
 * the direct start.
 */
package com.torlaro.cryptoticker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;


import com.torlaro.cryptoticker.R;
import com.torlaro.cryptoticker.TickerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** Opens the launcher activity as the launcher does, from the manifest. */
    static PreferenceFragment openSettings() {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest's launcher filter, so the assertion pins
        // SettingsActivity as the entry point.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(SettingsActivity.class.getName(), launch.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, launch).setup().get();
        // Runs posted work such as the fragment transaction, so the preference list exists before
        // returning.
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings_fragment);
    }

    /** Taps the preference's row in the settings list. */
    static void tap(PreferenceFragment fragment, String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        // Rows include category headers, so the row is found by its key rather than by a fixed
        // position.
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // Clicks with no view, passing the position as the id.
                list.performItemClick(null, i, i);
                return;
            }
        }
        // Fails when no row has the key, for example a mistyped key or a preference not in the
        // list.
        throw new AssertionError("no row for " + key);
    }

    @Test
    public void settingsScreenShowsEveryPreferenceWithItsStoredValue() {
        Context context = RuntimeEnvironment.getApplication();
        // The stored "12" must show as the summary, so summaries come from stored values and not
        // only from defaults.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("ticker_text_size", "12").commit();
        PreferenceFragment fragment = openSettings();

        // Counts 18 leaf preferences; categories themselves are not counted.
        assertEquals(18, count(fragment.getPreferenceScreen()));
        ActionBar actionBar = ((SettingsActivity) fragment.getActivity()).getSupportActionBar();
        // The mask keeps only the up-button bit, so other display options do not affect the check.
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertEquals("Bitfinex", fragment.findPreference("exchange").getSummary());
        assertEquals("Bitcoin", fragment.findPreference("coin").getSummary());
        // List summaries show the entry label, such as "15 seconds", rather than the stored value.
        assertEquals("15 seconds", fragment.findPreference("refresh_interval").getSummary());
        assertEquals("/", fragment.findPreference("separator").getSummary());
        assertEquals("12", fragment.findPreference("ticker_text_size").getSummary());
    }

    @Test
    public void choosingAListValueStoresItAndShowsItsLabel() {
        PreferenceFragment fragment = openSettings();
        tap(fragment, "exchange");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 is the second entry. Its stored value is "COINBASE", while the summary shows
        // its label "Coinbase".
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.dismiss(); // ListPreference posts this dismiss to the dialog view, which Robolectric does not run

        // Lets posted work from the change run before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("COINBASE", PreferenceManager.getDefaultSharedPreferences(fragment.getActivity()).getString("exchange", null));
        assertEquals("Coinbase", fragment.findPreference("exchange").getSummary());
    }

    @Test
    public void otherCoinIsTypedInADialog() {
        PreferenceFragment fragment = openSettings();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
        android.support.v7.app.AlertDialog other = chooseOtherCoin(fragment);
        EditText coin = other.findViewById(R.id.edit_text);
        // The text field opens holding "OTH".
        assertEquals("OTH", coin.getText().toString());
        coin.setText("XMR");
        // The negative button closes the dialog and leaves the coin at its default, "BTC".
        other.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(other.isShowing());
        assertEquals("BTC", preferences.getString("coin", null));
        assertEquals("Bitcoin", fragment.findPreference("coin").getSummary());

        other = chooseOtherCoin(fragment);
        ((EditText) other.findViewById(R.id.edit_text)).setText("DOGE");
        // The positive button stores the typed code. The summary then shows the code itself, since
        // it has no list label.
        other.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("DOGE", preferences.getString("coin", null));
        assertEquals("DOGE", fragment.findPreference("coin").getSummary());
    }

    /**
     * The row at position 5 of the coin list opens a support-library dialog with a text field,
     * which then becomes the latest dialog.
     */
    private static android.support.v7.app.AlertDialog chooseOtherCoin(PreferenceFragment fragment) {
        tap(fragment, "coin");
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        list.getListView().performItemClick(null, 5, 5);
        // Dismissed by hand for the same reason as the exchange list.
        list.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        return (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void tickerSwitchAsksForOverlayPermissionThenStartsAndStopsTheService() {
        // Without overlay permission, tapping the switch must ask for it rather than start the
        // service.
        ShadowSettings.setCanDrawOverlays(false);
        PreferenceFragment fragment = openSettings();
        Activity activity = fragment.getActivity();
        tap(fragment, "show_floating_ticker");
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        // The request names this app's package, and its result comes back under request code 1001.
        assertEquals("package:com.torlaro.cryptoticker", asked.intent.getDataString());
        assertEquals(1001, asked.requestCode);
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null); // returned without granting
        // A cancelled result neither asks again nor starts the service.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        // With overlays now allowed and RESULT_OK returned, the service starts.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertEquals(TickerService.class.getName(), shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
        // A second tap turns the switch off and stops the service.
        tap(fragment, "show_floating_ticker");
        assertEquals(TickerService.class.getName(), shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void withPermissionTheSwitchStartsTheTickerAndReopeningSettingsRestartsIt() {
        ShadowSettings.setCanDrawOverlays(true);
        PreferenceFragment fragment = openSettings();
        tap(fragment, "show_floating_ticker");
        assertEquals(TickerService.class.getName(), shadowOf(fragment.getActivity().getApplication()).getNextStartedService().getComponent().getClassName());

        // A second activity, opened while the switch is already on, starts the service again; the
        // first start was already taken from the record.
        fragment = openSettings();
        assertEquals(TickerService.class.getName(), shadowOf(fragment.getActivity().getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void sliderShowsItsValueAndStoresItAsAStringWhenDraggingStops() {
        PreferenceFragment fragment = openSettings();
        // getView builds the row directly, so the slider can be used without scrolling the list.
        View row = fragment.findPreference("ticker_text_size").getView(null, fragment.getView().findViewById(android.R.id.list));
        assertEquals("Text size", ((TextView) row.findViewById(R.id.text1)).getText().toString());
        TextView value = row.findViewById(R.id.text2);
        // With nothing stored, the row shows 10.
        assertEquals("10", value.getText().toString());

        SeekBar bar = row.findViewById(R.id.seekBar1);
        bar.setProgress(24);
        // The value is stored only when tracking stops, so the listener is called by hand after
        // setProgress.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
        // The value is stored as the String "24", not as an int.
        assertEquals("24", preferences.getString("ticker_text_size", null));
        assertEquals("24", value.getText().toString());

        bar.setMax(100); // the bar reports more than the preference's max of 40: the last value stays
        bar.setProgress(60);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals("24", preferences.getString("ticker_text_size", null));
        // The bar is set back to the stored 24.
        assertEquals(24, bar.getProgress());
    }

    /**
     * Counts leaf preferences recursively: a group adds its children, not itself.
     */
    private static int count(android.preference.PreferenceGroup group) {
        int n = 0;
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            n += p instanceof android.preference.PreferenceGroup ? count((android.preference.PreferenceGroup) p) : 1;
        }
        return n;
    }
}

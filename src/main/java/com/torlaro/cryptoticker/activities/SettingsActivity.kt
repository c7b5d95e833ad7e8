/*
 * Hosts the settings screen and starts or stops the floating ticker service from it. The nested
 * fragment loads the settings XML and mirrors stored values as summaries through the shared
 * companion listener. It starts or stops the ticker by calling the activity through a cast. On
 * Android M and later a start may first go to the overlay permission screen, and onActivityResult
 * tries the start again on return.
 */
package com.torlaro.cryptoticker.activities

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import android.preference.SwitchPreference
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.widget.EditText
import com.torlaro.cryptoticker.DeviceUtils
import com.torlaro.cryptoticker.R
import com.torlaro.cryptoticker.TickerService
import com.torlaro.cryptoticker.ContextExtensionsKt.findEntryForValue
import com.torlaro.cryptoticker.ContextExtensionsKt.inflateLayout

class SettingsActivity : AppCompatActivity() {

    private fun setupActionBar() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Below Android M, or when overlays are already allowed, the service starts at once. Otherwise
     * the overlay-permission screen for this package opens under request code 1001 and nothing
     * starts yet. If no activity handles that intent, the error is only printed and the ticker
     * stays off.
     */
    private fun ensureOverlayAndStartTicker() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                try {
                    val myIntent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
                    startActivityForResult(myIntent, 1001)
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }

                return
            }
        }
        startService(Intent(this, TickerService::class.java))
    }

    private fun stopTickerService() {
        stopService(Intent(this, TickerService::class.java))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The ticker starts on return only if permission was granted; otherwise nothing is asked
        // again.
        if (requestCode == 1001 && DeviceUtils.canDrawOverlay(this)) {
            ensureOverlayAndStartTicker()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // Show the Up button in the action bar.
        setupActionBar()
    }

    /**
     * Up in the action bar acts like Back and closes this screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            // This ID represents the Home or Up button.
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Its activity must be a SettingsActivity, or the casts below throw ClassCastException.
     */
    class SettingsPreferenceFragment : PreferenceFragment() {

        /**
         * Callers pass R.string ids; the key text is resolved first.
         */
        private fun findPreferenceForKey(key: Int): Preference {
            return findPreference(getString(key))
        }

        /**
         * Only OK hands the typed text to callback; Cancel closes the dialog without calling it.
         */
        private fun showEditDialog(title: String, value: String, callback: ValueCallback?) {
            val dialogView = inflateLayout(this, R.layout.dialog_edit_preference)
            val editText = dialogView.findViewById(R.id.edit_text) as EditText
            editText.setText(value)
            AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setView(dialogView)
                    .setPositiveButton(android.R.string.ok, object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface, i: Int) {
                            callback?.onValueSet(editText.text.toString())
                            di.dismiss()
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Loading must come first, or every lookup below finds nothing.
            addPreferencesFromResource(R.xml.settings)

            // Each bind sets the summary from the stored value now and keeps it updated on later
            // changes.
            bindPreference(findPreferenceForKey(R.string.key_exchange))
            bindPreference(findPreferenceForKey(R.string.key_currency))
            // For the coin this only sets the first summary, since its listener is replaced at the
            // end of onCreate.
            bindPreference(findPreferenceForKey(R.string.key_coin))
            bindPreference(findPreferenceForKey(R.string.key_refresh_interval))
            bindPreference(findPreferenceForKey(R.string.key_separator))
            bindPreference(findPreferenceForKey(R.string.key_ticker_text_size))
            bindPreference(findPreferenceForKey(R.string.key_ticker_text_style))
            bindPreference(findPreferenceForKey(R.string.key_ticker_x_position))
            bindPreference(findPreferenceForKey(R.string.key_ticker_y_position))
            bindPreference(findPreferenceForKey(R.string.key_price_normal_symbol))
            bindPreference(findPreferenceForKey(R.string.key_price_up_symbol))
            bindPreference(findPreferenceForKey(R.string.key_price_down_symbol))
            bindPreference(findPreferenceForKey(R.string.key_ticker_theme))
            bindPreference(findPreferenceForKey(R.string.key_ticker_layout))

            // On opening, a switch left on with no running service starts the ticker again.
            val btnStartTicker = findPreferenceForKey(R.string.key_show_floating_ticker) as SwitchPreference
            if (btnStartTicker.isChecked && !DeviceUtils.isServiceRunning(activity, TickerService::class.java)) {
                (activity as SettingsActivity).ensureOverlayAndStartTicker()
            }
            // Returning true saves the new state even while the permission screen is still
            // pending, so the switch can be on with no service running.
            btnStartTicker.setOnPreferenceChangeListener { preference, o ->
                val checked = o as Boolean
                if (checked) {
                    (activity as SettingsActivity).ensureOverlayAndStartTicker()
                } else {
                    (activity as SettingsActivity).stopTickerService()
                }
                true
            }

            findPreferenceForKey(R.string.key_coin).setOnPreferenceChangeListener { preference, o ->
                if (o == "OTH") {
                    // Returning false below keeps the list from storing OTH, so on OK the typed
                    // text is written straight to the default shared preferences and shown as the
                    // summary.
                    showEditDialog("Other Coin", "OTH", object : ValueCallback {
                        override fun onValueSet(value: String?) {
                            preference.summary = value.toString()
                            PreferenceManager.getDefaultSharedPreferences(preference.context)
                                    .edit()
                                    .putString(preference.key, value.toString())
                                    .apply()
                        }
                    })
                } else {
                    val listPreference = preference as ListPreference
                    val coin = o as String
                    val label = findEntryForValue(listPreference, coin)
                    listPreference.summary = label
                }
                // "OTH" itself is not stored: OK stores the typed coin, Cancel keeps the old one.
                o != "OTH"
            }
        }

        internal interface ValueCallback {
            fun onValueSet(value: String?)
        }
    }

    /**
     * One listener instance is shared by every bound preference.
     */
    companion object {

        /**
         * Sets the summary from the incoming value and always lets the change be saved. A list
         * preference shows the entry label at the value's index, so a value at index 2 shows
         * entries[2], while an unknown or empty value clears the summary. Switches keep their own
         * summary and other preferences show the raw value.
         */
        private val summaryListener = Preference.OnPreferenceChangeListener { preference, value ->
            val stringValue: CharSequence?
            if (preference is ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                val index = preference.findIndexOfValue(value.toString())
                // Set the summary to reflect the new value.
                stringValue = if (index >= 0) preference.entries[index] else null
            } else {
                if (preference is SwitchPreference) return@OnPreferenceChangeListener true
                stringValue = value.toString()
            }
            preference.summary = stringValue
            true
        }

        /**
         * Calls the listener once with the stored string, empty if unset, so the summary is right
         * before any change.
         */
        private fun bindPreference(preference: Preference) {
            preference.onPreferenceChangeListener = summaryListener
            val value = PreferenceManager.getDefaultSharedPreferences(preference.context).getString(preference.key, "")
            summaryListener.onPreferenceChange(preference, value)
        }
    }
}

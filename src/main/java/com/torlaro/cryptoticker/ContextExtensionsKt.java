/*
 * Static helpers that inflate a fragment layout, find a list preference's display label, and read
 * string, boolean and int preferences. For the preference readers, both the key and the default
 * are resource ids that are resolved through the given Context.
 */
package com.torlaro.cryptoticker;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.view.LayoutInflater;
import android.view.View;

public final class ContextExtensionsKt {
	
	/**
	 * Inflates with a null parent, so the XML layout parameters of the root are not applied at
	 * inflation time.
	 */
	public static final View inflateLayout(Fragment fragment, int layoutId) {
		return LayoutInflater.from(fragment.getActivity()).inflate(layoutId, null);
	}
	
	/**
	 * Returns the display entry at the same index as the matching value, or null when the value is
	 * not among the preference's values.
	 */
	public static final CharSequence findEntryForValue(ListPreference listPreference, String value) {
		int index = listPreference.findIndexOfValue(value);
		if (index >= 0) {
			return listPreference.getEntries()[index];
		}
		return null;
	}
	
	public static final String getStringResource(int id, Context context) {
		return context.getResources().getString(id);
	}
	
	public static final String getStringPreference(SharedPreferences preferences, Context context, int key, int defValue) {
		return preferences.getString(getStringResource(key, context), getStringResource(defValue, context));
	}
	
	public static final boolean getBooleanResource(int id, Context context) {
		return context.getResources().getBoolean(id);
	}
	
	public static final boolean getBooleanPreference(SharedPreferences preferences, Context context, int key, int defValue) {
		return preferences.getBoolean(getStringResource(key, context), getBooleanResource(defValue, context));
	}
	
	/**
	 * The int is stored as text. If the stored or default string is not a decimal integer,
	 * parseInt throws NumberFormatException.
	 */
	public static final int getIntPreference(SharedPreferences preferences, Context context, int key, int defValue) {
		return Integer.parseInt(preferences.getString(context.getString(key), context.getString(defValue)));
	}
}

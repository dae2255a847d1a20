/*
 * Hosts a PreferenceFragment that inflates settings.xml, copies the stored confirm-delete flag
 * into its switch and writes each change back to AppPreferences. The sound preference is disabled
 * and shows the premium notice when the stored "premium" flag is false.
 */
package com.lorvenor.fxalerts;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

/**
 * The settings screen from res/xml/settings.xml: confirm-delete and the alert sound, both kept in
 * AppPreferences. Free users keep the default sound: the premium check resets it for them.
 */
public class SettingsActivity extends CustomActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on the first create: after a rotation the fragment manager restores the fragment,
        // and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);

            AppPreferences preferences = AppPreferences.getInstance();
            SwitchPreference confirmDelete = (SwitchPreference) findPreference("confirmDelete");
            // The switch takes its state from AppPreferences, not from the framework's default
            // preference store.
            confirmDelete.setChecked(preferences.getBoolean(getActivity(), "confirmDelete"));
            confirmDelete.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object value) {
                    preferences.putBoolean(getActivity(), "confirmDelete", (Boolean) value);
                    // Returning true lets the switch show the new state.
                    return true;
                }
            });

            Preference sound = findPreference("alertSoundFilename");
            // This only disables the row; the stored sound name is left as it is.
            if (!preferences.getBoolean(getActivity(), "premium")) {
                sound.setEnabled(false);
                sound.setSummary(R.string.alert_sound_premium);
            }
        }
    }
}

/*
 * Shows the settings screen built from the preferences XML resource, through the older
 * PreferenceActivity loader that is marked deprecated.
 */
package me.dsa.tl_mr3020;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SettingsActivity extends PreferenceActivity {
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}

/*
 * Settings screen built from the preferences xml resource; the values it edits are kept in the
 * default shared preferences.
 */
package de.pelvotia.expenses;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen. Changes reach Main through its shared preferences listener.
 */
public class Preferences extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}

package de.briremex.bmi_weight_control;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** The settings screen: writes the preference keys the app reads. */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}

/*
 * Builds the settings screen from the preferences XML resource when the activity is created, and
 * adds no other behaviour.
 */
package com.cyvinix.starbound.guide;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen; choices go to the default shared preferences.
 */
public class OptionsMenu extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}

package ru.quavinex.paranoia;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import ru.quavinex.paranoia.Utils.Tools;

/**
 * Edits the PARANOIA_PREFERENCE settings that the rest of the app reads (res/xml/preferences.xml),
 * and leads to the allowed applications.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPreferenceManager().setSharedPreferencesName(Tools.PREFERENCE_NAME);
        addPreferencesFromResource(R.xml.preferences);
    }
}

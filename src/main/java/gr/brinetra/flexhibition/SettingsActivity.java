package gr.brinetra.flexhibition;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen: the preferences of res/xml/preferences.xml, stored in the default shared
 * preferences under the pref_key_* strings that MainActivity and ProductInfo read.
 */
public class SettingsActivity extends PreferenceActivity
{
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}

/*
 * Shows the general preferences from prefs_general and wires the preference keyed "logout_button".
 * A tap clears stored preferences through Helper.resetPreferences, opens TokenGeneratorActivity
 * with CLEAR_TOP, and consumes the click.
 */
package au.gov.melmerix.authenticator.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import au.gov.melmerix.authenticator.Helper;
import au.gov.melmerix.authenticator.R;
import au.gov.melmerix.authenticator.activity.TokenGeneratorActivity;

public class SettingsGeneralFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.prefs_general);

        setupButtonListeners();
    }    

    private void setupButtonListeners()
    {
        // The key must exist in prefs_general, because the listener is set without a null check.
        Preference logout_button = findPreference("logout_button");
        logout_button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference arg0) {

                Helper.resetPreferences();
                Intent intent = new Intent(getActivity(), TokenGeneratorActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            }
        });
    }
}

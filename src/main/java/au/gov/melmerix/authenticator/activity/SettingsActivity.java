package au.gov.melmerix.authenticator.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import au.gov.melmerix.authenticator.R;
import au.gov.melmerix.authenticator.activity.parent.AuthenticatorPreferenceActivity;
import au.gov.melmerix.authenticator.fragment.SettingsFragment;
import au.gov.melmerix.authenticator.fragment.SettingsGeneralFragment;
import au.gov.melmerix.authenticator.fragment.SettingsLockFragment;

/**
 * Shows the settings and, below them, logout; the app lock preferences take their place on
 * showAppLockMenu.
 */
public class SettingsActivity extends AuthenticatorPreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.settings_content, new SettingsFragment())
                    .add(R.id.settings_general_content, new SettingsGeneralFragment())
                    .commit();
        }
    }

    public void showAppLockMenu() {
        FragmentManager fragmentManager = getFragmentManager();
        if (!(fragmentManager.findFragmentById(R.id.settings_content) instanceof SettingsLockFragment)) {
            FragmentTransaction transaction = fragmentManager.beginTransaction()
                    .replace(R.id.settings_content, new SettingsLockFragment());
            Fragment general = fragmentManager.findFragmentById(R.id.settings_general_content);
            if (general != null) {
                transaction.remove(general);
            }
            transaction.commit();
        }
    }
}

/*
 * A settings screen that, each time it resumes, sets the toolbar title to the lock action label
 * and opens the app-lock menu.
 */
package au.gov.melmerix.authenticator.activity;

import android.support.v7.widget.Toolbar;

import au.gov.melmerix.authenticator.R;

public class SettingsLockActivity extends SettingsActivity {
    @Override
    public void onResume() {
        super.onResume();
        Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
        tb.setTitle(R.string.action_lock);
        showAppLockMenu();
    }
}

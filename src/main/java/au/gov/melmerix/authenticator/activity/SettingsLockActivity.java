package au.gov.melmerix.authenticator.activity;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;

import au.gov.melmerix.authenticator.R;

public class SettingsLockActivity extends SettingsActivity {
    @Override
    public void onResume() {
        super.onResume();
        LinearLayout layout = (LinearLayout) View.inflate(this, R.layout.activity_settings, null);
        Toolbar tb = (Toolbar) layout.findViewById(R.id.toolbar);
        tb.setTitle(R.string.action_lock);
        showAppLockMenu();
    }
}

package au.gov.melmerix.authenticator.activity.parent;

/**
 * Base of the settings screens, whose preferences change the lock.
 */
public class AuthenticatorPreferenceActivity extends AuthenticatorActionBarActivity {

    /**
     * Restarts the inactivity timer, so that a changed lock timeout counts at once.
     */
    public void resetCountDownLocker() {
        startCountDownLocker();
    }
}

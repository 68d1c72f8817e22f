package au.gov.melmerix.authenticator.activity.parent;

import android.content.Intent;
import android.support.v7.app.ActionBarActivity;

import au.gov.melmerix.authenticator.lock.CountDownLocker;
import au.gov.melmerix.authenticator.lock.LockHandler;

import com.bratania.android.lockpattern.LockPatternActivity;
import com.misaren.pinview.LockPinActivity;

/**
 * Base of the app's activities: with a lock set, it shows the unlock screen on resume when the app
 * comes back from the background with the timeout "Immediately", or when the inactivity timer
 * (CountDownLocker) has run out. The first screen of a new process asks for it whatever the
 * timeout, since the last process's timer is gone.
 */
public class AuthenticatorActionBarActivity extends ActionBarActivity {

    /**
     * Counts the app's activities between onStart and onStop; at 0 the app is in the background.
     */
    private static int startedActivities = 0;
    private static boolean appWasInBackground = false;
    private static boolean newProcess = true;

    /**
     * Leaves out the lock on the next resume: that of a new activity, and the returns from a lock
     * screen.
     */
    public boolean skipLock = true;
    private boolean lockRequired = false;

    public void setSkipLock(boolean skipLock, boolean lockRequired) {
        this.skipLock = skipLock;
        this.lockRequired = lockRequired;
    }

    @Override
    protected void onStart() {
        super.onStart();
        startedActivities++;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (--startedActivities == 0) {
            appWasInBackground = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        CountDownLocker.setActivityCount(1);

        boolean lockNow = lockRequired || newProcess || (appWasInBackground && LockHandler.getTimeout() == 0);
        LockHandler lockHandler = AuthenticatorActivityHelper.processResumeForSkipLock((skipLock && !newProcess) || !lockNow || isFinishing());
        appWasInBackground = false;
        newProcess = false;
        setSkipLock(false, false);
        if (lockHandler != null) {
            lockHandler.beginPinHandlingForActivity(this);
        }
        startCountDownLocker();
    }

    @Override
    protected void onPause() {
        super.onPause();
        CountDownLocker.setActivityCount(-1);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        startCountDownLocker();
    }

    /**
     * A screen that opens a lock screen by itself (LoginActivity) has asked for the lock of a new
     * process.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        String screen = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
        if (screen.equals(LockPinActivity.class.getName()) || screen.equals(LockPatternActivity.class.getName())) {
            newProcess = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == LockHandler.REQUEST_CODE_LAUNCH_LOCK_SCREEN) {
            skipLock = true;
        }
    }

    /**
     * (Re)starts the inactivity timer with the lock timeout; the timeout 0 (Immediately) needs none.
     */
    protected void startCountDownLocker() {
        CountDownLocker.cancelTimer();
        int timeout = LockHandler.getTimeout();
        if (timeout > 0) {
            CountDownLocker locker = CountDownLocker.getInstance(timeout, 9000, this);
            locker.start();
            locker.setStarted(true);
        }
    }
}

package au.gov.melmerix.authenticator.activity.parent;

import au.gov.melmerix.authenticator.lock.LockHandler;
import au.gov.melmerix.authenticator.lock.PatternUnlockLockHandler;
import au.gov.melmerix.authenticator.lock.PinUnlockLockHandler;
import au.gov.melmerix.authenticator.lock.UnlockLockHandler;

/**
 * The app lock shared by the app's activities.
 */
public class AuthenticatorActivityHelper {

    /**
     * The handler that shows the unlock screen of the current lock type, with back going to the
     * home screen and wrong entries counted; null when skipping or with no lock.
     */
    public static LockHandler processResumeForSkipLock(boolean skipLock) {
        UnlockLockHandler lockHandler;
        if (skipLock) {
            return null;
        } else if (LockHandler.getLockType() == LockHandler.LockType.PIN) {
            lockHandler = new PinUnlockLockHandler();
        } else if (LockHandler.getLockType() == LockHandler.LockType.PATTERN) {
            lockHandler = new PatternUnlockLockHandler();
        } else {
            return null;
        }
        lockHandler.backGoesToHomeScreen = true;
        lockHandler.incrementIncorrectAttempts = true;
        return lockHandler;
    }
}

/*
 * Removes a PIN lock after the current PIN is checked. The begin methods delegate to a fresh
 * PinUnlockLockHandler marked as deleting. handleOnActivityResult resets every lock setting
 * through LockHandler.reset only for RESULT_OK.
 */
package au.gov.melmerix.authenticator.lock;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

public class PinDeleteLockHandler extends LockHandler {

    public void beginPinHandlingForActivity(Activity activity) {
        super.beginPinHandlingForActivity(activity);

        PinUnlockLockHandler lockHandler  = new PinUnlockLockHandler();
         lockHandler.setDeletingLock(true);
        lockHandler.beginPinHandlingForActivity(this.activity);

    }

    public void beginPinHandlingForFragment(Fragment fragment) {

        super.beginPinHandlingForFragment(fragment);
        PinUnlockLockHandler lockHandler  = new PinUnlockLockHandler();
        lockHandler.setDeletingLock(true);
        lockHandler.beginPinHandlingForFragment(this.fragment);

    }

    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            LockHandler.reset();
        }
    }
}

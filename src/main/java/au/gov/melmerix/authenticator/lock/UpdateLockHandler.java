/*
 * Changes the app's lock in two stages. A begin method first looks at the current lock type and
 * starts an unlock handler of that type to confirm the existing PIN or pattern. It passes
 * check-to-update when the target type matches and check-to-remove, setting removing, when it
 * differs. When that check returns RESULT_OK, handleOnActivityResult swaps lockHandler for a
 * create handler of the target type and launches a change or create screen, then forwards results
 * from the create screens to it. lockHandler, updateLockType and removing carry state between the
 * stages, so the same instance has to receive both results.
 */
package au.gov.melmerix.authenticator.lock;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import com.bratania.android.lockpattern.LockPatternActivity;
import com.misaren.pinview.LockPinActivity;

public class UpdateLockHandler extends LockHandler {

    /**
     * Holds the unlock handler during the check stage and the create handler after it, and
     * receives the forwarded create-screen results.
     */
    LockHandler lockHandler;
    /**
     * Target lock type, set by a begin method and read only when the check succeeds.
     */
    LockHandler.LockType updateLockType;

    /**
     * True when the target type differs from the current one, which makes the second stage create
     * rather than change; it is reset once that screen is launched.
     */
    Boolean removing=false;



    /**
     * For example, with a current PIN and a PATTERN target, a PinUnlockLockHandler is launched
     * with ACTION_CHECKTO_REMOVE and removing becomes true.
     */
    public void beginPinHandlingForActivity(Activity activity, LockHandler.LockType lockTypeToReplaceWith) {
        super.beginPinHandlingForActivity(activity);

        //first confirm current PIN/Pattern
        updateLockType = lockTypeToReplaceWith;


        // If the current type is neither PIN nor PATTERN, no screen is started and lockHandler
        // keeps its previous value.
        if (LockHandler.getLockType() == LockHandler.LockType.PIN)
        {
            lockHandler = new PinUnlockLockHandler();
            if (lockTypeToReplaceWith == LockHandler.LockType.PIN) {
                lockHandler.beginPinHandlingForActivity(this.activity, LockPinActivity.ACTION_CHECKTO_UPDATE);
            }
            else {
                removing = true;
                lockHandler.beginPinHandlingForActivity(this.activity, LockPinActivity.ACTION_CHECKTO_REMOVE);
            }
        }
        else if (LockHandler.getLockType() == LockHandler.LockType.PATTERN)
        {
            lockHandler = new PatternUnlockLockHandler();
            if (lockTypeToReplaceWith == LockHandler.LockType.PATTERN) {
                lockHandler.beginPinHandlingForActivity(this.activity, LockPinActivity.ACTION_CHECKTO_UPDATE);
            }
            else
            {
                removing = true;
                lockHandler.beginPinHandlingForActivity(this.activity, LockPinActivity.ACTION_CHECKTO_REMOVE);
            }
        }

    }

    /**
     * Makes the same choice as the activity version, but launches through the stored fragment so
     * that the results reach the fragment.
     */
    public void beginPinHandlingForFragment(Fragment fragment, LockHandler.LockType lockTypeToReplaceWith) {
        super.beginPinHandlingForFragment(fragment);

        //first confirm current PIN/Pattern
        updateLockType = lockTypeToReplaceWith;


        if (LockHandler.getLockType() == LockHandler.LockType.PIN)
        {
            lockHandler = new PinUnlockLockHandler();
            if (lockTypeToReplaceWith == LockHandler.LockType.PIN) {
                lockHandler.beginPinHandlingForFragment(this.fragment, LockPinActivity.ACTION_CHECKTO_UPDATE);
            }
            else
            {
                removing = true;
                lockHandler.beginPinHandlingForFragment(this.fragment, LockPinActivity.ACTION_CHECKTO_REMOVE);
            }
        }
        else if (LockHandler.getLockType() == LockHandler.LockType.PATTERN)
        {
            lockHandler = new PatternUnlockLockHandler();
            if (lockTypeToReplaceWith == LockHandler.LockType.PATTERN) {
                lockHandler.beginPinHandlingForFragment(this.fragment, LockPinActivity.ACTION_CHECKTO_UPDATE);
            }
            else
            {
                removing = true;
                lockHandler.beginPinHandlingForFragment(this.fragment, LockPinActivity.ACTION_CHECKTO_REMOVE);
            }
        }

    }




    /**
     * Results that match neither branch, such as a cancelled check on
     * REQUEST_CODE_LAUNCH_LOCK_SCREEN, are ignored and all state is left as it was.
     */
    @Override
    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {


        String action;

        // On an OK 996, lockHandler is swapped from the unlock handler to a create handler for the
        // new type.
        if (requestCode == REQUEST_CODE_LAUNCH_LOCK_SCREEN && resultCode == Activity.RESULT_OK)
        {
            // For example, a PIN-to-PIN update has removing false and gets ACTION_CHANGE_PIN,
            // while a PATTERN-to-PIN update has removing true and gets ACTION_CREATE_PIN.
            if (updateLockType == LockHandler.LockType.PIN)
            {
                lockHandler = new PinCreateLockHandler();
                // The static LockHandler.lockHandler is set to this updater, not to the new create
                // handler, and create-request results are passed on to the create handler in the
                // last branch below.
                LockHandler.lockHandler = this;

                if (removing)
                    action = LockPinActivity.ACTION_CREATE_PIN;
                else
                    action = LockPinActivity.ACTION_CHANGE_PIN;

                // Cleared before the launch so that the flag does not carry into a later update on
                // this instance.
                removing = false;

                // A non-null fragment means the update began from a fragment, so the create screen
                // is launched from there and its result goes back to it.
                if (fragment != null) {
                    lockHandler.beginPinHandlingForFragment(fragment, action);
                }
                else {
                    lockHandler.beginPinHandlingForActivity(activity, action);
                }

            }
            else if (updateLockType == LockHandler.LockType.PATTERN)
            {
                // This mirrors the PIN branch but uses the pattern create handler and the
                // lockpattern library's create and change actions.
                lockHandler = new PatternCreateLockHandler();
                LockHandler.lockHandler = this;

                if (removing)
                    action = LockPatternActivity.ACTION_CREATE_PATTERN;
                else
                    action = LockPatternActivity.ACTION_CHANGE_PATTERN;

                removing = false;

                if (fragment != null) {
                    lockHandler.beginPinHandlingForFragment(fragment, action);
                }
                else {
                    lockHandler.beginPinHandlingForActivity(activity, action);
                }

            }
        }
        else if (requestCode == REQUEST_CODE_LOCK_PIN_CREATE || requestCode == REQUEST_CODE_LOCK_PATTERN_CREATE)
        {
            //returning from the lock create or remove screen
            lockHandler.handleOnActivityResult(requestCode,resultCode,data);
        }
    }


}

/*
 * Launches the pattern screen to create a pattern, from an activity or a fragment, and saves the
 * pattern it returns as the app's lock. Each entry point records its target through LockHandler
 * and builds a LockPatternActivity intent with the create action or a given one. That intent
 * carries the PIN activity class and a PinParameters object and is started with
 * REQUEST_CODE_LOCK_PATTERN_CREATE; handleOnActivityResult then stores the result.
 */
package au.gov.melmerix.authenticator.lock;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import com.bratania.android.lockpattern.LockPatternActivity;
import com.bratania.android.lockpattern.util.IntentParameters;
import com.misaren.pinview.LockPinActivity;

public class PatternCreateLockHandler extends LockHandler {

    public void beginPinHandlingForActivity(Activity activity) {

        super.beginPinHandlingForActivity(activity);

        Intent intent = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN,
                null,
                this.activity,
                LockPatternActivity.class);
        intent.putExtra("PinActivity", LockPinActivity.class);
        setPinParameters(intent);

        this.activity.startActivityForResult(intent, REQUEST_CODE_LOCK_PATTERN_CREATE);
    }

    public void beginPinHandlingForActivity(Activity activity, String action) {

        // The one-argument super call is enough because the base ignores the action; here the
        // action is used only in the intent.
        super.beginPinHandlingForActivity(activity);

        Intent intent = new Intent(action,
                null,
                this.activity,
                LockPatternActivity.class);
        intent.putExtra("PinActivity", LockPinActivity.class);
        setPinParameters(intent);

        this.activity.startActivityForResult(intent, REQUEST_CODE_LOCK_PATTERN_CREATE);
    }

    public void beginPinHandlingForFragment(Fragment fragment) {

        // The super call has set this.activity from the fragment, and starting from the fragment
        // sends the result to the fragment's onActivityResult.
        super.beginPinHandlingForFragment(fragment);
        Intent intent = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN,
                null,
                this.activity,
                LockPatternActivity.class);
        intent.putExtra("PinActivity", LockPinActivity.class);

        setPinParameters(intent);

        this.fragment.startActivityForResult(intent, REQUEST_CODE_LOCK_PATTERN_CREATE);

    }

    public void beginPinHandlingForFragment(Fragment fragment, String action) {

            super.beginPinHandlingForFragment(fragment);
            Intent intent = new Intent(action,
                    null,
                    this.activity,
                    LockPatternActivity.class);
            intent.putExtra("PinActivity", LockPinActivity.class);

            setPinParameters(intent);

            this.fragment.startActivityForResult(intent, REQUEST_CODE_LOCK_PATTERN_CREATE);
    }

    /**
     * Only the pattern extra decides the outcome; request and result codes are not checked.
     * Setting the type first clears the attempt and timeout entries, and then the characters are
     * saved as one string.
     */
    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        char[] code = data.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN);

        if (code != null) {
            LockHandler.setLockType(LockType.PATTERN);

            LockHandler.setLockValue(String.valueOf(code));
        }
    }



    /**
     * Gathers LockPinActivity's constants and the currently stored lock value into one
     * IntentParameters object, sent as "PinParameters".
     */
    private void setPinParameters(Intent intent) {

        IntentParameters intentParameters = new IntentParameters();
        //There is similar settings in patternUnlockHandler as well
        intentParameters.setDisableBack(LockPinActivity.DISABLE_BACK_BEHAVIOUR);
        intentParameters.setGoBackHome(LockPinActivity.EXTRA_MAKE_BACK_GO_HOME_BOOLEAN);
        intentParameters.setIncrementAttempts(LockPinActivity.EXTRA_INCORRECT_ENTRY_SHOULD_INCREMENT_BOOL);
        intentParameters.setPinValue(LockPinActivity.EXTRA_PIN);
        intentParameters.setRemovePin(LockPinActivity.REMOVE_PIN);
        intentParameters.setActionName(LockPinActivity.ACTION_CHECK_PIN);
        //copy the pin value
        intentParameters.setPin(LockHandler.getLockValue());

        intent.putExtra("PinParameters", intentParameters);

    }



}

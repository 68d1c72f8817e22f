/*
 * Launches the PIN screen to create a PIN, from an activity or a fragment, and stores the returned
 * PIN as the app's lock. Each begin method records its target and builds a LockPinActivity intent
 * with the create action or the caller's action. It starts that intent for result with
 * REQUEST_CODE_LOCK_PIN_CREATE.
 */
package au.gov.melmerix.authenticator.lock;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import au.gov.melmerix.authenticator.Helper;

import com.misaren.pinview.LockPinActivity;

import java.util.Date;

public class PinCreateLockHandler extends LockHandler {


    public void beginPinHandlingForActivity(Activity activity) {

        super.beginPinHandlingForActivity(activity);

        Intent intent = new Intent(LockPinActivity.ACTION_CREATE_PIN,
                null,
                this.activity,
                LockPinActivity.class);



        this.activity.startActivityForResult(intent, REQUEST_CODE_LOCK_PIN_CREATE);

    }

    public void beginPinHandlingForActivity(Activity activity, String action) {

        super.beginPinHandlingForActivity(activity);

        Intent intent = new Intent(action,
                null,
                this.activity,
                LockPinActivity.class);


        this.activity.startActivityForResult(intent, REQUEST_CODE_LOCK_PIN_CREATE);

    }




    public void beginPinHandlingForFragment(Fragment fragment) {

        super.beginPinHandlingForFragment(fragment);

        Intent intent = new Intent(LockPinActivity.ACTION_CREATE_PIN,
                null,
                this.activity,
                LockPinActivity.class);
        // Starting from the fragment sends the result to the fragment rather than to its activity.
        this.fragment.startActivityForResult(intent, REQUEST_CODE_LOCK_PIN_CREATE);
    }

    public void beginPinHandlingForFragment(Fragment fragment, String action) {

        super.beginPinHandlingForFragment(fragment);

        Intent intent = new Intent(action,
                null,
                this.activity,
                LockPinActivity.class);

        this.fragment.startActivityForResult(intent, REQUEST_CODE_LOCK_PIN_CREATE);

    }

    /**
     * Only a non-null PIN extra changes anything. Setting the type clears the attempt and timeout
     * entries before the PIN is saved, and the creation time is stored as Date.toString text.
     */
    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        String pin = data.getStringExtra(LockPinActivity.EXTRA_PIN);

        if (pin != null) {
            LockHandler.setLockType(LockType.PIN);
            LockHandler.setLockValue(pin);
            Helper.setPreference("preference_pin_created_date", new Date().toString());
        }
    }
}

/*
 * Launches the pinview library's PIN screen in check mode from a host activity or fragment, with
 * the result coming back under REQUEST_CODE_LAUNCH_LOCK_SCREEN. Each begin method first calls the
 * superclass with the host. It then builds an intent carrying the stored lock value, the
 * back-button and incorrect-attempt flags inherited from UnlockLockHandler, the deletingLock flag
 * and a new Helper. The overloads that take an action also add a true extra keyed by the
 * check-to-update or check-to-remove action. setDeletingLock takes effect only if it is called
 * before a begin method.
 */
package au.gov.melmerix.authenticator.lock;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import au.gov.melmerix.authenticator.Helper;

import com.misaren.pinview.LockPinActivity;

public class PinUnlockLockHandler extends UnlockLockHandler {

    /**
     * Copied into the REMOVE_PIN extra each time an intent is built, so changing it after a launch
     * does not affect a screen already started.
     */
    private Boolean deletingLock = false;


    @Override
    public void beginPinHandlingForActivity(Activity activity) {
        // Runs before the intent is built, because the intent and the launch both use
        // this.activity rather than the parameter.
        super.beginPinHandlingForActivity(activity);

        Intent intent = new Intent(LockPinActivity.ACTION_CHECK_PIN, null, this.activity, LockPinActivity.class);

        intent.putExtra(LockPinActivity.EXTRA_PIN, LockHandler.getLockValue());
        intent.putExtra(LockPinActivity.EXTRA_MAKE_BACK_GO_HOME_BOOLEAN, backGoesToHomeScreen);

        // The activity path disables back behaviour, while the fragment and action-taking paths
        // pass false here.
        intent.putExtra(LockPinActivity.DISABLE_BACK_BEHAVIOUR, true);

        intent.putExtra(LockPinActivity.EXTRA_INCORRECT_ENTRY_SHOULD_INCREMENT_BOOL, incrementIncorrectAttempts);

        intent.putExtra(LockPinActivity.REMOVE_PIN, deletingLock);

        // Helper goes in under the plain key HelperClass, so it must fit one of Intent.putExtra's
        // overloads, such as Serializable or Parcelable.
        intent.putExtra("HelperClass", new Helper());


        // The PIN screen's result comes back to this activity's onActivityResult with
        // REQUEST_CODE_LAUNCH_LOCK_SCREEN, the code that UpdateLockHandler.handleOnActivityResult
        // checks for a confirmed lock.
        this.activity.startActivityForResult(intent, REQUEST_CODE_LAUNCH_LOCK_SCREEN);


    }


    @Override
    public void beginPinHandlingForFragment(Fragment fragment) {
        super.beginPinHandlingForFragment(fragment);

        // The intent's context is the inherited activity field, not the fragment, so that field
        // must already hold a non-null activity when this runs.
        Intent intent = new Intent(LockPinActivity.ACTION_CHECK_PIN, null, activity, LockPinActivity.class);
        intent.putExtra(LockPinActivity.EXTRA_PIN, LockHandler.getLockValue());

        intent.putExtra(LockPinActivity.EXTRA_MAKE_BACK_GO_HOME_BOOLEAN, backGoesToHomeScreen);

        intent.putExtra(LockPinActivity.DISABLE_BACK_BEHAVIOUR, false);

        intent.putExtra(LockPinActivity.EXTRA_INCORRECT_ENTRY_SHOULD_INCREMENT_BOOL, incrementIncorrectAttempts);

        intent.putExtra(LockPinActivity.REMOVE_PIN, deletingLock);

        intent.putExtra("HelperClass", new Helper());


        // Started through the fragment, so the result goes to the fragment's onActivityResult
        // rather than to the activity's.
        this.fragment.startActivityForResult(intent, REQUEST_CODE_LAUNCH_LOCK_SCREEN);
    }

    public void setDeletingLock(Boolean deleting)
    {
        deletingLock = deleting;
    }



/**
 * Builds the common check-PIN intent for the action-taking overloads with back behaviour left
 * enabled, and each caller adds its action flag afterwards.
 */
private Intent getIntent()
{
    Intent intent = new Intent(LockPinActivity.ACTION_CHECK_PIN, null, activity, LockPinActivity.class);

    intent.putExtra(LockPinActivity.EXTRA_PIN, LockHandler.getLockValue());

    intent.putExtra(LockPinActivity.EXTRA_MAKE_BACK_GO_HOME_BOOLEAN, backGoesToHomeScreen);

    intent.putExtra(LockPinActivity.DISABLE_BACK_BEHAVIOUR, false);

    intent.putExtra(LockPinActivity.EXTRA_INCORRECT_ENTRY_SHOULD_INCREMENT_BOOL, incrementIncorrectAttempts);

    intent.putExtra(LockPinActivity.REMOVE_PIN, deletingLock);

    intent.putExtra("HelperClass", new Helper());

    return intent;

}

    @Override
    public void beginPinHandlingForFragment(Fragment fragment, String action) {
        super.beginPinHandlingForFragment(fragment);

        Intent intent = getIntent();

            // The comparison calls equals on action, so a null action throws NullPointerException,
            // while any other unknown action adds no flag and gives a plain check.
            if (action.equals(LockPinActivity.ACTION_CHECKTO_UPDATE))
            {
                intent.putExtra(LockPinActivity.ACTION_CHECKTO_UPDATE, true);
            }
            if (action.equals(LockPinActivity.ACTION_CHECKTO_REMOVE))
            {
                intent.putExtra(LockPinActivity.ACTION_CHECKTO_REMOVE, true);
            }
        intent.putExtra(LockPinActivity.DISABLE_BACK_BEHAVIOUR, false);

        this.fragment.startActivityForResult(intent, REQUEST_CODE_LAUNCH_LOCK_SCREEN);
    }


    @Override
    public void beginPinHandlingForActivity(Activity activity, String action) {

        super.beginPinHandlingForActivity(activity);
        // Unlike the activity overload that takes no action, this one leaves back behaviour
        // enabled because getIntent puts false for DISABLE_BACK_BEHAVIOUR.
        Intent intent = getIntent();

        if (action.equals(LockPinActivity.ACTION_CHECKTO_UPDATE))
        {
            intent.putExtra(LockPinActivity.ACTION_CHECKTO_UPDATE, true);
        }
        if (action.equals(LockPinActivity.ACTION_CHECKTO_REMOVE))
        {
            intent.putExtra(LockPinActivity.ACTION_CHECKTO_REMOVE, true);
        }
        this.activity.startActivityForResult(intent, REQUEST_CODE_LAUNCH_LOCK_SCREEN);

    }


}

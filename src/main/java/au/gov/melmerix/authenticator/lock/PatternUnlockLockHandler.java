/*
 * Opens the pattern screen in compare mode against the stored pattern, from an activity or a
 * fragment, with REQUEST_CODE_LAUNCH_LOCK_SCREEN. createIntent builds every request from the
 * stored lock value, the back-button flags, the attempt-counting flag and the deleting flag. The
 * action overloads add a boolean extra when the action is the check-to-update or check-to-remove
 * one.
 */
package au.gov.melmerix.authenticator.lock;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;

import au.gov.melmerix.authenticator.Helper;

import com.bratania.android.lockpattern.LockPatternActivity;
import com.misaren.pinview.LockPinActivity;

public class PatternUnlockLockHandler extends UnlockLockHandler {

    /**
     * Sent as "Remove_pattern"; set it through setDeletingLock before calling a begin method, as
     * the delete handler does.
     */
    private Boolean deletingLock = false;

    public void beginPinHandlingForActivity(Activity activity) {
        super.beginPinHandlingForActivity(activity);


        Intent intent = createIntent(this.activity, true);
        this.activity.startActivityForResult(intent, REQUEST_CODE_LAUNCH_LOCK_SCREEN);
    }

    public void beginPinHandlingForFragment(Fragment fragment) {

        super.beginPinHandlingForFragment(fragment);


        // The fragment's application context serves as the intent context, so the fragment must be
        // attached; fragment launches pass false for the back flag, activity launches pass true.
        Context context = fragment.getActivity().getApplicationContext();

        Intent intent = createIntent(context, false);
        this.fragment.startActivityForResult(intent, REQUEST_CODE_LAUNCH_LOCK_SCREEN);
    }


    public void setDeletingLock(Boolean deleting) {
        this.deletingLock = deleting;
    }

    /**
     * Expects a stored lock value, since it is turned into a char array. backGoesToHomeScreen and
     * incrementIncorrectAttempts come from the parent class, and the argument goes into
     * DISABLE_BACK_BEHAVIOUR.
     */
    private Intent createIntent(Context context, Boolean backButtonEnabled) {

        Intent intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN,
                null,
                context,
                LockPatternActivity.class);

        intent.putExtra(LockPatternActivity.EXTRA_PATTERN, LockHandler.getLockValue().toCharArray());
        intent.putExtra(LockPinActivity.EXTRA_MAKE_BACK_GO_HOME_BOOLEAN, backGoesToHomeScreen);
        intent.putExtra(LockPinActivity.DISABLE_BACK_BEHAVIOUR, backButtonEnabled);
        intent.putExtra(LockPinActivity.EXTRA_INCORRECT_ENTRY_SHOULD_INCREMENT_BOOL, incrementIncorrectAttempts);

        intent.putExtra("HelperClass", new Helper());

        intent.putExtra("Remove_pattern", this.deletingLock);
        return intent;
    }
    public void beginPinHandlingForFragment(Fragment fragment, String action) {

        super.beginPinHandlingForFragment(fragment, action);

        Context context = fragment.getActivity().getApplicationContext();

        Intent intent = createIntent(context, false);
        // flag whether the check is for updating or removing the pattern
        if(action.equals(LockPinActivity.ACTION_CHECKTO_UPDATE))
        {
            intent.putExtra("PatternLockHelper.check_to_update", true);
        }
        if(action.equals(LockPinActivity.ACTION_CHECKTO_REMOVE))
        {
            intent.putExtra("PatternLockHelper.check_to_remove", true);
        }
        this.fragment.startActivityForResult(intent, REQUEST_CODE_LAUNCH_LOCK_SCREEN);
    }

    public void beginPinHandlingForActivity(Activity activity, String action) {
        super.beginPinHandlingForActivity(activity, action);


        Intent intent = createIntent(this.activity, true);

        // Any other action adds neither extra.
        if(action.equals(LockPinActivity.ACTION_CHECKTO_UPDATE))
        {
            intent.putExtra("PatternLockHelper.check_to_update", true);
        }
        if(action.equals(LockPinActivity.ACTION_CHECKTO_REMOVE))
        {
            intent.putExtra("PatternLockHelper.check_to_remove", true);
        }
        this.activity.startActivityForResult(intent, REQUEST_CODE_LAUNCH_LOCK_SCREEN);
    }




}

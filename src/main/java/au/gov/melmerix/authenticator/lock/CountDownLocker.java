/*
 * Keeps a single process-wide countdown timer that, when it ends, either tells the current
 * activity to stop skipping the lock or hands that activity to a LockHandler. getInstance creates
 * or swaps the shared timer and always rebinds it to the caller's activity. Callers start it
 * themselves and record that through setStarted, and setActivityCount adjusts the shared count
 * that onFinish uses to pick its path.
 */
package au.gov.melmerix.authenticator.lock;

import android.app.Activity;
import android.os.CountDownTimer;

import au.gov.melmerix.authenticator.activity.HelpActivity;
import au.gov.melmerix.authenticator.activity.parent.AuthenticatorActivityHelper;

import java.lang.reflect.Method;

public class CountDownLocker extends CountDownTimer {
    /**
     * Running total changed only through setActivityCount, which adds to it; zero sends onFinish
     * down the reflection path instead of PIN handling.
     */
    private static int activityCount = 0;
    private static CountDownLocker locker = null;
    Activity activity;
    Boolean mStarted = false;

    long timeOut = 0;

    private CountDownLocker(long milliSecondsInFuture, long milliSecondsInterval, Activity activity) {
        super(milliSecondsInFuture, milliSecondsInterval);
        this.activity = activity;
        timeOut = milliSecondsInFuture;
    }


    public static CountDownLocker getInstance(long milliSecondsInFuture, long milliSecondsInterval, Activity activity) {
        if (locker == null) {
            locker = new CountDownLocker(milliSecondsInFuture, milliSecondsInterval, activity);
        } else if(milliSecondsInFuture != locker.getCurrentTimeOut()) {
            // CountDownTimer fixes its duration when built, so a new duration needs a new timer,
            // and the old one is cancelled so it cannot fire too. A new interval alone keeps the
            // old timer: getInstance(60000, 1000, a) then getInstance(60000, 500, b) returns the
            // same timer, still ticking every 1000 ms, now bound to b.
            locker.cancel();
            locker = new CountDownLocker(milliSecondsInFuture, milliSecondsInterval, activity);
        }

        locker.activity = activity;
        return locker;
    }

    @Override
    public void onTick(long l) {
    }

    @Override
    public void onFinish() {
        // Cleared before any early return, so getStarted reports false once the countdown ends on
        // every branch.
        setStarted(false);

        //don't lock on the HelpActivity when it was opened with locking switched off.
        if(activity instanceof HelpActivity && activity.getIntent().getBooleanExtra(HelpActivity.NO_MORE_LOCKING,false)) {
            return;
        }

        LockHandler lh = AuthenticatorActivityHelper.processResumeForSkipLock(false);
        if(lh != null) {
            if(activityCount == 0)
            {
                //setSkipLock only exists on some activities, so it is looked up by reflection
                if(activity != null) {
                    try {
                        // getMethod sees only public methods; an activity without this method
                        // throws, and the exception is swallowed.
                        Method m = activity.getClass().getMethod("setSkipLock",boolean.class,boolean.class);
                        if(m != null)
                        {
                            m.invoke(activity,false, true);
                        }
                    } catch(Exception e){}
                }

            }
            else {
                lh.beginPinHandlingForActivity(activity);
                }
        }
    }


    public void setStarted(Boolean started) {
        mStarted = started;
    }

    public Boolean getStarted() {
        return mStarted;
    }

    public long getCurrentTimeOut(){
        return timeOut;
    }

    public static void setActivityCount(int counter) {
        activityCount += counter;
    }

    public static void cancelTimer() {
        if(locker != null){
            locker.cancel();
            locker.setStarted(false);
        }
    }
}

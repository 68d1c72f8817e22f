/*
 * Counts device time-change broadcasts in TIME_CHANGE_RECEIVED, stored as text, which Helper reads
 * to tell whether the clock moved since the last sync. For example, "" is read as 0 and saved as
 * "1", and "1" becomes "2". If any lock type is set, it also marks
 * LOCK_TYPE_EXISTS_WHEN_TIME_CHANGED, which this receiver never clears.
 */
package au.gov.melmerix.authenticator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import au.gov.melmerix.authenticator.lock.LockHandler;

import com.bratania.android.lockpattern.util.AppLogger;

public class TimeChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Long timeChanged = 0L;
        try {
            String value = Helper.getPreference(Constants.TIME_CHANGE_RECEIVED);
            if ("".equals(value)) value = "0";
            timeChanged = Long.parseLong(value);
            timeChanged++;

            Helper.setPreference(Constants.TIME_CHANGE_RECEIVED, Long.toString(timeChanged));
            AppLogger.d("Alex", "Time Changed Counter: " + Long.toString(timeChanged));

            //Check if lock exists
            LockHandler.LockType loctype = LockHandler.getLockType();
            if (loctype != LockHandler.LockType.NONE ) {
                Helper.setPreference(Constants.LOCK_TYPE_EXISTS_WHEN_TIME_CHANGED, "X");
            }
        }catch(Exception e) {
            AppLogger.d("Time Receiver ERROR:" ,e.getMessage());
        }
    }
}

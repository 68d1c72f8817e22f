/*
 * Stores and reads the app's lock settings through preferences: lock type, lock value, auto-lock
 * timeout, lockout date and wrong-entry counts. It also checks a timed lockout against the stored
 * "locked_device_time". Static methods hold the settings logic and the shared flags lockedFor1Hr,
 * unLocked and incorrectUserAttempts. Instance methods only record the activity or fragment to act
 * on, and subclasses override them to launch lock screens and store the results.
 */
package au.gov.melmerix.authenticator.lock;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import au.gov.melmerix.authenticator.App;
import au.gov.melmerix.authenticator.Constants;
import au.gov.melmerix.authenticator.Helper;

import com.bratania.android.lockpattern.util.AppLogger;
import com.bratania.android.lockpattern.util.PatternLockHelper;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class LockHandler {

    public static final String UNLINKING = "UnlinkAccount";

    public static final int REQUEST_CODE_LAUNCH_LOCK_SCREEN = 996;
    public static final int REQUEST_CODE_LAUNCH_INTENT = 997;
    public static final int REQUEST_CODE_LOCK_PIN_CREATE = 999;
    public static final int REQUEST_CODE_LOCK_PATTERN_CREATE = 998;
    public static final int RESULT_CODE_LOGOUT = 899;

    protected Activity activity;
    protected Fragment fragment;

    public static LockHandler lockHandler = null;

    /**
     * Set by checkLockedFor1Hr and getTimeToUnlock: true while less than Constants.TIME_TO_LOCKOUT
     * has passed since the stored lock time.
     */
    public static Boolean lockedFor1Hr = false;
    /**
     * In-memory wrong-attempt count; setIncorrectAttempts copies it into
     * "preference_key_lock_attempts", and an expired lockout zeroes both.
     */
    public static int incorrectUserAttempts = 0;
    /**
     * True only after checkLockedFor1Hr finds a stored lock time whose lockout has run out.
     */
    public static Boolean unLocked = false;

    public static String getLockValue() {
        return PatternLockHelper.readLockValue("preference_key_lock_value", App.sharedContext());
    }

    public static void setLockValue (String lockValue) {
        PatternLockHelper.saveLockValue(lockValue,"preference_key_lock_value", App.sharedContext(), true);
    }


    public static LockType getLockType() {
        // A missing or empty preference maps to NONE; findByDisplayName also returns NONE for text
        // that matches no display name.
        String lockTypeStr = Helper.getPreference("preference_key_lock_type");
        if (lockTypeStr == null || lockTypeStr.length() == 0) {
            lockTypeStr = LockType.NONE.toString();
        }
        return LockType.findByDisplayName(lockTypeStr);
    }

    public static void setLockType(LockType lockType) {
        Helper.setPreference("preference_key_lock_type", lockType.toString());

        // The type also goes straight into the default shared preferences, together with empty
        // strings for the attempt, lock-time and timeout keys, so picking a type restarts that
        // state. getTimeout and getIncorrectAttempts read an empty value as 0.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.sharedContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("preference_key_lock_type",lockType.toString());
        editor.putString("preference_key_lock_attempts", "");
        editor.putString("preference_key_lock_incorrect_attempts", "");
        editor.putString("locked_device_time", "");
        editor.putString("preference_key_lock_timeout", "");
        editor.apply();
    }

    public static int getTimeout() {
        String val = Helper.getPreference("preference_key_lock_timeout");
        // A missing value means 0, lock immediately.
        if (val == null) {
            //by default set timeout to 0. i.e Immediately
            val = "0";
        }

        int intVal = 0;

        try {
            intVal = Integer.parseInt(val);
        }
        catch (NumberFormatException e) {

            // An unparsable value, such as an empty string, is overwritten with 0, and 0 is
            // returned.
            setTimeout(intVal);
        }
        return intVal;
    }

    public static void setTimeout(int timeout) {
        String value = Integer.toString(timeout);
        Helper.setPreference("preference_key_lock_timeout", value);
    }

    /**
     * Returns null only when the preference is absent; setLockoutDate(null) stores "0", which
     * reads back as the epoch Date, not null.
     */
    public static Date getLockoutDate() {
        String dateStr = Helper.getPreference("preference_key_lock_lockout_date");
        Date date = null;

        if (dateStr != null) {
            long value = Long.parseLong(dateStr);
            date = new Date(value);
        }
        return date;
    }

    public static void setLockoutDate(Date lockoutDate) {
        String value = "0";
        if (lockoutDate != null) {
            value = Long.toString(lockoutDate.getTime());
        }
        Helper.setPreference("preference_key_lock_lockout_date", value);
    }


    public static int getIncorrectAttempts() {

        AppLogger.d("morgan", "getIncorrectAttempts");
        String val = Helper.getPreference("preference_key_lock_incorrect_attempts");
        if (val == null) {
            val = "0";
        }

        int intVal = 0;

        try {
            intVal = Integer.parseInt(val);
        }
        catch (NumberFormatException e) {

            // Same fallback as getTimeout: an unparsable count is stored and returned as 0.
            setIncorrectAttempts(intVal);
        }
        return intVal;
    }

    public static void incrementIncorrectAttempts() {
        int val = getIncorrectAttempts();
        setIncorrectAttempts(val + 1);
        AppLogger.d("morgan", "incrementIncorrectAttempts, new value="+(val+1));
    }

    public static void resetIncorrectAttempts() {
        AppLogger.d("morgan", "resetIncorrectAttempts");
        setIncorrectAttempts(0);
    }

    /**
     * The second write takes the static incorrectUserAttempts, not the argument, so the two stored
     * counts hold different values when those differ.
     */
    private static void setIncorrectAttempts(int attempts) {

        AppLogger.d("morgan", "setIncorrectAttempts="+attempts);
        String value = Integer.toString(attempts);

        Helper.setPreference("preference_key_lock_incorrect_attempts", value);

        value = Integer.toString(incorrectUserAttempts);
        Helper.setPreference("preference_key_lock_attempts", value);
    }


    /**
     * Built lazily on first use and then shared; values are milliseconds, and LinkedHashMap keeps
     * the insertion order from shortest to longest for anyone listing the entries.
     */
    private static Map<String, Integer> timeouts;

    public static Map<String, Integer> getTimeouts() {

        if (timeouts == null) {
            timeouts = new LinkedHashMap<String, Integer>();

            timeouts.put("Immediately", 0);
            timeouts.put("1 minute", 60000);
            timeouts.put("2 minutes", 120000);
            timeouts.put("5 minutes", 300000);
            timeouts.put("10 minutes", 600000);
            timeouts.put("15 minutes", 900000);
            timeouts.put("30 minutes", 1800000);
            timeouts.put("1 hour", 3600000);
        }

        return timeouts;
    }

    public static String getTimeoutDisplay() {
        //if the timeout is not what it should be, change it
        String key = getKeyByValue(getTimeouts(), getTimeout());
        // A stored value that is not in the map, e.g. 45000, is rewritten as 0, so the text shown
        // and the setting agree on "Immediately".
        if (key == null) {
            setTimeout(0);
            key = getKeyByValue(getTimeouts(), getTimeout());
        }

        return key;
    }

    /**
     * Unlike the no-argument form, this one never writes the preference.
     */
    public static String getTimeoutDisplay(int timeout) {

        //if the timeout is not a known value, fall back to a default
        String key = getKeyByValue(getTimeouts(), timeout);
        if (key == null) {
            //display for immediately
            key = getKeyByValue(getTimeouts(), 0);
        }
        return key;
    }

    /**
     * Returns every lock setting to its unlocked default; the lockout date becomes "0" rather than
     * absent.
     */
    public static void reset() {
        setLockType(LockType.NONE);
        setLockValue(null);
        setTimeout(0);
        setLockoutDate(null);
    }

    /**
     * Linear scan that returns the first key whose value equals the argument, or null when none
     * does.
     */
    private static <T, E> T getKeyByValue(Map<T, E> map, E value) {
        for (Map.Entry<T, E> entry : map.entrySet()) {
            if (value.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Base handlers only remember where to act, and the action overload ignores its action;
     * subclasses call these first and then launch a screen from this.activity or this.fragment.
     */
    public void beginPinHandlingForActivity(Activity activity) {
        this.activity = activity;
    }

    public void beginPinHandlingForActivity(Activity activity, String action) {
        this.activity = activity;
    }

    public void beginPinHandlingForFragment(Fragment fragment) {
        this.fragment = fragment;
        this.activity = fragment.getActivity();
    }

    public void beginPinHandlingForFragment(Fragment fragment, String action) {
        this.fragment = fragment;
        this.activity = fragment.getActivity();
    }

    /**
     * Does nothing here; the create and delete subclasses override it to store or clear lock
     * settings.
     */
    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {

    }

    public static void checkLockedFor1Hr() {
        Long timeNow = System.currentTimeMillis();
        // A missing or unparsable lock time counts as 0, meaning no lockout recorded, and both
        // flags stay false.
        Long lockedTime = 0L;
        try {
            lockedTime = Long.parseLong(Helper.getPreference("locked_device_time"));

        }
        catch (NumberFormatException e) {
            lockedTime = 0L;
        }
        lockedFor1Hr = false;
        unLocked = false;
        // If the lock was recorded 10 minutes ago and TIME_TO_LOCKOUT is longer than that, the
        // lockout still holds. Once the gap reaches TIME_TO_LOCKOUT, the attempt count is zeroed
        // in memory and in preferences, and unLocked is set.
        if(lockedTime > 0) {
            if(timeNow - lockedTime < Constants.TIME_TO_LOCKOUT) {
                lockedFor1Hr = true;
                AppLogger.d("casey","Locked for another:" + Long.toString(timeNow - lockedTime)+"ms");
            }
            else {
                incorrectUserAttempts = 0;
                AppLogger.d("casey","Not locked");
                Helper.setPreference("preference_key_lock_attempts", Integer.toString(incorrectUserAttempts));
                unLocked = true;
            }
        }
    }

    /**
     * Runs the same lockout check as checkLockedFor1Hr but leaves unLocked alone, and returns the
     * remaining time as text, or an empty string when no lockout applies.
     */
    public static String getTimeToUnlock() {
        Long timeNow = System.currentTimeMillis();
        Long lockedTime = 0L;
        Long newValue;
        String timeToUnlock = "";
        try {
            lockedTime = Long.parseLong(Helper.getPreference("locked_device_time"));

        }
        catch (NumberFormatException e) {
            lockedFor1Hr = false;
        }
        lockedFor1Hr = false;
        if(lockedTime > 0) {

            newValue = (timeNow - lockedTime);
            if(newValue < Constants.TIME_TO_LOCKOUT) {
                newValue = Constants.TIME_TO_LOCKOUT - newValue;
                lockedFor1Hr = true;
                // Remaining time is truncated to whole minutes, and a part-minute with no whole
                // minute is shown as one. 150000 ms gives 2 min 30 s, shown as "2 Minutes ". 45000
                // ms gives 0 min 45 s, raised to 1, shown as "1 Minutes ". 500 ms gives 0 and 0,
                // shown as "1 Minute".
                Long minutes = (((newValue / 1000)/60));
                Long seconds = (((newValue - (minutes*60*1000)) / 1000));
                if(minutes == 0 && seconds > 0) {
                    minutes = 1L;
                }
                if(minutes > 0)
                timeToUnlock = Long.toString(minutes) + " Minutes " ;
                else
                    timeToUnlock =  Long.toString(1) + " Minute";

            }
            else {
                incorrectUserAttempts = 0;
                AppLogger.d("casey","Not locked");
                Helper.setPreference("preference_key_lock_attempts", Integer.toString(incorrectUserAttempts));
            }
        }
        return timeToUnlock;
    }

    /**
     * The display name is what toString returns and what the lock-type preference stores, so
     * getLockType can read back what setLockType writes.
     */
    public enum LockType {
        NONE("None"),
        PIN("PIN"),
        PATTERN("Pattern");

        private String displayName;

        LockType(String displayName) {
            this.displayName = displayName;
        }


        public String toString() {
            return this.displayName;
        }


        public static LockType findByDisplayName(String displayName) {

            // The match is exact and case-sensitive; null, empty or unknown names all give NONE.
            if (displayName == null || displayName.length() == 0) {
                return NONE;
            }

            for (LockType type : values()) {
                if (type.displayName.equals(displayName)) {
                    return type;

                }

            }
            return NONE;
        }
    }

    /**
     * Clears all preferences, then relaunches the app's launch activity in a new task with
     * CLEAR_TOP and the UNLINKING extra. Any exception, including the NullPointerException raised
     * when getLaunchIntentForPackage returns null, gives false, and the preferences stay cleared.
     */
    public static boolean unLinkAccount(Activity activity)
    {
        boolean success = true;
        try {
            Helper.resetPreferences();
            Intent i = activity.getApplicationContext().getPackageManager().
                    getLaunchIntentForPackage(activity.getApplicationContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra(UNLINKING, true);
            activity.startActivity(i);
        }
        catch(Exception ex){
            success = false;
        }
        return success;
    }
}

package com.bratania.android.lockpattern.util;

import android.content.Context;

/**
 * Settings of the lock pattern library.
 */
public class Settings {

    public static class Security {

        /**
         * The stored lock value (the encoded key written by saveLockValue), as the pattern screen
         * takes it in EXTRA_PATTERN; empty when no lock is stored.
         */
        public static char[] getPattern(Context context) {
            return PatternLockHelper.readLockValue(PatternLockHelper.PREFERENCE_KEY_LOCK_VALUE, context).toCharArray();
        }
    }
}

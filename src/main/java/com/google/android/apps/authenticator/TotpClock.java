package com.google.android.apps.authenticator;

import au.gov.melmerix.authenticator.Helper;

/**
 * The clock of the one-time codes: device time plus a correction in whole minutes, which a time
 * sync sets and the app's preferences keep.
 */
public class TotpClock {

  private static final String PREFERENCE_TIME_CORRECTION_MINUTES = "time_correction_minutes";

  public long currentTimeMillis() {
    return System.currentTimeMillis() + getTimeCorrectionMinutes() * 60000L;
  }

  /**
   * 0 when no correction is stored.
   */
  public int getTimeCorrectionMinutes() {
    try {
      return Integer.parseInt(Helper.getPreference(PREFERENCE_TIME_CORRECTION_MINUTES));
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  public void setTimeCorrectionMinutes(int minutes) {
    Helper.setPreference(PREFERENCE_TIME_CORRECTION_MINUTES, Integer.toString(minutes));
  }
}

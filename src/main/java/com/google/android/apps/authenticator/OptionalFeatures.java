package com.google.android.apps.authenticator;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Optional features of the app.
 */
public interface OptionalFeatures {

  /**
   * Creates an {@link OtpSource} to use.
   *
   * @param accountDb account database to use
   * @param timeKeeper time keeper to use
   */
  OtpSource createOtpSource(AccountDb accountDb, TotpClock timeKeeper);

  /**
   * Optionally interprets the contents of a scanned barcode.
   *
   * @param context context to use
   * @param resultUri contents of the barcode
   * @return {@code true} if the {@code resultUri} was interpreted, or {@code false} if it should
   *         be interpreted in another way.
   */
  boolean interpretScanResult(Context context, Uri resultUri);

  /**
   * Gets {@code msg} with extra info about data importing appended, such as a Learn More link.
   *
   * @param context context to use
   * @param msg message to append to
   * @return the message with the extra info appended
   */
  String appendDataImportLearnMoreLink(Context context, String msg);

  /**
   * Gets the {@link SharedPreferences} used when importing data from the old app.
   *
   * @param context context to use
   */
  SharedPreferences getSharedPreferencesForDataImportFromOldApp(Context context);

  /**
   * Called when data importing from the old app is done.
   *
   * @param context context to use
   */
  void onDataImportedFromOldApp(Context context);
}

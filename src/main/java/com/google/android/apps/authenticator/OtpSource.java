package com.google.android.apps.authenticator;

/**
 * A source of one-time passcodes. Only named by OptionalFeatures, which nothing calls; the token
 * screen computes its code itself.
 */
public interface OtpSource {
}

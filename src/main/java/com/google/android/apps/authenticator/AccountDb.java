package com.google.android.apps.authenticator;

/**
 * The account database. Only named by OptionalFeatures, which nothing calls; this app keeps its
 * single account's seed in StoreHelper's key store.
 */
public interface AccountDb {
}

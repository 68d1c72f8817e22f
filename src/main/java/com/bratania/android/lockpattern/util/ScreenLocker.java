/*
 * Declares the public class ScreenLocker, which has no fields or methods.
 */
package com.bratania.android.lockpattern.util;

public class ScreenLocker {
}

package com.google.android.apps.authenticator.testability;

import android.content.Context;
import android.content.Intent;

/**
 * Lets TestableActivity hand its activity starts to someone else.
 */
public interface StartActivityListener {

  /**
   * Returns true when the start has been handled and the activity must not be started.
   */
  boolean onStartActivityInvoked(Context sourceContext, Intent intent);
}

/*
 * Sends both activity-starting methods through an optional StartActivityListener from
 * DependencyInjector so that tests can intercept launches. With no listener, or when it returns
 * false, the normal Activity launch runs, and a true return means nothing is started.
 */
package com.google.android.apps.authenticator.testability;

import android.app.Activity;
import android.content.Intent;

/**
 * {@link Activity} that allows easy testing of most methods that start other activities.
 */
public class TestableActivity extends Activity {
  @Override
  public void startActivity(Intent intent) {
    StartActivityListener listener = DependencyInjector.getStartActivityListener();
    if (listener == null) {
      super.startActivity(intent);
      return;
    }
    if (!listener.onStartActivityInvoked(this, intent)) {
      super.startActivity(intent);
    }
  }

  @Override
  public void startActivityForResult(Intent intent, int requestCode) {
    StartActivityListener listener = DependencyInjector.getStartActivityListener();
    if (listener == null) {
      super.startActivityForResult(intent, requestCode);
      return;
    }
    // The listener gets only the activity and the intent, so it cannot see the request code.
    if (!listener.onStartActivityInvoked(this, intent)) {
      super.startActivityForResult(intent, requestCode);
    }
  }
}

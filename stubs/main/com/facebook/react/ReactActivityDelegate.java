// Stand-in for React Native's Android host (com.facebook.react), which needs its own native code
// and cannot run on the JVM: the host part only, for the members this app calls.
package com.facebook.react;

import android.app.Activity;

/** Names the JavaScript component an activity shows. */
public class ReactActivityDelegate {
  private final String mainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.mainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }
}

// Stand-in for React Native's Android host (com.facebook.react), which needs its own native code
// and cannot run on the JVM: the host part only, for the members this app calls.
package com.facebook.react;

import android.content.Context;

import java.util.List;

/** Keeps the application's package list and the one React instance made from it. */
public class ReactHost {
  private final ReactInstanceManager reactInstanceManager;

  public ReactHost(Context context, List<ReactPackage> packages) {
    this.reactInstanceManager = new ReactInstanceManager(context, packages);
  }

  public ReactInstanceManager getReactInstanceManager() {
    return reactInstanceManager;
  }
}

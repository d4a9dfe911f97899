// Stand-in for React Native's Android host (com.facebook.react), which needs its own native code
// and cannot run on the JVM: the host part only, for the members this app calls.
package com.facebook.react;

import com.facebook.react.bridge.ReactContext;

/** Told when the React context has been created. */
public interface ReactInstanceEventListener {
  void onReactContextInitialized(ReactContext context);
}

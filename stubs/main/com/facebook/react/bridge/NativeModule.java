// Stand-in for React Native's Android bridge (com.facebook.react), which needs its own native code
// and cannot run on the JVM: the host part only, for the members this app calls.
package com.facebook.react.bridge;

/** A module that JavaScript reaches by its name. */
public interface NativeModule {
  String getName();

  void initialize();

  void invalidate();
}

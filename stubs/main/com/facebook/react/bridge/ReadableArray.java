// Stand-in for React Native's Android bridge (com.facebook.react), which needs its own native code
// and cannot run on the JVM: the host part only, for the members this app calls.
package com.facebook.react.bridge;

/** An array handed over from JavaScript. */
public interface ReadableArray {
  int size();

  String getString(int index);

  int getInt(int index);
}

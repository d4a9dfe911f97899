// Stand-in for React Native's Android bridge (com.facebook.react), which needs its own native code
// and cannot run on the JVM: the host part only, for the members this app calls.
package com.facebook.react.bridge;

/** An array handed to JavaScript. */
public interface WritableArray extends ReadableArray {
  void pushString(String value);

  void pushBoolean(boolean value);

  void pushDouble(double value);

  void pushMap(WritableMap value);
}
